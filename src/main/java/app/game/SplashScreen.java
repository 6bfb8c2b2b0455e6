/*
 * Full-screen splash whose own thread, started from the constructor, shows two logo images in
 * turn, animates a loading bar, then frees the images and asks the screen listener for the title
 * menu. The phase field, written by that thread and read by paint, picks what is drawn, and
 * progress sets how much of the bar shows. The bar image is assembled once in the constructor by
 * stamping a one-pixel column from the third image across its width.
 */
package app.game;

import core.ScreenListener;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Splash canvas: two logos for 2.5 s each, then a loading bar, then the title menu.
 */
public class SplashScreen extends Canvas implements Runnable {
    /**
     * Three images loaded in the constructor: two logos, then the sheet holding the bar backdrop
     * and the bar slice.
     */
    private Image[]         frames;
    private Image           progressBar;

    // layout in this order {bg, top, prog, rad, inner rad}
    private int[][] layout  = {
                            { 0, 0, 112, 40 },
                            { 112, 0, 1, 6 },
                            { 2, 25, 108, 6 },
                            { 27, -4, 12, 12 },
                            { 31, 12, 6, 7 }
                        };

    /**
     * Bar width shown so far, starting at layout[2][0], which is 2, and growing by 3 per step.
     */
    int progress = 0;
    int phase = 0;    // 0 = monternet logo, 1 = second logo, 2 = loading bar, 3 = released

	public SplashScreen( String resPath ) {
		setFullScreenMode( true );

		// A failed load is only printed; the animation thread still starts.
		try {
            frames = new Image[]{Image.createImage("/resource/" + resPath + "/monternet.png"),
                                        Image.createImage("/resource/" + resPath + "/lflogo.png"),
                                        Image.createImage("/resource/" + resPath + "/lg.png")
                                        };
           
            // build progress bar from a 1px slice
            progressBar = Image.createImage( layout[2][2], layout[2][3] );
            Graphics tmpG = progressBar.getGraphics();

            // Draws the one-pixel-wide slice at every x from 0 to 107, filling the 108 by 6 bar.
            for ( int i = 0; i < progressBar.getWidth(); i++ ) {
                drawClipped( tmpG, frames[2], i, 0, layout[1][0], layout[1][1],
                                layout[1][2], layout[1][3] );
            }

            progress = layout[2][0];

		} catch ( Exception e ) {
			e.printStackTrace();
		}

        startAnimation();
	}

	/**
	 * Runs once on its own thread; the finally block sends the listener to the title menu whether
	 * the sleeps finish or throw.
	 */
	public void run() {
		// main loop
        try {
            phase = 0;
            repaint();
            serviceRepaints();
            Thread.sleep( 2500 );       // monternet

            phase = 1;
            repaint();
            serviceRepaints();
            Thread.sleep( 2500 );       // second logo

            // show splash progress
            phase = 2;

            // From 2, steps of 3 give 5, 8, up to 107 and then 110, so the bar fills in 36 steps
            // of 50 ms.
            while( progress < layout[2][2] ) {
                progress += 3;
                repaint();

                Thread.sleep( 50 );
            }

        } catch ( Exception e ) {
            e.printStackTrace();

        } finally {

            // release mem; phase 3 paints nothing, so a late repaint reads no released image
            phase = 3;
            releaseImages();

            // switch to next screen
            GameHub.getScreenListener().setScreen( ScreenListener.SCREEN_MENU );
        }
	}

    public void startAnimation() {
        Thread thread = new Thread( this );
        thread.start();
    }

	/**
	 * Reads phase and progress written by the splash thread; phase 3 draws nothing.
	 */
	public void paint(Graphics g) {

        switch( phase ) {
            case 0:
            case 1:
                g.setColor( 0xFFFFFF );
                g.fillRect( 0, 0, getWidth(), getHeight() );

                // phase indexes frames directly, so phases 0 and 1 show the first and second logo
                // centred on white.
                g.drawImage( frames[phase], ( getWidth() - frames[phase].getWidth() ) / 2,
                                            ( getHeight() - frames[phase].getHeight() ) / 2,
                                            Graphics.TOP | Graphics.LEFT );

                break;

            case 2:
                g.setColor( 0x000000 );
                g.fillRect( 0, 0, getWidth(), getHeight() );

                int bx = ( getWidth() - layout[0][2] ) / 2;
                int by = ( getHeight() - layout[0][3] ) / 2;

                // draw radar
                if ( progress % 2 == 0 ) g.setColor( 0x00FFFF );
                else g.setColor( 0xFFFF00 );

                // progress moves by 3, so its parity, and with it the colour, flips each step: 2
                // gives cyan, 5 gives yellow.
                g.drawArc( bx + layout[3][0], by + layout[3][1], layout[3][2], layout[3][3], 0, 360 );
                g.fillRect( bx + layout[4][0], by + layout[4][1], layout[4][2], layout[4][3] );

                // draw bg
                drawClipped( g, frames[phase], bx, by, layout[0][0], layout[0][1],
                                    layout[0][2], layout[0][3]);

                // draw progress
                drawClipped( g, progressBar, bx + layout[2][0], by + layout[2][1],
                                    0, 0, progress, progressBar.getHeight() );

            break;
        }
	}

    /**
     * Drops every image reference, then requests a collection and sleeps 100 ms before the next
     * screen loads; an interruption is ignored.
     */
    public void releaseImages() {
        try {

            frames[0] = null;
            frames[1] = null;
            frames[2] = null;

            frames = null;
            progressBar = null;

            // force gc
            System.gc();
            Thread.sleep( 100 );

        } catch ( Exception e ) {}
    }

    /**
     * Same clipping as GameScreen.drawSprite, but afterwards resets the clip to the whole canvas,
     * so callers need no cleanup.
     */
    public void drawClipped( Graphics g, Image image,
                                    int xDest, int yDest,
                                    int xSrc, int ySrc,
                                    int wF, int hF) {
        g.setClip(xDest, yDest, wF, hF);
	g.drawImage(image, xDest - xSrc,
                                    yDest - ySrc,
									Graphics.TOP | Graphics.LEFT );

        // reset clip
	g.setClip(0, 0, getWidth(), getHeight());
    }
}
