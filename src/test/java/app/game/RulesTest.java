/*
 * Checks single rules of the game's classes directly, in the started game but with no stage loop
 * running. Covered are the score store's byte format, sorting and insertion, menu wrapping and the
 * stage code, the projection, the level script's counters, sprite death and respawn, collision by
 * type, minion shots and the music player. No method order is fixed, so each test builds its own
 * SceneManager or fresh score store as it needs. Shared static state, such as the score, the
 * current sprite and the sound setting, is set where a test depends on it.
 */
package app.game;

import static app.game.Game.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

import app.game2.SceneManager;
import app.game2.Sprite;
import core.SoundManager;
import game.enemy.Minion;
import game.enemy.Seeker;
import game.enemy.Submarine;
import game.enemy.Tank;

/** The rules the jobs rest on, run in the started game with no stage playing. */
public class RulesTest {

    static GameScreen screen;

    @BeforeClass
    public static void startGame() throws Exception {
        start();
        // Building the screen creates GameScreen.player, which later tests use as the player tank.
        screen = new GameScreen();                          // holds the tank; its loop is not started
    }

    /** A table shaped as syncScores reads one: five rows, scores in row 0 and markers in row 1. */
    static int[][] table(int... scoresThenMarkers) {
        // Rows 2 to 4 stay zero. Five scores are copied into row 0, then five markers into row 1.
        int[][] table = new int[5][5];
        System.arraycopy(scoresThenMarkers, 0, table[0], 0, 5);
        System.arraycopy(scoresThenMarkers, 5, table[1], 0, 5);
        return table;
    }

    static void newScoreStore() {
        try {
            // Deleting the store makes the next sync start from nothing. The exception thrown when
            // the store is absent is ignored.
            RecordStore.deleteRecordStore("ranger_score");
        } catch (Exception e) {
            // not made yet
        }
    }

    @Test
    public void scoreTableNewStoreByteOrderMarkerAndSorting() throws Exception {
        newScoreStore();
        // A new store reads as scores 0 with markers -1.
        assertArrayEquals(new int[][] {{0, 0, 0, 0, 0}, {-1, -1, -1, -1, -1}}, GameHub.syncScores(null));
        newScoreStore();
        // One five-byte record is written per entry. 10000 is 0x2710, stored low byte first as
        // 0x10, 0x27, 0, 0, followed by marker 1.
        GameHub.syncScores(new int[][] {{10000, 300, 70000, 0, 5}, {1, 0, -1, -1, 1}});   // all five, though two rows
        RecordStore store = RecordStore.openRecordStore("ranger_score", false);
        assertEquals(5, store.getNumRecords());
        assertArrayEquals("low byte first", new byte[] {0x10, 0x27, 0, 0, 1}, store.getRecord(1));
        // 0xff, 0, 0, 0 reads back as 255, not -1, while the marker byte -1 stays negative.
        // Sorting then gives 70000, 10000, 300, 255, 0, each keeping its marker: -1, 1, 0, -1, -1.
        store.setRecord(5, new byte[] {(byte) 0xff, 0, 0, 0, -1}, 0, 5);
        store.closeRecordStore();
        assertArrayEquals("unsigned bytes, signed marker, highest first",
                table(70000, 10000, 300, 255, 0, -1, 1, 0, -1, -1), GameHub.syncScores(null));
    }

    @Test
    public void insertScoreFillsANewTablePutsATieBelowAndDropsTheLast() throws Exception {
        newScoreStore();
        Sprite.resetScore();
        Sprite.addScore(35);
        GameScreen.setGameType(1);
        // Score 35 of type 1 in a new table takes first place with marker 1.
        call(screen, "insertScore");                        // the new store reads as two rows
        assertArrayEquals(table(35, 0, 0, 0, 0, 1, -1, -1, -1, -1), GameHub.syncScores(null));
        // A new 35 goes below the existing 35, at index 3, and 10 falls off the end. Only the new
        // entry carries marker 1.
        GameHub.syncScores(table(50, 40, 35, 20, 10, 0, 0, 0, 0, 0));
        GameScreen.setState(GameScreen.STATE_OVER);
        call(screen, "insertScore");
        assertArrayEquals(table(50, 40, 35, 35, 20, 0, 0, 0, 1, 0), GameHub.syncScores(null));
        // After this insertion, the game opens the records screen.
        waitFor("the records screen", () -> current() instanceof GameCanvas && (Integer) get(current(), "mode") == GameCanvas.MODE_RECORDS, 5000);
    }

    @Test
    public void wrapIndexAndStageCodeOnlyAtExactlyThirty() throws Exception {
        GameCanvas menu = new GameCanvas(GameCanvas.MODE_MENU);
        // With its thread stopped, only the key calls below change the menu.
        menu.stopThread();
        // Five entries: -1 wraps to 4, 5 wraps to 0, and 3 is left as it is.
        assertEquals(4, menu.wrapIndex(-1));
        assertEquals(0, menu.wrapIndex(5));
        assertEquals(3, menu.wrapIndex(3));
        for (char digit : "99931".toCharArray()) key(menu, digit);   // 31, so the next key clears it
        key(menu, Canvas.KEY_NUM2);
        key(menu, Canvas.KEY_NUM2);
        assertEquals(0, get(menu, "slot"));
        for (char digit : "7300".toCharArray()) key(menu, digit);
        // Contrast with above: after a code of 31, two UPs leave slot 0, but after a code of 30
        // the same two UPs reach slot 2.
        key(menu, Canvas.KEY_NUM2);                         // 30 is kept across other keys
        key(menu, Canvas.KEY_NUM2);
        assertEquals(2, get(menu, "slot"));
    }

    @Test
    public void projectionMapsDistanceToRowsAndLanesToCentre() {
        new SceneManager();
        // Distance 0 maps to the bottom row, 176. DIST_LIMIT maps to groundLine, and y is clamped
        // beyond it.
        assertEquals(176, SceneManager.computeY(0));
        assertEquals(SceneManager.groundLine, SceneManager.computeY(SceneManager.DIST_LIMIT));
        assertEquals("clamped past the limit", SceneManager.groundLine, SceneManager.computeY(5000));
        // Lane 200 moves 44 toward the centre for each DIST_LIMIT: 176, 132, 88. Unlike y, x is
        // not clamped at the limit.
        assertEquals(176, SceneManager.computeX(200, 0));
        assertEquals(132, SceneManager.computeX(200, SceneManager.DIST_LIMIT));
        assertEquals(88, SceneManager.computeX(200, 2 * SceneManager.DIST_LIMIT));
    }

    @Test
    public void levelScriptCountsActionsAndWaitRows() throws Exception {
        SceneManager board = new SceneManager();
        board.loadLevel(3);
        SceneManager.setState(SceneManager.STATE_WAVES);
        set(board, "levelIndex", 4);                        // {0, 2, 4, 4, 2}: two actions
        board.countAction();
        board.update();
        assertEquals(4, get(board, "levelIndex"));
        board.countAction();
        board.update();
        assertEquals(5, get(board, "levelIndex"));
        set(board, "levelIndex", 6);                        // {0, 2, -1, -1, 400}: a wait of 400 updates
        // 399 updates stay on row 6, and the 400th moves to row 7.
        for (int i = 0; i < 399; i++) board.update();
        assertEquals(6, get(board, "levelIndex"));
        board.update();
        assertEquals(7, get(board, "levelIndex"));
        set(board, "levelIndex", 13);                       // the last row ends the script
        set(board, "actionCount", 3);
        board.update();
        assertEquals(SceneManager.STATE_WARNING, SceneManager.getState());
    }

    /** Paints and ticks a sprite hit in a tick, as the game loop does, until its death animation ends. */
    static int runDeath(Sprite s) {
        int ticks = 0;
        // Capped at 100 ticks, so an animation that never ends fails the count check instead of
        // hanging.
        while (s.state == Sprite.STATE_DEATH_ANIM && ticks < 100) {
            // Paints before each tick, in the same order as the game loop.
            s.paint(GameHub.offscreen);
            s.tick();
            ticks++;
        }
        return ticks;
    }

    @Test
    public void seekerShotInHoldPhaseDiesOnceAndScoresOnce() throws Exception {
        new SceneManager();
        Sprite.setCurrent(GameScreen.player);
        Seeker seeker = new Seeker();
        seeker.respawnAt(100, 300, 50);
        // Zero damage leaves the sprite active. 1000 starts its death animation.
        seeker.takeDamage(0);
        assertEquals(Sprite.STATE_ACTIVE, seeker.state);
        seeker.takeDamage(1000);
        assertEquals(Sprite.STATE_DEATH_ANIM, seeker.state);
        Sprite.resetScore();
        // Clears the log, so only output from the death animation is checked.
        printed();
        // The death lasts exactly 10 ticks, ends in STATE_NONE and scores 300 once.
        assertEquals(10, runDeath(seeker));
        assertEquals(Sprite.STATE_NONE, seeker.state);
        assertEquals(300, Sprite.getScore());
        assertFalse(printed().contains("out of bounds"));
        seeker.takeDamage(10);                              // hit again once dead
        assertEquals(Sprite.STATE_NONE, seeker.state);
    }

    @Test
    public void tankIgnoresDamageWhileRespawningDiesRespawnsAndRunsOutOfLives() throws Exception {
        new SceneManager();
        Tank tank = new Tank();
        // A new tank starts respawning and ignores damage, so its health stays 100.
        assertEquals(Sprite.STATE_RESPAWN, tank.state);     // respawning
        tank.takeDamage(50);
        assertEquals(100, tank.health);
        tank.setState(Sprite.STATE_ACTIVE);
        tank.takeDamage(40);
        assertEquals(60, tank.health);
        // 40 then 60 brings health from 100 to 0, which puts the tank into STATE_DYING. 81 ticks
        // and the death animation later, it respawns at full health.
        tank.takeDamage(60);
        assertEquals(Sprite.STATE_DYING, tank.state);
        for (int i = 0; i < 81; i++) tank.tick();
        runDeath(tank);
        assertEquals(Sprite.STATE_RESPAWN, tank.state);
        assertEquals(100, tank.health);
        assertEquals(3, get(tank, "lives"));
        set(tank, "lives", 0);
        tank.setState(Sprite.STATE_NONE);
        tank.tick();
        assertEquals(Sprite.STATE_REMOVED, tank.state);
        assertEquals(SceneManager.STATE_GAME_OVER, SceneManager.getState());
    }

    @Test
    public void submarinesKeepTheirOwnTypeWhenTheOtherIsBuilt() throws Exception {
        Submarine meteor = new Submarine(Submarine.TYPE_METEOR);
        Submarine target = new Submarine(Submarine.TYPE_METEOR);
        Submarine cloud = new Submarine(Submarine.TYPE_CLOUD);
        // The chained assignments copy the meteor's position onto both other sprites.
        target.x = cloud.x = meteor.x;
        target.y = cloud.y = meteor.y;
        target.z = cloud.z = meteor.z;
        assertTrue(meteor.collidesWith(target));
        assertFalse(cloud.collidesWith(target));
        // Building a cloud after a meteor must leave the meteor's frames as meteorFrames.
        assertSame(Submarine.meteorFrames, get(meteor, "frames"));
    }

    @Test
    public void minionShotsHomeOnThePlayer() throws Exception {
        new SceneManager();
        Tank player = GameScreen.player;
        player.setState(Sprite.STATE_ACTIVE);
        Sprite.setCurrent(player);
        int hits = 0;
        for (int shot = 0; shot < 5; shot++) {
            Minion minion = new Minion();
            minion.x = 160;
            minion.y = 300;
            minion.z = 20;
            minion.setPhase(Minion.STATE_ATTACK);
            // 1000 serves as a marker: any drop counts as a hit, and the inner loop stops at the
            // first hit or after 120 ticks. All five minions must hit.
            player.health = 1000;
            for (int i = 0; i < 120 && player.health == 1000; i++) {
                minion.tick();
                minion.checkHits(player);
            }
            if (player.health < 1000) hits++;
        }
        assertEquals(5, hits);
    }

    @Test
    public void musicOffMissingPlayerAndEndlessLoop() throws Exception {
        SoundManager music = GameHub.getSoundManager();
        music.setSoundEnabled(false);
        // With sound off, playTrack starts nothing.
        music.playTrack(SoundManager.TRACK_CLEAR, 1);
        assertEquals(-1, playing());
        music.setSoundEnabled(true);
        music.replayCurrent();                              // the last asked-for track, looping
        assertEquals(SoundManager.TRACK_CLEAR, playing());
        // Still playing 2.5 s later shows the replayed track loops.
        Thread.sleep(2500);                                 // past the one-bar track's end
        assertEquals(SoundManager.TRACK_CLEAR, playing());
        music.playTrack(SoundManager.TRACK_BOSS, 0);        // stops the track that was playing
        assertEquals(SoundManager.TRACK_BOSS, playing());
        Player[] players = (Player[]) get(music, "players");
        Player clear = players[SoundManager.TRACK_CLEAR];
        players[SoundManager.TRACK_CLEAR] = null;
        // A null slot is skipped, and the boss track keeps playing. The slot is restored
        // afterwards so later calls find the player.
        music.playTrack(SoundManager.TRACK_CLEAR, 0);       // a track that failed to load is skipped
        assertEquals(SoundManager.TRACK_BOSS, playing());
        players[SoundManager.TRACK_CLEAR] = clear;
    }
}
