/*
 * Defines a ground-level enemy that starts at a random spot far ahead on y and moves toward the
 * viewer at the scene's scroll speed. Each update either re-runs init, once the sprite has passed
 * y = -100, or registers it with SceneManager for that frame. Painting picks one of five clip
 * rectangles from a shared image according to the current scale. The image is loaded once into a
 * static field and shared by all instances until onDestroy clears it.
 */
package game.enemy;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.game.GameHub;
import app.game2.SceneManager;
import app.game2.Sprite;
import core.ResourceLoader;

public class Flyer extends Sprite {

    /**
     * Loaded by the first constructor and reused by later instances; onDestroy sets it back to
     * null, so the next constructor fetches it again.
     */
    public static Image sharedImage = null;
    
    // one row per scale step: clip x, clip y, width, height
    public static final int[][] frameBounds = {
            { 54535708 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
                    97535025 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
                    8390404 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
                    23072523 << Sprite.SHIFT_A >>> Sprite.SHIFT_B },
            { 92291633 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
                    74462245 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
                    20975370 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
                    47194389 << Sprite.SHIFT_A >>> Sprite.SHIFT_B },
            { 92291633 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
                    0 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
                    29365776 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
                    74462245 << Sprite.SHIFT_A >>> Sprite.SHIFT_B },
            { 54535708 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
                    0 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
                    37755925 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
                    97535025 << Sprite.SHIFT_A >>> Sprite.SHIFT_B },
            { 0 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
                    0 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
                    54535708 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
                    124803135 << Sprite.SHIFT_A >>> Sprite.SHIFT_B }
    };
    /**
     * Set in init from the spawn x: 1 when x exceeds 100, otherwise -1.
     */
    int direction = 0;

    public Flyer() {
        if (sharedImage == null) sharedImage = (Image) GameHub.getResource(ResourceLoader.TREES);
        image = sharedImage;
        init();
    }

    public void paintFrame(Graphics g) {
        // Scale step: scale 1-20 gives row 0 and 81-100 gives row 4. Scale 0 or below gives 0 or
        // less and is clamped to row 0. For example, scale 55 gives 54/20 = 2.
        int fi = Math.max(0, (scale - 1) / 20);
        // Anchors the clip at its bottom centre: x moves left by half the width and y up by the
        // full height.
        drawFrame(g, image, screenX - (frameBounds[fi][2] >> 1), screenY
                - (frameBounds[fi][3]), frameBounds[fi][0], frameBounds[fi][1],
                frameBounds[fi][2], frameBounds[fi][3]);
    }

    public void init() {
        // y starts at 600 plus randomInt(200) and x at -200 plus randomInt(600), on the ground at
        // z = 0.
        y = Sprite.randomInt(200) + 600;
        x = -200 + Sprite.randomInt(600);
        z = 0;

        if (x > 100)
            direction = 1;
        else
            direction = -1;

        setState(STATE_ACTIVE);
        health = 30;
    }

    public void updateChildren() {
        // Once past y = -100 the sprite is recycled by init instead of being added to the scene
        // for that frame.
        y -= SceneManager.scrollSpeed;
        if (y < -100)
            init();
        else
            SceneManager.addSprite(this);
    }

    public int getWidth() {
        return 15;
    }

    public int getDepth() {
        return 15;
    }

    public int getHeight() {
        return 30;
    }

    public boolean collidesWith(Sprite other) {
        // Box overlap test on summed extents; vertically it compares z plus its own height of 30
        // against other.z. For example, at z = 0 against a sprite 15 high, other.z must lie
        // strictly between -15 and 75.
        if (Math.abs(x - other.x) < getWidth() + other.getWidth()
                && Math.abs(y - other.y) < getDepth() + other.getDepth()
                && Math.abs((z + getHeight()) - other.z) < getHeight()
                        + other.getHeight())
            return true;
        return false;
    }

    public void paintAnimation(Graphics g) {
        try {
            // Draws half a clip height above the screen point, then advances frame. It wraps to -1
            // after frame reaches twice framesNear's length minus one; with a length of 4 it wraps
            // after frame 7.
            paintSprite(g, screenX, screenY - (frameBounds[Math.max(0, (scale - 1) / 20)][3] >> 1) , frame);
            if (frame == (framesNear.length << 1) - 1)
                frame = -1;
            else
                frame++;
        } catch (Exception e) {
            // The exception is swallowed and only the class name and frame are printed, so frame
            // is not advanced on that call.
            System.out.println(getClass().getName() + ":" + frame);
        }
    }

    public void onDestroy() {
        // Clearing the static field also drops the image for every other instance.
        sharedImage = null;
        image = null;
    }

    public int getPower() {
        return 9;
    }

    public int getPoints() {
        return 10;
    }
}
