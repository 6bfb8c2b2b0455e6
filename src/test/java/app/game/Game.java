/*
 * Starts the game's MIDlet inside the emulator and gives the tests ways to drive it. Keys are
 * posted onto the display's serial-call thread, waits poll a condition, and reflection reaches
 * private fields and methods. Everything the game prints to standard output and error is also
 * copied into a shared buffer, so a test can look for exceptions printed since its last check.
 * start must run first, because the midlet it stores is the MIDlet that every key helper posts to.
 * playing reads the sound manager's player array to tell which music track is running.
 */
package app.game;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Runs the MIDlet in MicroEmulator, in-process, and drives it as the device does. */
public final class Game {

    public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /**
     * Set by start once the title menu shows. The key helpers pass it to Display.getDisplay, so
     * they cannot be used before start.
     */
    public static MIDlet midlet;
    /** What the game printed, to look for exceptions. */
    public static final ByteArrayOutputStream log = new ByteArrayOutputStream();
    /**
     * Becomes true the first time a poll in start sees the splash screen. The |= keeps it true
     * after the splash has gone.
     */
    public static boolean splashShown;

    /** Starts the MIDlet on a thread of its own and waits for the title menu. */
    public static GameCanvas start() throws Exception {
        // Both streams are replaced before the emulator thread starts, so output printed during
        // startup also reaches the log.
        System.setOut(tee(System.out));
        System.setErr(tee(System.err));
        // Runs on its own thread so this method is free to poll. The arguments pass the
        // class-loader option and the MIDlet class name to Headless.
        new Thread(() -> Headless.main(new String[] {"--appclassloader", "system", "main.GameMidlet_s60v2"})).start();
        // Each poll first records whether the splash is current. If the splash was never seen, the
        // && short-circuits to false, so a title reached without a splash keeps waiting and fails
        // after 30 s.
        waitFor("the title menu", () -> (splashShown |= current() instanceof SplashScreen) && current() instanceof GameCanvas, 30000);
        midlet = MIDletBridge.getCurrentMIDlet();
        return (GameCanvas) current();
    }

    private static PrintStream tee(PrintStream out) {
        // Every byte goes both to the real stream and to the log. The true argument turns on
        // autoflush.
        return new PrintStream(new OutputStream() {
            public void write(int b) {
                out.write(b);
                // Locked because game threads write here while printed reads and resets the buffer
                // from the test thread.
                synchronized (log) { log.write(b); }
            }
        }, true);
    }

    /** What the game printed since the last call. */
    public static String printed() {
        synchronized (log) {
            // The read and the reset happen under one lock, so no byte written between them is
            // lost.
            String s = log.toString();
            log.reset();
            return s;
        }
    }

    /** Fails on an exception or a missing resource printed since the last look. */
    public static void assertCleanLog() {
        String text = printed();
        // Any match fails with all the captured text as the message. The buffer has already been
        // cleared, so the next check starts fresh.
        if (text.contains("Exception") || text.contains("file name:")) throw new AssertionError(text);
    }

    public static Displayable current() {
        MIDlet m = MIDletBridge.getCurrentMIDlet();
        // Returns null while no MIDlet is registered, which the poll in start tolerates.
        return m == null ? null : Display.getDisplay(m).getCurrent();
    }

    public interface Check { boolean ok() throws Exception; }

    /**
     * Polls every 20 ms and evaluates the check before the deadline, so a condition that becomes
     * true at the last moment still passes. Even with ms of 0 the check runs once. An exception
     * thrown by the check ends the wait at once.
     */
    public static void waitFor(String what, Check check, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }

    /** Presses and releases a key on a screen, as the device sends them. */
    public static void key(Object screen, int keyCode) throws Exception {
        // Both handlers run in one serial call, so no paint falls between the press and the
        // release.
        onEventThread(screen, keyCode, "keyPressed", "keyReleased");
    }

    public static void press(Object screen, int keyCode) throws Exception {
        onEventThread(screen, keyCode, "keyPressed");
    }

    public static void release(Object screen, int keyCode) throws Exception {
        onEventThread(screen, keyCode, "keyReleased");
    }

    /** The host hands keys to a screen on the thread that paints it, so a key never meets a paint half done. */
    private static void onEventThread(Object screen, int keyCode, String... handlers) throws Exception {
        // A one-element array lets the lambda hand its exception back to this thread.
        Exception[] failure = new Exception[1];
        CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(midlet).callSerially(() -> {
            try {
                for (String handler : handlers) call(screen, handler, keyCode);
            } catch (Exception e) {
                failure[0] = e;
            } finally {
                done.countDown();
            }
        });
        // Waits at most 30 s. After a timeout, the queued call may still run later.
        if (!done.await(30, TimeUnit.SECONDS)) throw new AssertionError("key " + keyCode + " was not handled");
        // Rethrown on the calling thread. Exceptions thrown inside a handler arrive wrapped by
        // Method.invoke.
        if (failure[0] != null) throw failure[0];
    }

    /**
     * Takes the first method whose name and parameter count match, searching from the subclass
     * upward, so overloads with the same count are not told apart. Boxed arguments are unboxed by
     * invoke; for example, call(screen, "keyPressed", -6) reaches keyPressed(int).
     */
    public static Object call(Object target, String name, Object... args) throws Exception {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Reads a field of an object, or a static one when target is a Class. */
    public static Object get(Object target, String name) throws Exception {
        // With a Class target the receiver is null, which reads a static field.
        return field(target, name).get(target instanceof Class ? null : target);
    }

    public static void set(Object target, String name, Object value) throws Exception {
        field(target, name).set(target instanceof Class ? null : target, value);
    }

    private static Field field(Object target, String name) throws Exception {
        // For a Class target the search starts at that class itself, otherwise at the object's
        // class, and then climbs through the superclasses.
        for (Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** The index of the one MIDI player that is started, or -1. */
    public static int playing() throws Exception {
        Player[] players = (Player[]) get(GameHub.getSoundManager(), "players");
        int found = -1;
        for (int i = 0; i < players.length; i++) {
            if (players[i] != null && players[i].getState() == Player.STARTED) {
                // -2 means more than one player is started. It differs from -1 (none) and from
                // every track index, so a comparison with a track fails.
                if (found >= 0) return -2;
                found = i;
            }
        }
        return found;
    }
}
