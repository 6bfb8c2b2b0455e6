/*
 * Plays one game from the title menu through two stage clears, the game-complete screen and the
 * score table, then starts new games to check the pause menu and game over. The tests run in name
 * order on one started game and share screen and the game's static state, so each relies on where
 * the previous one stopped. Where real play would take too long, the tests move the SceneManager's
 * script index, or damage the boss or tank directly, and then wait for the game's own threads to
 * react.
 */
package app.game;

import static app.game.Game.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import app.game2.SceneManager;
import app.game2.Sprite;
import core.SoundManager;

/** One run of the game, in order: type and stage code, play, stage clears, game complete, scores, pause, game over. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {

    /**
     * Set in t1 and again by newGame, since each new game brings a new GameScreen.
     */
    static GameScreen screen;

    @BeforeClass
    public static void startGame() throws Exception {
        start();
    }

    static int state() throws Exception {
        // state is static on GameScreen, so get is passed the class rather than an instance.
        return (Integer) get(GameScreen.class, "state");
    }

    static int scene() throws Exception {
        return SceneManager.getState();
    }

    @Test
    public void t1_gameTypeAndStageCodeChooseTankAndStage() throws Exception {
        GameCanvas menu = (GameCanvas) current();
        key(menu, SOFT_LEFT);                              // "start" opens the game-type choice
        key(menu, Canvas.KEY_NUM6);                        // type 1
        key(menu, '0');
        key(menu, '0');
        key(menu, '0');                                    // the code totals 30
        // Once the code is accepted, UP picks slot 1, which the assertions below expect as
        // stageIndex 2. Type 1's tank starts with 130 health, against the 100 that t6 sees for a
        // default game.
        key(menu, Canvas.KEY_NUM2);                        // stage choice: slot 1
        key(menu, SOFT_LEFT);
        waitFor("the game screen", () -> current() instanceof GameScreen, 10000);
        screen = (GameScreen) current();
        assertEquals(2, get(GameScreen.class, "stageIndex"));
        assertEquals(1, GameScreen.gameType);
        assertEquals(130, GameScreen.player.health);
    }

    @Test
    public void t2_playLoadsLevelMovesFiresAndScores() throws Exception {
        assertEquals(GameScreen.STATE_SCROLL, state());
        // Any key leaves STATE_SCROLL, and the level then loads on the game's own thread.
        key(screen, Canvas.KEY_NUM9);                      // any key loads the level
        waitFor("play", () -> state() == GameScreen.STATE_PLAY, 20000);
        assertEquals(SoundManager.TRACK_PROCESS, playing());
        Sprite tank = GameScreen.player;
        waitFor("the tank to be active", () -> tank.state == Sprite.STATE_ACTIVE, 5000);
        // press without release holds the key, so the tank keeps moving until z reaches 0.
        press(screen, Canvas.KEY_NUM8);                     // hold DOWN
        waitFor("the tank at the bottom", () -> tank.z == 0, 5000);
        release(screen, Canvas.KEY_NUM8);
        key(screen, '1');                                   // weapon key
        assertEquals(1, get(tank, "weaponMode"));
        // Waits up to a minute for the running stage to produce a hit that scores.
        waitFor("a hit that scores", () -> Sprite.getScore() > 0, 60000);
        // Paints into an off-screen image of the screen's size, so the check reads the game's own
        // drawing.
        Image shot = Image.createImage(screen.getWidth(), screen.getHeight());
        screen.paint(shot.getGraphics());
        int[] pixel = new int[1];
        // the HUD panel's bottom-left corner, on the centred 176 x 176 background
        shot.getRGB(pixel, 0, 1, (screen.getWidth() - 176) / 2 + 1, (screen.getHeight() - 176) / 2 + 172, 1, 1);
        Image hud = (Image) GameHub.getResource(3);
        int[] hudPixel = new int[1];
        // The top-left pixel of resource 3 is the colour expected at the sampled point.
        hud.getRGB(hudPixel, 0, 1, 0, 0, 1, 1);
        assertEquals("the HUD panel is drawn at the bottom left", hudPixel[0], pixel[0]);
        assertCleanLog();
    }

    /** Runs the rest of the level script, then the boss phase, and destroys the boss. */
    static void clearStage() throws Exception {
        SceneManager board = SceneManager.getInstance();
        // Pointing levelIndex at the last row with a large actionCount lets the board's next
        // update end the script.
        int[][] script = (int[][]) get(board, "levelData");
        set(board, "levelIndex", script.length - 1);
        set(board, "actionCount", 1000);
        waitFor("the boss warning", () -> scene() == SceneManager.STATE_WARNING, 5000);
        waitFor("the boss music", () -> playing() == SoundManager.TRACK_BOSS, 5000);
        // While the boss loads, the array may be null or its first slot empty; both are checked
        // before the cast and damage below.
        waitFor("the boss", () -> scene() == SceneManager.STATE_BOSS && get(board, "bossSprites") != null
                && ((Sprite[]) get(board, "bossSprites"))[0] != null, 10000);
        ((Sprite[]) get(board, "bossSprites"))[0].takeDamage(100000);
        waitFor("mission complete", () -> scene() == SceneManager.STATE_CLEAR, 15000);
        // the board sets its state before it changes the music, on its own thread
        waitFor("the clear music", () -> playing() == SoundManager.TRACK_CLEAR, 5000);
    }

    @Test
    public void t3_stageClearAndHostPauseOnMissionCompleteThenNextStage() throws Exception {
        clearStage();
        // Calls pauseApp directly, as the host does. Even on mission complete, the game switches
        // to the pause menu, STATE_HELP.
        call(midlet, "pauseApp");
        assertEquals(GameScreen.STATE_HELP, state());
        // The pause menu acts on key release, so a press alone must neither resume nor advance the
        // stage.
        press(screen, SOFT_LEFT);                           // FIRE behind the pause menu starts nothing
        assertEquals(2, get(GameScreen.class, "stageIndex"));
        release(screen, SOFT_LEFT);                         // resume
        assertEquals(GameScreen.STATE_PLAY, state());
        assertCleanLog();
        // SOFT_LEFT on the mission-complete panel advances stageIndex from 2 to 3.
        key(screen, SOFT_LEFT);
        waitFor("stage 3's intro panel", () -> state() == GameScreen.STATE_SCROLL, 5000);
        assertEquals(3, get(GameScreen.class, "stageIndex"));
        // Gives the new stage's threads 300 ms to print any exception before the log is checked.
        Thread.sleep(300);
        assertCleanLog();
    }

    @Test
    public void t4_hostPauseOnIntroPanelThenGameComplete() throws Exception {
        // On the intro panel, pauseApp leaves the state at STATE_SCROLL and no pause menu opens.
        call(midlet, "pauseApp");
        assertEquals(GameScreen.STATE_SCROLL, state());
        key(screen, Canvas.KEY_NUM5);
        waitFor("play", () -> state() == GameScreen.STATE_PLAY, 20000);
        clearStage();
        // After the last stage clears, SOFT_LEFT leads to the game-complete state, STATE_MENU. Its
        // credit lines arrive later, hence the wait.
        key(screen, SOFT_LEFT);
        waitFor("the game-complete screen", () -> state() == GameScreen.STATE_MENU, 5000);
        assertEquals(SoundManager.TRACK_COMPLETE, playing());
        waitFor("the credit lines", () -> screen.helpLines != null, 2000);
        assertArrayEquals(GameHub.getResourceLoader().getCreditLines(), screen.helpLines);
        assertCleanLog();
    }

    @Test
    public void t5_scoreEntersTableAndOpensRecords() throws Exception {
        // Read before SOFT_LEFT ends the game.
        int score = Sprite.getScore();
        key(screen, SOFT_LEFT);
        waitFor("the records screen", () -> current() instanceof GameCanvas, 5000);
        assertEquals(GameCanvas.MODE_RECORDS, get(current(), "mode"));
        // null reads the table without writing it. The top score must be this run's, with type 1
        // as its marker in row 1.
        int[][] table = GameHub.syncScores(null);
        assertEquals(score, table[0][0]);
        assertEquals(1, table[1][0]);                       // type 1's marker
    }

    /**
     * From the records screen, SOFT_RIGHT returns to the title, one SOFT_LEFT opens start and the
     * second accepts the defaults. t6 then finds stage 1 and 100 health.
     */
    static void newGame() throws Exception {
        GameCanvas menu = (GameCanvas) current();
        key(menu, SOFT_RIGHT);                              // back to the title
        key(menu, SOFT_LEFT);
        key(menu, SOFT_LEFT);
        waitFor("the game screen", () -> current() instanceof GameScreen, 10000);
        screen = (GameScreen) current();
        key(screen, Canvas.KEY_NUM5);
        waitFor("play", () -> state() == GameScreen.STATE_PLAY && GameScreen.player.state == Sprite.STATE_ACTIVE, 20000);
    }

    @Test
    public void t6_pauseMenuResumesTogglesMusicAndQuits() throws Exception {
        newGame();
        assertEquals(1, get(GameScreen.class, "stageIndex"));
        assertEquals(100, GameScreen.player.health);
        // The release alone opens the pause menu and stops the music.
        release(screen, SOFT_LEFT);                         // the select key opens the pause menu
        assertEquals(GameScreen.STATE_HELP, state());
        assertEquals(-1, playing());
        key(screen, SOFT_LEFT);                             // resume
        assertEquals(GameScreen.STATE_PLAY, state());
        assertEquals(SoundManager.TRACK_PROCESS, playing());
        release(screen, SOFT_LEFT);
        // The second release reopens the menu. UP wraps to the music item, SOFT_LEFT toggles it
        // off and on, and a further UP reaches quit.
        key(screen, Canvas.KEY_NUM2);                       // up wraps to the music item
        key(screen, SOFT_LEFT);
        assertFalse(GameHub.getSoundManager().isSoundEnabled());
        key(screen, SOFT_LEFT);
        assertTrue(GameHub.getSoundManager().isSoundEnabled());
        key(screen, Canvas.KEY_NUM2);                       // quit
        key(screen, SOFT_LEFT);
        waitFor("the title", () -> current() instanceof GameCanvas, 5000);
        // Quitting resets the score to 0.
        assertEquals(0, Sprite.getScore());
        assertEquals(GameCanvas.MODE_INTRO, get(current(), "mode"));
    }

    @Test
    public void t7_lastLifeLostShowsGameOverAndLowScoreReturnsToTitle() throws Exception {
        newGame();
        set(GameScreen.player, "lives", 0);
        GameScreen.player.takeDamage(1000);
        waitFor("the game-over panel", () -> state() == GameScreen.STATE_OVER, 10000);
        assertEquals(SceneManager.STATE_GAME_OVER, scene());
        assertEquals(SoundManager.TRACK_OVER, playing());
        // A zero score places nowhere in the table, so SOFT_LEFT returns to the title instead of
        // the records screen.
        Sprite.resetScore();
        key(screen, SOFT_LEFT);
        waitFor("the title", () -> current() instanceof GameCanvas, 5000);
        assertEquals(GameCanvas.MODE_INTRO, get(current(), "mode"));
        assertCleanLog();
    }
}
