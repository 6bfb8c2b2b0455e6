/*
 * A sprite that runs a spawn sequence, an active phase and a death sequence, then retires itself.
 * spawn places it and sets STATE_ACTIVE. paint draws the frame for the current state and advances
 * frame. Once paint has set frame to -1, the next tick drops the sprite to STATE_NONE; until then
 * tick passes it to SceneManager.addSprite. During the death sequence it follows a target's y
 * until that target starts dying itself.
 */
package app.game2;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.game.GameHub;
import core.ResourceLoader;

public class AnimatedSprite extends Sprite {

    public static Image icon=null;
    static{
       icon=(Image) GameHub.getResource(ResourceLoader.BULLETS);
    }
    protected boolean moving = true;
    public int[] offset = {0,15,0};
    protected Sprite target = null;
    protected Sprite parent = null;

    public int mode=1;
    
    public void setOffset(int x,int y,int z){
        offset[0]=x;
        offset[1]=y;
        offset[2]=z;
    }
    
    public AnimatedSprite() {
        state=STATE_NONE;
    }

    public void spawn(int _x,int _y,int z){

        x=_x;
        y=_y;
        this.z=z;

        setState(STATE_ACTIVE);
        SceneManager.initSprite(this);
        
    }

    public void paintFrame(Graphics g) {}

    public void paint(Graphics g){
       switch(state){

           case STATE_ACTIVE: paintFrame(g); break;
           case STATE_DEATH_ANIM: paintAnimation(g); break;
           case STATE_SPAWN: paintFrames(g); break;
           
       }
    }

    public void tick(){
        switch(state){

            case STATE_SPAWN:
                // paintFrames sets frame to -1 after the last framesHit rectangle, so the sprite
                // retires on the tick after that paint.
                if(frame == -1){
                    setState(STATE_NONE);
                }else{
                    SceneManager.addSprite(this);
                }
                
            break;

            case STATE_DEATH_ANIM:
                if(target != null){
                    if(target.state == STATE_DEATH_ANIM){
                         target = null;
                    }else{
                        // Keeps the sprite 5 above the target for as long as the target is not
                        // dying.
                        y=target.y-5;
                    }
                }
                if(frame == -1){
                    target=null;
                    setState(STATE_NONE);
                }else{
                    SceneManager.addSprite(this);
                }
            break;

            case STATE_ACTIVE:
                // moving ends true only when updateChildren raised y, for example from 40 to 45.
                int lastY=y;
                updateChildren();
                if(y>lastY){
                    moving=true;
                }else{
                    moving=false;
                }
                
            break;
        }
    }

    /* METHODS */

    public void paintFrames(Graphics g){
        try{
            drawFrame(g, spriteSheet,
            screenX - (framesHit[frame  >> 1][2] >> 1),screenY - (framesHit[frame  >> 1][3] >> 1),
            framesHit[frame  >> 1][0], framesHit[frame  >> 1][1],
            framesHit[frame  >> 1][2], framesHit[frame  >> 1][3]);
            // Each rectangle is shown for two frames: frame>>1 picks rows 0 to 4, and framesNear
            // has 5 rows, so frame 9 is the last.
            if(frame == (Sprite.framesNear.length << 1)-1 ){
                frame = -1;
            }else{
                frame++;
            }
        }catch(Exception e){
            System.out.println(e.getMessage()+":"+getClass().getName()+":"+frame);
        }
    }

    /* SET */

    public void setTarget(Sprite s){ target = s; }

    public void setParent(Sprite s){ parent = s; }

    public void setState(int _state){
       state = _state;
       frame = 0;
    }

    public void setMode(int mode){}

}
