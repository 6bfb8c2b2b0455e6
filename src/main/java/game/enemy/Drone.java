/*
 * Controls a small flying enemy that picks one of three movement patterns on init and fires shots
 * from a pool of five TrailSprites. setMode places the drone and sets its starting velocity.
 * updateChildren then steers it each tick toward the sprite in current, toggles firing at random,
 * fires, applies the velocity and registers it with SceneManager, using setState(STATE_NONE) to
 * drop it once it leaves the play area. tick advances the shots and notifies
 * SceneManager.countAction in the waves state when the drone's death animation reports frame -1.
 */
package game.enemy;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import app.game2.Sprite;
import app.game2.SceneManager;
import app.game.GameHub;
import game.shot.TrailSprite;
import core.ResourceLoader;

public class Drone extends Sprite {

	/**
	 * The row is picked from scale as (scale-1)/20 with a floor of 0, so scale 50 uses row 2 and
	 * scale 1 uses row 0.
	 */
	public static final int[][] frames = { // { x , y , w , h }
			{ 139485768 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
					28316686 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
					11536391 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
					9438725 << Sprite.SHIFT_A >>> Sprite.SHIFT_B },
			{ 114315322 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
					28316686 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
					25170446 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
					17828873 << Sprite.SHIFT_A >>> Sprite.SHIFT_B },
			{ 114315322 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
					0 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
					36706837 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
					28316686 << Sprite.SHIFT_A >>> Sprite.SHIFT_B },
			{ 62925856 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
					0 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
					51389466 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
					37755411 << Sprite.SHIFT_A >>> Sprite.SHIFT_B },
			{ 0 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
					0 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
					62925856 << Sprite.SHIFT_A >>> Sprite.SHIFT_B,
					46145559 << Sprite.SHIFT_A >>> Sprite.SHIFT_B },
	};
	/**
	 * Loaded once from GameHub and shared by every drone until onDestroy clears it.
	 */
	private static Image sharedImage = null;

	/**
	 * MODE_DRIFT sets no velocity, so a new drone in that mode starts with these values, 5 on y.
	 */
	int[] velocity = { 0, 5, 0 };
	
	public Drone() {
		if (sharedImage == null)
			sharedImage = (Image)GameHub.getResource(ResourceLoader.HELI);

		image = sharedImage;

		children = new TrailSprite[5];
		for (int i = 0; i < children.length; i++)
			children[i] = new TrailSprite();

		init();
	}

	public void init() {
		setMode(randomInt(3));
		// 120 health, while the mode and therefore the spawn position come from randomInt(3).
		health = 120;
		setState(STATE_ACTIVE);
	}

	// draws the shadow, the frame for the current scale and the fire flash
	public void paintFrame(Graphics g) {
		paintShadow(g);
		
		int[] rect = frames[Math.max(0,(scale-1)/20)];
		Sprite.drawFrame(g, image, screenX - (rect[2] >> 1), screenY - (rect[3] >> 1), rect[0], rect[1], rect[2],
				rect[3]);
		
		g.setColor(0x00000000);
		// tframe is 4 at frame 0 and 0 at frame 4, so the outline grows from 2/5 of twice the
		// frame width to the full double width, centred on screenX.
		int tframe = Math.abs(4-frame);
		g.drawRect(screenX-rect[2]+tframe*rect[2]/5,
				screenY - (rect[3] >> 1) + 2,
				(5-tframe)*(rect[2]<<1)/5,
				scale/50);
		
		// The flash shows only while firing and when frame/2 is even, that is at frames 0, 4 and
		// 8; its side is a tenth of scale.
		if (firing && frame/2 % 2 == 0) {
			g.setColor(0x00ffff00);
			g.fillRect(screenX-5*scale/100, screenY-5*scale/100, 10*scale/100, 10*scale/100);
		}
	}

	private int mode = 0;
	/**
	 * Ticks since the last setMode, which MODE_DRIFT uses to decide when to leave.
	 */
	private int modeTicks = 0;
	public static final int MODE_DRIFT = 0;
	public static final int MODE_PATROL = 1;
	public static final int MODE_DIVE = 2;
	boolean firing = false;

	public void setMode(int q) {
		mode = q;
		modeTicks = 0;
		switch (mode) {

		// spawn on a random side and drift towards the player
		case MODE_DRIFT:
			y = 600;

			// random side offscreen
			x = (randomInt(2) == 0) ? -200 : 400;

			z = randomInt(200);

			break;
			
			
		// spawn at bottom and race up
		case MODE_PATROL:
			y = 600;

			// Patrol starts at x 50 or 150 near the bottom and climbs at 4 per tick.
			x = (randomInt(2) == 0) ? (200-150) : (200-50);

			z = randomInt(200) + 50;
			
			// race up
			velocity[0] = 0;
			velocity[1] = -4;
			velocity[2] = 0;

			break;
			
		// spawn on a random side and cross to the other side
		case MODE_DIVE:
			int side = randomInt(2);
			
			// A dive crosses at y 250 at 1 unit per tick, so from -50 it needs about 320 ticks to
			// pass x 270 and be removed.
			y = 250;
			
			z = randomInt(200) + 50;
			
			//randomized left/right spawn
			if (side == 0) {
				x = -50;
				velocity[0] = 1;
			} else {
				x = 250;
				velocity[0] = -1;
			}
			
			velocity[1] = 0;
			velocity[2] = 0;

			break;
		
		default:
			break;
		}
	}

	public void updateChildren() {
		modeTicks++;
		switch (mode) {

		case MODE_DRIFT:
			// after a while, leave the screen
			if (modeTicks > 400) {
				velocity[0] = 3;
				velocity[1] = -3;
				velocity[2] = 3;
				 if (z < -20 || z > 220)
					 setState(STATE_NONE);
				break;
			}
			
			// Velocity moves by 1 per tick toward the target and is clamped to plus or minus 3,
			// which gives a gradual turn rather than a jump.
			if (current.x > x) {
				velocity[0] = Math.min(velocity[0] + 1, 3);
			} else
				velocity[0] = Math.max(velocity[0] - 1, -3);
			
			if (current.z > z) {
				velocity[2] = Math.min(velocity[2] + 1, 3);
			} else
				velocity[2] = Math.max(velocity[2] - 1, -3);
			
			// y drift
			if (y < 50)
				velocity[1] = 4;
			if (y > 300)
				velocity[1] = -4;
			
			// firing sequence
			if (state > 0) {
				// Shots fire only while alive, firing and above y 300; frame steps by 2 modulo 10,
				// so once even it stays even and the even-frame test passes every tick.
				if (firing && frame % 2 == 0
						&& y < 300)
					fireShot();
				frame = (frame + 2) % 10;
			}
			// A 1 in 20 chance per tick to switch firing on or off.
			if (randomInt(20) == 0)
				firing = !firing;
			
			
			break;
		case MODE_PATROL:
			if (current.x > x) {
				velocity[0] = Math.min(velocity[0] + 1, 3);
			} else
				velocity[0] = Math.max(velocity[0] - 1, -3);
			
			// near the top, turn away and leave
			if (y < 150) {
				// Near the top it turns away along z from the middle of the 0 to 200 band and is
				// dropped once z leaves -20 to 220.
				if (z > 100) {
					velocity[2] = 3;	
				} else {
					velocity[2] = -3;
				}
				if (z < -20 || z > 220)
					setState(STATE_NONE);
				
			} else  {
				if (current.z > z) {
					velocity[2] = Math.min(velocity[2] + 1, 3);
				} else
					velocity[2] = Math.max(velocity[2] - 1, -3);
			}
			
			if (state > 0) {
				if (firing && frame % 2 == 0
						&& y < 300)
					fireShot();
				frame = (frame + 2) % 10;
			}
			if (randomInt(20) == 0)
				firing = !firing;
			
			
			break;

		case MODE_DIVE:
			
			if (current.z > z) {
				velocity[2] = Math.min(velocity[2] + 1, 3);
			} else
				velocity[2] = Math.max(velocity[2] - 1, -3);
			
			// exit offscreen
			if (x < -70 || x > 270)
				setState(STATE_NONE);
			
			if (state > 0) {
				if (firing && frame % 2 == 0
						&& y < 300)
					fireShot();
				frame = (frame + 2) % 10;
			}
			if (randomInt(20) == 0)
				firing = !firing;
			
			break;
		}

		// Every mode ends here, so leaving drones still move and register on the tick they are
		// dropped.
		x = x + velocity[0];
		y = y + velocity[1];
		z = z + velocity[2];

		SceneManager.addSprite(this);
	}

	public void tick() {
		for (int i = 0; i < children.length; i++) {
			children[i].tick();
		}
		if (frame == -1 && state == STATE_DEATH_ANIM && SceneManager.getState() == SceneManager.STATE_WAVES) {
			SceneManager.getInstance().countAction();
		}

		super.tick();
	}

	/**
	 * Uses the first idle shot, sent with a y offset of -15 and no x or z offset; when all five
	 * are busy, nothing is fired.
	 */
	private void fireShot() {
		for (int i = 0; i < children.length; i++) {
			if (children[i].state == STATE_NONE) {

				children[i].setMode(TrailSprite.MODE_ANIM);
				children[i].setOffset(0,-15,0);
				children[i].spawn(x, y, z);
				
				return;
			}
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

	public void onDestroy() {
		sharedImage = null;
		image = null;
	}
	
	public int getPoints() {
		// 70 points.
		return 350/5;
	}
}
