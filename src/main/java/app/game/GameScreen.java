/*
 * Game canvas driven by a static state: a loop thread started with start() advances scroll
 * animations, ticks the board and player during play, and repaints, while paint draws whatever the
 * current state shows and the key handlers move between states. A new stage begins in STATE_SCROLL
 * with a panel scrolling open; any key then loads the level into a SceneManager and enters
 * STATE_PLAY. Pausing sets STATE_HELP, where the loop thread waits on this object's monitor until
 * the pause menu resumes or quits with notifyAll. After the last stage or a lost round, FIRE
 * merges the score into the high-score table through the screen listener and switches screens.
 */
package app.game;

import game.enemy.Tank;
import app.game2.SceneManager;
import app.game2.Sprite;
import core.ResourceLoader;
import core.ScreenListener;
import core.SoundManager;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends Canvas implements Runnable, CommandListener {

    /**
     * Read when the class is first initialised, as are background and screenGraphics, so
     * GameHub.initResources must have run before then.
     */
    private static final String title = GameHub.getLabel(4);

    /**
     * Pause menu frames in buttonImage: row 0 holds source y, width and height of the resume item,
     * rows 1 to 3 the y of the sound-on, sound-off and quit items, row 4 the y, width and height
     * of the highlight; each value passes through the Sprite shift constants before use.
     */
    private int[][] menuFrames = {{0 << Sprite.SHIFT_A >>> Sprite.SHIFT_B, 68169765 << Sprite.SHIFT_A >>> Sprite.SHIFT_B, 22024203 << Sprite.SHIFT_A >>> Sprite.SHIFT_B},
                                    {23072780 << Sprite.SHIFT_A >>> Sprite.SHIFT_B},
                                    {46145560 << Sprite.SHIFT_A >>> Sprite.SHIFT_B},
                                    {69218340 << Sprite.SHIFT_A >>> Sprite.SHIFT_B},
                                    {91242543 << Sprite.SHIFT_A >>> Sprite.SHIFT_B, 6292484 << Sprite.SHIFT_A >>> Sprite.SHIFT_B, 6292484 << Sprite.SHIFT_A >>> Sprite.SHIFT_B}
                                    };    

    /**
     * Rects {x, y, width, height} in the GAME_START image for drawPanel: row 0 is the top cap, 1
     * to 3 the stage panels indexed by stageIndex, 4 the game-over panel, 5 the filler tile and 6
     * the bottom cap.
     */
    private int[][] spriteRects = {{0 << Sprite.SHIFT_A >>> Sprite.SHIFT_B, 0 << Sprite.SHIFT_A >>> Sprite.SHIFT_B, 57681949 << Sprite.SHIFT_A >>> Sprite.SHIFT_B, 36706835 << Sprite.SHIFT_A >>> Sprite.SHIFT_B},
                                    {0 << Sprite.SHIFT_A >>> Sprite.SHIFT_B, 85998636 << Sprite.SHIFT_A >>> Sprite.SHIFT_B, 57681949 << Sprite.SHIFT_A >>> Sprite.SHIFT_B, 108022839 << Sprite.SHIFT_A >>> Sprite.SHIFT_B},
                                    {0 << Sprite.SHIFT_A >>> Sprite.SHIFT_B, 194021475 << Sprite.SHIFT_A >>> Sprite.SHIFT_B, 57681949 << Sprite.SHIFT_A >>> Sprite.SHIFT_B, 115363899 << Sprite.SHIFT_A >>> Sprite.SHIFT_B},
                                    {0 << Sprite.SHIFT_A >>> Sprite.SHIFT_B, 309385374 << Sprite.SHIFT_A >>> Sprite.SHIFT_B, 57681949 << Sprite.SHIFT_A >>> Sprite.SHIFT_B, 102778933 << Sprite.SHIFT_A >>> Sprite.SHIFT_B},
                                    {0 << Sprite.SHIFT_A >>> Sprite.SHIFT_B, 417408213 << Sprite.SHIFT_A >>> Sprite.SHIFT_B, 57681949 << Sprite.SHIFT_A >>> Sprite.SHIFT_B, 109071416 << Sprite.SHIFT_A >>> Sprite.SHIFT_B},
                                    {0 << Sprite.SHIFT_A >>> Sprite.SHIFT_B, 36706835 << Sprite.SHIFT_A >>> Sprite.SHIFT_B, 57681949 << Sprite.SHIFT_A >>> Sprite.SHIFT_B, 10487559 << Sprite.SHIFT_A >>> Sprite.SHIFT_B},
                                    {0 << Sprite.SHIFT_A >>> Sprite.SHIFT_B, 47194394 << Sprite.SHIFT_A >>> Sprite.SHIFT_B, 57681949 << Sprite.SHIFT_A >>> Sprite.SHIFT_B, 38804242 << Sprite.SHIFT_A >>> Sprite.SHIFT_B}
                                };

    // State Constants
    public static final int STATE_IDLE = -1;
    public static final int STATE_SCROLL = 0;
    public static final int STATE_PLAY = 1;
    public static final int STATE_HELP = 2;
    public static final int STATE_MENU = 4;
    public static final int STATE_OVER = 5;    

    /**
     * STATE_IDLE has no case in run or paint, so the loop only sleeps and paint draws nothing in
     * it.
     */
    private static int state = STATE_IDLE;
    /**
     * Pixels of the panel revealed so far; setState resets it to 0 on every state change.
     */
    private static int scroll = 0;
    public static int gameType = 0;
    public static Image background = GameHub.screenImage;
    public static Graphics screenGraphics = GameHub.offscreen;
    public static final int ITEM_HEIGHT = 40;

    public static Tank player = null;
    private SceneManager board = null;
    int menuIndex = 0;
    private static int stageIndex = 0;
    private Thread thread = null;
    private boolean running = false;
    String[] helpLines = null;

    private Image tileImage = null;
    private Image buttonImage = null;

    public static void setState( int st ) {
        scroll = 0;
        state = st;
        if ( player != null ) player.clearKeys();
    }

    public static void setGameType( int type ) {
        gameType = type;
    }

    public static Tank getPlayer() {
        return player;
    }

    /**
     * Without full screen, a single screen command labelled with message 6 routes to
     * commandAction, which pauses play. The constructor ends in advanceStage, so with stageIndex
     * at 0 the first stage, 1, opens in STATE_SCROLL.
     */
    public GameScreen() {
        if ( GameCanvas.isFullScreen() ) {
            setFullScreenMode( true );
        } else {
            addCommand(new Command(GameHub.getLabel(6), Command.SCREEN, 1));
            setCommandListener( this );
        }

        if ( buttonImage == null ) buttonImage = (Image) GameHub.getResource( ResourceLoader.PAUSE_MENU );

        player = new Tank();
        advanceStage();
    }

    public static void setStageIndex( int index ) {
        stageIndex = index;
    }

    /**
     * Moves stageIndex on by one: values 1 to 3 open that stage's scroll panel, anything else
     * wraps to 0, shows STATE_MENU and plays the complete track once; e.g. finishing stage 3 gives
     * 4, hence the menu.
     */
    public void advanceStage() {
        stageIndex++;

        if ( board != null ) {
            // Leave STATE_PLAY first, so the loop thread never ticks the released board.
            setState( STATE_IDLE );
            releaseBoard();
        }

        switch( stageIndex ) {
            case 1:
            case 2:
            case 3:
                // stop sounds
                GameHub.stopSound();

                setState( STATE_SCROLL );
                return;

            default:
                stageIndex = 0;
                setState( STATE_MENU );
                // game complete: the "complete" track, once
                GameHub.stopSound();
                GameHub.playTrack( SoundManager.TRACK_COMPLETE, 1 );
                return;
        }
    }

    /**
     * Returns at once in STATE_PLAY, so repeated key presses load the level only once. The board
     * is created lazily because advanceStage releases the previous one.
     */
    private synchronized void startGame() {
        if ( state == STATE_PLAY ) return;

        if ( board == null ) {
            board = new SceneManager();
        }

        //create stage map and build layer
        switch( stageIndex ) {
            case 3:
                board.loadLevel( 3 );
                break;

            case 2:
                board.loadLevel( 2 );
                break;

            case 1:
                board.loadLevel( 1 );
                break;

            default:
                break;
        }

        setState( STATE_PLAY );

        // release mem
        tileImage = null;
        SceneManager.collectMemory();
    }

    /**
     * Starts a single loop thread; a call while thread is set does nothing.
     */
    public void start() {
        if ( thread == null ) {
            running = true;
            thread = new Thread( this );
            thread.start();
        }
    }

    /**
     * The loop sees running false on its next pass and exits; clearing thread lets a later start()
     * create a new one. A thread waiting in pauseThread exits only after a notifyAll.
     */
    public void stop() {
        running = false;
        thread = null;
    }

    public void run() {
        // main loop
        long start = 0;

        // Each pass handles the current state, then sleeps to hold roughly 40 ms per frame;
        // exceptions are printed and the loop carries on.
        while ( running ) {

            try {
                start = System.currentTimeMillis();

                switch( state ) {
                    case STATE_SCROLL:
                    // Reveals 3 pixels per 30 ms pass, capped at the full panel height: top cap
                    // plus stage panel plus bottom cap.
                    scroll += 3;

                    if ( scroll > spriteRects[stageIndex][3] + spriteRects[0][3] + spriteRects[6][3] ) {

                        scroll = spriteRects[stageIndex][3] + spriteRects[0][3] + spriteRects[6][3];
                    }

                    repaint();
                    serviceRepaints();

                    Thread.sleep(30);

                    // continue skips the frame timing below, so this state keeps its own fixed 30
                    // ms sleep.
                    continue;

                    case STATE_PLAY:

                    board.tickState();
                    player.tick();
                    repaint();
                    serviceRepaints();

                    // A removed player ends the round. continue skips the frame sleep for this
                    // pass.
                    if ( player.state == Sprite.STATE_REMOVED ) {
                        setState( STATE_OVER );
                        continue;
                    }
                    break;

                    case STATE_MENU:
                    repaint();
                    serviceRepaints();
                    break;

                    case STATE_OVER:
                    // Same reveal as STATE_SCROLL but sized for the game-over panel, row 4, and
                    // followed by the normal frame timing.
                    scroll += 3;

                    if ( scroll > spriteRects[4][3] + spriteRects[0][3] + spriteRects[6][3] ) {

                        scroll = spriteRects[4][3] + spriteRects[0][3] + spriteRects[6][3];
                    }

                    repaint();
                    serviceRepaints();
                    break;

                    case STATE_HELP:

                    // sync thread
                    pauseThread();
                    continue;
                }

                // start now holds the frame's duration; e.g. 15 ms of work sleeps 25 ms, while 50
                // ms sleeps the 2 ms minimum. A frame over 3000 ms during play opens the pause
                // menu instead of sleeping.
                start = System.currentTimeMillis() - start;

                // pause when a frame takes too long
                if ( start > 3000 && state == STATE_PLAY ) endGame();
                else Thread.sleep( Math.max(2, 40 - start) );

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Centres the background on the canvas; shifting right by 1 halves the spare space, which is
     * negative when the canvas is smaller.
     */
    public void paint(Graphics g){
        // background offset
        int yPos = (getHeight() - background.getHeight()) >> 1;
        int xPos = (getWidth() - background.getWidth()) >> 1;

        switch ( state ) {
            case STATE_SCROLL:
                g.setColor( 0x000000 );
                g.fillRect( 0, 0, getWidth(), getHeight() );

                drawPanel( g, 0xFFFFFF, stageIndex );

                break;

            case STATE_MENU:

                g.setColor( 0x000000 );
                g.fillRect( 0, 0, getWidth(), getHeight() );

                drawHelp( g );
                break;

            case STATE_OVER:

                g.setColor( 0x000000 );
                g.fillRect( 0, 0, getWidth(), getHeight() );

                drawPanel( g, 0xFF0000, 4 );
                break;

            case STATE_PLAY:
                // Drawing happens in background coordinates; the translation is then undone and
                // the clip reset so the bars below can cover the whole canvas.
                g.translate(xPos, yPos);
                g.drawImage(background, 0, 0, Graphics.TOP|Graphics.LEFT);

                board.render(g);

                player.paintHud(g);

                g.translate(-xPos, -yPos);
                g.setClip(0, 0, getWidth(), getHeight());
                g.setColor(0);

                // clip possible edges
                if (yPos > 0) {
                    // Top and bottom bars; the bottom bar starts right under the background and is
                    // one pixel taller than the top margin.
                    g.fillRect(0, 0, getWidth(), yPos);
                    g.fillRect(0, yPos + background.getHeight(), getWidth(), yPos + 1);
                }

                if (xPos > 0) {

                    g.fillRect(0, yPos, xPos, background.getHeight());
                    g.fillRect(xPos + background.getWidth(), yPos, xPos, background.getHeight());
                }

            break;

            // STATE_HELP is the pause menu drawn by drawMenu, while STATE_MENU draws the title and
            // credit lines through drawHelp.
            case STATE_HELP:

                g.translate(xPos, yPos);
                g.setColor( 0x000000 );
                g.fillRect( 0, 0, getWidth(), getHeight() );
                drawMenu( g );
            break;
        }
    }

    /**
     * Shows the w-by-h source rect at (xSrc, ySrc) of frames at (xDest, yDest) by clipping to the
     * destination and offsetting the image; e.g. source (10, 20) to destination (50, 60) draws the
     * image at (40, 40). The clip is left set for the caller.
     */
    public static void drawSprite(Graphics g, Image frames,
                                    int xDest, int yDest,
                                    int xSrc, int ySrc,
                                    int wF, int hF){
        g.setClip(xDest, yDest, wF, hF);
        g.drawImage(frames, xDest - xSrc, yDest - ySrc, Graphics.TOP | Graphics.LEFT );
    }

    /**
     * Select maps to FIRE and back keeps its own code, ahead of the keypad digits 2, 4, 5, 6 and
     * 8; other keys fall through to the platform game action.
     */
    private int translateKey(int keyCode) {
        if ( keyCode == GameHub.KEY_SELECT ) return Canvas.FIRE;
        if ( keyCode == GameHub.KEY_BACK ) return GameHub.KEY_BACK;
        switch ( keyCode ) {
            case Canvas.KEY_NUM2:
                return Canvas.UP;
            case Canvas.KEY_NUM4:
                return Canvas.LEFT;
            case Canvas.KEY_NUM5:
                return Canvas.FIRE;
            case Canvas.KEY_NUM6:
                return Canvas.RIGHT;
            case Canvas.KEY_NUM8:
                return Canvas.DOWN;
            default: return getGameAction( keyCode );
        }
    }

    /**
     * In STATE_SCROLL any key starts play. In STATE_MENU and STATE_OVER, FIRE stops the loop
     * thread and the sound before recording the score through insertScore.
     */
    public void keyPressed(int keyCode) {

        switch ( state ) {

            case STATE_SCROLL:
                startGame();
            return;

            case STATE_PLAY:
                player.onKeyPressed( keyCode, translateKey(keyCode) );
            break;

            case STATE_MENU:
            case STATE_OVER:
                if ( translateKey( keyCode ) == Canvas.FIRE ) {
                    stop();
                    GameHub.stopSound();
                    try { Thread.sleep(100); } catch(Exception e) {}

                    insertScore();
                }
                return;

            default:
                return;
        }

        // Only STATE_PLAY reaches this point: FIRE advances the stage once the board reports the
        // stage clear.
        if (SceneManager.getState() == SceneManager.STATE_CLEAR) {
            if (translateKey(keyCode) == Canvas.FIRE) advanceStage();
            return;
        }
    }

    /**
     * In the pause menu, releases drive handleMenuKey; in every other state the select key
     * requests the pause menu, which only takes effect in STATE_PLAY, and other keys go to the
     * player created by the constructor.
     */
    public void keyReleased(int keyCode) {

        switch ( state ) {
            case STATE_HELP:
                handleMenuKey( translateKey(keyCode) );
            break;

            default:
                // select key opens the pause menu
                if ( keyCode == GameHub.KEY_SELECT ) {
                    commandAction( null, null );
                    return;
                }

                player.onKeyReleased( keyCode, translateKey(keyCode) );
            break;
        }
    }

    // pause menu: 0 = resume, 1 = quit, 2 = toggle sound
    private void handleMenuKey( int keyCode ) {

        if ( keyCode == GameHub.KEY_BACK ) {
            menuIndex = 0;
            keyCode = Canvas.FIRE;
        }

        if ( keyCode == GameHub.KEY_SELECT ) {
            keyCode = Canvas.FIRE;
        }


        switch ( keyCode ) {
            case Canvas.UP:
                menuIndex = ( menuIndex == 0 )? 2 : menuIndex - 1;
                break;

            case Canvas.DOWN:
                menuIndex = ( menuIndex == 2 )? 0 : menuIndex + 1;
                break;

            case Canvas.FIRE:
                switch ( menuIndex ) {
                    case 0:
                        // Setting STATE_PLAY before notifyAll means the woken loop thread sees
                        // play, not the pause state, on its next pass.
                        setState( STATE_PLAY );

                        synchronized( this ) {
                            notifyAll();
                        }

                        GameHub.getSoundManager().replayCurrent();

                        repaint();
                        return;

                    case 1:
                        // stop() clears running before the wait is released, so the woken loop
                        // thread leaves its loop instead of ticking again.
                        stop();
                        synchronized( this ) {
                            notifyAll();
                        }

                        GameHub.stopSound();
                        // Quitting discards the running score before returning to the title menu.
                        Sprite.resetScore();
                        GameHub.getScreenListener().setScreen( ScreenListener.SCREEN_MENU );
                        repaint();
                        return;

                    case 2:
                        // Flips the sound setting and silences whatever is playing; the menu stays
                        // open.
                        GameHub.getSoundManager().setSoundEnabled( !GameHub.getSoundManager().isSoundEnabled() );

                        GameHub.getSoundManager().stopAll();
                        repaint();
                        return;
                }

                break;
        }

        repaint();
    }

    private void drawHelp( Graphics g ) {
        // Credit lines load on the first draw and are kept afterwards.
        if ( helpLines == null ) helpLines = GameHub.getResourceLoader().getCreditLines();

        int sx = 10;
        int sy = 10;

        g.drawImage( background, 0, 0, Graphics.TOP | Graphics.LEFT );

        g.setColor( 0xFF0000 ) ;
        g.drawString( title, sx, sy, Graphics.TOP|Graphics.LEFT );

        for ( int i = 0; i < helpLines.length; i++ ) {
            // Line i sits at 20 * (i + 1) + 5 pixels, under the title at y 10.
            g.drawString( helpLines[i], sx, (i + 1) * 20 + sy / 2, Graphics.TOP|Graphics.LEFT );
        }
    }

    /**
     * Builds a panel from a top cap, the filler tile repeated down the panel height, the panel at
     * index drawn over the filler, and a bottom cap, all centred; the bgcolor rect grows with
     * scroll to animate the reveal.
     */
    private void drawPanel( Graphics g, int bgcolor, int index ) {
        if ( tileImage == null ) tileImage = (Image) GameHub.getResource( ResourceLoader.GAME_START );

        g.setColor( bgcolor );

        int startX = ( getWidth() - spriteRects[index][2] ) / 2;
        // Centres the combined height of the top cap, the panel and the bottom cap.
        int startY = ( getHeight() - ( spriteRects[0][3] + spriteRects[index][3] + spriteRects[6][3] ) ) / 2;

        // adjust scroll viewport
        g.fillRect( startX, startY, spriteRects[index][2], scroll );


        drawSprite( g, tileImage, startX, startY, spriteRects[0][0], spriteRects[0][1],
                                            spriteRects[0][2], spriteRects[0][3] );
        startY += spriteRects[0][3];

        // Steps by the filler tile's height; the last tile may reach past the panel before the
        // bottom cap is drawn over it.
        for ( int i = startY; i < (startY + spriteRects[index][3]); i += spriteRects[5][3] ) {
            drawSprite( g, tileImage, startX, i, spriteRects[5][0], spriteRects[5][1],
                                spriteRects[5][2], spriteRects[5][3] );
        }

        // draw center
        drawSprite( g, tileImage, startX, startY, spriteRects[index][0], spriteRects[index][1],
                            spriteRects[index][2], spriteRects[index][3] );

        startY += spriteRects[index][3];
        drawSprite( g, tileImage, startX, startY, spriteRects[6][0], spriteRects[6][1],
                            spriteRects[6][2], spriteRects[6][3] );
    }

    /**
     * Draws three stacked rows of the resume item's height, the last showing the sound state, then
     * the highlight frame at row menuIndex; coordinates are background-relative because paint has
     * translated g.
     */
    private void drawMenu( Graphics g ) {

        g.drawImage( background, 0, 0, Graphics.TOP|Graphics.LEFT );

        // Centred on the background using the resume item's width and height.
        int startX = ( background.getWidth() - menuFrames[0][1] ) / 2;
        int startY = ( background.getHeight() - menuFrames[0][2] ) / 2;

        // draw menu items over background

        drawSprite( g, buttonImage, startX, startY, 0, menuFrames[0][0],
                        menuFrames[0][1], menuFrames[0][2] );

        drawSprite( g, buttonImage, startX, startY + menuFrames[0][2],
            0, menuFrames[3][0], menuFrames[0][1], menuFrames[0][2] );

        if ( GameHub.getSoundManager().isSoundEnabled() ) drawSprite( g, buttonImage, startX,
                        startY + (menuFrames[0][2] << 1), 0, menuFrames[1][0],
                        menuFrames[0][1], menuFrames[0][2] );      // sound on

        else drawSprite( g, buttonImage, startX, startY + (menuFrames[0][2] << 1),
                        0, menuFrames[2][0], menuFrames[0][1], menuFrames[0][2] );      // sound off

        drawSprite( g, buttonImage, startX, startY + ( menuFrames[0][2] * menuIndex ), 0,
                            menuFrames[4][0], menuFrames[4][1], menuFrames[4][2] );

    }

    /**
     * Pauses rather than ends: the loop thread blocks in pauseThread once it sees STATE_HELP, and
     * the menu opens on its resume item.
     */
    public void endGame() {
        player.clearKeys();

        GameHub.getSoundManager().stopAll();
        setState( STATE_HELP );

        menuIndex = 0;
        repaint();
    }

    private void pauseThread() {
        synchronized( this ) {

            try {
                wait();
            } catch (Exception e) {}
        }
    }

    /**
     * Both the screen command and the select key arrive here; outside STATE_PLAY they do nothing.
     */
    public void commandAction(Command cmd, Displayable now){
        if ( state == STATE_PLAY ) endGame();
    }

    /**
     * Needs a board to exist; advanceStage checks for one before calling.
     */
    public void releaseBoard(){
        board.releaseAll();
        board = null;
        SceneManager.collectMemory();
    }

    /**
     * setState(STATE_IDLE) makes a second call return at the top, so the score goes in once. The
     * table is in descending order; the score takes the first slot whose stored score is strictly
     * lower, the rest shift down one and the last drops off: e.g. 500, 400, 300, 200, 100 with 350
     * gives 500, 400, 350, 300, 200.
     */
    private synchronized void insertScore() {

        if ( state == STATE_IDLE ) return;
        setState( STATE_IDLE );

        int[][] scores = GameHub.getScreenListener().syncScores( null );
        int[][] temp = new int[scores.length][scores[0].length];

        int score = Sprite.getScore();
        boolean set = false;
        int j = 0;

        // Copies entries up to the placing slot; on a tie the existing score stays ahead, and a
        // score not above any entry is not placed.
        for ( j = 0; j < scores[0].length; j++ ) {

            if ( scores[0][j] < score ) {
                temp[0][j] = score;
                temp[1][j] = gameType;
                set = true;

                break;
            }

            temp[0][j] = scores[0][j];
            temp[1][j] = scores[1][j];
        }

        // score did not make the table
        if ( !set ) {
            // The title menu when the score was not placed, the records after the table is
            // updated.
            GameHub.getScreenListener().setScreen( ScreenListener.SCREEN_MENU );
            return;
        }

        // j is the slot just filled, so old entries j to 3 move to j+1 to 4 and old entry 4 falls
        // off.
        for ( ; j < scores[0].length - 1; j++ ) {
            temp[0][j + 1] = scores[0][j];
            temp[1][j + 1] = scores[1][j];
        }

        // update
        GameHub.getScreenListener().syncScores( temp );
        GameHub.getScreenListener().setScreen( ScreenListener.SCREEN_OVER );
    }
}
