/*
 * Base game object holding a position in x, y and z, derived screen values, health, and an
 * animation state and frame. It also holds static data shared by every sprite: the running score,
 * the current sprite, the shadow switch, the sprite sheet and three frame tables. paint and tick
 * switch on state; in STATE_DEATH_ANIM, paintAnimation steps frame and marks the end with -1, and
 * the next tick sets STATE_NONE and adds getPoints to the score. checkHits tests children against
 * another sprite and passes their power to takeDamage. Subclasses override sizes, power, points
 * and child updates; the defaults are zero, 5, zero and nothing.
 */
package app.game2;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.game.GameHub;
import app.game.GameScreen;
import core.ResourceLoader;

public class Sprite {

    /* CONSTANTS */
    
    public static final int SHIFT_A = GameHub.getLayoutValue(2);
    public static final int SHIFT_B = GameHub.getLayoutValue(3);
    public final static int SPRITE_WIDTH = 60;
    public final static int SPRITE_HEIGHT = 40;
    public final static int SCREEN_CENTER_X=140;
    public final static int SCREEN_CENTER_Y = 130;
    public final static int WALK_SPEED = 5;
    public final static int JUMP_HEIGHT = 13;
    public final static int ATTACK_RANGE = 17;
    public final static int SHADOW_OFFSET = 5;
    public final static int GRAVITY = 15;
    public final static int SPAWN_DELAY = 9;
    public final static int HIT_DELAY = 9;
    public final static int FALL_SPEED = 13;
    public final static int KNOCKBACK = 19;
    public final static int PLAYER_SPEED = 13;
    public final static int ENEMY_SPEED = 9;
    public final static int BOSS_HEALTH = 21;
    public final static int CHEST_SCORE = 20;
    public final static int DAMAGE_MIN = 10;
    public final static int DAMAGE_MAX = 30;
    public final static int COIN_VALUE = 10;
    public final static int SMALL_SCORE = 50;
    public final static int MEDIUM_SCORE = 70;
    public final static int LARGE_SCORE = 100;
    public final static int BONUS_SCORE = 200;
    public final static int BIG_BONUS = 300;
    public final static int EXTRA_LIFE_A = 10000;
    public final static int EXTRA_LIFE_B = 50000;
    public final static int EXTRA_LIFE_C = 75000;
    public final static int POINTS_UNIT = 100;

    
    public final static int HEALTH_MAX = 30;
    public final static int HEALTH_FULL = 100;
    public final static int SCROLL_MARGIN = 120;
    public final static int RIGHT_LIMIT = 140;
    public final static int LEFT_LIMIT = 190;
    public final static int FAR_DISTANCE = 280;
    public final static int SCORE_STEP = 5000;
    public final static int SCORE_MID = 3000;
    public final static int SCORE_LOW = 3000;
    public final static int SCORE_HIGH = 4000;
    public final static int SCORE_TOP = 700;
    
    /**
     * Shared by all sprites through setCurrent and getCurrent.
     */
    protected static  Sprite current=null;

    /**
     * One total for all sprites; tick adds getPoints here when a death animation ends, and
     * resetScore sets it back to 0.
     */
    private static int score=0;
    private static boolean shadowsOn=true;
    public static Image spriteSheet = (Image) GameHub.getResource(ResourceLoader.TGB);

    /* frame rectangles {srcX, srcY, width, height}, unpacked with the shift pair */

    public static int[][] framesNear = {
            {1048833 << SHIFT_A >>> SHIFT_B, 48243225 << SHIFT_A >>> SHIFT_B, 7341315 << SHIFT_A >>> SHIFT_B,5243907<< SHIFT_A >>> SHIFT_B},
            {0 << SHIFT_A >>> SHIFT_B, 56633373 << SHIFT_A >>> SHIFT_B, 11536390 << SHIFT_A >>> SHIFT_B,11536390<< SHIFT_A >>> SHIFT_B},
            {11536390 << SHIFT_A >>> SHIFT_B, 45096983 << SHIFT_A >>> SHIFT_B, 20975371 << SHIFT_A >>> SHIFT_B,23072780<< SHIFT_A >>> SHIFT_B},
            {34609170 << SHIFT_A >>> SHIFT_B, 45096983 << SHIFT_A >>> SHIFT_B, 23073036 << SHIFT_A >>> SHIFT_B,23072780<< SHIFT_A >>> SHIFT_B},
            {57682206 << SHIFT_A >>> SHIFT_B, 47194392 << SHIFT_A >>> SHIFT_B, 20975114 << SHIFT_A >>> SHIFT_B,17829130<< SHIFT_A >>> SHIFT_B}
    };

    /**
     * Each entry is shifted left by SHIFT_A and then unsigned right by SHIFT_B, so the tables rely
     * on the shift pair being set first, which the declaration order ensures.
     */
    public static int[][] framesFar = {
            {4195074 << SHIFT_A >>> SHIFT_B, 5243907 << SHIFT_A >>> SHIFT_B, 12585223 << SHIFT_A >>> SHIFT_B,13633798<< SHIFT_A >>> SHIFT_B},
            {0 << SHIFT_A >>> SHIFT_B, 23072780 << SHIFT_A >>> SHIFT_B, 23072780 << SHIFT_A >>> SHIFT_B,22024203<< SHIFT_A >>> SHIFT_B},
            {23072780 << SHIFT_A >>> SHIFT_B, 0 << SHIFT_A >>> SHIFT_B, 44048150 << SHIFT_A >>> SHIFT_B,45096983<< SHIFT_A >>> SHIFT_B},
            {69218339 << SHIFT_A >>> SHIFT_B, 0 << SHIFT_A >>> SHIFT_B, 45096984 << SHIFT_A >>> SHIFT_B,45096727<< SHIFT_A >>> SHIFT_B},
            {114315323 << SHIFT_A >>> SHIFT_B, 3146241 << SHIFT_A >>> SHIFT_B, 42999317 << SHIFT_A >>> SHIFT_B,37755668<< SHIFT_A >>> SHIFT_B}
    };
    public static int[][] framesHit = {
            {82852394 << SHIFT_A >>> SHIFT_B, 48243225 << SHIFT_A >>> SHIFT_B, 5243908 << SHIFT_A >>> SHIFT_B,5243907<< SHIFT_A >>> SHIFT_B},
            {79706153 << SHIFT_A >>> SHIFT_B, 56633373 << SHIFT_A >>> SHIFT_B, 11536390 << SHIFT_A >>> SHIFT_B,11536390<< SHIFT_A >>> SHIFT_B},
            {91242543 << SHIFT_A >>> SHIFT_B, 45096983 << SHIFT_A >>> SHIFT_B, 24121356 << SHIFT_A >>> SHIFT_B,23072780<< SHIFT_A >>> SHIFT_B},
            {117461564 << SHIFT_A >>> SHIFT_B, 48243225 << SHIFT_A >>> SHIFT_B, 16780297 << SHIFT_A >>> SHIFT_B,16780297<< SHIFT_A >>> SHIFT_B},
            {141583176 << SHIFT_A >>> SHIFT_B, 49292058 << SHIFT_A >>> SHIFT_B, 14682632 << SHIFT_A >>> SHIFT_B,14682631<< SHIFT_A >>> SHIFT_B}
    };

    public static int shadowScale= GameHub.getLayoutValue(0);
    
    /* ANIMATION STATES */

    public static final int STATE_REMOVED = 	-6;
    public static final int STATE_DYING =   	-5;
    public static final int STATE_RESPAWN = 	-4;
    public static final int STATE_SPAWN =   	-3;
    public static final int STATE_DEATH_ANIM = 	-2;
    public static final int STATE_NONE =            -1;
    /**
     * STATE_ACTIVE is the only positive state; takeDamage ignores every negative one.
     */
    public static final int STATE_ACTIVE = 	1;

    /* GAME UTILS */

    public static final Random random = new Random();

    /* VARIABLES */

    protected Image image; // image buffer;

    /* position */

    public int x;
    public int y;
    public int z;

    /**
     * Counts paint calls within an animation; setState resets it to 0, and -1 marks a finished
     * animation.
     */
    protected int frame=0;
    public int state;       // animation state;

    public int health=1;

    public int screenX;
    public int screenY;
    public int shadowY;
    public int scale;

    /**
     * checkHits reads this array directly, so it must be set before checkHits runs.
     */
    protected AnimatedSprite[] children;

    protected boolean flashing=false;


    public static void setCurrent(Sprite current) {
        Sprite.current = current;
    }

    public static Sprite getCurrent() {
        return current;
    }

    public static void addScore(int score) {
        Sprite.score += score;
    }

    public static int getScore() {
        return score;
    }

    public static void resetScore(){
        Sprite.score=0;
    }

    public static void setShadowsOn(boolean shadowsOn) {
        Sprite.shadowsOn = shadowsOn;
    }

    public static int randomInt(int r){
        // Returns a value below r; an r of zero throws ArithmeticException.
        return Math.abs(random.nextInt()) % r;
    }

    public void init(){}

    public void paintFrame(Graphics g) {}
    
    public void flash(){
        flashing=true;
    }

    public void paint(Graphics g){
        // STATE_SPAWN and STATE_REMOVED match no case below, so the base class draws nothing for
        // them.
        if(state == STATE_NONE) return;
        switch(state){
            case STATE_RESPAWN: case STATE_DYING: paintFrame(g); break;
            case STATE_ACTIVE: 
                                // The outline appears on the first even frame after flash and then
                                // clears the flag, so one flash draws one box.
                                if(flashing){
                                    if(frame%2==0){
                                        g.setColor(0xff0000);
                                        // The box is centered on screenX and screenY: a width of
                                        // 10 at scale 50 starts 5 to the left and is 10 wide.
                                        g.drawRect(screenX-(getWidth()*scale/100),screenY-(getHeight()*scale/100),(getWidth()<<1)*scale/100,(getHeight()<<1)*scale/100);
                                        flashing=false;
                                    }
                                }
                                paintFrame(g); break;
            case STATE_DEATH_ANIM: paintAnimation(g); break;
        }   
    }

    protected void paintShadow(Graphics g){
        // The shadow is drawn only while shadowsOn is set, the sprite has width, and y is above 0.
        if(shadowsOn && getWidth()>0 && y>0){
            g.setColor(0x808080);
            // Shadow width is scale times width times 2, shifted right by 7: scale 64 and width 10
            // give 1280>>7, which is 10.
            g.fillRect(screenX-((getWidth()*shadowScale*scale>>7)/200),shadowY,(scale*getWidth()<<1)>>7,2);
        }
      
    }

    public void updateChildren(){}

    public void tick(){
        if(state == STATE_NONE) return;
        switch(state){
            case STATE_RESPAWN: case STATE_DYING: case STATE_ACTIVE: 
                                updateChildren();
            break;
            case STATE_DEATH_ANIM:
                // paintAnimation sets -1 after its last frame; switching to STATE_NONE makes later
                // ticks return early, so the points are added once.
                if(frame == -1){
                    setState(STATE_NONE);
                    addScore(getPoints());
                }else{
                    updateChildren();
                }
            break;
        }
    }

    /**
     * Compares the distance on each axis with the summed sizes, pairing y with depth and z with
     * height. With the base sizes of 0 no sprite collides, since no distance is below 0.
     */
    public boolean collidesWith(Sprite s){
         if (Math.abs(x - s.x) < (getWidth() + s.getWidth())  &&
                Math.abs(y - s.y) < (getDepth() + s.getDepth())  &&
                Math.abs(z - s.z) < (getHeight() + s.getHeight()) ){
              return true;
         }
        return false;
    }
    
    public void checkHits(Sprite s){
        for(int i=0;i<children.length;i++){
            if(children[i].state==STATE_ACTIVE){
                if(children[i].collidesWith(s)){
                    // The child leaves STATE_ACTIVE first, so later checks skip it and each child
                    // deals damage once. The target is set afterwards so the child follows s
                    // during its death animation.
                    children[i].setState(Sprite.STATE_DEATH_ANIM);
                    s.takeDamage(children[i].getPower());
                    children[i].setTarget(s);
                }
            }
        }
    }

    /**
     * Clips to the destination rectangle and draws the whole sheet shifted by the source offsets,
     * so only that source rectangle shows: offsets of 20 and 30 at x 100 place the sheet at 80.
     * The clip is then reset to the background size.
     */
    public static void drawFrame(Graphics g,Image image,int x,int y,int offsetsX,int offsetsY, int spriteWidth,int spriteHeight){
        g.setClip(x, y,spriteWidth,spriteHeight);
        g.drawImage(image,x-offsetsX,y-offsetsY,Graphics.TOP|Graphics.LEFT);
        g.setClip(0,0,GameScreen.background.getWidth(),GameScreen.background.getHeight());
    }

    public int getWidth(){ return 0; }

    public int getDepth(){ return 0; }

    public int getHeight(){ return 0; }

    public void paintAnimation(Graphics g){
        try{
            paintSprite(g,screenX,screenY,frame);
            // Five rows shown for two frames each give frames 0 to 9, so frame 9 ends the
            // animation.
            if(frame == (Sprite.framesNear.length << 1)-1 ){
                frame = -1;
            }else{
                frame++;
            }
        }catch(Exception e){
            System.out.println(e.getMessage()+":"+getClass().getName()+":"+frame);
        }
    }


    public void paintSprite(Graphics g,int posX,int posY,int spriteFrame){
        // A scale below 50 picks framesNear, and 50 or above picks framesFar; the rectangle is
        // centered by subtracting half its width and height.
        int[][] frames=scale<50?Sprite.framesNear:Sprite.framesFar;
                drawFrame(g, spriteSheet,
                posX - (frames[spriteFrame  >> 1][2] >> 1),
                posY - (frames[spriteFrame  >> 1][3] >> 1),
                frames[spriteFrame  >> 1][0], frames[spriteFrame  >> 1][1],
                frames[spriteFrame  >> 1][2], frames[spriteFrame  >> 1][3]);
    }

    /* SET */

    public void setState(int _state){
       state = _state;
       // Each state change restarts its animation at the first frame.
       frame = 0;
    }

    /* ACTIONS */

    public void takeDamage(int damage){
        // Zero or negative damage changes nothing, and a sprite in a negative state, such as one
        // dying or dead, takes none, so its death animation and score come once.
        if(damage <= 0 || state < 0) return;
        health -= damage;

        // With the default health of 1, one hit at the default power of 5 leaves -4 and starts the
        // death animation.
        if(health <= 0){
            setState(Sprite.STATE_DEATH_ANIM);
        }
    }

    /**
     * The damage that checkHits passes to the hit sprite.
     */
    public int getPower(){
        return 5;
    }

    public void onDestroy(){}
    
    /**
     * Added to the score when the death animation ends.
     */
    public int getPoints(){
        return 0;
    }
}
