/*
 * Runs a boss that draws a hull and a cannon from one shared image and fires from a pool of ten
 * TrailSprite children. Each updateChildren call advances the current phase, adds speeds to x, y
 * and z, and re-adds the ship to the SceneManager. The phase starts at STATE_ATTACK, moves to
 * STATE_ENTER once health falls below 3000, and moves to STATE_FIRE after 80 updates there.
 * paintFrame picks the cannon row that collidesWith later reads, and it clears the hit and
 * muzzleFlash flags that collidesWith and updateChildren raise. tick moves the children, and
 * checkHits applies their damage to a defender.
 */
package game.enemy;

import app.game.GameHub;
import app.game2.SceneManager;
import app.game2.Sprite;
import game.shot.TrailSprite;
import core.ResourceLoader;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Boss enemy drawn as a hull plus a cannon. phase selects the behaviour (STATE_*), while
 * the inherited state is set to -5 once health reaches zero.
 */
public class Battleship extends Sprite {
    public static Image spriteImage = null;
    /**
     * Rows are picked by scale in paintFrame. The third entry of a row is halved to centre it
     * horizontally and the fourth gives its height, and all four are passed to drawFrame after the
     * screen position.
     */
    public static final int[][] cannonFrames = {
            {
                    (79705383 << Sprite.SHIFT_A) >>> Sprite.SHIFT_B, (56632603 << Sprite.SHIFT_A) >>> Sprite.SHIFT_B, (51389466 << Sprite.SHIFT_A) >>> Sprite.SHIFT_B, (26219021 << Sprite.SHIFT_A) >>> Sprite.SHIFT_B
            },
            {
                    (0 << Sprite.SHIFT_A) >>> Sprite.SHIFT_B, (56632603 << Sprite.SHIFT_A) >>> Sprite.SHIFT_B, (75511079 << Sprite.SHIFT_A) >>> Sprite.SHIFT_B, (38804244 << Sprite.SHIFT_A) >>> Sprite.SHIFT_B
            },
            {
                    (0 << Sprite.SHIFT_A) >>> Sprite.SHIFT_B, (0 << Sprite.SHIFT_A) >>> Sprite.SHIFT_B, (99632691 << Sprite.SHIFT_A) >>> Sprite.SHIFT_B, (52438299 << Sprite.SHIFT_A) >>> Sprite.SHIFT_B
            },
            {
                    (0 << Sprite.SHIFT_A) >>> Sprite.SHIFT_B, (0 << Sprite.SHIFT_A) >>> Sprite.SHIFT_B, (99632691 << Sprite.SHIFT_A) >>> Sprite.SHIFT_B, (52438299 << Sprite.SHIFT_A) >>> Sprite.SHIFT_B
            },
            {
                    (0 << Sprite.SHIFT_A) >>> Sprite.SHIFT_B, (0 << Sprite.SHIFT_A) >>> Sprite.SHIFT_B, (99632691 << Sprite.SHIFT_A) >>> Sprite.SHIFT_B, (52438299 << Sprite.SHIFT_A) >>> Sprite.SHIFT_B
            }
    };
    /**
     * Row 0 is the normal hull, and row 1 is drawn for one paint after a hit in the attack phase.
     */
    public static final int[][] hullFrames = {
            {
                    (1048576 << Sprite.SHIFT_A) >>> Sprite.SHIFT_B, (96485423 << Sprite.SHIFT_A) >>> Sprite.SHIFT_B, (109071929 << Sprite.SHIFT_A) >>> Sprite.SHIFT_B, (22023947 << Sprite.SHIFT_A) >>> Sprite.SHIFT_B
            },
            {
                    (0 << Sprite.SHIFT_A) >>> Sprite.SHIFT_B, (119557946 << Sprite.SHIFT_A) >>> Sprite.SHIFT_B, (111169081 << Sprite.SHIFT_A) >>> Sprite.SHIFT_B, (22023947 << Sprite.SHIFT_A) >>> Sprite.SHIFT_B
            }
    };
    /**
     * Velocity for x, y and z, added to the position at the end of each updateChildren call.
     */
    int[] speeds = {0, 0, 0};
    /**
     * Holds the row of cannonFrames chosen at the last paint. collidesWith reads it in STATE_FIRE,
     * so it stays null until paintFrame has run once.
     */
    int[] cannonFrame;
    /**
     * These values are for phase, not the inherited state.
     */
    public final static int STATE_ENTER = -1;
    public final static int STATE_ATTACK = 0;
    public final static int STATE_FIRE = 2;
    /**
     * Starts at 0, which is STATE_ATTACK, so a new ship begins by patrolling.
     */
    private int phase = 0;
    boolean muzzleFlash = false;
    /**
     * Raised by collidesWith in STATE_ATTACK and cleared after the one paint that shows hull row
     * 1.
     */
    boolean hit = false;

    /**
     * Loads the shared image only when none is cached. It then places the ship at y 400, either
     * just off the left edge (x -80) or off the right edge (x 680), moving inward at 2 per update.
     * The ship gets 5000 health and ten new TrailSprite children that serve as a shot pool.
     */
    public Battleship() {
        if (spriteImage == null) {
            spriteImage = (Image) GameHub.getResource(ResourceLoader.BOSS_01);
        }
        image = spriteImage;
        y = 400;
        x = Sprite.randomInt(2) == 0 ? -getWidth() : 600 + getWidth();
        z = 0;
        if (x < 0) {
            speeds[0] = 2;
        } else {
            speeds[0] = -2;
        }
        setState(STATE_ACTIVE);
        children = new TrailSprite[10];
        for (int i = 0; i < children.length; i++) {
            children[i] = new TrailSprite();
        }
        health = 5000;
    }

    /**
     * Only clears the inherited flashing flag.
     */
    public void flash() {
        flashing = false;
    }

    public void paintFrame(Graphics g) {
        // Animate each state
        switch (phase) {
            case STATE_ENTER:
                // The cannon row comes from scale: scale 45 gives (45 - 1) / 20 = 2, and any scale
                // of 1 or less gives row 0.
                cannonFrame = cannonFrames[Math.max(0, (scale - 1) / 20)];
                drawFrame(g, image, screenX - (hullFrames[0][2] >> 1), screenY - hullFrames[0][3], hullFrames[0][0], hullFrames[0][1], hullFrames[0][2], hullFrames[0][3]);
                // Three paintSprite calls are placed 20 apart across the hull, all using the same
                // frame % 8.
                paintSprite(g, screenX - 20, screenY - (hullFrames[0][3] >> 1), frame % 8);
                paintSprite(g, screenX, screenY - (hullFrames[0][3] >> 1), frame % 8);
                paintSprite(g, screenX + 20, screenY - (hullFrames[0][3] >> 1), frame % 8);
                // As frame goes from 0 to 9, f runs 4,3,2,1,0,1,2,3,4,5. The bar below stays
                // centred on screenX with width (5 - f) * 2w / 5 for cannon width w, so it is a
                // full 2w at f 0 and empty at f 5.
                int f = Math.abs(4 - frame % 10);
                g.setColor(0x000000);
                g.fillRect(screenX - cannonFrame[2] + (f * cannonFrame[2] / 5), screenY - cannonFrame[3] - hullFrames[0][3] + 2, ((5 - f) * (cannonFrame[2] << 1)) / 5, 2);
                drawFrame(g, image, screenX - (cannonFrame[2] >> 1), screenY - cannonFrame[3] - hullFrames[0][3] + 2, cannonFrame[0], cannonFrame[1], cannonFrame[2], cannonFrame[3]);
                break;
            case STATE_ATTACK:
                cannonFrame = cannonFrames[Math.max(0, (scale - 1) / 20)];
                // In this phase frame only toggles between 0 and 1, so the hull shifts down by
                // frame and the cannon shifts up by frame, a one-pixel bob in opposite directions.
                if (hit) {
                    drawFrame(g, image, screenX - (hullFrames[1][2] >> 1), screenY - hullFrames[1][3] + frame, hullFrames[1][0], hullFrames[1][1], hullFrames[1][2], hullFrames[1][3]);
                    hit = false;
                } else {
                    drawFrame(g, image, screenX - (hullFrames[0][2] >> 1), screenY - hullFrames[0][3] + frame, hullFrames[0][0], hullFrames[0][1], hullFrames[0][2], hullFrames[0][3]);
                }
                drawFrame(g, image, screenX - (cannonFrame[2] >> 1), screenY - cannonFrame[3] - hullFrames[0][3] + 2 - frame, cannonFrame[0], cannonFrame[1], cannonFrame[2], cannonFrame[3]);
                g.setColor(0xffff00);
                // muzzleFlash is set when a shot is fired, so the muzzle flash lasts one paint.
                if (muzzleFlash) {
                    g.setColor(0xffff00);
                    g.fillArc(screenX - 10, screenY - (cannonFrame[3] >> 1) - hullFrames[0][3] - 8, 20, 20, 0, 360);
                    muzzleFlash = false;
                }
                break;
            case STATE_FIRE:
                paintShadow(g);
                cannonFrame = cannonFrames[Math.max(0, (scale - 1) / 20)];
                // Here frame steps through 0, 2, 4, 6, 8, giving f2 values of 4, 2, 0, 2, 4. The
                // bar widens and narrows around screenX by the same width rule as the STATE_ENTER
                // bar.
                int f2 = Math.abs(4 - frame);
                g.setColor(0x000000);
                g.fillRect(screenX - cannonFrame[2] + (f2 * cannonFrame[2] / 5), screenY - cannonFrame[3] - hullFrames[0][3] + 2, ((5 - f2) * (cannonFrame[2] << 1)) / 5, 2);
                drawFrame(g, image, screenX - (cannonFrame[2] >> 1), screenY - cannonFrame[3] - hullFrames[0][3] + 2, cannonFrame[0], cannonFrame[1], cannonFrame[2], cannonFrame[3]);
                // While dying, updateChildren counts frame up from its last value, and three
                // paintSprite calls with frame offsets 0, 3 and 6 are laid over the cannon.
                if (state == STATE_DYING) {
                    paintSprite(g, screenX - (cannonFrame[2] >> 2), screenY - (cannonFrame[3] >> 1) - hullFrames[0][3] + 2, frame % 8);
                    paintSprite(g, screenX + (cannonFrame[2] >> 2), screenY - (cannonFrame[3] >> 1) - hullFrames[0][3] + 2, (frame + 3) % 8);
                    paintSprite(g, screenX, screenY - (cannonFrame[3] >> 1) - hullFrames[0][3] + 2, (frame + 6) % 8);
                }
                break;
        }

        // Draw ships health bar
        g.setColor(0xa0a0a0);
        g.fillRect(0, 0, 100, 3);
        g.setColor(0xff0000);
        // The bar is 100 pixels wide for 5000 health, so 2500 health draws 100 * 2500 / 5000 = 50.
        // Multiplying first stops integer division from collapsing 2500 / 5000 to 0.
        g.fillRect(0, 0, 100 * health / 5000, 3);
    }

    /**
     * Resets frame so that each phase counts from 0. STATE_ENTER relies on this to reach 80 and
     * switch to STATE_FIRE.
     */
    public void setPhase(int phase) {
        frame = 0;
        this.phase = phase;
        switch (phase) {
            case STATE_ENTER:
                break;
            case STATE_ATTACK:
                break;
            case STATE_FIRE:
                break;
        }
    }

    public void updateChildren() {
        // frame counts up each update, and STATE_DEATH_ANIM is set once it passes 80. The early
        // return skips the speeds, so the ship holds still while it is still added to the scene.
        if (state == STATE_DYING) {
            frame++;
            if (frame > 80) {
                setState(STATE_DEATH_ANIM);
            }
            SceneManager.addSprite(this);
            return;
        }
        switch (phase) {
            case STATE_ENTER:
                frame++;
                // setPhase counts frame from 0, so this switch comes 80 updates after entering. It
                // also starts the y motion that STATE_FIRE keeps between 300 and 600.
                if (frame == 80) {
                    setPhase(STATE_FIRE);
                    speeds[1] = 2;
                }
                break;
            case STATE_ATTACK:
                // Keeps x between 0 and 200: past either edge, the x speed is set to 3 toward the
                // inside.
                if (x < 0) {
                    speeds[0] = 3;
                } else if (x > 200) {
                    speeds[0] = -3;
                }
                // frame alternates between 0 and 1, so a shot is tried only on every second update
                // and fires when randomInt(5) returns 0.
                if (frame == 0 && Sprite.randomInt(5) == 0) {
                    fireShot();
                    muzzleFlash = true;
                }
                frame = (frame + 1) % 2;
                // Below 3000 health, all speeds are zeroed and the phase becomes STATE_ENTER,
                // whose 80-update count then leads to STATE_FIRE.
                if (health < 3000) {
                    setPhase(STATE_ENTER);
                    speeds[0] = 0;
                    speeds[1] = 0;
                    speeds[2] = 0;
                }
                break;
            case STATE_FIRE:
                // Steers x and z toward Sprite.current by 1 per update, capped at 4 either way.
                // Starting from -4, a target on the other side takes 8 updates to reach +4.
                if (Sprite.current.x > x) {
                    speeds[0] = Math.min(speeds[0] + 1, 4);
                } else {
                    speeds[0] = Math.max(speeds[0] - 1, -4);
                }
                if (Sprite.current.z > z) {
                    speeds[2] = Math.min(speeds[2] + 1, 4);
                } else {
                    speeds[2] = Math.max(speeds[2] - 1, -4);
                }
                // y bounces: below 300 the y speed becomes +2, and above 600 it becomes -2.
                if (y < 300) {
                    speeds[1] = 2;
                }
                if (y > 600) {
                    speeds[1] = -2;
                }
                // frame steps by 2 through 0, 2, 4, 6, 8 only while state is above 0. frame / 2 is
                // odd at 2 and 6, so a bomb is tried on two of every five steps.
                if (state > 0) {
                    frame = (frame + 2) % 10;
                }
                if ((frame / 2) % 2 == 1) {
                    fireBomb();
                }
                break;
        }
        x += speeds[0];
        y += speeds[1];
        z += speeds[2];

        SceneManager.addSprite(this);
    }

    public void tick() {
        for (int i = 0; i < children.length; i++) {
            if (children[i].mode == TrailSprite.MODE_LOOP) {
                // A looping shot's third offset drops by 1 per tick until it reaches -8. fireShot
                // sets it to 16, so this takes 24 ticks.
                children[i].offset[2] = children[i].offset[2] > -8 ? children[i].offset[2] - 1 : children[i].offset[2];
            }
            children[i].tick();
            // Active children that go below y 0 are switched to STATE_DEATH_ANIM.
            if (children[i].y < 0) {
                if (children[i].state == STATE_ACTIVE) {
                    children[i].setState(STATE_DEATH_ANIM);
                }
            }
        }
        // Children are ticked before the ship's own inherited tick.
        super.tick();
    }

    public int getPoints() {
        return 10000;
    }

    /**
     * Uses the first child in STATE_NONE, and when all ten are busy no shot is fired. In
     * STATE_ATTACK getHeight is 20, so shots spawn at z + 80.
     */
    private void fireShot() {
        for (int i = 0; i < children.length; i++) {
            if (children[i].state == STATE_NONE) {
                children[i].setMode(TrailSprite.MODE_LOOP);
                children[i].setOffset(0, -10, 16);
                children[i].spawn(x, y, z + getHeight() * 4);
                return;
            }
        }
    }

    /**
     * Searches the pool the same way as fireShot. In STATE_FIRE getHeight is 40, so bombs also
     * spawn at z + 80.
     */
    private void fireBomb() {
        for (int i = 0; i < children.length; i++) {
            if (children[i].state == STATE_NONE) {
                children[i].setMode(TrailSprite.MODE_CIRCLE);
                children[i].setOffset(0, -15, 0);
                children[i].spawn(x, y, z + (getHeight() << 1));
                return;
            }
        }
    }

    /**
     * Only the attack and fire phases can be hit, and STATE_ENTER returns false. Both phases first
     * need the y gap to be under the sum of the two depths, then pass a screen-box test.
     */
    public boolean collidesWith(Sprite other) {
        switch (phase) {
            case STATE_ATTACK:
                // The box is the hull: half its width on either side of screenX, and half its
                // height around its centre, which sits half the hull height above screenY.
                if (Math.abs(y - other.y) < getDepth() + other.getDepth() && Math.abs(other.screenX - screenX) < (hullFrames[0][2] >> 1) && Math.abs(other.screenY - (screenY - (hullFrames[0][3] / 2))) < (hullFrames[0][3] >> 1)) {
                    hit = true;
                    return true;
                }
                break;
            case STATE_FIRE:
                // The box is the cannon, centred half its height above the hull top, using the
                // cannonFrame row from the last paint.
                if (Math.abs(y - other.y) < getDepth() + other.getDepth() && Math.abs(other.screenX - screenX) < (cannonFrame[2] >> 1) && Math.abs(other.screenY - (screenY - (hullFrames[0][3] + (cannonFrame[3] >> 1)))) < (cannonFrame[3] >> 1)) {
                    return true;
                }
                break;
            default:
                return false;
        }

        return false;
    }

    /**
     * Each active child that touches defender is switched to STATE_DEATH_ANIM, deals its getPower
     * to the defender, and is given the defender as its target.
     */
    public void checkHits(Sprite defender) {
        for (int i = 0; i < children.length; i++) {
            if (children[i].state != STATE_ACTIVE) {
                continue;
            }
            if (children[i].collidesWith(defender)) {
                children[i].setState(STATE_DEATH_ANIM);
                defender.takeDamage(children[i].getPower());
                children[i].setTarget(defender);
            }
        }
    }

    public void takeDamage(int damage) {
        // Any negative state ignores damage, so health only changes while the state is zero or
        // above.
        if (state < 0) {
            return;
        }
        if (damage <= 0) {
            // No damage? No death...
            return;
        }
        health -= damage;
        if (health <= 0) {
            // This starts the countdown in updateChildren, which sets STATE_DEATH_ANIM once frame
            // passes 80.
            setState(STATE_DYING);
        }
    }

    public int getWidth() {
        return 80;
    }

    public int getDepth() {
        return 20;
    }

    /**
     * Shot and bomb spawn heights depend on this value, and STATE_ENTER gives 0.
     */
    public int getHeight() {
        switch (phase) {
            case STATE_ATTACK:
                return 20;
            case STATE_FIRE:
                return 40;
            default:
                return 0;
        }
    }

    public void onDestroy() {
        // Clearing the static image makes the next constructor load the resource again.
        spriteImage = null;
        image = null;
    }
}
