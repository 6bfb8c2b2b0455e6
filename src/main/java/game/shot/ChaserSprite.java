/*
 * Draws and moves a shot in one of four modes chosen by setMode, and each mode picks its own spawn
 * seeding, paint routine, per-update movement, size and power. setMode must come before spawn,
 * which copies the current screen point into trail slots. updateChildren then adds offset to x, y
 * and z, runs the mode's rules and registers the sprite with SceneManager again. paintFrame and
 * paintAnimation draw from the same mode, trail and frame state. In MODE_PULSE the shot steers its
 * offset toward parent until a frame limit, then switches to the death animation.
 */
package game.shot;

import app.game2.AnimatedSprite;
import app.game2.SceneManager;
import app.game2.Sprite;

import javax.microedition.lcdui.Graphics;

/**
 * Shot whose drawing and motion are picked by mode, which holds one of the MODE_ constants.
 * trail keeps earlier screen positions, newest at index 0, and is used to draw ghost images behind
 * the shot.
 */
public class ChaserSprite extends AnimatedSprite{
    
    /**
     * Values of mode. Any other value makes paintFrame draw nothing and hands paintAnimation to
     * the parent class.
     */
    public static final int MODE_RINGS = 0;
    public static final int MODE_IMAGE = 1;
    public static final int MODE_TRAIL = 2;
    public static final int MODE_PULSE = 3;
    
    /**
     * Each slot is an {x, y} pair. MODE_RINGS uses all three, MODE_TRAIL and MODE_PULSE use only
     * slots 0 and 1, and MODE_IMAGE uses none.
     */
    int [][] trail = new int[3][2];
    
    /**
     * Sets the mode. Call this before spawn, because spawn reads mode to decide which trail
     * slots to seed.
     */
    public void setMode( int mode ){
        this.mode = mode;
    }
    
    public void spawn( int spawnX, int spawnY, int spawnZ ){
        // Seeding reads screenX and screenY after super.spawn has run. Each seeded slot starts on
        // the shot's own point, so the ghosts overlap it until updateChildren shifts them.
        super.spawn(spawnX, spawnY, spawnZ);
        
        switch( this.mode ){
            // All three slots start equal, so the three darker rectangles in drawRings sit on the
            // same spot for the first updates.
            case MODE_RINGS:
                trail[0][0] = this.screenX;
                trail[0][1] = this.screenY;
                trail[1][0] = this.screenX;
                trail[1][1] = this.screenY;
                trail[2][0] = this.screenX;
                trail[2][1] = this.screenY;
                break;
            // Only slots 0 and 1 are seeded because drawSprite reads no further. MODE_IMAGE has no
            // case and seeds nothing.
            case MODE_PULSE:
                trail[0][0] = this.screenX;
                trail[0][1] = this.screenY;
                trail[1][0] = this.screenX;
                trail[1][1] = this.screenY;
                break;
            case MODE_TRAIL:
                trail[0][0] = this.screenX;
                trail[0][1] = this.screenY;
                trail[1][0] = this.screenX;
                trail[1][1] = this.screenY;
                break;
        }
    }
    
    public void paintFrame( Graphics g ){
        // MODE_PULSE and MODE_TRAIL both end in drawSprite. Any mode outside the four modes
        // draws nothing.
        switch( this.mode ){
            case MODE_RINGS:
                drawRings(g);
                break;
            case MODE_PULSE:
                drawSprite(g);
                break;
            case MODE_IMAGE:
                drawMarker(g);
                break;
            case MODE_TRAIL:
                drawPulse(g);
                break;
        }
    }
    
    /**
     * Cuts a square cell one eighth of the icon width wide from row 0. The column is min((scale -
     * 50) / 7, 7) for a scale of at least 50, so scale 64 gives 14 / 7 = 2 and scale 99 or more
     * gives 7. Subtracting a sixteenth of the width, half a cell, centres the cell on the screen
     * point. Both offsets use the width because the cells are square.
     */
    private void drawMarker(Graphics g){
        Sprite.drawFrame(g, 
                icon, 
                this.screenX - (icon.getWidth() >> 4), 
                this.screenY - (icon.getWidth() >> 4), 
                (icon.getWidth() >> 3) * Math.min((scale-50)/7, 7), //frame 
                0, 
                (icon.getWidth() >> 3),
                (icon.getWidth() >> 3));
    }
    
    /**
     * Draws four rectangle outlines with half-size getWidth() * scale / 100: the current point in
     * the brightest colour, then trail slots 0 to 2 in darker shades. With width 3 and scale 100
     * each box starts 3 pixels left of and above its point and is 6 wide. At scale 50 the offset
     * is 1 and the side is 3, because each product is divided by 100 and truncated.
     */
    private void drawRings(Graphics g){
        g.setColor(0x0000ffff);
        g.drawRect(this.screenX - getWidth()*scale/100, 
                    this.screenY - (getHeight())*scale/100, 
                    (getWidth() << 1)*scale/100, 
                    (getHeight() << 1)*scale/100);
        g.setColor(0x0000cccc);
        g.drawRect(trail[0][0] - getWidth()*scale/100, 
                    trail[0][1] - getHeight()*scale/100, 
                    (getWidth() << 1)*scale/100, 
                    (getHeight() << 1)*scale/100);
        g.setColor(0x00009999);
        g.drawRect(trail[1][0] - getWidth()*scale/100, 
                    trail[1][1] - getHeight()*scale/100, 
                    (getWidth() << 1)*scale/100, 
                    (getHeight() << 1)*scale/100);
        g.setColor(0x00006666);
        g.drawRect(trail[2][0] - getWidth()*scale/100, 
                    trail[2][1] - getHeight()*scale/100, 
                    (getWidth() << 1)*scale/100, 
                    (getHeight() << 1)*scale/100);
    }
    
    private void drawPulse(Graphics g){
        drawSprite(g);
    }
    
    /**
     * Draws the head at the screen point, one ghost at trail slot 0 and a filled disc at trail
     * slot 1. Head and ghost come from icon row icon.getHeight() >> 2 and column min(scale / 12,
     * 7), so scale 60 gives column 5 and 84 or more gives 7. The shadow is painted only when z is
     * above zero.
     */
    private void drawSprite(Graphics g){
        if( this.z > 0 ){
            paintShadow(g);
        } 
        // moving only sets the stacking order. When moving, the order is head, ghost, then disc,
        // so the disc ends on top. Otherwise it is disc, ghost, then head, so the head ends on
        // top.
        if( moving ){
                    Sprite.drawFrame(g, 
                        icon, 
                        this.screenX - (icon.getWidth() >> 4), 
                        this.screenY - (icon.getWidth() >> 4), 
                        (icon.getWidth() >> 3)*Math.min( this.scale/12, 7 ), 
                        (icon.getHeight() >> 2), 
                        (icon.getWidth() >> 3), 
                        (icon.getWidth() >> 3));
                    // first ghost image
                    Sprite.drawFrame(g, 
                        icon, 
                        this.trail[0][0] - (icon.getWidth() >> 4), 
                        this.trail[0][1] - (icon.getWidth() >> 4), 
                        (icon.getWidth() >> 3)*Math.min( this.scale/12, 7 ), 
                        (icon.getHeight() >> 2), 
                        (icon.getWidth() >> 3), 
                        (icon.getWidth() >> 3));
                    // The disc colour follows the parity of frame, so it flickers once per update
                    // in the modes that increment frame.
                    if( this.frame % 2 == 0 ){
                        g.setColor(0x00ffff00);
                    } else {
                        g.setColor(0x0000ff00);
                    }
                    // The disc has diameter getWidth() * scale / 100 and is centred on slot 1.
                    // Width 10 at scale 100 gives a 10-pixel disc that starts 5 pixels up and to
                    // the left.
                    g.fillArc(this.trail[1][0] - (getWidth() >> 1)*scale/100, 
                              this.trail[1][1] - (getHeight() >> 1)*scale/100, 
                              getWidth()*scale/100, 
                              getHeight()*scale/100, 
                              0, 
                              360);
                } else {
                    if( this.frame % 2 == 0 ){
                        g.setColor(0x00ffff00);
                    } else {
                        g.setColor(0x0000ff00);
                    }
                    g.fillArc(this.trail[1][0] - (getWidth() >> 1)*scale/100, 
                            this.trail[1][1] - (getHeight() >> 1)*scale/100, 
                            getWidth()*scale/100, 
                            getHeight()*scale/100, 
                            0, 
                            360);
                    Sprite.drawFrame(g, 
                        icon, 
                        this.trail[0][0] - (icon.getWidth() >> 4), 
                        this.trail[0][1] - (icon.getWidth() >> 4), 
                        (icon.getWidth() >> 3)*Math.min( scale/12, 7 ), 
                        (icon.getHeight() >> 2), 
                        (icon.getWidth() >> 3), 
                        (icon.getWidth() >> 3));
                    Sprite.drawFrame(g, 
                        icon, 
                        this.screenX - (icon.getWidth() >> 4), 
                        this.screenY - (icon.getWidth() >> 4), 
                        (icon.getWidth() >> 3)*Math.min( scale/12, 7 ), 
                        (icon.getHeight() >> 2), 
                        (icon.getWidth() >> 3), 
                        (icon.getWidth() >> 3));
                }
    }
    
    /**
     * Moves first and applies the mode rules afterwards, so the offscreen tests see this update's
     * position. The trail copies screenX and screenY, which this method never recomputes, so they
     * hold whatever screen point was last set for the sprite.
     */
    public void updateChildren(){
        
        this.x += this.offset[0]; 
        this.y += this.offset[1];
        this.z += this.offset[2];
        
        switch( this.mode ){
            case MODE_RINGS:
                if( y > 600 ){ // offscreen.
                    this.state = STATE_NONE;          
                } else {
                    // Shifting from slot 2 down to slot 0 copies each value before it is
                    // overwritten. Slot 2 ends up holding what slot 0 held two updates earlier.
                    trail[2][0] = trail[1][0];
                    trail[2][1] = trail[1][1];
                    trail[1][0] = trail[0][0];
                    trail[1][1] = trail[0][1];
                    trail[0][0] = this.screenX;
                    trail[0][1] = this.screenY;
                }
                break;
            case MODE_IMAGE:
                // frame alternates between 0 and 1. When it lands on 0 the x step just added is
                // taken back, so x advances only every other update while y and z move every
                // update.
                frame = ( frame + 1 )%2;
                // This mode is removed once y passes 300, half the limit the other modes use.
                if( y > 300 ){ // offscreen.
                    this.state = STATE_NONE;          
                }
                if( frame == 0 ){
                    x -= offset[0];
                }
                break;
            case MODE_TRAIL:
                // Clears parent on removal. frame counts updates and sets the disc colour in
                // drawSprite.
                if( y > 600 ){ // offscreen.
                    this.state = STATE_NONE;          
                    parent = null;
                } else {
                    trail[1][0] = trail[0][0];
                    trail[1][1] = trail[0][1];
                    trail[0][0] = this.screenX;
                    trail[0][1] = this.screenY;
                    frame++;
                }
                break;
            case MODE_PULSE:
                // steer towards the live parent, else drift towards a fixed point
                if( parent != null && parent.state == STATE_ACTIVE ){
                    // While the parent stays active, each offset is nudged one unit toward it on
                    // the even frames 6 to 148, clamped to ±4 on x and z and ±8 on y.
                    // parent.flash() runs on every update. From frame 150 the shot enters
                    // STATE_DEATH_ANIM and lets go of parent. Example: offset[0] at 3 with the
                    // parent to the right becomes 4, then stays at 4.
                    if( frame < 150 ){
                        if( frame > 5 && frame % 2 == 0 ){
                            if( parent.x > x ){
                                offset[0] = Math.min( 4, offset[0]+1 );
                            } else if( parent.x < x ){
                                offset[0] = Math.max( -4, offset[0]-1 );
                            }
                            if( parent.y > y ){
                                offset[1] = Math.min( 8, offset[1]+1 );
                            } else if( parent.y < y ){
                                offset[1] = Math.max( -8, offset[1]-1 );
                            }
                            if( parent.z > z ){
                                offset[2] = Math.min( 4, offset[2]+1 );
                            } else if( parent.z < z ){
                                offset[2] = Math.max( -4, offset[2]-1 );
                            }
                        }
                        parent.flash();
                     } else {
                         this.setState(STATE_DEATH_ANIM);
                         this.parent = null;
                     }
                } else if( frame > 80 ){
                    this.setState(STATE_DEATH_ANIM);
                    this.parent = null;
                } else if( frame > 10 && frame % 2 == 0 ){
                    if( 100 > x ){
                        offset[0] = Math.min( 4, offset[0]+1 );
                    } else if( 100 < x ){
                        offset[0] = Math.max( -4, offset[0]-1 );
                    }
                    if( 600 > y ){
                        offset[1] = Math.min( 8, offset[1]+1 );
                    } else if( 300 < y ){
                        offset[1] = Math.max( -8, offset[1]-1 );
                    }
                    if( 100 > z ){
                        offset[2] = Math.min( 4, offset[2]+1 );
                    } else if( 100 < z ){
                        offset[2] = Math.max( -4, offset[2]-1 );
                    }
                }

                // This check runs after the steering block. A shot past y 600 therefore ends in
                // STATE_NONE even if setState(STATE_DEATH_ANIM) ran just above, because the direct
                // write comes last.
                if( y > 600 ){ // offscreen.
                    this.state = STATE_NONE;          
                    parent = null;
                } else {
                    trail[1][0] = trail[0][0];
                    trail[1][1] = trail[0][1];
                    trail[0][0] = this.screenX;
                    trail[0][1] = this.screenY;
                    frame++;
                }
                break;
        }
        
        // Runs for every mode, even when state was set to STATE_NONE earlier in this call.
        SceneManager.addSprite( this );
    }
    
    /**
     * Per-mode size, repeated in depth and height. Any other mode gives 1 here and 0 from
     * getPower.
     */
    public int getWidth(){
        switch( mode ){
            case MODE_RINGS:
                return 3;
            case MODE_IMAGE:
                return 3;
            case MODE_TRAIL:
                return 10;
            case MODE_PULSE:
                return 10;
        }
        return 1;
    }
    
    public int getDepth(){
        switch( mode ){
            case MODE_RINGS:
                return 3;
            case MODE_IMAGE:
                return 3;
            case MODE_TRAIL:
                return 10;
            case MODE_PULSE:
                return 10;
        }
        return 1;
    }
    
    public int getHeight(){
        switch( mode ){
            case MODE_RINGS:
                return 3;
            case MODE_IMAGE:
                return 3;
            case MODE_TRAIL:
                return 10;
            case MODE_PULSE:
                return 10;
        }
        return 1;
    }
    
    public int getPower(){
        switch( mode ){
            case MODE_RINGS:
                return 60;
            case MODE_IMAGE:
                return 40;
            case MODE_TRAIL:
                return 130;
            case MODE_PULSE:
                return 140;
        }
        return 0;
    }
    
     /**
      * frame >> 1 shows each framesNear entry for two calls in MODE_IMAGE: with 4
      * entries, frame runs 0..7 and is set to -1 after 7. updateChildren also writes frame in this
      * mode.
      */
     public void paintAnimation(Graphics g) {
        // Reads framesNear entries against spriteSheet. Indices 2 and 3 act as width and height
        // and are halved to centre the image on the screen point.
        if( this.mode == MODE_IMAGE ){
            Sprite.drawFrame(g, 
                Sprite.spriteSheet, 
                this.screenX - (Sprite.framesNear[frame >> 1][2] >> 1), 
                this.screenY - (Sprite.framesNear[frame >> 1][3] >> 1), 
                Sprite.framesNear[frame >> 1][0],
                Sprite.framesNear[frame >> 1][1], 
                Sprite.framesNear[frame >> 1][2], 
                Sprite.framesNear[frame >> 1][3]);

            // If updateChildren runs before the next paint, its (frame + 1) % 2 turns the -1 into
            // 0.
            if( this.frame == (Sprite.framesNear.length << 1) - 1 ){
                this.frame = -1;
            } else {
                this.frame++;
            }
        } else {
            super.paintAnimation(g);
        }
     }
    
}
