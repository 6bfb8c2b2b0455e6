/*
 * Models one Boss part as a state machine: idle, windup, attack, recover, hit, and a destroyed and
 * gone pair that alternate. The Boss places it, calls tick each frame and may force it back to
 * idle, while paint draws the frame of its current state. tick advances its single shot, counts
 * frames since the last setPhase and moves between states; during attack it may fire a shot aimed
 * at the sprite in current. collidesWith puts it into the hit state when something overlaps it
 * while it attacks or is hit.
 */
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
	public static final int STATE_DESTROYED = 5;
	public static final int STATE_GONE = 6;

	private int phase = 0;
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
		// 700 also divides the minion health bars Boss draws.
		health = 700;
		setState(STATE_ACTIVE);
		setPhase(STATE_IDLE);
	}

	// draws the frame of the current state at the screen position
	public void paint(Graphics g) {
		// The source position comes from the row for phase and the size from row 7, so phase
		// must stay within 0 to 6.
		Sprite.drawFrame(g, image,
				screenX - (frames[7][0] >> 1),
				screenY - (frames[7][1] >> 1),
				frames[phase][0], frames[phase][1], frames[7][0], frames[7][1]);
	}

	public int getPhase() {
		return phase;
	}

	public void setPhase(int phase) {
		this.phase = phase;
		// Resetting frame means each duration counts from 0, and setting the same phase again
		// restarts the count.
		frame = 0;
		switch (phase) {

		case STATE_ATTACK:
			// Attack and idle last 20 ticks plus a random amount, compared for equality with frame
			// in tick.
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

	public void tick() {
		for (int i = 0; i < children.length; i++) {
			children[i].tick();
		}
		// frame is raised before the checks, so frame == 3 triggers on the third tick after
		// setPhase.
		frame++;

		switch (phase) {
		case STATE_ATTACK:
			// A 1 in 3 chance each tick, but with only one shot slot a new shot leaves only once
			// the last one is idle.
			if (randomInt(3) == 0)
				spawnShot();
			if (frame == stateDuration)
				setPhase(STATE_RECOVER);
			break;

		case STATE_WINDUP:
			if (frame == 3)
				setPhase(STATE_ATTACK);

			// Health is tested only in this branch, so a minion at zero health becomes destroyed
			// the next time it reaches windup.
			if (health <= 0) {
				setPhase(STATE_DESTROYED);
			}
			break;

		case STATE_RECOVER:
			if (frame == 3)
				setPhase(STATE_IDLE);
			break;

		case STATE_IDLE:
			if (frame == stateDuration)
				setPhase(STATE_WINDUP);
			break;

		case STATE_HIT:
			// A hit lasts 2 ticks, then recover for 3 and back to idle.
			if (frame == 2) {
				setPhase(STATE_RECOVER);
			}
			break;
			
		// DESTROYED and GONE keep alternating. Boss treats any state of 5 or more as out.
		case STATE_DESTROYED:
			// Destroyed for 24 ticks, then gone for 3.
			if (frame == 24)
				setPhase(STATE_GONE);
			break;
			
		case STATE_GONE:
			if (frame == 3)
				setPhase(STATE_DESTROYED);
			break;
		}

	}

	private void spawnShot() {
		for (int i = 0; i < children.length; i++) {
			if (children[i].state == STATE_NONE) {

				children[i].setMode(TrailSprite.MODE_TARGET);
				children[i].setOffset(0,-15,10);
				children[i].spawn(x, y, z);
				// The shot follows the sprite held in current from a start offset of 0, -15, 10.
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

		// Only attacking or hit minions can be struck.
		if (phase != STATE_ATTACK && phase != STATE_HIT) return false;

		// Each axis compares the distance with the full sum of both extents; against a 15-wide
		// sprite an x gap under 45 counts, and y is tested with depth, z with height.
		if (Math.abs(x - sprite.x) < getWidth() + sprite.getWidth()
				&& Math.abs(y - sprite.y) < getDepth() + sprite.getDepth()
				&& Math.abs(z - sprite.z) < getHeight() + sprite.getHeight()) {
			// Entering STATE_HIT resets frame, so repeated hits keep the minion in the hit state.
			setPhase(STATE_HIT);
			return true;
		}
		return false;
	}

	public void onDestroy() {
		image = null;
	}

	/**
	 * Health is not clamped and can go below 0; Minion takes no state change here, which happens
	 * in tick.
	 */
	public void takeDamage(int a) {
		if (a <= 0)
			return;

		health -= a;
	}
}
