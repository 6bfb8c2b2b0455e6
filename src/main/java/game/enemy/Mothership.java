/*
 * Runs the boss enemy, which switches between a patrol phase and an attack phase on a shared frame
 * counter that setPhase resets. In patrol it bounces inside a box and fires volleys of six aimed
 * trail shots, one slot at a time. In attack it drifts slowly, shows a mouth graphic, can launch
 * its single saucer drone, and is the only phase in which collidesWith can report a hit.
 * updateChildren picks the behaviour, moves the ship and registers it with SceneManager on every
 * update. tick advances the shots, and takeDamage lowers health and raises a flag that paintFrame
 * uses for one damaged-mouth frame.
 */
package game.enemy;

import app.game.GameHub;
import app.game2.SceneManager;
import app.game2.Sprite;
import game.shot.TrailSprite;
import core.ResourceLoader;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Mothership extends Sprite {
    /**
     * 母舰类，继承自 Sprite，代表游戏中的 Boss 敌人。
     * 该类负责初始化母舰的图像资源、巡航阶段和攻击阶段的绘制逻辑，
     * 并根据当前状态更新子弹和全局动作。
     */
    public static Image bossImage = null;

    /**
     * paintFrame picks a row from the scale, as max(0, (scale - 1) / 20), and centres it on the
     * screen point using half the width and half the height; for example, scale 45 gives row 2.
     */
    public static final int[][] bodyFrames = { // 巡航阶段
            {0 << SHIFT_A >>> SHIFT_B, 79706153 << SHIFT_A >>> SHIFT_B, 74462246 << SHIFT_A >>> SHIFT_B, 23072780 << SHIFT_A >>> SHIFT_B},
            {0 << SHIFT_A >>> SHIFT_B, 46145560 << SHIFT_A >>> SHIFT_B, 114315322 << SHIFT_A >>> SHIFT_B, 33560593 << SHIFT_A >>> SHIFT_B},
            {0 << SHIFT_A >>> SHIFT_B, 0 << SHIFT_A >>> SHIFT_B, 154168399 << SHIFT_A >>> SHIFT_B, 46145560 << SHIFT_A >>> SHIFT_B},
    };
    /**
     * paintFrame picks these rows by attack progress and the hurt flag, but collidesWith picks its
     * hit-box row by scale.
     */
    public static final int[][] mouthFrames = {
            {74462246 << SHIFT_A >>> SHIFT_B, 79706153 << SHIFT_A >>> SHIFT_B, 29365519 << SHIFT_A >>> SHIFT_B, 14682632 << SHIFT_A >>> SHIFT_B},
            {114315322 << SHIFT_A >>> SHIFT_B, 46145560 << SHIFT_A >>> SHIFT_B, 34609170 << SHIFT_A >>> SHIFT_B, 26219278 << SHIFT_A >>> SHIFT_B},
            {114315322 << SHIFT_A >>> SHIFT_B, 74462246 << SHIFT_A >>> SHIFT_B, 34609170 << SHIFT_A >>> SHIFT_B, 27267854 << SHIFT_A >>> SHIFT_B},
    };
    /**
     * <p>
     *     bodyFrames / mouthFrames：{起点x,起点y,图像宽度,图像高度}
     * </p>
     */
    int[] velocity = {
            2, 2, 2                    // x, y, z
    };
    /**
     * Holds one Saucer, created idle, that spawnDrone reuses and getDrones returns.
     */
    Saucer[] drones = null;
    public static final int STATE_PATROL = 0;      // 待命状态
    public static final int STATE_ATTACK = 2;    // 攻击状态
    private int phase = STATE_PATROL;     // 当前阶段
    /**
     * A value of -1 means no volley is in progress; 0 to 5 is the next shot slot that fireHoming
     * will fill.
     */
    private int launchIndex = -1;
    /**
     * takeDamage sets this flag, and paintFrame clears it after drawing the damaged mouth frame
     * once.
     */
    private boolean hurt = false;

    /**
     * Resets frame so that each phase's timers, such as 150 patrol frames or 100 attack frames,
     * count from zero.
     */
    public void setPhase(int phase) {
        frame = 0;
        this.phase = phase;
    }

    /**
     * 构造函数，初始化母舰的图像资源、子弹数组和无人机敌机
     * 设置母舰的初始位置、状态和动画
     */
    public Mothership() {
        // The image is static, so every mothership shares one load of PLANE until onDestroy clears
        // it.
        if (bossImage == null) {
            bossImage = (Image) GameHub.getResource( ResourceLoader.PLANE );  // 图片资源
        }
        image = bossImage;

        if (drones == null) {
            drones = new Saucer[1];
            for (int i = 0; i < drones.length; i++) {
                drones[i] = new Saucer();
                drones[i].setState( STATE_NONE );
            }
        }
        y = 400;
        x = 100;
        z = 400;
        // Since x is 100 here, the ship always starts moving left at 2 units per update.
        if (this.x < 0) {
            velocity[0] = 2;
        } else {
            velocity[0] = -2;
        }
        setState( STATE_ACTIVE );
        // These six shots form one volley, filled in order by fireHoming.
        children = new TrailSprite[6];
        for (int i = 0; i < children.length; i++) {
            children[i] = new TrailSprite();
        }
        // 3000 is also the divisor for the health bar in paintFrame.
        health = 3000;
    }

    /**
     * 绘制母舰精灵
     */
    public void paintFrame ( Graphics g ) {
        paintShadow( g );
        int sub = Math.max( 0, (scale - 1) / 20 );
        drawFrame( g, this.image, screenX - (bodyFrames[sub][2] >> 1),
                screenY - (bodyFrames[sub][3] >> 1), bodyFrames[sub][0], bodyFrames[sub][1],
                bodyFrames[sub][2], bodyFrames[sub][3] );  // 绘制母舰本体
        if (phase == STATE_ATTACK) {  // 绘制武器系统动画
            // For the first 10 attack frames the opening mouth, row 0, is shown, and collidesWith
            // ignores hits during the same window.
            if (frame < 10) {
                drawFrame( g, this.image, screenX - (mouthFrames[0][2] >> 1),
                        screenY, mouthFrames[0][0], mouthFrames[0][1],
                        mouthFrames[0][2], mouthFrames[0][3] );
            } else if (hurt) {
                drawFrame( g, this.image, screenX - (mouthFrames[2][2] >> 1),
                        screenY, mouthFrames[2][0], mouthFrames[2][1],
                        mouthFrames[2][2], mouthFrames[2][3] );
                hurt = false;
            } else {
                drawFrame( g, this.image, screenX - (mouthFrames[1][2] >> 1),
                        screenY, mouthFrames[1][0], mouthFrames[1][1],
                        mouthFrames[1][2], mouthFrames[1][3] );
            }
        }
        // While dying, three explosion sprites are drawn across the body, with their animation
        // frames offset by 3 so they do not pulse together.
        if (this.state == STATE_DYING) {
            paintSprite( g, screenX - (bodyFrames[sub][2] >> 2), screenY,
                    frame % 8);
            paintSprite( g, screenX, screenY,
                    (frame + 3) % 8);
            paintSprite( g, screenX + (bodyFrames[sub][2] >> 2), screenY,
                    (frame + 6) % 8);
        }
        g.setColor( 0x00a0a0a0 );  // 血条
        g.fillRect( 0, 0, 100, 3 );
        g.setColor( 0x00ff0000 );
        // The bar width is proportional to health; for example, 1500 health draws 50 of the 100
        // pixels.
        g.fillRect( 0, 0, 100 * health / 3000, 3 );
    }

    /**
     * 更新母舰的子精灵，包括状态更新、移动逻辑和攻击行为。
     */
    public void updateChildren () {  // 母舰行为模式树
        // Once dying, the ship stops moving and acting, but it still registers itself each update
        // so the explosions are drawn until frame 81 switches to the death animation.
        if (this.state == STATE_DYING) {  // 被击毁后的爆炸阶段
            this.frame++;
            if (this.frame > 80) setState( STATE_DEATH_ANIM );
            SceneManager.addSprite( this );
            return;
        }

        switch (phase) {
            case STATE_PATROL:  // 巡航模式
            {
                // x and z bounce between 0 and 200, while y only turns back when it is below 300
                // or above 600.
                if (x < 0) velocity[0] = 2;
                else if (x > 200) velocity[0] = -2;
                if (z < 0) velocity[2] = 2;
                else if (z > 200) velocity[2] = -2;
                if (y < 300) velocity[1] = 2;
                if (y > 600) velocity[1] = -2;
                // Timers and firing advance only while state is positive.
                if (state > 0) {
                    frame++;
                    // Once a volley starts, one shot is fired on each frame divisible by 3, so the
                    // six shots take about 18 frames.
                    if (launchIndex >= 0 && frame % 3 == 0) {  // 发射间隔
                        fireHoming();
                    } else if (randomInt( 20 ) == 0 && allBulletsIdle()) {  // 发射概率控制
                        launchIndex = 0;
                    }
                    // Attack starts after 150 patrol frames, but only when scale exceeds 40; the
                    // speed slows to 1 and vertical drift stops.
                    if (frame > 150 && this.scale > 40) {  // 状态切换逻辑
                        setPhase( STATE_ATTACK );
                        velocity[0] = 1;
                        velocity[1] = 0;
                        velocity[2] = 1;
                    }
                }
            }
            break;
            case STATE_ATTACK: {
                if (x < 0) velocity[0] = 1;
                else if (x > 200) velocity[0] = -1;
                if (z < 0) velocity[2] = 1;
                else if (z > 200) velocity[2] = -1;
                if (state > 0) {
                    frame++;
                    // From frame 11 onward, each even frame has a 1 in 10 chance to launch the
                    // drone.
                    if (frame > 10 && frame % 2 == 0 && randomInt( 10 ) == 0)
                        spawnDrone();  // 概率生成无人机
                    // After 100 attack frames, patrol resumes. setPhase resets frame, so the
                    // 150-frame patrol count starts over.
                    if (frame > 100) {
                        setPhase( STATE_PATROL );
                        velocity[0] = 2;
                        velocity[1] = 2;
                        velocity[2] = 2;
                    }
                }
            }
        }
        // Movement is applied after the phase logic, so velocities changed above take effect in
        // the same update.
        x += velocity[0];
        y += velocity[1];
        z += velocity[2];
        SceneManager.addSprite( this );
    }

    public void tick () {  // 生命周期管理，回收越界子弹
        for (int i = 0; i < children.length; i++) {
            children[i].tick();
            // Active shots that pass below y 0 are sent to their death animation.
            if (children[i].y < 0 && children[i].state == STATE_ACTIVE)
                children[i].setState( STATE_DEATH_ANIM );
        }
        super.tick();
    }

    /**
     * 检查所有子精灵（子弹）是否都处于空闲状态
     */
    private boolean allBulletsIdle () {
        for (int i = 0; i < children.length; i++) {
            // Any shot that is not idle blocks a new volley.
            if (children[i].state != STATE_NONE) return false;
        }
        return true;
    }

    /**
     * 发射跟踪子弹的方法，根据当前子弹的状态和位置调整发射行为
     */
    private void fireHoming () {
        children[launchIndex].setMode( TrailSprite.MODE_WIDE );  // 激活子弹
        // Divides the vertical gap to Sprite.current into 15-unit steps and spreads the x and z
        // gaps over them; for example, y 400 against 100 gives 20 steps, and an x gap of 60 gives
        // an x offset of 3.
        int dis = (this.y - Sprite.current.y) / 15;
        children[launchIndex].setOffset(
                (Sprite.current.x - this.x) / dis,
                -15, (Sprite.current.z - this.z) / dis );  // 动态计算轨迹
        children[launchIndex].spawn( this.x, this.y, this.z );
        children[launchIndex].setState( STATE_ACTIVE );  // 激活子弹
        // Filling slot 5 ends the volley by resetting the index to -1.
        if (launchIndex >= children.length - 1)
            launchIndex = -1;  // 重置发射索引
        else launchIndex++;
    }

    /**
     * 生成一个新的无人机精灵，并初始化其位置和速度
     */
    private void spawnDrone () {
        // Only the first idle drone is launched; if every drone is busy, nothing happens.
        for (int i = 0; i < drones.length; i++) {
            if (drones[i].state == STATE_NONE) {
                drones[i].init();
                drones[i].x = x;
                drones[i].y = y - 20;  // 生成偏移
                drones[i].z = z - 20;
                // The drone starts 20 units lower in y and z and descends at 3 per update until it
                // reaches its approachY.
                drones[i].velocity[1] = -3;
                return;
            }
        }
    }

    /**
     * 判断当前精灵是否与另一个精灵发生碰撞
     */
    public boolean collidesWith ( Sprite s ) {
        switch (phase) {
            case STATE_PATROL:
                return false;
            case STATE_ATTACK:
                if (frame < 10) return false;
                int[] f = mouthFrames[Math.max( 0, (this.scale - 1) / 20 )];
                // A hit needs y within the sum of both depths, screen x within half the mouth
                // width, and screen y below the ship's centre but within the mouth height.
                return Math.abs( y - s.y ) <
                        (getDepth() + s.getDepth()) &&
                        Math.abs( s.screenX - this.screenX ) < (f[2] >> 1) &&
                        s.screenY - this.screenY > 0 && s.screenY - this.screenY < f[3];
            default:
                return false;
        }
    }

    public Sprite[] getDrones () {
        return drones;
    }

    /**
     * 受到伤害时调用此方法
     */
    public void takeDamage (int damage) {
        hurt = true;
        // The hurt flag is set before these checks, so even a rejected call shows the damaged
        // mouth frame.
        if (state < 0) return;
        if (damage <= 0) return;
        health -= damage;
        // When health reaches 0 or below, the ship enters the dying branch of updateChildren.
        if (health <= 0) this.setState( STATE_DYING );
    }

    /**
     * 获取母舰的宽度
     */
    public int getWidth () {
        return 40;
    }

    /**
     * 获取母舰的深度
     */
    public int getDepth () {
        return 20;
    }

    /**
     * 获取母舰的高度
     */
    public int getHeight () {
        return 40;
    }

    public void onDestroy() {
        // Clearing the static image makes the next Mothership load PLANE again.
        bossImage = null;
        image = null;
    }

    public int getPoints() {
        return 50000;
    }
}
