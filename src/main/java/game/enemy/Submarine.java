package game.enemy;

import app.game.GameHub;
import app.game2.SceneManager;
import app.game2.Sprite;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Rises toward y = -100, then frees itself with state -1.
 */
public class Submarine extends Sprite {
    public final static int TYPE_NORMAL = 0;
    public final static int TYPE_SUBMERGED = 1;
    public static Image spriteImage = null;
    public static final int[][] normalFrames = {
            {
                    (83901226 << Sprite.frameShiftLeft) >>> Sprite.frameShiftRight, (48243481 << Sprite.frameShiftLeft) >>> Sprite.frameShiftRight, (15731464 << Sprite.frameShiftLeft) >>> Sprite.frameShiftRight, (10487557 << Sprite.frameShiftLeft) >>> Sprite.frameShiftRight
            },
            {
                    (149973324 << Sprite.frameShiftLeft) >>> Sprite.frameShiftRight, (34609169 << Sprite.frameShiftLeft) >>> Sprite.frameShiftRight, (31462928 << Sprite.frameShiftLeft) >>> Sprite.frameShiftRight, (24121613 << Sprite.frameShiftLeft) >>> Sprite.frameShiftRight
            },
            {
                    (149973324 << Sprite.frameShiftLeft) >>> Sprite.frameShiftRight, (0 << Sprite.frameShiftLeft) >>> Sprite.frameShiftRight, (49291801 << Sprite.frameShiftLeft) >>> Sprite.frameShiftRight, (34609169 << Sprite.frameShiftLeft) >>> Sprite.frameShiftRight
            },
            {
                    (83901226 << Sprite.frameShiftLeft) >>> Sprite.frameShiftRight, (0 << Sprite.frameShiftLeft) >>> Sprite.frameShiftRight, (66072098 << Sprite.frameShiftLeft) >>> Sprite.frameShiftRight, (48243481 << Sprite.frameShiftLeft) >>> Sprite.frameShiftRight
            },
            {
                    (0 << Sprite.frameShiftLeft) >>> Sprite.frameShiftRight, (0 << Sprite.frameShiftLeft) >>> Sprite.frameShiftRight, (83901226 << Sprite.frameShiftLeft) >>> Sprite.frameShiftRight, (61877023 << Sprite.frameShiftLeft) >>> Sprite.frameShiftRight
            }
    };
    public static final int[][] submergedFrames = {
            {
                    (102778162 << Sprite.frameShiftLeft) >>> Sprite.frameShiftRight, (50340378 << Sprite.frameShiftLeft) >>> Sprite.frameShiftRight, (24121612 << Sprite.frameShiftLeft) >>> Sprite.frameShiftRight, (8390148 << Sprite.frameShiftLeft) >>> Sprite.frameShiftRight
            },
            {
                    (73413670 << Sprite.frameShiftLeft) >>> Sprite.frameShiftRight, (90193453 << Sprite.frameShiftLeft) >>> Sprite.frameShiftRight, (46146073 << Sprite.frameShiftLeft) >>> Sprite.frameShiftRight, (19926539 << Sprite.frameShiftLeft) >>> Sprite.frameShiftRight
            },
            {
                    (0 << Sprite.frameShiftLeft) >>> Sprite.frameShiftRight, (90193453 << Sprite.frameShiftLeft) >>> Sprite.frameShiftRight, (73413669 << Sprite.frameShiftLeft) >>> Sprite.frameShiftRight, (29365263 << Sprite.frameShiftLeft) >>> Sprite.frameShiftRight
            },
            {
                    (0 << Sprite.frameShiftLeft) >>> Sprite.frameShiftRight, (49292058 << Sprite.frameShiftLeft) >>> Sprite.frameShiftRight, (98583858 << Sprite.frameShiftLeft) >>> Sprite.frameShiftRight, (40901395 << Sprite.frameShiftLeft) >>> Sprite.frameShiftRight
            },
            {
                    (0 << Sprite.frameShiftLeft) >>> Sprite.frameShiftRight, (0 << Sprite.frameShiftLeft) >>> Sprite.frameShiftRight, (122705471 << Sprite.frameShiftLeft) >>> Sprite.frameShiftRight, (49291802 << Sprite.frameShiftLeft) >>> Sprite.frameShiftRight
            }
    };
    private int speed = 10;
    /**
     * kind and frames are static and shared by every instance. Constructing the other type swaps
     * the image and frame table for all existing submarines.
     */
    private static int kind = TYPE_NORMAL;
    private static int[][] frames;

    public Submarine(int type) {
        // Reloads only when the type changes or the image has been cleared.
        if (kind != type || spriteImage == null) {
            if (type == TYPE_NORMAL) {
                spriteImage = (Image) GameHub.getResource(26);
                frames = normalFrames;
            } else {
                spriteImage = (Image) GameHub.getResource(22);
                frames = submergedFrames;
            }
            kind = type;
        }
        image = spriteImage;

        init();
    }

    public void paintFrame(Graphics g) {
        // Row chosen by (scale - 1) / 20 as in Battleship. scale above 100 has no row.
        int[] f = frames[Math.max(0, (scale - 1) / 20)];
        drawFrame(g, image, screenX - (f[2] >> 1), screenY - (f[3] >> 1), f[0], f[1], f[2], f[3]);
    }

    public void init() {
        // Starts at y = 600 + randomInt(200). Example: at speed 10 from y 600, it passes -100
        // after 71 ticks.
        y = randomInt(200) + 600;
        x = randomInt(200);
        z = randomInt(200);
        setState(1);
        speed = 5 + randomInt(20);
        health = 100;
    }

    public void updateChildren() {
        y -= speed;
        // Once off the top it is no longer added to the scene and is marked with state -1.
        if (y < -100) {
            setState(-1);
        } else {
            SceneManager.addSprite(this);
        }
    }

    public boolean collidesWith(Sprite other) {
        // Submerged submarines never collide with anything.
        if (kind == TYPE_SUBMERGED) {
            return false;
        }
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

    public int getPower() {
        return 21;
    }

    public int getCooldown() {
        return 30;
    }
}
