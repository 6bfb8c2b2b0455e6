/*
 * Runs the player's tank in the 3D play area. Key presses and releases set held flags and the
 * weapon mode, and updateChildren reads them once per frame to fire shots, apply movement with
 * drag, and queue the tank with SceneManager. tick advances the fifteen ChaserSprite children and
 * then the sprite itself, and calls init after the tank reaches STATE_NONE, which respawns it or
 * ends the game. Rendering is split between paintFrame for the body and effects and paintHud for
 * ammo, health, lives and score. The frame tables, loaded images, autoFire and the key codes are
 * static and shared by every Tank.
 */
package game.enemy;

import app.game.GameHub;
import app.game.GameScreen;
import app.game2.SceneManager;
import app.game2.Sprite;
import game.shot.ChaserSprite;
import core.ResourceLoader;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Tank
extends Sprite {
    private static final int ALIGN_TOP_OFFSET = 50;
    private static final int LIVES_MAX = 5;
    private static final int HEALTH_MAX = 100;
    private static final int HEALTH_MAX_EASY = 130;
    /**
     * Compared with the raw keyCode before the game action is checked, so this key never also
     * moves or fires.
     */
    public static int weaponKey = Canvas.KEY_NUM1;// toggles the weapon mode
    public static int missileKey = Canvas.KEY_NUM3;// fires the side missiles

    /**
     * Five rows of {source x, width, height} for the overlay image, picked by the same
     * screen-column index n as the body tables.
     */
    public static final int[][] shadowFrames = new int[][]{
        {0 << Sprite.SHIFT_A >>> Sprite.SHIFT_B, 44048151 << Sprite.SHIFT_A >>> Sprite.SHIFT_B, 28316687 << Sprite.SHIFT_A >>> Sprite.SHIFT_B},
        {44048407 << Sprite.SHIFT_A >>> Sprite.SHIFT_B, 37755668 << Sprite.SHIFT_A >>> Sprite.SHIFT_B, 28316687 << Sprite.SHIFT_A >>> Sprite.SHIFT_B},
        {81804331 << Sprite.SHIFT_A >>> Sprite.SHIFT_B, 45096983 << Sprite.SHIFT_A >>> Sprite.SHIFT_B, 28316687 << Sprite.SHIFT_A >>> Sprite.SHIFT_B},
        {126901314 << Sprite.SHIFT_A >>> Sprite.SHIFT_B, 38804243 << Sprite.SHIFT_A >>> Sprite.SHIFT_B, 28316687 << Sprite.SHIFT_A >>> Sprite.SHIFT_B},
        {165705813 << Sprite.SHIFT_A >>> Sprite.SHIFT_B, 44048150 << Sprite.SHIFT_A >>> Sprite.SHIFT_B, 28316687 << Sprite.SHIFT_A >>> Sprite.SHIFT_B}
    };
    /**
     * Body source rows {source x, width, height}, installed as bodyRects when gameType is not 0.
     */
    public static final int[][] bodyFramesA = new int[][]{
        {0 << Sprite.SHIFT_A >>> Sprite.SHIFT_B, 51389466 << Sprite.SHIFT_A >>> Sprite.SHIFT_B, 83900970 << Sprite.SHIFT_A >>> Sprite.SHIFT_B},
        {51389466 << Sprite.SHIFT_A >>> Sprite.SHIFT_B, 49291801 << Sprite.SHIFT_A >>> Sprite.SHIFT_B, 83900970 << Sprite.SHIFT_A >>> Sprite.SHIFT_B},
        {100681267 << Sprite.SHIFT_A >>> Sprite.SHIFT_B, 50340634 << Sprite.SHIFT_A >>> Sprite.SHIFT_B, 83900970 << Sprite.SHIFT_A >>> Sprite.SHIFT_B},
        {151021901 << Sprite.SHIFT_A >>> Sprite.SHIFT_B, 49291801 << Sprite.SHIFT_A >>> Sprite.SHIFT_B, 83900970 << Sprite.SHIFT_A >>> Sprite.SHIFT_B},
        {200313702 << Sprite.SHIFT_A >>> Sprite.SHIFT_B, 51389466 << Sprite.SHIFT_A >>> Sprite.SHIFT_B, 83900970 << Sprite.SHIFT_A >>> Sprite.SHIFT_B}
    };
    /**
     * Rows of {dx, dy} that place the overlay relative to the body's top-left corner. This table
     * becomes barrelOffsets together with bodyFramesA.
     */
    public static final int[][] bodyFramesB = new int[][]{
        {3146242 << Sprite.SHIFT_A >>> Sprite.SHIFT_B, 25169418 << Sprite.SHIFT_A >>> Sprite.SHIFT_B},
        {8390148 << Sprite.SHIFT_A >>> Sprite.SHIFT_B, 27267597 << Sprite.SHIFT_A >>> Sprite.SHIFT_B},
        {10487301 << Sprite.SHIFT_A >>> Sprite.SHIFT_B, 26218764 << Sprite.SHIFT_A >>> Sprite.SHIFT_B},
        {0 << Sprite.SHIFT_A >>> Sprite.SHIFT_B, 27267340 << Sprite.SHIFT_A >>> Sprite.SHIFT_B},
        {4195074 << Sprite.SHIFT_A >>> Sprite.SHIFT_B, 25170187 << Sprite.SHIFT_A >>> Sprite.SHIFT_B}
    };
    /**
     * Rows in the same {source x, width, height} shape as bodyFramesA, installed as bodyRects when
     * gameType is 0.
     */
    public static final int[][] turretFramesA = new int[][]{
        {0 << Sprite.SHIFT_A >>> Sprite.SHIFT_B, 61877023 << Sprite.SHIFT_A >>> Sprite.SHIFT_B, 84949290 << Sprite.SHIFT_A >>> Sprite.SHIFT_B},
        {61877023 << Sprite.SHIFT_A >>> Sprite.SHIFT_B, 50340634 << Sprite.SHIFT_A >>> Sprite.SHIFT_B, 84949290 << Sprite.SHIFT_A >>> Sprite.SHIFT_B},
        {112217657 << Sprite.SHIFT_A >>> Sprite.SHIFT_B, 53487132 << Sprite.SHIFT_A >>> Sprite.SHIFT_B, 84949290 << Sprite.SHIFT_A >>> Sprite.SHIFT_B},
        {165704789 << Sprite.SHIFT_A >>> Sprite.SHIFT_B, 50340633 << Sprite.SHIFT_A >>> Sprite.SHIFT_B, 84949290 << Sprite.SHIFT_A >>> Sprite.SHIFT_B},
        {216045422 << Sprite.SHIFT_A >>> Sprite.SHIFT_B, 61877023 << Sprite.SHIFT_A >>> Sprite.SHIFT_B, 84949290 << Sprite.SHIFT_A >>> Sprite.SHIFT_B}
    };
    public static final int[][] turretFramesB = new int[][]{
        {12584966 << Sprite.SHIFT_A >>> Sprite.SHIFT_B, 25169931 << Sprite.SHIFT_A >>> Sprite.SHIFT_B},
        {10487557 << Sprite.SHIFT_A >>> Sprite.SHIFT_B, 28316429 << Sprite.SHIFT_A >>> Sprite.SHIFT_B},
        {8390405 << Sprite.SHIFT_A >>> Sprite.SHIFT_B, 27267084 << Sprite.SHIFT_A >>> Sprite.SHIFT_B},
        {0 << Sprite.SHIFT_A >>> Sprite.SHIFT_B, 28316173 << Sprite.SHIFT_A >>> Sprite.SHIFT_B},
        {4195330 << Sprite.SHIFT_A >>> Sprite.SHIFT_B, 25170188 << Sprite.SHIFT_A >>> Sprite.SHIFT_B}
    };
    /**
     * Rows 0 to 4 are {source x, source y, width, height} cut from hudImage. Rows 5 and 6 are {dx,
     * dy, full width, height} for the health and ammo bars.
     */
    public static final int[][] hudRects = new int[][]{
        {0 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,        0 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,        120607805 << Sprite.SHIFT_A >>> Sprite.SHIFT_B, 23072780 << Sprite.SHIFT_A >>> Sprite.SHIFT_B},
        {0 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,        23072780 << Sprite.SHIFT_A >>> Sprite.SHIFT_B, 63974433 << Sprite.SHIFT_A >>> Sprite.SHIFT_B, 40901909 << Sprite.SHIFT_A >>> Sprite.SHIFT_B},
        {63974432 << Sprite.SHIFT_A >>> Sprite.SHIFT_B, 23072780 << Sprite.SHIFT_A >>> Sprite.SHIFT_B, 57681949 << Sprite.SHIFT_A >>> Sprite.SHIFT_B, 16780296 << Sprite.SHIFT_A >>> Sprite.SHIFT_B},
        {63974432 << Sprite.SHIFT_A >>> Sprite.SHIFT_B, 57681949 << Sprite.SHIFT_A >>> Sprite.SHIFT_B, 56633373 << Sprite.SHIFT_A >>> Sprite.SHIFT_B, 16780296 << Sprite.SHIFT_A >>> Sprite.SHIFT_B},
        {63974433 << Sprite.SHIFT_A >>> Sprite.SHIFT_B, 39853076 << Sprite.SHIFT_A >>> Sprite.SHIFT_B, 56633372 << Sprite.SHIFT_A >>> Sprite.SHIFT_B, 17828873 << Sprite.SHIFT_A >>> Sprite.SHIFT_B},
        {44048149 << Sprite.SHIFT_A >>> Sprite.SHIFT_B, 14682631 << Sprite.SHIFT_A >>> Sprite.SHIFT_B, 75510823 << Sprite.SHIFT_A >>> Sprite.SHIFT_B, 6292483 << Sprite.SHIFT_A >>> Sprite.SHIFT_B},
        {4195075 << Sprite.SHIFT_A >>> Sprite.SHIFT_B, 3146242 << Sprite.SHIFT_A >>> Sprite.SHIFT_B, 54535705 << Sprite.SHIFT_A >>> Sprite.SHIFT_B, 2097666 << Sprite.SHIFT_A >>> Sprite.SHIFT_B}
    };
    /**
     * The digit sheet holds 15 square cells of size cellSize: digits 0 to 9 come first, followed
     * by the icons that drawDigitIcon reads.
     */
    public static Image sheetImage = null;
    private static int cellSize;
    private static boolean autoFire;
    public static int[][] bodyRects;
    public static int[][] barrelOffsets;
    public static Image unusedImage = null;
    /**
     * Speed cap used by updateChildren. The constructor rewrites it to 8 or 6 depending on
     * gameType.
     */
    public static int bodyRange;
    public static Image shadowImage = null;
    public static Image hudImage = null;
    /**
     * Holds 0 or 1. It picks the shot pattern, the HUD icon row (weaponMode + 2) and the
     * ChaserSprite mode.
     */
    private int weaponMode = 0;
    /**
     * velocityX moves x and velocityY moves z; y is never changed by movement.
     */
    int velocityX = 0;
    int velocityY = 0;
    int lives = 0;
    /**
     * Refilled to 50 by each init and spent only by the side missiles. The HUD bar shows it as a
     * fraction of 50.
     */
    private int ammo = 0;
    /**
     * These flags are set on press and cleared on release or by clearKeys, so a direction keeps
     * acting every frame while it is held.
     */
    boolean upPressed = false;
    boolean downPressed = false;
    boolean leftPressed = false;
    boolean rightPressed = false;
    boolean firePressed = false;

    static {
        // Runs once, when the class loads, so the NUMBERS resource must already be available at
        // that point. For example, a sheet 150 pixels wide gives a cellSize of 10.
        cellSize = (sheetImage = (Image)GameHub.getResource(ResourceLoader.NUMBERS)).getWidth() / 15;
        autoFire = true;
        bodyRange = 8;
    }

    /**
     * Draws value right to left from x = right, lowest digit first, one cellSize per digit; the
     * do-while makes 0 draw a single digit. With cellSize 10 and right = 100, 305 puts 5 at 90, 0
     * at 80 and 3 at 70.
     */
    public static void drawNumber(Graphics graphics, int right, int y, int value) {
        // divisor steps through 1, 10, 100 and so on to pick each digit; position counts the cells
        // drawn so far from the right edge.
        int divisor = 1;
        int position = 1;
        do {
            int digit = value / divisor % 10;
            Sprite.drawFrame(graphics, sheetImage, right - position * cellSize, y, digit * cellSize, 0, cellSize, cellSize);
            divisor *= 10;
            ++position;
        } while (value / divisor != 0);
    }

    /**
     * right is the right edge, as in drawNumber. Icon is read from column icon + 10, so the lives
     * count, at most 4, stays inside the 15-cell row.
     */
    public static void drawDigitIcon(Graphics graphics, int right, int y, int icon) {
        Sprite.drawFrame(graphics, sheetImage, right - cellSize, y, (icon + 10) * cellSize, 0, cellSize, cellSize);
    }

    public static boolean isAutoFire() {
        return autoFire;
    }

    public static void setAutoFire(boolean on) {
        autoFire = on;
    }

    /**
     * bodyRects, barrelOffsets and bodyRange are static, so the most recently built Tank sets them
     * for all instances. gameType 0 selects the turret tables, PLAYER_ROBOT_02 and a speed cap of 8;
     * any other value selects the body tables, PLAYER_ROBOT_01 and a cap of 6.
     */
    public Tank() {
        if (GameScreen.gameType == 0) {
            bodyRects = turretFramesA;
            barrelOffsets = turretFramesB;
            this.image = (Image)GameHub.getResource(ResourceLoader.PLAYER_ROBOT_02);
            bodyRange = 8;
        } else {
            bodyRects = bodyFramesA;
            barrelOffsets = bodyFramesB;
            this.image = (Image)GameHub.getResource(ResourceLoader.PLAYER_ROBOT_01);
            bodyRange = 6;
        }
        // hudImage and shadowImage are shared statics, so only the first Tank loads them and later
        // instances reuse them.
        if (hudImage == null) {
            hudImage = (Image)GameHub.getResource(ResourceLoader.UI);
            shadowImage = (Image)GameHub.getResource(ResourceLoader.PLAYER_ROBOT_03);
        }
        // The pool holds 15 shots: spawnShot uses indices 0 to 10 and fireBullet uses the last
        // four, 11 to 14.
        this.children = new ChaserSprite[15];
        for (int i = 0; i < this.children.length; ++i) {
            this.children[i] = new ChaserSprite();
        }
        // init consumes one life straight away, so a new tank starts with 4 lives in reserve and
        // shows 4 on the HUD.
        this.lives = 5;
        Sprite.resetScore();
        this.init();
    }

    /**
     * Called by the constructor and again by tick whenever the state reaches STATE_NONE. With
     * lives left it respawns the tank at x 100, z 100 with refilled ammo and health; with none
     * left it removes the tank and switches the scene to game over.
     */
    public void init() {
        if (this.lives <= 0) {
            this.setState(STATE_REMOVED);
            SceneManager.setState(SceneManager.STATE_GAME_OVER);
        } else {
            this.x = 100;
            this.y = 1;
            this.z = 100;
            this.setState(STATE_RESPAWN);
            this.ammo = 50;
            if (GameScreen.gameType == 0) {
                this.health = 100;
            } else {
                this.health = 130;
            }
            // The life is taken only after a successful respawn, so the check above ends the game
            // on the call after the last life has been spent.
            --this.lives;
        }
    }

    public void flash() {
        this.flashing = false;
    }

    public void paintFrame(Graphics graphics) {
        // Splits the background width into five bands and uses the band under screenX as the row
        // index. For example, with a width of 200 each band is 40 wide, so screenX 130 picks row
        // 3, and min keeps the right edge at row 4.
        int n = Math.abs(Math.min(this.screenX / (SceneManager.bgImage.getWidth() / 5), 4));
        // Skips every odd frame while respawning, which makes the tank blink during its 40-frame
        // respawn window.
        if (this.state == STATE_RESPAWN && this.frame % 2 == 1) {
            return;
        }
        // Draws a yellow 15x15 flash (0xFFFF00) on even frames. It sits at screenX when frame/2 is
        // even and at screenX - 15 otherwise, the same alternation spawnShot uses for its x+5 and
        // x-5 shots.
        if (this.weaponMode == 1 && (autoFire || this.firePressed)) {
            graphics.setColor(16776960);
            if (this.frame % 2 == 0) {
                if (this.frame / 2 % 2 == 0) {
                    graphics.fillArc(this.screenX, this.screenY - (bodyRects[n][2] >> 1), 15, 15, 0, 360);
                } else {
                    graphics.fillArc(this.screenX - 15, this.screenY - (bodyRects[n][2] >> 1), 15, 15, 0, 360);
                }
            }
        }
        // Centres the body cell on screenX and screenY by subtracting half its width and half its
        // height.
        Sprite.drawFrame(graphics, this.image, this.screenX - (bodyRects[n][1] >> 1), this.screenY - (bodyRects[n][2] >> 1), bodyRects[n][0], 0, bodyRects[n][1], bodyRects[n][2]);
        // The overlay is drawn only on even frames, so it flickers.
        if (this.frame % 2 == 0) {
            Sprite.drawFrame(graphics, shadowImage, this.screenX - (bodyRects[n][1] >> 1) + barrelOffsets[n][0], this.screenY - (bodyRects[n][2] >> 1) + barrelOffsets[n][1], shadowFrames[n][0], 0, shadowFrames[n][1], shadowFrames[n][2]);
        }
        // While dying, three sprite frames are drawn at the upper quarter, the centre and the
        // lower quarter of the body, offset by 0, 3 and 6 in an 8-frame cycle so they do not play
        // in step.
        if (this.state == STATE_DYING) {
            this.paintSprite(graphics, this.screenX, this.screenY - (bodyRects[n][2] >> 2), this.frame % 8);
            this.paintSprite(graphics, this.screenX, this.screenY, (this.frame + 3) % 8);
            this.paintSprite(graphics, this.screenX, this.screenY + (bodyRects[n][2] >> 2), (this.frame + 6) % 8);
        }
    }

    /**
     * Builds the HUD against the screen edges: ammo bar and weapon panel at the bottom right,
     * lives and health at the bottom left, and the score at the top right.
     */
    public void paintHud(Graphics graphics) {
        // The ammo bar colour alternates between white and red (0xFFFFFF and 0xFF0000) with frame
        // parity.
        if (this.frame % 2 == 0) {
            graphics.setColor(16777215);
        } else {
            graphics.setColor(16711680);
        }
        // The bar is filled before the panel is drawn over it, so the panel frames the bar. Its
        // width is the full width times ammo / 50, so 25 ammo fills half.
        graphics.fillRect(GameHub.screenImage.getWidth() - hudRects[1][2] + hudRects[6][0], GameHub.screenImage.getHeight() - hudRects[1][3] + hudRects[6][1], hudRects[6][2] * this.ammo / 50, hudRects[6][3]);
        Sprite.drawFrame(graphics, hudImage, GameHub.screenImage.getWidth() - hudRects[1][2], GameHub.screenImage.getHeight() - hudRects[1][3], hudRects[1][0], hudRects[1][1], hudRects[1][2], hudRects[1][3]);
        // Selects the icon row weaponMode + 2, which is row 2 for mode 0 and row 3 for mode 1.
        Sprite.drawFrame(graphics, hudImage, GameHub.screenImage.getWidth() - hudRects[this.weaponMode + 2][2] - 2, GameHub.screenImage.getHeight() - hudRects[this.weaponMode + 2][3] - 5, hudRects[this.weaponMode + 2][0], hudRects[this.weaponMode + 2][1], hudRects[this.weaponMode + 2][2], hudRects[this.weaponMode + 2][3]);
        Sprite.drawFrame(graphics, hudImage, 0, GameHub.screenImage.getHeight() - hudRects[0][3] - 1, hudRects[0][0], hudRects[0][1], hudRects[0][2], hudRects[0][3]);
        // The right edge is 1.5 cells, so the life icon starts half a cell in from the left.
        Tank.drawDigitIcon(graphics, 3 * (cellSize >> 1), GameHub.screenImage.getHeight() - hudRects[0][3] + (cellSize >> 1), this.lives);
        graphics.setColor(16711680);
        // Health is scaled by the maximum that init gives for this gameType: 100 for type 0 and
        // 130 otherwise. A fresh tank therefore always shows a full bar.
        if (GameScreen.gameType == 0) {
            graphics.fillRect(0 + hudRects[5][0], GameHub.screenImage.getHeight() - hudRects[0][3] + hudRects[5][1], hudRects[5][2] * this.health / 100, hudRects[5][3]);
        } else {
            graphics.fillRect(0 + hudRects[5][0], GameHub.screenImage.getHeight() - hudRects[0][3] + hudRects[5][1], hudRects[5][2] * this.health / 130, hudRects[5][3]);
        }
        Tank.drawNumber(graphics, GameHub.screenImage.getWidth() - 1, 1, Sprite.getScore());
    }

    /**
     * Children tick before the tank itself, so their state changes within a frame come before the
     * tank's own.
     */
    public void tick() {
        for (int i = 0; i < this.children.length; ++i) {
            this.children[i].tick();
        }
        super.tick();
        // Once the tank reaches STATE_NONE, the same tick either respawns it or ends the game
        // through init.
        if (this.state == STATE_NONE) {
            this.init();
        }
    }

    /**
     * Called each frame to advance the tank's animation counter, fire shots, move the tank and
     * queue it for drawing.
     */
    public void updateChildren() {
        // While dying, the tank only counts frames; after frame 80 it moves to STATE_DEATH_ANIM.
        // It is still added to the scene so the explosion keeps drawing, and the early return
        // blocks input and firing.
        if (this.state == STATE_DYING) {
            ++this.frame;
            if (this.frame > 80) {
                this.setState(STATE_DEATH_ANIM);
            }
            SceneManager.addSprite(this);
            return;
        }
        // In the respawn branch the frame count runs up to 40 and then the tank becomes active;
        // firing and movement below still run during respawn.
        if (this.state <= 0) {
            if (this.state == STATE_RESPAWN) {
                ++this.frame;
                if (this.frame >= 40) {
                    this.setState(STATE_ACTIVE);
                }
            }
        } else {
            // While active, the frame wraps at 24. Because 24 is a multiple of both 2 and 8, the
            // firing cadence below stays regular across the wrap.
            this.frame = (this.frame + 1) % 24;
        }
        // With autoFire set, shots fire without input: every second frame in weapon mode 1,
        // every eighth in mode 0. Without it only mode 1 repeats, and only while fire is held;
        // mode 0 fires once per press in onKeyPressed.
        if (autoFire) {
            if (this.weaponMode == 1) {
                if (this.frame % 2 == 0) {
                    this.spawnShot();
                }
            } else if (this.frame % 8 == 0) {
                this.spawnShot();
            }
        } else if (this.firePressed && this.weaponMode == 1 && this.frame % 2 == 0) {
            this.spawnShot();
        }
        // Each held direction adds 2 per frame while the speed is under bodyRange. The test comes
        // before the add, so with a cap of 8 a speed of 7 can briefly reach 9. Each bound check
        // stops pushing once the position is at that edge.
        if (this.upPressed && this.z < 200 && this.velocityY < bodyRange) {
            this.velocityY += 2;
        }
        if (this.downPressed && this.z > 0 && this.velocityY > -bodyRange) {
            this.velocityY -= 2;
        }
        if (this.leftPressed && this.x > 0 && this.velocityX > -bodyRange) {
            this.velocityX -= 2;
        }
        if (this.rightPressed && this.x < 200 && this.velocityX < bodyRange) {
            this.velocityX += 2;
        }
        // Drag runs only on even frames and brings each speed 1 closer to zero. Once keys are
        // released, a speed of 6 takes 12 frames to stop.
        if (this.frame % 2 == 0) {
            if (this.velocityX > 0) {
                --this.velocityX;
            }
            if (this.velocityX < 0) {
                ++this.velocityX;
            }
            if (this.velocityY > 0) {
                --this.velocityY;
            }
            if (this.velocityY < 0) {
                ++this.velocityY;
            }
        }
        this.x += this.velocityX;
        this.z += this.velocityY;
        // Clamps x and z to the range 0 to 200 after moving, so overshoot from a fast speed never
        // leaves the area.
        if (this.x < 0) {
            this.x = 0;
        }
        if (this.z < 0) {
            this.z = 0;
        }
        if (this.x > 200) {
            this.x = 200;
        }
        if (this.z > 200) {
            this.z = 200;
        }
        SceneManager.addSprite(this);
    }

    /**
     * Ignored in STATE_NONE. A press of weaponKey flips weaponMode between 0 and 1, a press of
     * missileKey launches side missiles, and every other key is handled by its game action.
     */
    public void onKeyPressed(int keyCode, int action) {
        if (this.state == STATE_NONE) {
            return;
        }
        if (keyCode == weaponKey) {
            this.weaponMode = (this.weaponMode + 1) % 2;
            return;
        }
        if (keyCode == missileKey) {
            this.fireBullet();
            return;
        }
        switch (action) {
            case Canvas.UP: {
                this.upPressed = true;
                break;
            }
            case Canvas.DOWN: {
                this.downPressed = true;
                break;
            }
            case Canvas.LEFT: {
                this.leftPressed = true;
                break;
            }
            case Canvas.RIGHT: {
                this.rightPressed = true;
                break;
            }
            case Canvas.FIRE: {
                // In weapon mode 0 without autoFire each press fires one shot; the break
                // leaves only the inner switch, so firePressed is set in every case.
                switch (this.weaponMode) {
                    case 0: {
                        if (autoFire) break;
                        this.spawnShot();
                    }
                }
                this.firePressed = true;
            }
        }
    }

    /**
     * Release clears only the held flags and has no state check, so a release that arrives after
     * respawn still lets go of a key.
     */
    public void onKeyReleased(int keyCode, int action) {
        switch (action) {
            case Canvas.UP: {
                this.upPressed = false;
                break;
            }
            case Canvas.DOWN: {
                this.downPressed = false;
                break;
            }
            case Canvas.LEFT: {
                this.leftPressed = false;
                break;
            }
            case Canvas.RIGHT: {
                this.rightPressed = false;
                break;
            }
            case Canvas.FIRE: {
                this.firePressed = false;
            }
        }
    }

    /**
     * Launches side missiles from the four pool slots at the end of the children array, and each
     * missile launched costs one ammo.
     */
    private void fireBullet() {
        // Only gameType 0 and 1 launch anything; any other value makes the key do nothing.
        switch (GameScreen.gameType) {
            case 0: {
                Sprite[] arrsprite = SceneManager.getInstance().getSprites();
                // The slot's distance from the end, children.length - n, runs from 4 at index 11
                // down to 1 at index 14. This number picks the launch position.
                int n = this.children.length - 4;
                while (n < this.children.length) {
                    Sprite sprite;
                    if (this.ammo <= 0) {
                        return;
                    }
                    // In gameType 0 the first free slot gets a pulse missile. The break after
                    // taking ammo limits each press to a single missile.
                    if (this.children[n].state == STATE_NONE) {
                        this.children[n].setMode(ChaserSprite.MODE_PULSE);
                        sprite = null;
                        if (arrsprite != null && arrsprite.length > 0) {
                            // scan the sprites from a random start for an active target
                            int n2 = 0;
                            // Visits every sprite once in a circular order from a random start; if
                            // none is active, the parent stays null.
                            int n3 = Sprite.randomInt(arrsprite.length);
                            do {
                                ++n2;
                                n3 %= arrsprite.length;
                                if (arrsprite[n3].state == STATE_ACTIVE) {
                                    sprite = arrsprite[n3];
                                    break;
                                }
                                // Stops after arrsprite.length checks, so no index is visited
                                // twice.
                                if (n2 == arrsprite.length) break;
                                ++n3;
                            } while (true);
                        }
                        this.children[n].setParent(sprite);
                        // Distances 1 and 3 spawn 20 to the right, and 2 and 4 spawn 20 to the
                        // left. The first pair starts 30 above z and the second pair 40 above.
                        switch (this.children.length - n) {
                            case 1: {
                                this.children[n].spawn(this.x + 20, this.y - 10, this.z + 30);
                                this.children[n].setOffset(4, 2, 4);
                                break;
                            }
                            case 2: {
                                this.children[n].spawn(this.x - 20, this.y - 10, this.z + 30);
                                this.children[n].setOffset(-4, 2, 4);
                                break;
                            }
                            case 3: {
                                this.children[n].spawn(this.x + 20, this.y - 10, this.z + 40);
                                this.children[n].setOffset(4, 2, 4);
                                break;
                            }
                            case 4: {
                                this.children[n].spawn(this.x - 20, this.y - 10, this.z + 40);
                                this.children[n].setOffset(-4, 2, 4);
                            }
                        }
                        --this.ammo;
                        break;
                    }
                    ++n;
                }
                break;
            }
            case 1: {
                // In gameType 1 there is no break after a launch, so one press fills every free
                // slot among the last four with a trail missile. The ammo check runs again before
                // each slot.
                int n = this.children.length - 4;
                while (n < this.children.length) {
                    if (this.ammo <= 0) {
                        return;
                    }
                    if (this.children[n].state == STATE_NONE) {
                        this.children[n].setMode(ChaserSprite.MODE_TRAIL);
                        switch (this.children.length - n) {
                            case 1: {
                                // The second offset is 20 - 2 * distance, which is 18 for index 14
                                // and 12 for index 11.
                                this.children[n].setOffset(-1, 20 - 2 * (this.children.length - n), 0);
                                this.children[n].spawn(this.x - 10, this.y - 30, this.z + 20);
                                break;
                            }
                            case 2: {
                                this.children[n].setOffset(1, 20 - 2 * (this.children.length - n), 0);
                                this.children[n].spawn(this.x - 5, this.y - 30, this.z + 20);
                                break;
                            }
                            case 3: {
                                this.children[n].setOffset(-1, 20 - 2 * (this.children.length - n), 1);
                                this.children[n].spawn(this.x - 10, this.y - 30, this.z + 40);
                                break;
                            }
                            case 4: {
                                this.children[n].setOffset(1, 20 - 2 * (this.children.length - n), 1);
                                this.children[n].spawn(this.x - 5, this.y - 30, this.z + 40);
                            }
                        }
                        --this.ammo;
                    }
                    ++n;
                }
            }
        }
    }

    /**
     * Takes the first free slot among indices 0 to 10 and returns right after spawning one shot.
     * When all eleven slots are busy, nothing fires.
     */
    private void spawnShot() {
        for (int i = 0; i < this.children.length - 4; ++i) {
            if (this.children[i].state != STATE_NONE) continue;
            this.children[i].setMode(this.weaponMode);
            switch (this.weaponMode) {
                case 0: {
                    this.children[i].spawn(this.x, this.y, this.z + 16);
                    this.children[i].setOffset(0, 15, 0);
                    return;
                }
                case 1: {
                    // In mode 1, the shot alternates between x + 5 and x - 5 every two frames,
                    // which produces the twin-barrel pattern that the flash in paintFrame follows.
                    if (this.frame / 2 % 2 == 0) {
                        this.children[i].spawn(this.x + 5, this.y, this.z + 16);
                    } else {
                        this.children[i].spawn(this.x - 5, this.y, this.z + 16);
                    }
                    this.children[i].setOffset(0, 15, 0);
                    return;
                }
            }
        }
    }

    /**
     * The size is fixed at 15 wide, 15 deep and 30 high, whatever the gameType or sprite cell.
     */
    public int getWidth() {
        return 15;
    }

    public int getDepth() {
        return 15;
    }

    public int getHeight() {
        return 30;
    }

    /**
     * Does its own collision work and then returns false in every case. Inactive sprites on either
     * side (state below 0) are skipped.
     */
    public boolean collidesWith(Sprite sprite) {
        if (sprite.state < 0) {
            return false;
        }
        if (this.state < 0) {
            return false;
        }
        // If the other sprite hits the tank, the tank takes that sprite's power in damage and the
        // sprite is moved to STATE_DEATH_ANIM.
        if (sprite.collidesWith(this)) {
            this.takeDamage(sprite.getPower());
            sprite.setState(STATE_DEATH_ANIM);
        }
        // Each active shot that touches the sprite ends its flight, deals its power to that sprite
        // and records it as its target.
        for (int i = 0; i < this.children.length; ++i) {
            if (this.children[i].state != STATE_ACTIVE || !sprite.collidesWith(this.children[i])) continue;
            this.children[i].setState(STATE_DEATH_ANIM);
            sprite.takeDamage(this.children[i].getPower());
            this.children[i].setTarget(sprite);
        }
        return false;
    }

    /**
     * Clears every held-input flag at once, so movement and held fire stop without waiting for
     * release events.
     */
    public void clearKeys() {
        this.upPressed = false;
        this.downPressed = false;
        this.leftPressed = false;
        this.rightPressed = false;
        this.firePressed = false;
    }

    /**
     * Damage is ignored while the state is below 0. Once health reaches 0 or less the tank enters
     * STATE_DYING, and updateChildren then plays the 80-frame dying count.
     */
    public void takeDamage(int n) {
        if (this.state < 0) {
            return;
        }
        // Zero or negative amounts are ignored, so damage can never raise health.
        if (n <= 0) {
            return;
        }
        this.health -= n;
        if (this.health <= 0) {
            this.setState(STATE_DYING);
        }
    }
}
