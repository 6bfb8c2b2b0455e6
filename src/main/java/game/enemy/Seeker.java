/*
 * Defines a heavier enemy that runs its own phase on top of the Sprite state. init starts it
 * seeking at y = 600, while respawnAt starts it in hold. Seeking steers two units per update
 * toward Sprite.current on x and z until y drops below 150. Attack then keeps it between y 150 and
 * 300, re-aims once every shootInterval updates, and launches shots from five pooled TrailSprites
 * on even frames while firing is on. frame is shared by the hold countdown, the attack cycle and
 * the muzzle-flash drawing, and setPhase resets it to 0.
 */
package game.enemy;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.game.GameHub;
import app.game2.SceneManager;
import app.game2.Sprite;
import game.shot.TrailSprite;
import core.ResourceLoader;

/**
 * Enemy with its own phase, separate from the Sprite state: held in STATE_HOLD, then
 * seeking, then attacking with alternating guns.
 */
public class Seeker extends Sprite {

    /**
     * Loaded by the first constructor and shared by every later instance.
     */
    public static Image enemyImage = null;
    // one row per scale step: clip x, clip y, width, height
    public static final int[][] frameBounds = {
            { 144729417 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
                    102778932 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
                    14682888 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
                    23072780 << Sprite.SHIFT_A >>> Sprite.SHIFT_B },
            { 160460882 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
                    104876341 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
                    24121612 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
                    32511771 << Sprite.SHIFT_A >>> Sprite.SHIFT_B },
            { 149973324 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
                    58730783 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
                    31462928 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
                    44048149 << Sprite.SHIFT_A >>> Sprite.SHIFT_B },
            { 102778932 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
                    58730782 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
                    42999317 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
                    54535708 << Sprite.SHIFT_A >>> Sprite.SHIFT_B }
    };
    /**
     * Single clip used for every scale while phase is STATE_HOLD.
     */
    public static final int[] holdBounds = {
            140534343 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
            125851712 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
            16780297 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
            11536390 << Sprite.SHIFT_A >>> Sprite.SHIFT_B };
    /**
     * Per-update step on x, y and z; each phase rewrites it.
     */
    public int[] velocity = { 0, -5, 0 };
    /**
     * Length of the attack frame cycle, 17 plus randomInt(20), set again on every spawn.
     */
    private int shootInterval = 20;
    public static final int STATE_HOLD = -1;
    public static final int STATE_SEEK = 0, STATE_ATTACK = 1;
    private int phase;
    /**
     * Toggled at random during attack; it gates both fire() and the muzzle flashes.
     */
    private boolean firing = false;

    public Seeker() {
        if (enemyImage == null)
            enemyImage = (Image) GameHub.getResource(ResourceLoader.BOSS_03);
        image = enemyImage;

        // Pool of five shots. fire() reuses only those in STATE_NONE, so no more than five are out
        // at once.
        children = new TrailSprite[5];
        for (int i = 0; i < children.length; i++) {
            children[i] = new TrailSprite();
        }

        init();
    }

    public void init() {
        y = 600;
        x = 100;
        // x is fixed at 100; only z is randomised.
        z = Sprite.randomInt(200);
        velocity[0] = 0;
        velocity[1] = -(4 + Sprite.randomInt(10));
        velocity[2] = 0;
        health = 280;
        setState(STATE_ACTIVE);
        firing = false;
        shootInterval = 17 + Sprite.randomInt(20);
        setPhase(STATE_SEEK);
    }

    /**
     * Places the seeker drifting at -5 on x in STATE_HOLD; about 51 updates later it switches to
     * seeking.
     */
    public void respawnAt(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
        velocity[0] = -5;
        velocity[1] = 0;
        velocity[2] = 0;
        health = 280;
        setState(STATE_ACTIVE);
        firing = false;
        shootInterval = 17 + Sprite.randomInt(20);
        setPhase(STATE_HOLD);
    }

    public void setPhase(int phase) {
        // Every phase change restarts frame at 0, which both the hold countdown and the attack
        // cycle count from.
        frame = 0;
        this.phase = phase;
    }

    public void paintFrame(Graphics g) {
        paintShadow(g);

        if (phase == STATE_HOLD) {
            drawFrame(g, image, screenX - (holdBounds[2] >> 1), screenY
                    - (holdBounds[3] >> 1), holdBounds[0], holdBounds[1],
                    holdBounds[2], holdBounds[3]);
            return;
        }

        // Scale steps are 25 wide here: 1-25 gives row 0, 26-50 row 1, 51-75 row 2 and 76-100 row
        // 3. Values of 0 or less clamp to row 0.
        int fi = Math.max(0, (scale - 1) / 25);
        drawFrame(g, image, screenX - (frameBounds[fi][2] >> 1), screenY
                - (frameBounds[fi][3] >> 1), frameBounds[fi][0],
                frameBounds[fi][1], frameBounds[fi][2], frameBounds[fi][3]);

        g.setColor(0);
        if (firing) {
            g.setColor(0xffff00);
            // Flashes only on even frames and alternates sides every two frames, using the same
            // frame/2 % 2 test fire() uses to pick its gun. Frame 0 is right, 2 is left and 4 is
            // right again.
            if (frame % 2 == 0) {
                if (frame / 2 % 2 == 0) {
                    // Size and offset scale by scale/128. At scale 64 the disc is 15 pixels across
                    // and offset 7 from the centre, with a further -10 on x.
                    g.fillArc(screenX + (15 * scale >> 7) - 10, screenY
                            - (15 * scale >> 7), 30 * scale >> 7, 30 * scale >> 7,
                            0, 360);
                } else {
                    g.fillArc(screenX - (15 * scale >> 7) - 10, screenY
                            - (15 * scale >> 7), 30 * scale >> 7, 30 * scale >> 7,
                            0, 360);
                }
            }
        }
    }

    public void updateChildren() {
        switch (phase) {
        case STATE_HOLD:
            if (state > 0)
                frame++;
            // Leaving hold sets a fast approach of -10 on y with an x drift of 1.
            if (frame > 50) {
                setPhase(STATE_SEEK);
                velocity[1] = -10;
                velocity[0] = 1;
            }
            break;
        case STATE_SEEK:
            // There is no dead zone, so when aligned on an axis the step alternates between -2 and
            // +2.
            if (Sprite.current.x > x)
                velocity[0] = 2;
            else
                velocity[0] = -2;

            if (Sprite.current.z > z)
                velocity[2] = 2;
            else
                velocity[2] = -2;

            // Below y = 150 the y step reverses to +2 and attack begins.
            if (y < 150) {
                velocity[1] = 2;
                setPhase(STATE_ATTACK);
            }
            break;
        case STATE_ATTACK:
            if (state > 0)
                frame = (frame + 1) % shootInterval;
            if (frame == 0) {
                // Re-aims at 5 per axis toward Sprite.current, or stops when within 5 units. A gap
                // of 12 on x gives +5 until the next re-aim.
                if (Sprite.current.x > x
                        && Sprite.current.x - x > 5)
                    velocity[0] = 5;
                else if (Sprite.current.x < x
                        && x - Sprite.current.x > 5)
                    velocity[0] = -5;
                else
                    velocity[0] = 0;

                if (Sprite.current.z > z
                        && Sprite.current.z - z > 5)
                    velocity[2] = 5;
                else if (Sprite.current.z < z
                        && z - Sprite.current.z > 5)
                    velocity[2] = -5;
                else
                    velocity[2] = 0;
            }
            // Negative z is pushed back up to 1.
            if (z < 0)
                z = 1;

            // Bounces between y 150 and 300 at 2 per update.
            if (y < 150)
                velocity[1] = 2;
            else if (y > 300)
                velocity[1] = -2;

            // Shots go out on even frames only, and only while the state is positive and firing is
            // on.
            if (state > 0 && firing && frame % 2 == 0)
                fire();

            // firing flips whenever randomInt(5) returns 0, so bursts have no fixed length.
            if (Sprite.randomInt(5) == 0)
                firing = !firing;
            break;
        }
        // Applied in every phase, after that phase has set the step.
        x += velocity[0];
        y += velocity[1];
        z += velocity[2];

        SceneManager.addSprite(this);
    }

    public void tick() {
        for (int i = 0; i < children.length; i++) {
            children[i].tick();
        }
        // frame -1 in STATE_DEATH_ANIM marks a finished death animation, and it is counted only
        // during STATE_WAVES. The check runs before super.tick changes either value.
        if (frame == -1 && state == STATE_DEATH_ANIM
                && SceneManager.getState() == SceneManager.STATE_WAVES) {
            SceneManager.getInstance().countAction();
        }
        super.tick();
    }

    private void fire() {
        // Takes the first idle shot only; if all five are busy, this call launches nothing.
        for (int i = 0; i < children.length; i++)
            if (children[i].state == STATE_NONE) {
                children[i].setMode(TrailSprite.MODE_ANIM_ALT);
                // alternate between the left and right gun
                if (frame / 2 % 2 == 0)
                    children[i].spawn(x + 5, y, z + 16);
                else
                    children[i].spawn(x - 5, y, z + 16);
                // Shots get a y offset of -15 with no x or z offset.
                children[i].setOffset(0, -15, 0);
                break;
            }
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
        return 300;
    }

}
