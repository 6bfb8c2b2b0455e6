/*
 * Draws and moves a shot in one of ten modes set by setMode. Modes that share a case label share
 * seeding, drawing, movement and size, while power is set per mode. spawn copies the screen point
 * into trail slots. updateChildren applies the mode's removal test, trail shifting and, in
 * MODE_TARGET, steering toward parent; it then adds offset to x, y and z and registers the sprite
 * with SceneManager again. paintFrame and paintAnimation pick their drawing from mode and read
 * trail and frame as updateChildren left them, so setMode must come before spawn.
 */
package game.shot;

import app.game2.AnimatedSprite;
import app.game2.SceneManager;
import app.game2.Sprite;

import javax.microedition.lcdui.Graphics;

/**
 * Shot with ten modes, held in mode. MODE_ANIM_ALT is 7, so the values are not grouped by
 * behaviour. trail holds earlier screen positions, newest at index 0.
 */
public class TrailSprite extends AnimatedSprite{
    
    /**
     * Groups that share paintFrame cases are CHAIN, LOOP and WIDE; ANIM and ANIM_ALT; and CHASE
     * and CHASE_ALT. getPower still gives each of these modes its own value, except the two CHASE
     * modes, which both give 9.
     */
    public static final int MODE_CHAIN = 0;
    public static final int MODE_LOOP = 1;
    public static final int MODE_WIDE = 2;
    public static final int MODE_ANIM = 3;
    public static final int MODE_ANIM_ALT = 7;
    public static final int MODE_CHASE = 4;
    public static final int MODE_CHASE_ALT = 5;
    public static final int MODE_CROSS = 6;
    public static final int MODE_TARGET = 8;
    public static final int MODE_CIRCLE = 9;
    
    /**
     * Each slot is an {x, y} pair. updateChildren shifts all three slots in CHAIN, LOOP, WIDE,
     * CROSS and CIRCLE, only slots 0 and 1 in CHASE, CHASE_ALT and TARGET, and none in the ANIM
     * modes.
     */
    int [][] trail = new int[3][2];
    
    /**
     * Sets the mode. Call this before spawn, because spawn seeds the trail according to mode.
     */
    public void setMode( int mode ){
        this.mode = mode;
    }
    
    public void spawn( int spawnX, int spawnY, int spawnZ ){
        // Seeding reads screenX and screenY after super.spawn has run, so each seeded slot starts
        // on the shot's own point. CROSS needs slot 2 filled because drawCrosshair draws toward
        // it.
        super.spawn(spawnX, spawnY, spawnZ);
        
        switch( this.mode ){
            case MODE_CHAIN:
            case MODE_LOOP:
            case MODE_WIDE:
            case MODE_CROSS:
                trail[0][0] = this.screenX;
                trail[0][1] = this.screenY;
                trail[1][0] = this.screenX;
                trail[1][1] = this.screenY;
                trail[2][0] = this.screenX;
                trail[2][1] = this.screenY;
                break;
            case MODE_CHASE:
            case MODE_CHASE_ALT:
                trail[0][0] = this.screenX;
                trail[0][1] = this.screenY;
                trail[1][0] = this.screenX;
                trail[1][1] = this.screenY;
                break;
            case MODE_TARGET:
                trail[0][0] = this.screenX;
                trail[0][1] = this.screenY;
                trail[1][0] = this.screenX;
                trail[1][1] = this.screenY;
                break;
            // The ANIM modes and CIRCLE leave the trail untouched here.
            case MODE_ANIM:
            case MODE_ANIM_ALT:
            case MODE_CIRCLE:
                break;
        }
    }
    
    public void paintFrame( Graphics g ){
        // CHASE, CHASE_ALT and TARGET all end in drawTrailMarkers. Any mode not listed draws
        // nothing.
        switch( this.mode ){
            case MODE_CHAIN:
            case MODE_LOOP:
            case MODE_WIDE:
                drawFlyer(g);
                break;
            case MODE_ANIM:
            case MODE_ANIM_ALT:
                drawIdle(g);
                break;
            case MODE_CHASE:
            case MODE_CHASE_ALT:
                drawTrail(g);
                break;
            case MODE_CROSS:
                drawCrosshair(g);
                break;
            case MODE_TARGET:
                drawTrailMarkers(g);
                break;
            case MODE_CIRCLE:
                drawCircle(g);
                break;
        }
    }
    
    /**
     * Draws a streak from the current screen point to trail slot 2, the oldest position kept.
     * Three white lines are offset -1, 0 and +1 in x, then two red lines offset ±1 in y are drawn
     * over them, giving a line about three pixels thick.
     */
    private void drawCrosshair(Graphics g){
        g.setColor(0x00ffffff);
        g.drawLine(this.screenX, 
                          this.screenY, 
                          trail[2][0], 
                          trail[2][1]);
        g.drawLine(this.screenX + 1, 
                          this.screenY, 
                          trail[2][0] + 1, 
                          trail[2][1]);
        g.drawLine(this.screenX - 1, 
                          this.screenY, 
                          trail[2][0] - 1, 
                          trail[2][1]);
        g.setColor(0x00ff0000);
        g.drawLine(this.screenX, 
                          this.screenY + 1, 
                          trail[2][0], 
                          trail[2][1] + 1);
        g.drawLine(this.screenX, 
                          this.screenY - 1, 
                          trail[2][0], 
                          trail[2][1] - 1);
    }
    
    /**
     * Paints the shadow at any z, then the icon cell from the bottom quarter row,
     * (icon.getHeight() >> 2) * 3. The column is min(scale / 12, 7), and the cell is centred on
     * the screen point by half a cell.
     */
    private void drawFlyer(Graphics g){
                paintShadow(g);
            if( moving ){
                Sprite.drawFrame(g, 
                    icon, 
                    this.screenX - (icon.getWidth() >> 4), 
                    this.screenY - (icon.getWidth() >> 4), 
                    (icon.getWidth() >> 3)*Math.min( this.scale/12, 7 ), 
                    (icon.getHeight() >> 2)*3, 
                    (icon.getWidth() >> 3), 
                    (icon.getWidth() >> 3));
            } else {
                Sprite.drawFrame(g, 
                    icon, 
                    this.screenX - (icon.getWidth() >> 4), 
                    this.screenY - (icon.getWidth() >> 4), 
                    (icon.getWidth() >> 3)*Math.min( this.scale/12, 7 ), 
                    (icon.getHeight() >> 2)*3, 
                    (icon.getWidth() >> 3), 
                    (icon.getWidth() >> 3));
            }
    }
    
    /**
     * Uses the same cell size, column and centring as drawFlyer, but from the row that starts at
     * half the icon height, and paints no shadow.
     */
    private void drawIdle(Graphics g){
                    Sprite.drawFrame(g, 
                        icon, 
                        this.screenX - (icon.getWidth() >> 4), 
                        this.screenY - (icon.getWidth() >> 4), 
                        (icon.getWidth() >> 3)*Math.min( this.scale/12, 7 ), 
                        (icon.getHeight() >> 1), 
                        (icon.getWidth() >> 3), 
                        (icon.getWidth() >> 3));
    }
    
    /**
     * Draws a circle outline of radius getWidth() * scale / 100 around the screen point. CIRCLE
     * width 10 at scale 50 gives radius 5 inside a 10-pixel box.
     */
    private void drawCircle(Graphics g){
        g.setColor(0x000000ff);
        g.drawArc(this.screenX - getWidth()*scale/100, 
                    this.screenY - getHeight()*scale/100, 
                    (getWidth() << 1)*scale/100, 
                    (getHeight() << 1)*scale/100, 
                    0, 
                    360);
    }
    
    private void drawTrail(Graphics g){
        drawTrailMarkers(g);
    }
    
    /**
     * Draws the head at the screen point, a ghost at trail slot 0 and a yellow or red disc at slot
     * 1, the colour following the parity of frame. moving picks the stacking order: head first
     * when moving, so the disc lands on top; disc first otherwise, so the head does. Head and
     * ghost come from row icon.getHeight() >> 2.
     */
    private void drawTrailMarkers(Graphics g){
                        paintShadow(g);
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
                            if( this.frame % 2 == 0 ){
                                g.setColor(0x00ffff00);
                            } else {
                                g.setColor(0x00ff0000);
                            }
                            // The disc has diameter getWidth() * scale / 100 and is centred on
                            // slot 1. Width 10 at scale 80 gives an 8-pixel disc offset 4 pixels
                            // up and to the left.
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
                                g.setColor(0x00ff0000);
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
                                (icon.getWidth() >> 3)*Math.min( this.scale/12, 7 ), 
                                (icon.getHeight() >> 2),
                                (icon.getWidth() >> 3), 
                                (icon.getWidth() >> 3));
                            Sprite.drawFrame(g, 
                                icon, 
                                this.screenX - (icon.getWidth() >> 4), 
                                this.screenY - (icon.getWidth() >> 4), 
                                (icon.getWidth() >> 3)*Math.min( this.scale/12, 7 ), 
                                (icon.getHeight() >> 2),
                                (icon.getWidth() >> 3), 
                                (icon.getWidth() >> 3));
                        }
    }
    
    /**
     * The mode rules run before the offset is added, so each offscreen test sees the position from
     * before this update's move. addSprite runs afterwards whatever state was set.
     */
    public void updateChildren(){
        switch( this.mode ){
            case MODE_ANIM:
            case MODE_ANIM_ALT:
                // The ANIM modes are removed once y goes below 0. They leave frame to
                // paintAnimation.
                if( y < 0 ){ // offscreen.
                    this.state = STATE_NONE;          
                }
                break;
            case MODE_CHAIN:
            case MODE_LOOP:
            case MODE_WIDE:
                if( y > 600 ){ // offscreen.
                    this.state = STATE_NONE;          
                } else {
                    // the trail only advances every sixth tick
                    if( frame == 0 ){
                        trail[2][0] = trail[1][0];
                        trail[2][1] = trail[1][1];
                        trail[1][0] = trail[0][0];
                        trail[1][1] = trail[0][1];
                        trail[0][0] = this.screenX;
                        trail[0][1] = this.screenY;
                    }
                    // frame counts 0 to 5 and wraps. With frame starting at 0, the shift happens
                    // on calls 1, 7, 13 and so on, so neighbouring slots are six updates apart.
                    frame = ( frame + 1 )%6;
                }
                break;
             case MODE_CHASE:
            case MODE_CHASE_ALT:
                // Clears parent on removal. frame counts updates and drives the disc flicker in
                // drawTrailMarkers.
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
             case MODE_CROSS:
                // CROSS is removed when y drops below 0 rather than when it passes 600. It shifts
                // all three slots on every update, so slot 2, the far end of its streak, is two
                // updates behind slot 0.
                if( y < 0 ){ // offscreen.
                    this.state = STATE_NONE;          
                } else {
                    trail[2][0] = trail[1][0];
                    trail[2][1] = trail[1][1];
                    trail[1][0] = trail[0][0];
                    trail[1][1] = trail[0][1];
                    trail[0][0] = this.screenX;
                    trail[0][1] = this.screenY;
                }
                break;
              case MODE_CIRCLE:
                if( y > 600 ){ // offscreen.
                    this.state = STATE_NONE;          
                } else {
                    trail[2][0] = trail[1][0];
                    trail[2][1] = trail[1][1];
                    trail[1][0] = trail[0][0];
                    trail[1][1] = trail[0][1];
                    trail[0][0] = this.screenX;
                    trail[0][1] = this.screenY;
                }
                break;
            case MODE_TARGET:
                // Homing runs only while parent is active. Offsets move one unit toward it on the
                // even frames 6 to 148, clamped to ±4 on x and z and ±8 on y, and parent.flash()
                // runs on every update until frame 150 brings the death animation. This mode has
                // no drift target, so a shot without a live parent keeps its offset until frame
                // 81.
                if( parent != null && parent.state == STATE_ACTIVE ){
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
                }

                // Runs after the block above, so a shot past y 600 ends in STATE_NONE even if
                // STATE_DEATH_ANIM was just set.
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
        
        // The offset is added after the mode rules, so any steering change made above already
        // applies to this move.
        this.x += this.offset[0]; 
        this.y += this.offset[1];
        this.z += this.offset[2];
        
        SceneManager.addSprite( this );
    }
    
    /**
     * Per-mode size, repeated in depth and height. Any other mode gives 1 here and 0 from
     * getPower.
     */
    public int getWidth(){
        switch( mode ){
            case MODE_ANIM:
            case MODE_ANIM_ALT:
                return 3;
            case MODE_CHAIN:
            case MODE_LOOP:
            case MODE_WIDE:
                return 8;
           case MODE_CHASE:
            case MODE_CHASE_ALT:
                return 10;
                case MODE_CROSS:
                    return 3;
            case MODE_CIRCLE:
                return 10;
            case MODE_TARGET:
                return 10;
        }
        return 1;
    }
    
    public int getDepth(){
        switch( mode ){
            case MODE_ANIM:
            case MODE_ANIM_ALT:
                return 3;
            case MODE_CHAIN:
            case MODE_LOOP:
            case MODE_WIDE:
                return 8;
            case MODE_CHASE:
            case MODE_CHASE_ALT:
                return 10;
                case MODE_CROSS:
                    return 3;
            case MODE_CIRCLE:
                return 10;
            case MODE_TARGET:
                return 10;
        }
        return 1;
    }
    
    public int getHeight(){
        switch( mode ){
            case MODE_ANIM:
            case MODE_ANIM_ALT:
                return 3;
            case MODE_CHAIN:
            case MODE_LOOP:
            case MODE_WIDE:
                return 8;
            case MODE_CHASE:
            case MODE_CHASE_ALT:
                return 10;
                case MODE_CROSS:
                    return 3;
            case MODE_CIRCLE:
                return 10;
            case MODE_TARGET:
                return 10;
        }
        return 1;
    }
    
    public int getPower(){
        switch( mode ){
            case MODE_ANIM:
                return 5;
            case MODE_ANIM_ALT:
                return 15;
            case MODE_CHAIN:
                return 5;
            case MODE_LOOP:
                return 13;
            case MODE_WIDE:
                return 17;
            case MODE_CHASE:
                return 9;
            case MODE_CHASE_ALT:
                return 9;
                case MODE_CROSS:
                    return 13;
            case MODE_CIRCLE:
                return 13;
            case MODE_TARGET:
                return 19;
        }
        return 0;
    }
    
     /**
      * For the two ANIM modes, draws a framesNear entry from spriteSheet, halving indices 2 and 3
      * to centre it on the screen point. frame >> 1 selects the entry, so each entry is shown for
      * two calls; with 3 entries, frame runs 0 to 5.
      */
     public void paintAnimation(Graphics g) {
        if( this.mode == MODE_ANIM || this.mode == MODE_ANIM_ALT ){
            Sprite.drawFrame(g, 
                Sprite.spriteSheet, 
                this.screenX - (Sprite.framesNear[frame >> 1][2] >> 1), 
                this.screenY - (Sprite.framesNear[frame >> 1][3] >> 1), 
                Sprite.framesNear[frame >> 1][0],
                Sprite.framesNear[frame >> 1][1], 
                Sprite.framesNear[frame >> 1][2], 
                Sprite.framesNear[frame >> 1][3]);

            if( this.frame == (Sprite.framesNear.length << 1) - 1 ){
                this.frame = -1;
            } else {
                this.frame++;
            }
        } else {
            // Other modes use the parent class's paintAnimation and leave frame to updateChildren
            // and the draw routines.
            super.paintAnimation(g);
        }
     }
    
}
