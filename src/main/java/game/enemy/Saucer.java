/*
 * Runs a saucer enemy that descends from y 600 to one of three heights and then enters an attack
 * phase. In that phase it dashes in x and z toward Sprite.current at the start of each
 * fireInterval cycle and fires straight shots from a pool of two. init resets every per-flight
 * value, so the same object can be relaunched; Mothership does this for its drone. updateChildren
 * moves the saucer and registers it with SceneManager. tick advances the shots and reports the
 * kill to SceneManager once the death animation ends during waves.
 */
package game.enemy;

import app.game.GameHub;
import app.game2.SceneManager;
import app.game2.Sprite;
import game.shot.TrailSprite;
import core.ResourceLoader;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Saucer extends Sprite {

    public static Image sharedImage = null;

    /**
     * paintFrame picks a row by scale, as max(0, (scale - 1) / 20), and centres it on the screen
     * point.
     */
    public static final int[][] frames = { // 定义飞碟动画帧数据
            {85998636 << SHIFT_A >>> SHIFT_B, 37755667 << SHIFT_A >>> SHIFT_B, 15731721 << SHIFT_A >>> SHIFT_B, 12585223 << SHIFT_A >>> SHIFT_B},
            {105924661 << SHIFT_A >>> SHIFT_B, 37755667 << SHIFT_A >>> SHIFT_B, 34609170 << SHIFT_A >>> SHIFT_B, 25170189 << SHIFT_A >>> SHIFT_B},
            {85998636 << SHIFT_A >>> SHIFT_B, 0 << SHIFT_A >>> SHIFT_B, 50340891 << SHIFT_A >>> SHIFT_B, 37755667 << SHIFT_A >>> SHIFT_B},
            {140533831 << SHIFT_A >>> SHIFT_B, 0 << SHIFT_A >>> SHIFT_B, 69218340 << SHIFT_A >>> SHIFT_B, 51389466 << SHIFT_A >>> SHIFT_B},
            {0 << SHIFT_A >>> SHIFT_B, 0 << SHIFT_A >>> SHIFT_B, 85998636 << SHIFT_A >>> SHIFT_B, 62925856 << SHIFT_A >>> SHIFT_B}
    };

    /**
     * This is public so that Mothership.spawnDrone can override the descent speed after init.
     */
    public int[] velocity = {
            0, -5, 0                    // x, y, z
    };
    /**
     * The height at which the descent ends and attack begins.
     */
    private int approachY = 0;
    /**
     * The length in frames of one dash cycle, from 17 to 36 after init.
     */
    private int fireInterval = 20;
    public static final int STATE_WAIT = 0;      // 待命状态
    public static final int STATE_ATTACK = 1;    // 攻击状态
    private int phase;    // 当前阶段
    private boolean muzzleFlash = false;          // 枪口特效

    /**
     * 初始化游戏资源，加载图像并生成子精灵（子弹），初始化生命值和状态
     */
    public Saucer() {
        // The image is static, so every saucer shares one load of ROBOT.
        if (sharedImage == null)
            sharedImage = (Image) GameHub.getResource( ResourceLoader.ROBOT );
        image = sharedImage;

        children = new TrailSprite[2];
        for (int i = 0; i < children.length; i++) {
            children[i] = new TrailSprite();
        }
        init();
    }

    /**
     * 初始化飞碟的状态
     */
    public void init() {
        y = 600;
        x = 100;
        z = randomInt( 200 );
        velocity[0] = 0;
        // Moves down the y axis at 4 to 13 units per update.
        velocity[1] = -(4 + randomInt( 10 ));
        velocity[2] = 0;
        health = 190;
        setState( STATE_ACTIVE );
        muzzleFlash = false;
        switch (randomInt( 3 )) { // 目标Y预留战斗层
            case 0:
                approachY = 300;
                break;
            case 1:
                approachY = 150;
                break;
            case 2:
                approachY = 400;
                break;
        }
        fireInterval = 17 + randomInt( 20 );
        setPhase( STATE_WAIT );  // 初始阶段：接近目标位置
    }

    /**
     * 设置飞碟的阶段状态
     */
    public void setPhase ( int phase ) {
        frame = 0;
        this.phase = phase;
    }

    /**
     * 绘制飞碟精灵
     */
    public void paintFrame(Graphics g) {
        paintShadow( g );
        int sub = Math.max(0, (scale - 1) / 20);
        int[] f = frames[sub];
        drawFrame(g, this.image,  screenX - (f[2] >> 1), screenY - (f[3] >> 1), f[0], f[1], f[2], f[3]);  // 绘制飞碟本体
        g.setColor( 0 );
        if (muzzleFlash) {  // 显示枪口特效定位叠加
            g.setColor( 0x00ffff00 );
            // Draws a yellow circle whose diameter is 40 * scale / 128 and which is shifted 10
            // pixels left; for example, scale 64 gives 20 pixels.
            g.fillArc( screenX - (20 * scale >> 7) - 10, screenY - (20 * scale >> 7), (40 * scale >> 7)  , (40 * scale >> 7) , 0, 360);
            // The flash lasts for a single paint.
            muzzleFlash = false;
        }
    }

    /**
     * 按当前阶段更新飞碟的速度和位置，并加入场景
     */
    public void updateChildren() {  // 核心状态更新
        switch (phase) {
            case STATE_WAIT:  // 接近目标阶段
                // Once y falls below approachY, vertical motion stops and attack begins.
                if (y < approachY) {
                    velocity[1] = 0;
                    setPhase( STATE_ATTACK );
                }
                break;
            case STATE_ATTACK:  // 攻击阶段
                if (state > 0) {
                    // frame wraps at fireInterval; with 20, the first dash comes after 20 updates
                    // and repeats every 20.
                    frame = (frame + 1) % fireInterval;
                }
                if (frame == 0) {
                    // A 5-unit dead zone stops the saucer from jittering when it is already
                    // aligned.
                    if (Sprite.current.x > this.x && Sprite.current.x - this.x > 5) {
                        velocity[0] = 15;  // X轴追踪
                    } else if (Sprite.current.x < this.x && this.x - Sprite.current.x > 5) {
                        velocity[0] = -15;
                    } else velocity[0] = 0;
                    if (Sprite.current.z > this.z && Sprite.current.z - this.z > 5) {
                        velocity[2] = 15;  // Z轴追踪
                    } else if (Sprite.current.z < this.z && this.z - Sprite.current.z > 5) {
                        velocity[2] = -15;
                    } else velocity[2] = 0;
                }else {
                    // 恢复巡航姿态
                    if(velocity[0] > 0) velocity[0]--;
                    else if(velocity[0] < 0) velocity[0]++;
                    if(velocity[2] > 0) velocity[2]--;
                    else if(velocity[2] < 0) velocity[2]++;
                }
                // There is a 1 in 5 chance per update, and fireBullet filters further by frame.
                if (randomInt( 5) == 0) fireBullet();  // 随机概率开火
                break;
        }
        x += velocity[0];
        y += velocity[1];
        z += velocity[2];
        SceneManager.addSprite( this );
    }

    /**
     * 更新子弹的状态和逻辑
     */
    public void tick() {
        for (int i = 0; i < children.length; i++) {
            children[i].tick();
            // Active shots below y 0 are set to STATE_SPAWN.
            if (children[i].y < 0 && children[i].state == STATE_ACTIVE)
                children[i].setState( STATE_SPAWN );
        }
        // Counts the kill with SceneManager only during the waves state, once frame is -1 in the
        // death animation.
        if (this.frame == -1 && this.state == STATE_DEATH_ANIM && SceneManager.getState() == SceneManager.STATE_WAVES) {
            SceneManager.getInstance().countAction();
        }
        super.tick();
    }

    /**
     * 发射子弹
     */
    private void fireBullet() {
        // Skips frames where frame / 2 is odd, so only frames 0, 1, 4, 5, 8, 9 and so on can fire.
        if (frame / 2 % 2 == 1) return;
        for (int i = 0; i < children.length; i++) {
            // Only idle shots are reused; when both are in flight, no shot is fired and there is
            // no flash.
            if (children[i].state == STATE_NONE) {  // 查找空闲子弹
                children[i].setMode( TrailSprite.MODE_CROSS ); // 重置子弹状态
                children[i].setOffset( 0, -15, 0 );  // 基础射速
                children[i].spawn( this.x, this.y, this.z );  // 生成子弹
                muzzleFlash = true;  // 触发枪口特效
                return;
            }
        }
    }

    /**
     * 获取飞碟精灵的宽度
     */
    public int getWidth() {
        return 15;
    }

    /**
     * 获取飞碟精灵的深度
     */
    public int getDepth() {
        return 15;
    }

    /**
     * 获取飞碟精灵的高度
     */
    public int getHeight() {
        return 15;
    }

    public int getPoints() {
        return 200;
    }

}
