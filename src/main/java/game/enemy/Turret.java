/*
 * Defines a ground enemy that spawns at one of four spots outside its range and turns around
 * whenever x leaves 0-200 or y leaves 50-600. It fires volleys of three chained TrailSprite shots.
 * updateChildren cycles frame through 0-2 and starts a volley at random only when all three shots
 * are idle. It then launches one shot each time frame returns to 0, until launchIndex runs past
 * the last slot. paintFrame draws the body and, on frame 0 or 1, a clip from a second image. tick
 * advances the shots, resets active ones that fell below y = 0, and counts a finished death
 * animation during waves.
 */
package game.enemy;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.game.GameHub;
import app.game2.SceneManager;
import app.game2.Sprite;
import game.shot.TrailSprite;
import core.ResourceLoader;

public class Turret extends Sprite {

    /**
     * Both images are loaded by the first constructor and shared. onDestroy nulls them, so the
     * next constructor fetches them again.
     */
    private static Image baseImage = null;
    private static Image shadowImage = null;
    // one row per scale step: clip x, clip y, width, height
    public static final int[][] frameBounds = {
            { 42999318 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
                    38804243 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
                    7341316 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
                    7341315 << Sprite.SHIFT_A >>> Sprite.SHIFT_B },
            { 78657064 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
                    28316688 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
                    15731720 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
                    18877705 << Sprite.SHIFT_A >>> Sprite.SHIFT_B },
            { 77608488 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
                    0 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
                    25170446 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
                    28316686 << Sprite.SHIFT_A >>> Sprite.SHIFT_B },
            { 42999318 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
                    0 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
                    34609170 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
                    38804243 << Sprite.SHIFT_A >>> Sprite.SHIFT_B },
            { 0 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
                    0 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
                    42999318 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
                    48243225 << Sprite.SHIFT_A >>> Sprite.SHIFT_B }
    };

    /**
     * Rows line up with frameBounds by scale step and are cut from the second image.
     */
    public static final int[][] shadowBounds = {
            { 48243225 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
                    23072780 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
                    10487814 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
                    5243907 << Sprite.SHIFT_A >>> Sprite.SHIFT_B },
            { 88096301 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
                    16780297 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
                    22023946 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
                    11536390 << Sprite.SHIFT_A >>> Sprite.SHIFT_B },
            { 88096301 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
                    0 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
                    29365520 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
                    16780297 << Sprite.SHIFT_A >>> Sprite.SHIFT_B },
            { 48243225 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
                    0 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
                    39853076 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
                    23072789 << Sprite.SHIFT_A >>> Sprite.SHIFT_B },
            { 0 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
                    0 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
                    48243225 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
                    28316687 << Sprite.SHIFT_A >>> Sprite.SHIFT_B }
    };
    /**
     * Starts at 5 on y. An axis changes only once the turret is past one of its edges, so in
     * between it keeps its last speed.
     */
    private int[] velocity = { 0, 5, 0 };

    public Turret() {
        if (baseImage == null)
            baseImage = (Image) GameHub.getResource(ResourceLoader.TANK);
        image = baseImage;

        if (shadowImage == null)
            shadowImage = (Image) GameHub.getResource(ResourceLoader.SMOKE);

        // Three pooled shots, chosen in turn by launchIndex during a volley.
        children = new TrailSprite[3];

        for (int i = 0; i < children.length; i++) {
            children[i] = new TrailSprite();
        }
        init();
    }

    public void init() {
        // One of four spawn spots: y -200 or 800 and x -200 or 400, each chosen by randomInt(2).
        y = (Sprite.randomInt(2) == 0) ? -200 : 800;
        x = (Sprite.randomInt(2) == 0) ? -200 : 400;
        z = 0;
        health = 100;
        setState(STATE_ACTIVE);
    }

    public void paintFrame(Graphics g) {
        // Scale 1-20 gives row 0 up to 81-100 for row 4; 0 or less clamps to row 0.
        frameIndex = Math.max(0, (scale - 1) / 20);

        drawFrame(g, image, screenX
                - (frameBounds[frameIndex][2] >> 1), screenY
                - (frameBounds[frameIndex][3] >> 1),
                frameBounds[frameIndex][0], frameBounds[frameIndex][1],
                frameBounds[frameIndex][2], frameBounds[frameIndex][3]);

        // Frame 0 draws the clip for the current step, a quarter of its height below the screen
        // point. Frame 1 draws the next smaller step, skipped when frameIndex is 0. Frame 2 draws
        // no extra clip.
        if (frame == 0)
            drawFrame(g, shadowImage, screenX
                    - (shadowBounds[frameIndex][2] >> 1), screenY
                    + (shadowBounds[frameIndex][3] >> 2), shadowBounds[frameIndex][0],
                    shadowBounds[frameIndex][1], shadowBounds[frameIndex][2],
                    shadowBounds[frameIndex][3]);
        else if (frame == 1 && frameIndex - 1 >= 0)
            drawFrame(g, shadowImage, screenX
                    - (shadowBounds[frameIndex - 1][2] >> 1),
                    screenY + (shadowBounds[frameIndex - 1][3] >> 2),
                    shadowBounds[frameIndex - 1][0],
                    shadowBounds[frameIndex - 1][1],
                    shadowBounds[frameIndex - 1][2],
                    shadowBounds[frameIndex - 1][3]);
    }

    public void updateChildren() {
        // One pick sets both axes, but in opposite senses: 0 gives 2 on x and 4 on y.
        int rand = Sprite.randomInt(2);
        if (x < 0) {
            velocity[0] = (rand == 0) ? 2 : 4;
        } else if (x > 200) {
            velocity[0] = (rand == 0) ? -2 : -4;
        }
        if (y < 50) {
            velocity[1] = (rand == 0) ? 4 : 2;
        } else if (y > 600) {
            velocity[1] = (rand == 0) ? -4 : -2;
        }

        if (state > 0) {
            frame = (frame + 1) % 3;
            // While launchIndex is 0 or more, a shot leaves every third update (on frames 0, 3 and
            // 6 from the first launch). A new volley can start only when randomInt(20) returns 0
            // and no shot is still out.
            if (launchIndex >= 0 && frame == 0) {
                fireBullet();
            } else if (Sprite.randomInt(20) == 0 && allBulletsIdle()) {
                // start a new volley with the first bullet
                launchIndex = 0;
            }
        }

        // Only x and y move; z stays at the 0 set by init.
        x += velocity[0];
        y += velocity[1];
        SceneManager.addSprite(this);
    }

    public void tick() {
        for (int i = 0; i < children.length; i++) {
            children[i].tick();
            // An active shot that has gone below y = 0 is set back to STATE_SPAWN.
            if (children[i].y < 0 && children[i].state == STATE_ACTIVE) children[i].setState(STATE_SPAWN);
        }
        // frame -1 in STATE_DEATH_ANIM marks a finished death animation, and it is counted only
        // during STATE_WAVES, before super.tick runs.
        if (frame == -1 && state == STATE_DEATH_ANIM
                && SceneManager.getState() == SceneManager.STATE_WAVES) {
            SceneManager.getInstance().countAction();
        }
        super.tick();
    }

    /**
     * True only when every shot is in STATE_NONE.
     */
    private boolean allBulletsIdle() {
        for (int i = 0; i < children.length; i++)
            if (children[i].state != STATE_NONE) return false;
        return true;
    }

    /**
     * Slot of the next shot to launch, or -1 when no volley is running.
     */
    private int launchIndex = -1;

    private void fireBullet() {
        children[launchIndex].setMode(TrailSprite.MODE_CHAIN);
        // children.length / 2 is 1, so slots 0, 1 and 2 get x offsets of -1, 0 and +1, with -10 on
        // y and 2 on z.
        children[launchIndex].setOffset((launchIndex - children.length / 2),
                -10, 2);
        children[launchIndex].spawn(x, y, z);
        children[launchIndex].setState(STATE_ACTIVE);
        // After the last slot, launchIndex returns to -1, ending the volley.
        if (launchIndex >= children.length - 1)
            launchIndex = -1;
        else
            launchIndex++;
    }

    /**
     * Scale step last computed by paintFrame.
     */
    int frameIndex;

    public boolean collidesWith(Sprite other) {
        // Box overlap test with z plus 15 as the vertical reference. At z 0 against a sprite 15
        // high, other.z must lie strictly between -15 and 45.
        if (Math.abs(y - other.y) < getDepth() + other.getDepth()
                && Math.abs(x - other.x) < getWidth() + other.getWidth()
                && Math.abs((z + getHeight()) - other.z) < getHeight()
                        + other.getHeight())
            return true;
        return false;
    }

    public int getPoints() {
        return 50;
    }

    public int getPower() {
        return 10;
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

    public void onDestroy() {
        // Clearing the static fields also drops both images for every other instance.
        baseImage = null;
        shadowImage = null;
        image = null;
    }
}
