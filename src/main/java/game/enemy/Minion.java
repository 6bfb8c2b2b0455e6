package game.enemy;

import javax.microedition.lcdui.Graphics;
import app.game2.Sprite;
import game.shot.TrailSprite;

public class Minion extends Sprite {

	public static final int[][] frames = {

	{ 46145559 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
			114315322 << Sprite.SHIFT_A >>> Sprite.SHIFT_B }, // idle
			{ 23072779 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
					114315322 << Sprite.SHIFT_A >>> Sprite.SHIFT_B }, // windup
			{ 23072779 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
					114315322 << Sprite.SHIFT_A >>> Sprite.SHIFT_B }, // recover
			{ 0 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
					114315322 << Sprite.SHIFT_A >>> Sprite.SHIFT_B }, // attack
			{ 69218339 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
					114315322 << Sprite.SHIFT_A >>> Sprite.SHIFT_B }, // hit
			{ 115363898 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
					114315322 << Sprite.SHIFT_A >>> Sprite.SHIFT_B }, // dying
			{ 92291118 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
					114315322 << Sprite.SHIFT_A >>> Sprite.SHIFT_B }, // gone
			{ 23072780 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
					14682632 << Sprite.SHIFT_A >>> Sprite.SHIFT_B }, // frame size

	};

	public static final int STATE_IDLE = 0;
	public static final int STATE_WINDUP = 1;
	public static final int STATE_RECOVER = 2;
	public static final int STATE_ATTACK = 3;
	public static final int STATE_HIT = 4;
	public static final int STATE_DYING3 = 5;
	public static final int STATE_GONE = 6;

	private int state3 = 0;
	private int stateDuration = 0; // ticks until the idle or attack state ends
	boolean firing = false;

	public Minion() {
		image = Seeker.enemyImage;

		children = new TrailSprite[1];
		for (int i = 0; i < children.length; i++) {
			children[i] = new TrailSprite();
		}

		init();
	}

	public void init() {
		health = 700;
		setState(1);
		setState3(STATE_IDLE);
	}

	// draws the frame of the current state at the screen position
	public void paint(Graphics g) {
		// The source position comes from the row for state3 and the size from row 7, so state3
		// must stay within 0 to 6.
		Sprite.drawFrame(g, image,
				screenX - (frames[7][0] >> 1),
				screenY - (frames[7][1] >> 1),
				frames[state3][0], frames[state3][1], frames[7][0], frames[7][1]);
	}

	public int getState() {
		return state3;
	}

	/**
	 * Resetting frame makes the frame == checks in tick count from this call.
	 */
	public void setState3(int q) {
		state3 = q;
		frame = 0;
		switch (state3) {

		case STATE_ATTACK:
			// Attack and idle each last 20 to 44 ticks.
			stateDuration = 20 + randomInt(25);
			break;

		case STATE_IDLE:
			stateDuration = 20 + randomInt(25);
			break;

		case STATE_RECOVER:
			break;

		case STATE_WINDUP:
			break;

		default:
			break;
		}
	}

	/**
	 * IDLE leads to a 3-tick WINDUP, then ATTACK, then a 3-tick RECOVER and back to IDLE. HIT goes
	 * to RECOVER after 2 ticks.
	 */
	public void tick() {
		for (int i = 0; i < children.length; i++) {
			children[i].tick();
		}
		frame++;

		switch (state3) {
		case STATE_ATTACK:
			// One tick in three tries a shot. With a single trail shot, at most one is in flight.
			if (randomInt(3) == 0)
				spawnShot();
			if (frame == stateDuration)
				setState3(STATE_RECOVER);
			break;

		case STATE_WINDUP:
			if (frame == 3)
				setState3(STATE_ATTACK);

			// Health is checked only here, so a minion at 0 health dies at its next windup. This
			// overrides the switch to ATTACK just above.
			if (health <= 0) {
				setState3(STATE_DYING3);
			}
			break;

		case STATE_RECOVER:
			if (frame == 3)
				setState3(STATE_IDLE);
			break;

		case STATE_IDLE:
			if (frame == stateDuration)
				setState3(STATE_WINDUP);
			break;

		case STATE_HIT:
			if (frame == 2) {
				setState3(STATE_RECOVER);
			}
			break;
			
		// DYING3 and GONE keep alternating. Boss treats any state of 5 or more as out.
		case STATE_DYING3:
			if (frame == 24)
				setState3(STATE_GONE);
			break;
			
		case STATE_GONE:
			if (frame == 3)
				setState3(STATE_DYING3);
			break;
		}

	}

	private void spawnShot() {
		for (int i = 0; i < children.length; i++) {
			if (children[i].state == -1) {

				children[i].onEvent(8);
				children[i].setOffset(0,-15,10);
				children[i].spawn(x, y, z);
				children[i].setParent(current);
				return;
			}
		}
	}

	public int getWidth() {
		return 30;
	}

	public int getDepth() {
		return 15;
	}

	public int getHeight() {
		return 30;
	}
	
	public boolean collidesWith(Sprite sprite) {

		// Only an attacking or already hit minion can be hit. Each axis compares the centre
		// distance with the sum of both extents.
		if (state3 != STATE_ATTACK && state3 != STATE_HIT) return false;

		if (Math.abs(x - sprite.x) < getWidth() + sprite.getWidth()
				&& Math.abs(y - sprite.y) < getDepth() + sprite.getDepth()
				&& Math.abs(z - sprite.z) < getHeight() + sprite.getHeight()) {
			// A new hit restarts HIT, which delays RECOVER.
			setState3(STATE_HIT);
			return true;
		}
		return false;
	}

	public void onDestroy() {
		image = null;
	}

	public void takeDamage(int a) {
		// Damage only lowers health, and the death switch happens in tick.
		if (a <= 0)
			return;

		health -= a;
	}
}
