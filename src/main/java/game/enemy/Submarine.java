/*
 * Drives a sprite that is either a meteor or a cloud, each drawn from its own image and frame
 * table chosen by type in the constructor. init places the sprite at a random x, y and z with a
 * random speed, full health and the active state. Each updateChildren call lowers y by that speed
 * and re-adds the sprite to the SceneManager until y drops below -100, when it is set to
 * STATE_NONE instead. Only meteors take part in collisions; clouds are drawn but never collide.
 */
package game.enemy;

import app.game.GameHub;
import app.game2.SceneManager;
import app.game2.Sprite;
import core.ResourceLoader;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Submarine extends Sprite {
    /**
     * These type codes are passed to the constructor. Any value other than TYPE_METEOR is loaded
     * and drawn as a cloud.
     */
    public final static int TYPE_METEOR = 0;
    public final static int TYPE_CLOUD = 1;
    public static Image spriteImage = null;
    /**
     * Rows are picked by scale in paintFrame. The third and fourth entries are halved to centre
     * the frame on the screen position.
     */
    public static final int[][] meteorFrames = {
            {
                    (83901226 << Sprite.SHIFT_A) >>> Sprite.SHIFT_B, (48243481 << Sprite.SHIFT_A) >>> Sprite.SHIFT_B, (15731464 << Sprite.SHIFT_A) >>> Sprite.SHIFT_B, (10487557 << Sprite.SHIFT_A) >>> Sprite.SHIFT_B
            },
            {
                    (149973324 << Sprite.SHIFT_A) >>> Sprite.SHIFT_B, (34609169 << Sprite.SHIFT_A) >>> Sprite.SHIFT_B, (31462928 << Sprite.SHIFT_A) >>> Sprite.SHIFT_B, (24121613 << Sprite.SHIFT_A) >>> Sprite.SHIFT_B
            },
            {
                    (149973324 << Sprite.SHIFT_A) >>> Sprite.SHIFT_B, (0 << Sprite.SHIFT_A) >>> Sprite.SHIFT_B, (49291801 << Sprite.SHIFT_A) >>> Sprite.SHIFT_B, (34609169 << Sprite.SHIFT_A) >>> Sprite.SHIFT_B
            },
            {
                    (83901226 << Sprite.SHIFT_A) >>> Sprite.SHIFT_B, (0 << Sprite.SHIFT_A) >>> Sprite.SHIFT_B, (66072098 << Sprite.SHIFT_A) >>> Sprite.SHIFT_B, (48243481 << Sprite.SHIFT_A) >>> Sprite.SHIFT_B
            },
            {
                    (0 << Sprite.SHIFT_A) >>> Sprite.SHIFT_B, (0 << Sprite.SHIFT_A) >>> Sprite.SHIFT_B, (83901226 << Sprite.SHIFT_A) >>> Sprite.SHIFT_B, (61877023 << Sprite.SHIFT_A) >>> Sprite.SHIFT_B
            }
    };
    public static final int[][] cloudFrames = {
            {
                    (102778162 << Sprite.SHIFT_A) >>> Sprite.SHIFT_B, (50340378 << Sprite.SHIFT_A) >>> Sprite.SHIFT_B, (24121612 << Sprite.SHIFT_A) >>> Sprite.SHIFT_B, (8390148 << Sprite.SHIFT_A) >>> Sprite.SHIFT_B
            },
            {
                    (73413670 << Sprite.SHIFT_A) >>> Sprite.SHIFT_B, (90193453 << Sprite.SHIFT_A) >>> Sprite.SHIFT_B, (46146073 << Sprite.SHIFT_A) >>> Sprite.SHIFT_B, (19926539 << Sprite.SHIFT_A) >>> Sprite.SHIFT_B
            },
            {
                    (0 << Sprite.SHIFT_A) >>> Sprite.SHIFT_B, (90193453 << Sprite.SHIFT_A) >>> Sprite.SHIFT_B, (73413669 << Sprite.SHIFT_A) >>> Sprite.SHIFT_B, (29365263 << Sprite.SHIFT_A) >>> Sprite.SHIFT_B
            },
            {
                    (0 << Sprite.SHIFT_A) >>> Sprite.SHIFT_B, (49292058 << Sprite.SHIFT_A) >>> Sprite.SHIFT_B, (98583858 << Sprite.SHIFT_A) >>> Sprite.SHIFT_B, (40901395 << Sprite.SHIFT_A) >>> Sprite.SHIFT_B
            },
            {
                    (0 << Sprite.SHIFT_A) >>> Sprite.SHIFT_B, (0 << Sprite.SHIFT_A) >>> Sprite.SHIFT_B, (122705471 << Sprite.SHIFT_A) >>> Sprite.SHIFT_B, (49291802 << Sprite.SHIFT_A) >>> Sprite.SHIFT_B
            }
    };
    /**
     * Units subtracted from y on each update. init replaces this default with 5 + randomInt(20).
     */
    private int speed = 10;
    /**
     * kind is static and names the type that spriteImage holds. Each submarine keeps its own
     * type, image and frame table, so building the other type changes none of them.
     */
    private static int kind = TYPE_METEOR;
    private int type;
    private int[][] frames;

    public Submarine(int type) {
        // Reloads the shared image only when the cached one is missing or belongs to the other
        // type, so building the two types in alternation reloads every time.
        if (kind != type || spriteImage == null) {
            if (type == TYPE_METEOR) {
                spriteImage = (Image) GameHub.getResource(ResourceLoader.METEOR);
            } else {
                spriteImage = (Image) GameHub.getResource(ResourceLoader.CLOUD);
            }
            kind = type;
        }
        this.type = type;
        frames = (type == TYPE_METEOR) ? meteorFrames : cloudFrames;
        image = spriteImage;

        // init is public, so calling it again respawns the same object at a new random position
        // with 100 health.
        init();
    }

    public void paintFrame(Graphics g) {
        // scale 21 picks row 1, since (21 - 1) / 20 = 1, and any scale of 1 or less picks row 0.
        int[] f = frames[Math.max(0, (scale - 1) / 20)];
        drawFrame(g, image, screenX - (f[2] >> 1), screenY - (f[3] >> 1), f[0], f[1], f[2], f[3]);
    }

    public void init() {
        y = randomInt(200) + 600;
        x = randomInt(200);
        z = randomInt(200);
        setState(STATE_ACTIVE);
        speed = 5 + randomInt(20);
        health = 100;
    }

    public void updateChildren() {
        // At speed 10 from y 700, y first drops below -100 after 81 updates. The sprite then goes
        // to STATE_NONE and is no longer added to the scene.
        y -= speed;
        if (y < -100) {
            setState(STATE_NONE);
        } else {
            SceneManager.addSprite(this);
        }
    }

    public boolean collidesWith(Sprite other) {
        // Clouds never collide with anything.
        if (type == TYPE_CLOUD) {
            return false;
        }
        // Meteors fall back to the inherited collision test.
        return super.collidesWith(other);
    }

    public int getWidth() {
        return 15;
    }

    public int getDepth() {
        return 15;
    }

    public int getHeight() {
        return 15;
    }

    /**
     * Damage this sprite reports through getPower, at 21.
     */
    public int getPower() {
        return 21;
    }

    public int getPoints() {
        return 30;
    }
}
