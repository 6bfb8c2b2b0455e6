/*
 * Drives the title menu with keys and checks its modes, the record in the "ranger_sud" settings
 * store, and the music. The tests share one started game and run in name order, each starting
 * where the previous one left the menu. t4's toggles are saved only when t5 exits, and t6 reruns
 * initialisation against what t5 saved.
 */
package app.game;

import static app.game.Game.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import core.SoundManager;
import game.enemy.Tank;

/** The front end, in order: start, title menu, help, options, credits and exit, the next start. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    static GameCanvas menu;

    @BeforeClass
    public static void startGame() throws Exception {
        menu = start();
    }

    static int mode() throws Exception {
        // mode is read by reflection and unboxed from Integer.
        return (Integer) get(menu, "mode");
    }

    static byte[] settings() throws Exception {
        // With false, a missing store throws instead of being created.
        RecordStore store = RecordStore.openRecordStore("ranger_sud", false);
        try {
            // Settings must be exactly one record, read from record id 1.
            assertEquals(1, store.getNumRecords());
            return store.getRecord(1);
        } finally {
            store.closeRecordStore();
        }
    }

    /** Opens title entry n with DOWN presses and FIRE. */
    static void open(int entry) throws Exception {
        // Assumes the selection is on the first entry. Each KEY_NUM8 moves it down one.
        for (int i = 0; i < entry; i++) key(menu, Canvas.KEY_NUM8);
        key(menu, SOFT_LEFT);
    }

    @Test
    public void t1_startShowsSplashStoresSettingsAndReachesTitleWithMusic() throws Exception {
        assertTrue(splashShown);
        assertEquals(GameCanvas.MODE_INTRO, mode());
        assertArrayEquals(new byte[] {1, 1}, settings());   // a new store gets music and auto-fire on
        assertEquals(SoundManager.TRACK_MAIN, playing());
        assertCleanLog();
    }

    @Test
    public void t2_titleMenuWrapsAndOpensEachEntry() throws Exception {
        // Traces the wrap: UP from 0 gives 4, DOWN from 4 gives 0, then UP and KEY_NUM8 return to
        // 0. The number keys and the game-action codes therefore move the selection the same way.
        key(menu, Canvas.KEY_NUM2);                         // up from the first entry wraps to the last
        assertEquals(4, get(menu, "selection"));
        key(menu, menu.getKeyCode(Canvas.DOWN));
        assertEquals(0, get(menu, "selection"));
        key(menu, menu.getKeyCode(Canvas.UP));
        key(menu, Canvas.KEY_NUM8);
        assertEquals(0, get(menu, "selection"));
        // Entry index i opens modes[i]. SOFT_RIGHT must return to MODE_INTRO before the next entry
        // is tried.
        int[] modes = {GameCanvas.MODE_MENU, GameCanvas.MODE_RECORDS, GameCanvas.MODE_OPTIONS,
                GameCanvas.MODE_HELP, GameCanvas.MODE_CREDITS};
        for (int entry = 0; entry < modes.length; entry++) {
            open(entry);
            assertEquals(modes[entry], mode());
            key(menu, SOFT_RIGHT);
            assertEquals(GameCanvas.MODE_INTRO, mode());
        }
    }

    @Test
    public void t3_helpPagesSwitchWithUpAndDown() throws Exception {
        open(3);
        assertArrayEquals(GameHub.getResourceLoader().getHelpLines(), (String[]) get(menu, "helpLines"));
        // In help, DOWN replaces helpLines with the credit lines and UP brings the help lines
        // back.
        key(menu, Canvas.KEY_NUM8);
        assertArrayEquals(GameHub.getResourceLoader().getCreditLines(), (String[]) get(menu, "helpLines"));
        key(menu, Canvas.KEY_NUM2);
        assertArrayEquals(GameHub.getResourceLoader().getHelpLines(), (String[]) get(menu, "helpLines"));
        key(menu, SOFT_RIGHT);
    }

    @Test
    public void t4_optionsToggleMusicAndAutoFire() throws Exception {
        open(2);
        key(menu, SOFT_LEFT);                               // music off stops the track
        assertFalse(GameHub.getSoundManager().isSoundEnabled());
        assertEquals(-1, playing());
        key(menu, SOFT_LEFT);                               // on again restarts the title track
        assertEquals(SoundManager.TRACK_MAIN, playing());
        // The third toggle turns music off again. DOWN then moves to auto-fire and SOFT_LEFT turns
        // it off, so both settings are off going into t5.
        key(menu, SOFT_LEFT);
        key(menu, Canvas.KEY_NUM8);
        key(menu, SOFT_LEFT);
        assertFalse(Tank.isAutoFire());
        key(menu, SOFT_RIGHT);
        // Leaving the options screen writes nothing; the store still holds what the first start
        // wrote.
        assertArrayEquals("saved only on exit", new byte[] {1, 1}, settings());
    }

    @Test
    public void t5_creditsBackThenExitSavesSettingsAndEnds() throws Exception {
        open(4);
        key(menu, SOFT_RIGHT);
        assertEquals(GameCanvas.MODE_INTRO, mode());
        open(4);
        // Choosing exit ends the MIDlet, and the wait checks that the registered MIDlet changes.
        // Only then does the record hold both off.
        key(menu, SOFT_LEFT);
        waitFor("the MIDlet to end", () -> org.microemu.MIDletBridge.getCurrentMIDlet() != midlet, 5000);
        assertArrayEquals(new byte[] {0, 0}, settings());
    }

    @Test
    public void t6_nextStartLoadsSavedSettings() throws Exception {
        // Set to true first, so reading false afterwards shows the stored value was loaded.
        Tank.setAutoFire(true);
        call(midlet, "initialize");                         // what the MIDlet's constructor runs
        assertFalse(GameHub.getSoundManager().isSoundEnabled());
        assertFalse(Tank.isAutoFire());
    }
}
