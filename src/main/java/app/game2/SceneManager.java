/*
 * Runs one scrolling pseudo-3D level. loadLevel reads a level table, paints its sky and ground
 * through the shared offscreen graphics and pre-allocates idle background and enemy sprites.
 * tickState then drives a state machine from START through WAVES and WARNING to BOSS and CLEAR.
 * During WAVES each table row wakes idle sprites in an index range and advances after a number of
 * counted actions or, for wait rows, a number of ticks. Static helpers project a sprite's lane x,
 * distance y and height z onto the screen with a parabola that meets the horizon at DIST_LIMIT.
 * render draws alternating ground stripes from the scroll offset, then paints sprites queued by
 * addSprite, farthest first.
 */
package app.game2;

import game.enemy.Battleship;
import game.enemy.Boss;
import game.enemy.Drone;
import game.enemy.Flyer;
import game.enemy.Gunner;
import game.enemy.Mothership;
import game.enemy.Saucer;
import game.enemy.Seeker;
import game.enemy.Submarine;
import game.enemy.Turret;

import app.game.GameHub;
import app.game.GameScreen;
import core.ResourceLoader;
import core.SoundManager;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SceneManager {
    
    // === Sprite kinds, as created by createSprite ===
    public static final int KIND_FLYER = 0;
    /**
     * Cloud and meteor kinds both build a Submarine and differ only by the type passed to it.
     */
    public static final int KIND_CLOUD = 1;
    public static final int KIND_METEOR = 2;
    public static final int KIND_TURRET = 3;
    public static final int KIND_DRONE = 4;
    public static final int KIND_GUNNER = 5;
    public static final int KIND_SAUCER = 6;
    public static final int KIND_SEEKER = 7;
    public static final int KIND_BATTLESHIP = 8;
    public static final int KIND_MOTHERSHIP = 9;
    public static final int KIND_BOSS = 10;

    // first row: {sky, ground, tile, background kind, background count, enemy kind, enemy count, ...}
    // other rows: {first background, last background, first enemy, last enemy, duration}
    int[][] LEVEL_1 = {
        {ResourceLoader.SKY, ResourceLoader.GRASS_01, ResourceLoader.GRASS_02, KIND_FLYER, 3, KIND_TURRET, 3, KIND_DRONE, 2},
        {0, 2, 0, 0, 3},
        {0, 2, 0, 1, 4},
        {0, 2, 0, 2, 4},
        {0, 2, 3, 3, 2},
        {0, 2, 3, 4, 2},
        {0, 2, 2, 3, 4},
        {0, 2, 2, 4, 5},
        {0, 2, 1, 4, 6},
    };
    
    /**
     * Enemy indices follow the header's kind/count pairs in order: here gunners take indices 0 to
     * 2 and saucers 3 and 4, so the row {0, 2, 3, 4, 2} wakes both saucers and moves on after 2
     * counted actions.
     */
    int[][] LEVEL_2 = {
        {ResourceLoader.MOUNTAIN, ResourceLoader.CLOUD_01, ResourceLoader.CLOUD_02, KIND_CLOUD, 3, KIND_GUNNER, 3, KIND_SAUCER, 2},
        {0, 2, 0, 0, 3},
        {0, 2, 0, 1, 4},
        {0, 2, 0, 2, 5},
        {0, 2, 3, 3, 2},
        {0, 2, 3, 4, 2},
        {0, 2, 2, 3, 4},
        {0, 2, 1, 3, 5},
        {0, 2, 0, 3, 6},
    };
    
    /**
     * A -1 range wakes nothing: in the background columns the backgrounds only tick, and in the
     * enemy columns the row becomes a wait row whose last value counts update ticks instead of
     * actions, so {0, 2, -1, -1, 400} holds for 400 ticks. Gunners take indices 0 to 3 and seekers
     * 4 to 6.
     */
    int[][] LEVEL_3 = {
        {ResourceLoader.SPACE, ResourceLoader.STAR_01, ResourceLoader.STAR_02, KIND_METEOR, 3, KIND_GUNNER, 4, KIND_SEEKER, 3},
        {-1, -1, 0, 0, 3},
        {0, 2, 0, 1, 3},
        {0, 2, -1, -1, 400}, /* wait */
        {0, 2, 4, 4, 2},
        {0, 2, 4, 5, 2},
        {0, 2, -1, -1, 400}, /* wait */
        {0, 2, 3, 4, 4},
        {0, 2, 2, 4, 5},
        {0, 2, 3, 5, 4},
        {0, 2, -1, -1, 400}, /* wait */
        {0, 2, 0, 3, 4},
        {0, 2, 1, 4, 6},
        {-1, -1, 4, 6, 3},
    };
    

    // === Scene States ===
    public static final int STATE_NONE = -1;
    /**
     * Within this class the flow is START, WAVES, WARNING, BOSS, CLEAR; no code here enters
     * GAME_OVER or OVER. The first four values also index stateLabels.
     */
    public static final int STATE_START = 0;
    public static final int STATE_CLEAR = 1;
    public static final int STATE_GAME_OVER = 2;
    public static final int STATE_WARNING = 3;
    public static final int STATE_WAVES = 6;
    public static final int STATE_BOSS = 7;
    public static final int STATE_OVER = 8;
    
    // === Singleton & State ===
    protected static SceneManager instance = null;

    /**
     * Starts at STATE_NONE so that the first setState(STATE_START) gets past the equality guard.
     */
    protected int state = STATE_NONE;
    /**
     * Counts ticks spent in the current state; setState zeroes it on every real change.
     */
    protected int stateTimer = 0;
    
    public static SceneManager getInstance() { return instance; }
    public static int getState() { return instance.state; }
    /**
     * Setting the current state again is ignored, so neither the timer nor the music restarts.
     * Otherwise the timer is zeroed, and START, CLEAR and GAME_OVER each stop the sound and start
     * their own track.
     */
    public static void setState(int sstate) {
        if (sstate == instance.state) return;
        instance.stateTimer = 0;
        instance.state = sstate;
        
        switch (instance.state) {
        case STATE_START:
            GameHub.stopSound();
            // The player gets 100 ms after stopping before the next track starts.
            try { Thread.sleep(100); } catch (Exception e) {}
            GameHub.playTrack(SoundManager.TRACK_PROCESS, 0);
            break;
        case STATE_CLEAR:
            GameHub.stopSound();
            GameHub.playTrack(SoundManager.TRACK_CLEAR, 1);
            break;
        case STATE_GAME_OVER:
            GameHub.stopSound();
            GameHub.playTrack(SoundManager.TRACK_OVER, 1);
            break;
        }
    } 

    // === 3D-to-Screen Projection ===
    public static final int FRAME_STEP = 15;
    /**
     * Distance units the ground scrolls per tick; WARNING lowers it to a floor of 2, and only
     * loadLevel restores it.
     */
    public static int scrollSpeed = FRAME_STEP;
    /**
     * Both references are read once when the class is initialised, so later reassignments of these
     * GameHub fields are not seen here.
     */
    public static Image bgImage = GameHub.screenImage;
    public static Graphics gfx = GameHub.offscreen;

	/**
	 * Indexed by state, so only states 0 to 3 have a message, which matches the four states in
	 * which render draws a label.
	 */
	public static final String[] stateLabels = { 
	    GameHub.getLabel(0), GameHub.getLabel(1), 
	    GameHub.getLabel(2), GameHub.getLabel(3) 
	};    
    // dynamic 3D
    public static int groundLine; // horizon line
    /**
     * Divisor for z in positionSprite: a z of 200 lifts a sprite by the full sh.
     */
    public static final int SPRITE_SCALE = 200;
    // static 3D
    public static final int MAX_DIST = 40000;
    public static final int DIST_LIMIT = 600;
    /**
     * 360000, the divisor that normalises the squared distance in computeY.
     */
    public static final int FULL_CYCLE = DIST_LIMIT * DIST_LIMIT;
    /**
     * tileX units per screen width in computeX; a tileX of 200 spans the whole width.
     */
    public static final int CELL_SCALE = 200;
    public static final int MAX_OFFSET = 40000;
    /**
     * Depth of one ground stripe in render. Two stripes give a period of 120, which divides tick's
     * wrap of 600, so the pattern does not jump when tick wraps.
     */
    public static final int BLOCK_SIZE = 60;
    public static int groundBottom = 120;
    public static int lineGap = 1; // separation
    /**
     * Recomputed together with groundBottom wherever groundLine changes.
     */
    public static int maxDepth = groundBottom - lineGap;
    
    // maps a distance to a screen row on a parabola that reaches the horizon at DIST_LIMIT
    public static int computeY(int y) {
        // Only the far end is clamped, so every distance at or past DIST_LIMIT lands on
        // groundLine.
        y = Math.min(DIST_LIMIT, y); // limit distance
            
        int delta = bgImage.getHeight() - groundLine;
            
        // With height 300 and groundLine 200, delta is 100: y 0 gives 300, y 300 gives 300 -
        // (-9000000 + 36000000) / 360000 = 225, and y 600 gives 200, the horizon. Multiplication
        // binds tighter than the shift, so the whole product is doubled.
        return bgImage.getHeight() - (-delta * y * y + (delta * DIST_LIMIT * y << 1)) / FULL_CYCLE;
    }
    
    // moves a lane position towards the screen centre as the distance grows
    public static int computeX(int tileX, int positionY) {
        // Lane position in pixels: width 240 with tileX 100 gives 120.
        int interval = bgImage.getWidth() * tileX / CELL_SCALE;
        // Linear blend from the lane towards the centre, reaching the centre only at twice
        // DIST_LIMIT. Width 240 with tileX 0 at distance 600 gives 120 * 600 / 1200 = 60, halfway
        // to the centre at 120.
        return (((bgImage.getWidth() >> 1) - interval) * positionY
                + 2 * DIST_LIMIT * interval) / (2 * DIST_LIMIT);
    }    
    
    /**
     * Projects the sprite, then queues it. renderSprites empties the queue, so a sprite must be
     * added again each frame to stay visible.
     */
    public static void addSprite(Sprite sprite) {
        initSprite(sprite);
        sprites.addElement(sprite);
    }
    
    public static void initSprite(Sprite sprite) {
        sprite.shadowY = computeY(sprite.y);
        sprite.screenX = computeX(sprite.x, sprite.y);
        // Distance 300 gives 100 * 300 / 600 = 50 percent; negative distances count as 0 and give
        // 100.
        sprite.scale = 100 * (DIST_LIMIT - Math.max(0, sprite.y)) / DIST_LIMIT; // shrinking sprite

        // Must come after shadowY is set, because the lift is derived from it.
        positionSprite(sprite);
    }

    public static void positionSprite(Sprite sprite) {
        // sh grows with shadowY: with height 300, a shadow at 250 gives 200 and one at the horizon
        // 200 gives 100, so far sprites rise less.
        int sh = -bgImage.getHeight() + (sprite.shadowY << 1);
        // z 100 with shadowY 250 and sh 200 gives 250 - 100 * 200 / 200 = 150.
        sprite.screenY = sprite.shadowY - (sprite.z * sh) / SPRITE_SCALE;
    }
    
    // === 3D Scene ====
    static private Vector sprites = new Vector(); // sprites queued for depth-sorted drawing
    
	/**
	 * Kept within 0 to 599 by advanceFrame.
	 */
	protected int tick = 0; // scroll offset
    
    // states
    private Sprite[] bgSprites = null;
    private Sprite[] bossSprites = null;
    private Sprite[] enemySprites = null;
    
    // graphics
    private Image levelTile = null;
    
    // scenario definition
    private int levelIndex = 0;
    /**
     * Selects the table in loadLevel and the fight in runBossFight and getSprites.
     */
    private int stageId; // array selector
    /**
     * Row 0 is the header; levelIndex points at the active row, starting at 1.
     */
    private int[][] levelData=null;
	/**
	 * Raised by countAction and compared with the row's last value on rows that are not wait rows.
	 */
	private int actionCount=0; 
	/**
	 * Ticks spent in the current wait row.
	 */
	private int levelCounter=0;
    
    /**
     * Sets a provisional horizon at two thirds of the height until loadLevel replaces it with the
     * sky's height, then registers the singleton that every static accessor dereferences.
     */
    public SceneManager() {
    	groundLine = 2 * bgImage.getHeight() / 3; // horizon line
        groundBottom = bgImage.getHeight() - groundLine;
        maxDepth = groundBottom - lineGap;
        
        instance = this;
    }
    
    /**
     * Must run before update, render or tickState, which all read levelData or the sprite arrays
     * created here.
     */
    public void loadLevel(int levelId) {
        
        this.stageId = levelId;
        // ===============
        // select model
        // ===============

        switch (levelId) {
        case 1:
            levelData = LEVEL_1;
            break;

        case 2:
            levelData = LEVEL_2;
            break;
            
        case 3:
            levelData = LEVEL_3;
            break;

        default:
        }

        // ===============
        // landscape
        // ===============
        
        // theme
        levelTile = (Image) GameHub.getResource(levelData[0][2]);
        
        // sky
        Image sky = (Image) GameHub.getResource(levelData[0][0]);
        // Sky and ground are drawn once, here; each frame render only redraws the stripes.
        gfx.drawImage(sky, 0, 0, Graphics.TOP | Graphics.LEFT);
        
        // The horizon follows the sky image's height, so the ground starts right below the sky.
        groundLine = sky.getHeight(); // horizon line
        groundBottom = bgImage.getHeight() - groundLine;
        maxDepth = groundBottom - lineGap;
        
        // ground
        Image ground = (Image) GameHub.getResource(levelData[0][1]);
        gfx.drawImage(ground, 0, groundLine, Graphics.TOP | Graphics.LEFT);
        ground = null;
        
        // sprite references
        sky = null;
        
        // Runs after the local image references are dropped, so the collection can reclaim them.
        collectMemory();
        
        // === Enable shadows ===
        Sprite.setShadowsOn(true);
        
        // === Start execution ===
        setState(STATE_START);
        
        // levelIndex 1 skips the header row.
        scrollSpeed = FRAME_STEP;
        levelIndex = 1;
        actionCount = 0;
        levelCounter = 0;
        
        // ===============
        // pre-allocate
        // ===============
        
        Sprite.setCurrent(GameScreen.getPlayer()); 

        // background sprites
        bgSprites = new Sprite[levelData[0][4]];
        // Every background sprite has the same kind and starts idle, so rows can wake it.
        for (int i0 = 0; i0 < bgSprites.length; i0++) {
            bgSprites[i0] = createSprite(levelData[0][3]);
            bgSprites[i0].setState(Sprite.STATE_NONE);
        }
        
        // total enemies = sum of the counts following each enemy kind
        int count = 0;
        // Sums every second header entry from index 6: LEVEL_1 has counts 3 and 2 there, giving 5.
        for (int i0 = 5 + 1; i0 < levelData[0].length; i0 += 2) {
            count += levelData[0][i0];
        }
        
        // enemy sprites
        enemySprites = new Sprite[count] ;
        // i0 runs on across kind groups, so each kind fills consecutive indices in header order.
        for (int i0 = 0, i2 = 5; i2 < levelData[0].length; i2 += 2)
            for (int i1 = 0; i1 < levelData[0][i2 + 1]; i1++,i0++) {
                enemySprites[i0] = createSprite(levelData[0][i2]);
                enemySprites[i0].setState(Sprite.STATE_NONE);
            }
    }

    /**
     * Applies the active row each WAVES tick. A wait row advances after its tick count, any other
     * row after its action count, and passing the last row kills surviving enemies and enters
     * WARNING.
     */
    private void updateLevel() {
        // background sprites within range <0,1>
        updateRange(levelData[levelIndex][0], levelData[levelIndex][1]);
        // wake up enemies within range <2,3>
        updateEnemies(levelData[levelIndex][2], levelData[levelIndex][3]);
        
        // A negative first enemy index marks a wait row; levelCounter counts calls rather than
        // actions.
        if (levelData[levelIndex][2]<0) {
        	levelCounter++;
        	if (levelCounter>=levelData[levelIndex][4]) {
            	actionCount=0;
            	levelIndex++;
            	levelCounter = 0;
                // Past the last row, enemies that are still alive (state > 0) are shut down and
                // the level moves to STATE_WARNING.
                if (levelIndex == levelData.length) {
                    // shutdown live enemies
                    for (int i0 = 0; i0 < enemySprites.length; i0++) {
                        if (enemySprites[i0].state > 0) {
                            enemySprites[i0].setState(Sprite.STATE_DEATH_ANIM);
                        }
                    }
                    
                	// Level clear !
                    setState(SceneManager.STATE_WARNING);
                    return;
                }
        	}
        	return;
        }
        
        // count enemy actions
        if (actionCount >= levelData[levelIndex][4]) {
        	// Reached only on action rows; actions beyond the threshold are discarded because the
        	// count restarts at 0.
        	actionCount=0;
        	levelIndex++;
        	levelCounter = 0;

            // Same end-of-table handling as for wait rows.
            if (levelIndex == levelData.length) {
                // shutdown live enemies
                for (int i0 = 0; i0 < enemySprites.length; i0++) {
                    if (enemySprites[i0].state > 0) {
                        enemySprites[i0].setState(Sprite.STATE_DEATH_ANIM);
                    }
                }
                
            	// Level clear !
                setState(SceneManager.STATE_WARNING);
                return;
            }
        }        
    }

    /**
     * In WAVES the level table runs. In any other state, such as WARNING via tickState, every
     * sprite only ticks, with no waking, collisions or hit checks.
     */
    public void update() {
        switch (state) {
        case STATE_WAVES:
            updateLevel();
            break;

        default:
            for (int i0 = 0; i0 < bgSprites.length; i0++) {
                // logic
                bgSprites[i0].tick();
            }
            for (int i0 = 0; i0 < enemySprites.length; i0++) {
                // logic
                enemySprites[i0].tick();
            }        
            break;
        }
    }

    /**
     * A sprite is woken only if it is idle and its index lies in start..end, and a start below 0
     * wakes none. A woken sprite skips its tick and collision in that call.
     */
    private void updateRange(int start, int end) {
        for (int i0 = 0; i0 < bgSprites.length; i0++) {
            if (start < 0 || bgSprites[i0].state != Sprite.STATE_NONE || i0 < start || i0 > end) {
                bgSprites[i0].tick();

                // collision check against the current sprite
                Sprite.getCurrent().collidesWith(bgSprites[i0]);
            } else {
                // wake up an idle sprite within range
                bgSprites[i0].init();
            }
        }
    }

    /**
     * Waking works as in updateRange, but checkHits runs on every enemy each call, including one
     * just woken.
     */
    private void updateEnemies(int start, int end) {
        for (int i0 = 0; i0 < enemySprites.length; i0++) {
            if (start < 0 || enemySprites[i0].state != Sprite.STATE_NONE || i0 < start || i0 > end) {
                enemySprites[i0].tick();

                // collision check against the current sprite
                Sprite.getCurrent().collidesWith(enemySprites[i0]);
            } else {
                // wake up an idle enemy within range
                enemySprites[i0].init();
            }
            // hits check
            enemySprites[i0].checkHits(Sprite.getCurrent());
        }
    }
    
    /**
     * bossSprites is created only while it is null, and only releaseAll resets it, so releaseAll
     * has to run between levels for each stage to get its own boss.
     */
    private void runBattleship() {
        // lazy initialization
        if (bossSprites == null) {
            bossSprites = new Sprite[1];
            bossSprites[0] = new Battleship();
         }
        
        // Backgrounds keep ticking and colliding but none wake, and the old enemySprites are not
        // ticked during this fight.
        updateRange(-1,-1);
        
        bossSprites[0].tick();
        // collision check
        Sprite.getCurrent().collidesWith(bossSprites[0]);
        // hits check
        bossSprites[0].checkHits(Sprite.getCurrent());
        
        // The boss reaching STATE_NONE ends the fight.
        if (bossSprites[0].state == Sprite.STATE_NONE) {
            setState(SceneManager.STATE_CLEAR);
        }
    }
    
    /**
     * Replaces enemySprites with the drones followed by the mothership at the last index, so
     * getSprites for stage 2 returns the whole fight.
     */
    private void runMothership() {
        // lazy initialization
        if (bossSprites == null) {
            bossSprites = new Sprite[1];
            bossSprites[0] = new Mothership();
            
            // copy drones to screen sprite array
            enemySprites = new Sprite[((Mothership) bossSprites[0]).getDrones().length+1];
            for (int i1=0; i1<((Mothership) bossSprites[0]).getDrones().length; i1++) {

                enemySprites[i1] = ((Mothership) bossSprites[0]).getDrones()[i1];
            }
            // plus mothership
            enemySprites[((Mothership) bossSprites[0]).getDrones().length]=bossSprites[0];
         }
        
        // Unlike the other fights, idle backgrounds across the full range are woken here.
        updateRange(0,bgSprites.length-1);
        
        for (int i1=0; i1<enemySprites.length; i1++) {
            // logic
            enemySprites[i1].tick();
            // collision check
            Sprite.getCurrent().collidesWith(enemySprites[i1]);
            // hits check
            enemySprites[i1].checkHits(Sprite.getCurrent());
        }

        // Surviving drones are forced into their death animation before the stage clears.
        if (bossSprites[0].state == Sprite.STATE_NONE) {
            for (int i1=0; i1<((Mothership) bossSprites[0]).getDrones().length; i1++) {
                enemySprites[i1].setState(Sprite.STATE_DEATH_ANIM);
            }
            setState(SceneManager.STATE_CLEAR);
        }
    }
    
    /**
     * Same layout as the mothership fight, with helpers before the boss; the loop stops one short,
     * so the boss at the last index ticks only once, on its own.
     */
    private void runBoss() {
        // lazy initialization
        if (bossSprites == null) {
            bossSprites = new Sprite[1];
            bossSprites[0] = new Boss();
            
            // copy helpers to screen sprite array
            enemySprites = new Sprite[((Boss) bossSprites[0]).getHelpers().length+1];
            for (int i1=0; i1<((Boss) bossSprites[0]).getHelpers().length; i1++) {

                enemySprites[i1] = ((Boss) bossSprites[0]).getHelpers()[i1];
            }
            // plus boss
            enemySprites[((Boss) bossSprites[0]).getHelpers().length]=bossSprites[0];
         }
        
        updateRange(-1,-1);
        
        for (int i1=0; i1<enemySprites.length-1; i1++) {
            // logic
            enemySprites[i1].tick();
            // collision check
            Sprite.getCurrent().collidesWith(enemySprites[i1]);
            // hits check
            enemySprites[i1].checkHits(Sprite.getCurrent());
        }
        bossSprites[0].tick();
        // Collision is called from the boss side against the current sprite, the reverse of every
        // other call here.
        bossSprites[0].collidesWith(Sprite.getCurrent());
        bossSprites[0].checkHits(Sprite.getCurrent());

        if (bossSprites[0].state == Sprite.STATE_NONE) {
            for (int i1=0; i1<((Boss) bossSprites[0]).getHelpers().length; i1++) {
                enemySprites[i1].setState(Sprite.STATE_DEATH_ANIM);
            }
            setState(SceneManager.STATE_CLEAR);
        }
    }
    
    /**
     * Other stage ids do nothing, so STATE_BOSS never ends for them.
     */
    public void runBossFight() {
        switch (stageId) {
        case 1:
            runBattleship();
            break;
        case 2:
            runMothership();
            break;            
        case 3:
            runBoss();
            break;
        default:
        }
    }
    
    // creates the sprite for a kind
    private Sprite createSprite(int spriteIndex) {
        
        // Kinds without a case yield null.
        switch (spriteIndex) {
        case KIND_FLYER: return new Flyer ();
        case KIND_CLOUD: return new Submarine (Submarine.TYPE_CLOUD);
        case KIND_METEOR: return new Submarine (Submarine.TYPE_METEOR);
        case KIND_TURRET : return new Turret ();
        case KIND_DRONE: return new Drone ();
        case KIND_GUNNER  : return new Gunner();
        case KIND_SAUCER  : return new Saucer  ();   
        case KIND_SEEKER: return new Seeker();
        case KIND_BATTLESHIP : return new Battleship  ();
        case KIND_MOTHERSHIP: return new Mothership();    
        case KIND_BOSS: return new Boss();
        }
        return null;        
    }
    
    public void render(Graphics g) {        
        // Background
        {
            // offset is the distance of the first stripe edge, from 1 to 60. alter flips every 60
            // units, so stripe parity stays continuous when offset jumps back: tick 30 gives
            // offset 30 with alter 0, and tick 90 gives offset 30 with alter 1.
            int offset = BLOCK_SIZE - (tick % BLOCK_SIZE);
            int alter=(tick % (2 * BLOCK_SIZE))/BLOCK_SIZE;
            
            // holds the previous line's Y, then the height of the strip down to it
            int lineY = bgImage.getHeight();

            // loop allows interruption
        	for (int i0 = 0; true; i0++) {
	            // An exception drops only that slice, and the loop goes on to the next one.
	            try {
	        	    // Once the distance reaches 600, computeY returns groundLine and the break
	        	    // below ends the loop.
	        	    int currentY = computeY(offset + i0 * BLOCK_SIZE);
	        	    
	        	    // Turns the previous edge into the strip height, at least 1 pixel.
	        	    lineY = Math.max(lineY - currentY, 1);
	        	    
	        	    if (currentY <= groundLine) {
	        	    	break;
	        	    }
	
	                // draw every second slice
	        	    if (((i0 + alter) % 2) == 0)
	        	    Sprite.drawFrame(g, levelTile, 0, currentY
	                        , 0, currentY-groundLine, bgImage.getWidth(), lineY );
	        	    // Kept for the next slice's height, whether or not this slice was drawn.
	        	    lineY = currentY;
	            }
	            catch (Exception e) {
	            }
        	}
        }
        // Background up to here
        
        switch (state) {
        case STATE_START:
        case STATE_CLEAR:
        case STATE_GAME_OVER:
        case STATE_WARNING:
            // paint animations
        	renderSprites(g);

            // show state messages
            g.setColor(0);
            // Black bar behind the state label.
            g.fillRect(5, 5, bgImage.getWidth() - 10, 25);

            // The label shows every third tick. In STATE_GAME_OVER stateTimer is never advanced, so
            // it stays 0 and the label is always shown.
            if ((stateTimer % 3) == 0) {
                g.setColor(0xffffff); // white
                // Centred horizontally using the current font's width for the label.
                g.drawString(stateLabels[state], (bgImage.getWidth() - g.getFont().stringWidth(stateLabels[state])) / 2, 10,
                        Graphics.LEFT|Graphics.TOP);
            }
            break;

        case STATE_WAVES:
        case STATE_BOSS:
            renderSprites(g);
            break;
            
        // Only the ground stripes are drawn.
        case STATE_OVER:
            break;
        }
    }
    
    /**
     * Each pass selects the largest y, so the farthest sprites are painted first; ties keep the
     * earlier queued sprite. The queue ends empty.
     */
    public void renderSprites(Graphics g) {
        // draw queued sprites, farthest first
        while (!sprites.isEmpty()) {
            
            Sprite maxSprite = (Sprite)sprites.elementAt(0);
            int length = sprites.size();
            for (int i0=1; i0<length; i0++) {
                Sprite candidate = (Sprite)sprites.elementAt(i0);
                if (candidate.y>maxSprite.y)
                    maxSprite = candidate;
            }
            maxSprite.paint(g);
            sprites.removeElement(maxSprite);
        }        
    }
    
    // == Logic Phase ==
    
    public void advanceFrame() {
        // Wrapping at 600, a multiple of the 120 stripe period, keeps the stripes continuous.
        tick = (tick + scrollSpeed) % DIST_LIMIT;
    } 
    
    /**
     * Advances scrolling in every state except OVER and runs the per-state logic and timed
     * transitions.
     */
    public void tickState() {
        switch (state) {
        case STATE_START:
            advanceFrame();         
            // transition
            stateTimer++;
            // START lasts 50 ticks.
            if (stateTimer == 50) {
                setState(SceneManager.STATE_WAVES);
            }
            break;
            
        case STATE_CLEAR:
            advanceFrame(); 
            // Wraps at 100 only to keep the label blinking; nothing here leaves CLEAR.
            stateTimer = (stateTimer+1)%100;
            break;
            
        case STATE_GAME_OVER:
            advanceFrame();         
            break;

        case STATE_WARNING:
            // Starting from 15, the speed falls by 1 every 5 ticks and reaches the floor of 2 at
            // stateTimer 65.
            advanceFrame();
            // logic
            this.update();
            
            stateTimer++;
            
            // At 50 ticks into STATE_WARNING the boss music starts, and at 100 the
            // scene ends.
            if (stateTimer==50) {
            	GameHub.stopSound();
            	GameHub.playTrack(SoundManager.TRACK_BOSS, 0);
            }
            
            // transition
            if (stateTimer == 100) {
                // setState zeroes stateTimer before the check below, so the 0 % 5 test lowers the
                // speed once more on this tick.
                setState(SceneManager.STATE_BOSS);
            }
            
            // slow down the scroll every 5 ticks
            if ((stateTimer % 5) == 0)
            	scrollSpeed = Math.max(2, scrollSpeed-1);            
            break;

        case STATE_WAVES:
            advanceFrame();                     
            // Runs the table, with waking, collisions and hit checks.
            this.update();
            break;
            
        case STATE_BOSS:
            advanceFrame(); 
            this.runBossFight();
            break;
            
        case STATE_OVER:
            break;
        }
    }
    
    /**
     * In WAVES returns the first enemy in STATE_ACTIVE, in BOSS the boss, otherwise null.
     */
    public Sprite findActive() {
        switch (state) {
        case STATE_WAVES:
        	for (int i0 = 0; i0 < enemySprites.length; i0++) {
                if (enemySprites[i0].state == Sprite.STATE_ACTIVE)
                    return enemySprites[i0];
            }
        	break;
        	
        case STATE_BOSS:
        	return bossSprites[0];
        }
        return null;
    }
    
    /**
     * Stage 1 returns the single boss during its fight and the wave enemies otherwise; stages 2
     * and 3 return enemySprites, which hold the helpers and boss once the fight starts. Other
     * stages return null.
     */
    public Sprite[] getSprites() {
        switch (stageId) {
        
        case 1:
        	// Level 1 exposes the boss only during the boss fight.
        	return state==STATE_BOSS?bossSprites:enemySprites;

        case 2:
        case 3:
        	return enemySprites;
        }
        
        return null;
    }
    
    /**
     * Moves action rows forward once the count reaches the row's last value.
     */
    public void countAction() {
    	actionCount++;
    }
    
    /**
     * Requests a collection, then waits 200 ms; an interrupt ends the wait early and is ignored.
     */
    public static void collectMemory() {
        System.gc();
        try {
            Thread.sleep(200);
        }
        catch (Exception e) {
        }
    }
    
    /**
     * Calls onDestroy on every held sprite and drops the arrays, including bossSprites, so the
     * next boss fight creates a new boss.
     */
    public void releaseAll() {
        if (bgSprites != null) {
            for (int i0 = 0; i0 < bgSprites.length; i0++) {
                bgSprites[i0].onDestroy();
                bgSprites[i0] = null;
            }
        }
        
        if (enemySprites != null) {
            for (int i0 = 0; i0 < enemySprites.length; i0++) {
                enemySprites[i0].onDestroy();
                enemySprites[i0] = null;
            }
        }
        
        if (bossSprites != null) {
            bossSprites[0].onDestroy();
            bossSprites = null;
        }
        
        bgSprites = null;
        enemySprites = null;
      
        collectMemory();
   }
}
