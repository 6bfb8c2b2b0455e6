/*
 * Defines an airborne enemy that comes in from y = 600 toward the viewer and steers one unit per
 * update toward Sprite.current on x and z. Once it is nearer than y = 150 it breaks off to
 * increasing x, increasing z or decreasing x, depending on mode, and it switches to STATE_NONE
 * past a limit. The first update with y under 320 launches two TrailSprite shots from its left and
 * right sides, aimed at where Sprite.current is at that moment. updateChildren moves the enemy and
 * registers it with SceneManager. tick advances both shots, sets active shots that passed y = 0
 * back to STATE_SPAWN, and counts a finished death animation with SceneManager during waves.
 */
package game.enemy;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.game.GameHub;
import app.game2.SceneManager;
import app.game2.Sprite;
import game.shot.TrailSprite;
import core.ResourceLoader;

public class Gunner extends Sprite {
    /**
     * Loaded by the first constructor and shared by every later instance.
     */
    public static Image sharedImage = null;
    // rows 0-4: scale steps, 5/6: banking left/right, 7: muzzle flash
    public static final int[][] frameBounds = {
            { 135291976 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
                    48243481 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
                    12585223 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
                    5243907 << Sprite.SHIFT_A >>> Sprite.SHIFT_B },
            { 135291975 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
                    31463185 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
                    28316687 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
                    12585222 << Sprite.SHIFT_A >>> Sprite.SHIFT_B },
            { 79706154 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
                    53487388 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
                    50340631 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
                    18877706 << Sprite.SHIFT_A >>> Sprite.SHIFT_B },
            { 79706154 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
                    31463185 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
                    55585821 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
                    22024203 << Sprite.SHIFT_A >>> Sprite.SHIFT_B },
            { 79706154 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
                    0 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
                    83901482 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
                    31463185 << Sprite.SHIFT_A >>> Sprite.SHIFT_B },
            { 0 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
                    0 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
                    79706154 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
                    39853075 << Sprite.SHIFT_A >>> Sprite.SHIFT_B },
            { 0 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
                    39853075 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
                    79706154 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
                    39853075 << Sprite.SHIFT_A >>> Sprite.SHIFT_B },
            { 130046785 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
                    53487388 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
                    23072781 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
                    23072780 << Sprite.SHIFT_A >>> Sprite.SHIFT_B } };
    /**
     * Per-update step on x, y and z. setMode sets y to minus (4 plus randomInt(10)), and
     * updateChildren rewrites x and z on every update.
     */
    int[] velocity = { 0, 5, 0 };
    /**
     * Selects the break-off once y drops below 150: increasing x, increasing z or decreasing x.
     */
    public static final int MODE_RIGHT = 0, MODE_DOWN = 1, MODE_LEFT = 2;
    private int mode = MODE_RIGHT;
    /**
     * Set once the paired shot has been launched, so it fires only once per init.
     */
    private boolean fired = false;

    public Gunner() {
        if (sharedImage == null)
            sharedImage = (Image) GameHub.getResource(ResourceLoader.FIGHTER);
        image = sharedImage;
        health = 50;
        // Two shot sprites are created once and reused across every re-init.
        children = new TrailSprite[2];
        for (int i = 0; i < children.length; i++) {
            children[i] = new TrailSprite();
        }
        init();
    }

    public void init() {
        // The mode from randomInt(3) also places the sprite and sets its approach speed.
        setMode(Sprite.randomInt(3));
        health = 50;
        setState(STATE_ACTIVE);
        fired = false;
    }

    public void paintFrame(Graphics g) {
        paintShadow(g);
        // The flash (row 7) is drawn before the body, so it sits behind it. It shows only above
        // scale 50 and on frame 0; frame toggles between 0 and 1 each update.
        if (scale > 50 && frame == 0)
            drawFrame(g, image, screenX - (frameBounds[7][2] >> 1), screenY
                    - (frameBounds[7][3] >> 1) - 3, frameBounds[7][0],
                    frameBounds[7][1], frameBounds[7][2], frameBounds[7][3]);

        // velocity[0] is ±4 only while breaking off in MODE_RIGHT or MODE_LEFT, so only those draw
        // the banked rows 5 and 6. The steering values ±1, including MODE_DOWN, fall through to
        // the scaled rows.
        if (velocity[0] == -4)
            drawFrame(g, image, screenX - (frameBounds[5][2] >> 1), screenY
                    - (frameBounds[5][3] >> 1), frameBounds[5][0],
                    frameBounds[5][1], frameBounds[5][2], frameBounds[5][3]);
        else if (velocity[0] == 4)
            drawFrame(g, image, screenX - (frameBounds[6][2] >> 1), screenY
                    - (frameBounds[6][3] >> 1), frameBounds[6][0],
                    frameBounds[6][1], frameBounds[6][2], frameBounds[6][3]);
        else {
            // Scale 1-20 gives row 0 up to 81-100 for row 4; values of 0 or less clamp to row 0.
            int fi = Math.max(0, (scale - 1) / 20);
            drawFrame(g, image, screenX - (frameBounds[fi][2] >> 1), screenY
                    - (frameBounds[fi][3] >> 1), frameBounds[fi][0],
                    frameBounds[fi][1], frameBounds[fi][2], frameBounds[fi][3]);
            g.setColor(0);
        }
    }

    public void setMode(int mode) {
        this.mode = mode;
        switch (mode) {
        case MODE_RIGHT:
        case MODE_DOWN:
        case MODE_LEFT:
            // All three modes fall through to the same placement. For example, randomInt(10)
            // returning 3 gives an approach speed of -7 per update.
            y = 600;
            x = Sprite.randomInt(200);
            z = Sprite.randomInt(200);
            velocity[0] = 0;
            velocity[1] = -(4 + Sprite.randomInt(10));
            velocity[2] = 0;
            break;
        }
    }

    public void updateChildren() {
        if (state > 0)
            frame = (frame + 1) % 2;

        // Steering is reset each update to a one-unit step toward Sprite.current; the mode switch
        // below may override one axis with ±4.
        if (Sprite.current.x > x)
            velocity[0] = 1;
        else
            velocity[0] = -1;

        if (Sprite.current.z > z)
            velocity[2] = 1;
        else
            velocity[2] = -1;

        switch (mode) {
        case MODE_RIGHT:
            // From x = 100 at 4 per update, x first exceeds 220 after 31 updates.
            if (y < 150) {
                velocity[0] = 4;
                if (x > 220)
                    setState(STATE_NONE);
            }
            break;
        case MODE_DOWN:
            if (y < 150) {
                velocity[2] = 4;
                if (z > 220)
                    setState(STATE_NONE);
            }
            break;
        case MODE_LEFT:
            if (y < 150) {
                velocity[0] = -4;
                if (x < -20)
                    setState(STATE_NONE);
            }
            break;
        }

        // one aimed shot from each side, the first time it comes in range
        if (y < 320 && !fired) {
            // Shots get -15 as their y offset, and their x and z offsets are the remaining gap
            // divided by this count. For example, y 300 with current.y 0 gives dir 20, and a
            // 60-unit x gap then gives an offset of 3.
            int dir = (y - Sprite.current.y) / 15;

            // Left gun at x - 15, z - 20; the right gun below mirrors it at x + 15.
            children[0].setMode(TrailSprite.MODE_CHASE);
            children[0].setOffset(
                    (Sprite.current.x - (x - 15))
                    / dir,
                    -15,
                    (Sprite.current.z - (z - 20)) / dir);
            children[0].spawn(x - 15, y, z - 20);
            children[0].setState(STATE_ACTIVE);

            children[1].setMode(TrailSprite.MODE_CHASE);
            children[1].setOffset(
                    (Sprite.current.x - (x + 15))
                    / dir,
                    -15,
                    (Sprite.current.z - (z - 20)) / dir);
            children[1].spawn(x + 15, y, z - 20);
            children[1].setState(STATE_ACTIVE);

            fired = true;
        }
        // Velocity is applied after aiming, so shots leave from this update's position before the
        // move.
        x += velocity[0];
        y += velocity[1];
        z += velocity[2];

        // Registers with SceneManager on every update, including right after switching to
        // STATE_NONE.
        SceneManager.addSprite(this);
    }

    public void tick() {
        for (int i = 0; i < children.length; i++) {
            children[i].tick();
            // An active shot that has gone below y = 0 is set back to STATE_SPAWN.
            if (children[i].y < 0 && children[i].state == STATE_ACTIVE) children[i].setState(STATE_SPAWN);
        }
        // frame -1 in STATE_DEATH_ANIM marks the end of the death animation, and it is counted
        // only during STATE_WAVES. The check runs before super.tick, so it sees frame and state as
        // the last update left them.
        if (frame == -1 && state == STATE_DEATH_ANIM
                && SceneManager.getState() == SceneManager.STATE_WAVES) {
            SceneManager.getInstance().countAction();
        }
        super.tick();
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

    public int getPoints() {
        return 100;
    }

    public int getPower() {
        return 20;
    }
}
