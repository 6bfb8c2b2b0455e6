/*
 * Runs a boss enemy built from a body, a separate core sprite and three Minion parts, placed each
 * tick at fixed offsets from the body, together with two Seeker helpers and a pool of four
 * TrailSprite shots. updateChildren steps a phase machine (intro, sweep, charge, spawn, retreat,
 * slide, dead) that sets the body velocity and the minion phases, moves the parts and registers
 * them with SceneManager. tick advances the shots before the Sprite base tick. Until the dead
 * phase, collision checks are passed to the minions, and only afterwards does the body itself face
 * hits.
 */
package game.enemy;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import app.game2.Sprite;
import app.game2.SceneManager;
import game.shot.TrailSprite;

public class Boss extends Sprite {

	// x, y, z offsets of the three minions and of the core (index 3)
	public int[][] offsets = {
			{ 40, -10, -50 },
			{ -10, -10, 30 },
			{ -60, -10, 40 },
			{ -40, -10, -20 },
			{ -30, 0, 0 }
	};
	/**
	 * Static and borrowed from Seeker.enemyImage on the first construction; onDestroy clears it,
	 * so the next Boss borrows it again.
	 */
	public static Image sharedImage = null;
	/**
	 * Source rectangles as x, y, width, height, with row 0 for the body and row 1 for the core;
	 * paintFrame centres each one by subtracting half its width and height.
	 */
	public static final int[][] frameRects = {
			{ 0 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
					57681949 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
					102778932 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
					56633373 << Sprite.SHIFT_A >>> Sprite.SHIFT_B },
			{ 0 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
					0 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
					188777568 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
					57681949 << Sprite.SHIFT_A >>> Sprite.SHIFT_B },
	};
	int[] velocity = { 2, 2, 2 };
	/**
	 * Two Seekers kept idle in STATE_NONE until MODE_SPAWN respawns one; getHelpers exposes them.
	 */
	Seeker[] helpers = null;
	private Sprite core;
	private Minion[] minions = new Minion[3];

	public Boss() {
		if (helpers == null) {
			helpers = new Seeker[2];
			for (int i = 0; i < helpers.length; i++) {
				helpers[i] = new Seeker();
				helpers[i].setState(STATE_NONE); // don't spawn them now
			}
		}
		if (sharedImage == null)
			sharedImage = Seeker.enemyImage;

		image = sharedImage;

		core = new Sprite();

		children = new TrailSprite[4];
		for (int i = 0; i < children.length; i++) {
			children[i] = new TrailSprite();
		}
		for (int i = 0; i < minions.length; i++) {
			minions[i] = new Minion();
		}

		// init needs the minions and children already built, because the phase changes and ticks
		// it leads to touch them.
		init();
	}

	public void init() {
		x = 500;
		y = 600;
		z = 100;
		
		velocity[0] = -1; // changes each phase
		velocity[1] = 0;
		velocity[2] = 0;
		
		setState(STATE_ACTIVE);
		// setPhase replaces the velocity just set, so the intro actually moves at -3 on x.
		setPhase(MODE_INTRO);
		

		// 4000 is also the divisor of the boss health bar in paintFrame.
		health = 4000;
	}

	// draws the body, the core part, the minions and the health bars
	public void paintFrame(Graphics g) {
		
		Sprite.drawFrame(g, image,
				screenX - (frameRects[0][2] >> 1),
				screenY - (frameRects[0][3] >> 1),
				frameRects[0][0], frameRects[0][1], frameRects[0][2], frameRects[0][3]);

		if (phase != MODE_DEAD) {
			Sprite.drawFrame(g, image,
					core.screenX - (frameRects[1][2] >> 1),
					core.screenY - (frameRects[1][3] >> 1),
					frameRects[1][0], frameRects[1][1], frameRects[1][2], frameRects[1][3]);
	
			for (int i = 0; i < minions.length; i++)
				minions[i].paint(g);
		}		
		
		// Three explosions at minus a quarter width, the centre and plus a quarter width, each 3
		// frames apart modulo 8; at frame 5 they show frames 5, 0 and 3.
		if (state == STATE_DYING) {
			paintSprite(g, screenX - (frameRects[0][2]>>2), screenY, frame%8);
			paintSprite(g, screenX, screenY, (frame+3)%8);
			paintSprite(g, screenX + (frameRects[0][2]>>2), screenY, (frame+6)%8);
		}
		
		// A grey backing bar 100 pixels wide for the boss and three 50-pixel ones at y 3, 6 and 9
		// for the minions, later overdrawn in red.
		g.setColor(0x00a0a0a0); // grey
		g.fillRect(0, 0, 100, 2);
		g.fillRect(0, 3, 50, 2);
		g.fillRect(0, 6, 50, 2);
		g.fillRect(0, 9, 50, 2);
		
		g.setColor(0x00ff0000);
		// Bar width is proportional to health; a boss at 2000 gets 50 pixels, a minion at 350 of
		// 700 gets 25.
		g.fillRect(0, 0, (100*health)/4000, 2);
		g.fillRect(0, 3, (50*minions[0].health)/700, 2);
		g.fillRect(0, 6, (50*minions[1].health)/700, 2);
		g.fillRect(0, 9, (50*minions[2].health)/700, 2);
	}

	private int phase = 0;
	public static final int MODE_INTRO = 0;
	public static final int MODE_SWEEP = 1;
	public static final int MODE_CHARGE = 2;
	public static final int MODE_RETREAT = 3;
	public static final int MODE_SPAWN = 4;
	public static final int MODE_SLIDE = 5;
	public static final int MODE_DEAD = 6;

	public void setPhase(int p) {
	
		// Each phase counts its own duration in frame, so frame restarts at 0 here.
		frame = 0; // reset for attack patterns
		phase = p;
		switch (phase) {
		case MODE_INTRO: // shift in from right
			velocity[0] = -3; 
			velocity[1] = 0;
			velocity[2] = 0;
			break;

		case MODE_SWEEP: // sweep part of arena
			velocity[0] = randomInt(2) == 0 ? 3 : -3;
			velocity[1] = 0;
			velocity[2] = 0;
			break;

		// CHARGE, SPAWN and RETREAT return from updateChildren before the velocity step, so their
		// velocities are not applied; they move z directly instead.
		case MODE_CHARGE: // forward
			velocity[0] = 0;
			velocity[1] = 0;
			velocity[2] = 0;
			break;

		case MODE_RETREAT: // backward
			break;

		case MODE_SPAWN: // spawn helpers;
			
			break;

		case MODE_SLIDE:
			velocity[0] = 0;
			velocity[1] = 0;
			velocity[2] = 0;
			break;

		case MODE_DEAD:
			velocity[0] = 2;
			velocity[1] = 0;
			velocity[2] = 1;
			break;
		}
	}

	/**
	 * Phases cycle intro (about 100 ticks), sweep (about 200), charge, spawn and retreat (about 50
	 * each), then sweep again; each path registers the boss with SceneManager.
	 */
	public void updateChildren() {
		// While dying, only the frame counter runs; after 81 ticks the boss moves to
		// STATE_DEATH_ANIM.
		if (state == STATE_DYING) {
			frame++;
			if (frame > 80) {
				setState(STATE_DEATH_ANIM);
			}
			SceneManager.addSprite(this);
			return;
		}
		
		switch (phase) {
		case MODE_INTRO:
			// keep minions idle
			for (int i = 0; i < minions.length; i++) {
				minions[i].setPhase(Minion.STATE_IDLE);
			}

			if (frame > 100) {
				setPhase(MODE_SWEEP);
			}
			
			frame++;
			break;
		
		
		case MODE_SWEEP:
			// bounce between x 0 and 200
			if (x < 0)
				velocity[0] = 3;
			else if (x > 200)
				velocity[0] = -3;
			frame++;
			if (frame > 200) {
				setPhase(MODE_CHARGE);
			}
			// slide once every minion is dying or gone
			for (int i = 0; i < minions.length; i++) {
				// The loop stops at the first minion below STATE_DESTROYED, so MODE_SLIDE is set
				// only if all three are out; this runs after the charge check and overrides it in
				// the same tick.
				if (minions[i].getPhase() < Minion.STATE_DESTROYED)
					break;
				else if (i == minions.length - 1)
					setPhase(MODE_SLIDE);
			}
			
			break;
		
		case MODE_CHARGE:
			// 2 units of z per tick for about 50 ticks; RETREAT undoes it at the same rate.
			z+=2;
			if (frame > 50) {
				setPhase(MODE_SPAWN);
			}
			for (int i = 0; i < minions.length; i++) {
				if (minions[i].getPhase() < Minion.STATE_DESTROYED)
					minions[i].setPhase(Minion.STATE_IDLE);
				minions[i].tick();
			}
			SceneManager.addSprite(this);
			frame++;
			return;
		
		case MODE_RETREAT:
			z-=2;
			if (frame > 50) {
				setPhase(MODE_SWEEP);
			}
			for (int i = 0; i < minions.length; i++) {
				if (minions[i].getPhase() < Minion.STATE_DESTROYED)
					minions[i].setPhase(Minion.STATE_IDLE);
				minions[i].tick();
			}
			SceneManager.addSprite(this);
			frame++;
			return;
		
		case MODE_SPAWN:
			// At tick 10 only the first idle Seeker is respawned, offset by +20, -20, +30; if both
			// are busy, none appears.
			if (frame == 10) {
				
				for (int i = 0; i < helpers.length; i++) {
					if (helpers[i].state == STATE_NONE) {
						helpers[i].respawnAt(x+20, y-20, z+30);
						break;
					}
				}
			}
			
			if (frame > 50) {
				setPhase(MODE_RETREAT);
			}
			for (int i = 0; i < minions.length; i++) {
				if (minions[i].getPhase() < Minion.STATE_DESTROYED)
					minions[i].setPhase(Minion.STATE_IDLE);
				minions[i].tick();
			}
			frame++;
			SceneManager.addSprite(this);
			return;
		
		case MODE_SLIDE:
			// slide the minions and the core off to the left
			for (int i = 0; i < 4; i++) {
				offsets[i][0] -= 2;
			}
			// Once the core lies fully off the left edge (beyond minus half its width), the boss
			// turns into the dead phase.
			if (core.screenX < -(frameRects[1][2]>>1))
				setPhase(MODE_DEAD);
			
			break;
		
		case MODE_DEAD:
			// bounce around and launch trail shots
			if (x < 0)
				velocity[0] = 2;
			else if (x > 200)
				velocity[0] = -2;
			if (z < 0)
				velocity[2] = 2;
			else if (z > 200)
				velocity[2] = -2;
			
			// frame cycles 0 to 23 and a volley fires one shot every third tick until launchIndex
			// returns to -1; a new volley starts with a 1 in 20 chance once all shots are idle.
			if (state > 0) {
				frame = (frame + 1) %24;
				if (launchIndex >= 0 && frame % 3 == 0)
					launchShot();
				else if (randomInt(20) == 0
						&& allShotsIdle()) {
					launchIndex = 0;
				}
			}
			x += velocity[0];
			y += velocity[1];
			z += velocity[2];
			SceneManager.addSprite(this);
			return;
		}
				
		// Only INTRO, SWEEP and SLIDE reach this step, which moves the body and then places the
		// core and minions from offsets.
		x = x + velocity[0];
		y = y + velocity[1];
		z = z + velocity[2];

		core.x = x + offsets[3][0];
		core.y = y + offsets[3][1];
		core.z = z + offsets[3][2];
		SceneManager.addSprite(this);
		for (int i = 0; i < minions.length; i++) {
			minions[i].x = x + offsets[i][0];
			minions[i].y = y + offsets[i][1];
			minions[i].z = z + offsets[i][2];
			minions[i].tick();
			
			SceneManager.initSprite(minions[i]);
		}
		SceneManager.initSprite(core);
	}

	public void tick() {
		for (int i = 0; i < children.length; i++) {
			children[i].tick();
			// Shots that have left the top (y below 0) while still active switch to their death
			// animation.
			if (children[i].y < 0 && children[i].state == STATE_ACTIVE) {
				children[i].setState(STATE_DEATH_ANIM);
			}
		}
		super.tick();
	}

	// while minions remain, only they are tested
	public boolean collidesWith(Sprite s) {
		// Returns false in every case; the test itself is delegated to s, with each minion, or in
		// MODE_DEAD the boss through checkHits, as argument.
		if (phase != MODE_DEAD) {
			for (int i = 0; i < minions.length; i++)
				s.collidesWith(minions[i]);
			return false;
		}
		
		s.checkHits(this);
		return false;
	}
	
	public void checkHits(Sprite s) {
		if (phase != MODE_DEAD) {
			for (int i = 0; i < minions.length; i++)
				minions[i].checkHits(s);
			return;
		}
		
		super.checkHits(s);
	}
	
	public Sprite[] getHelpers() {
		return helpers;
	}

	/**
	 * Ignored in a negative state or for a non-positive amount; health 30 hit for 50 falls to -20
	 * and starts STATE_DYING.
	 */
	public void takeDamage(int a) {
		if (state < 0)
			return;

		if (a <= 0)
			return;

		health -= a;

		if (health <= 0) {
			setState(STATE_DYING);
		}
	}

	public int getWidth() {
		return 80;
	}

	public int getDepth() {
		return 20;
	}

	public int getHeight() {
		return 80;
	}

	public void onDestroy() {
		sharedImage = null;
		image = null;
	}

	private boolean allShotsIdle() {
		for (int i = 0; i < children.length; i++) {
			if (children[i].state != STATE_NONE)
				return false;
		}
		return true;
	}
	/**
	 * -1 means no volley is running; 0 to 3 names the next shot to launch.
	 */
	private int launchIndex = -1;
	private void launchShot() {
		children[launchIndex].setMode(TrailSprite.MODE_CHASE_ALT);
		
		// steps is the number of 15-unit vertical moves to reach current, so the x and z offsets
		// arrive in the same count; y 300 against 0 gives 20 steps, and an x gap of 100 gives 5
		// per step.
		int steps = (y-current.y)/15;
		children[launchIndex].setOffset(
			(current.x-x)/steps,-15,(current.z-z)/steps);
		children[launchIndex].spawn(x, y, z);
		children[launchIndex].setState(STATE_ACTIVE);
		// After the last shot the index returns to -1, ending the volley.
		if (launchIndex >= children.length-1)
			launchIndex = -1;
		else
			launchIndex++;
	}
	
	public int getPoints() {
		return 75000;
	}
}
