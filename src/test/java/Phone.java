import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Test helper: starts the MIDlet in MicroEmulator's Headless launcher (one per test JVM, see the
 * pom's surefire settings) and sends key codes to the canvas through the display's event queue,
 * so that they arrive between paints as the phone's keys do. Once started, the test steps the
 * frames itself as GameMIDlet.run does (count, repaint, serviceRepaints): the game thread's
 * delay is set to its longest, so each frame comes from the test and runs are repeatable.
 */
final class Phone {

    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    private Phone() {
    }

    static MiningCanvas start(String... launcherArgs) {
        String[] args = new String[launcherArgs.length + 5];
        args[0] = "--rms";
        args[1] = "memory";
        args[2] = "--appclassloader";
        args[3] = "system";
        System.arraycopy(launcherArgs, 0, args, 4, launcherArgs.length);
        args[args.length - 1] = "GameMIDlet";
        Headless.main(args);
        long end = System.currentTimeMillis() + 30000;
        while (GameMIDlet.display == null || MiningCanvas.instance == null
                || GameMIDlet.display.getCurrent() != MiningCanvas.instance) {
            assertTrue("the MIDlet shown", System.currentTimeMillis() < end);
            sleep(20);
        }
        set(GameMIDlet.class, null, "frameDelay", Short.MAX_VALUE);
        sleep(300); // the game thread's last short sleep
        return MiningCanvas.instance;
    }

    /** Starts the MIDlet and answers the sound prompt (24) with sound on or off, up to the main menu (26). */
    static MiningCanvas startToMainMenu(boolean sound, String... launcherArgs) {
        MiningCanvas canvas = start(launcherArgs);
        assertTrue(MiningCanvas.state == 24);
        press(sound ? LEFT_SOFT : RIGHT_SOFT);
        // the splash (-4), then the intro (30)
        assertTrue(MiningCanvas.state == -4 && SoundManager.enabled == sound);
        waitState(30);
        press(FIRE);
        // before the intro's prompt shows, keys are ignored
        assertTrue(MiningCanvas.state == 30);
        waitFor("the main menu", () -> {
            press(FIRE);
            return MiningCanvas.state == 26;
        });
        return canvas;
    }

    static void press(int keyCode) {
        final MiningCanvas canvas = MiningCanvas.instance;
        run(() -> {
            canvas.keyPressed(keyCode);
            canvas.keyReleased(keyCode);
        });
    }

    static void press(int... keyCodes) {
        for (int keyCode : keyCodes) {
            press(keyCode);
        }
    }

    /** Runs r on the display's event thread, between paints, and waits for it. */
    static void run(Runnable r) {
        CountDownLatch done = new CountDownLatch(1);
        GameMIDlet.display.callSerially(() -> {
            try {
                r.run();
            } finally {
                done.countDown();
            }
        });
        try {
            assertTrue("event thread stuck", done.await(10, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    static void waitState(int state) {
        waitFor("state " + state + " (now " + MiningCanvas.state + ")", () -> MiningCanvas.state == state);
    }

    /** Steps frames until condition holds, at most 3000 frames. */
    static void waitFor(String what, BooleanSupplier condition) {
        for (int i = 0; !condition.getAsBoolean(); i++) {
            if (i == 3000) {
                fail("timed out waiting for " + what);
            }
            frame();
            sleep(2);
        }
    }

    /**
     * One tick of GameMIDlet.run: count, repaint and wait for the paint. serviceRepaints returns
     * as soon as the event thread has taken the paint, so an empty event queued behind it marks
     * the paint's end.
     */
    static void frame() {
        GameMIDlet.frameCount++;
        MiningCanvas.instance.repaint();
        MiningCanvas.instance.serviceRepaints();
        run(() -> { });
    }

    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            frame();
        }
    }

    /** True when play waits for seat 0's keys. */
    static boolean humanTurn() {
        DoudizhuGame game = game();
        return MiningCanvas.state == 7 && DoudizhuGame.phase == 2 && leader() == 0 && game.lastIndex != 0
                && !DoudizhuGame.players[0].passed && DoudizhuGame.players[0].handSize > 0;
    }

    static int leader() {
        return (Byte) get(DoudizhuGame.class, game(), "leader");
    }

    /**
     * From the main menu or play, to seat 0's turn in play: player select, the first character,
     * dialogs closed with 5 and a pass (the first button) when seat 0 bids.
     */
    static void toHumanTurn() {
        if (MiningCanvas.state == 26) {
            press(FIRE);
            press(FIRE);
        }
        waitFor("seat 0's turn", () -> {
            if (MiningCanvas.state == 14) {
                press(FIRE);
            } else if (MiningCanvas.state == 7 && DoudizhuGame.phase == 1 && leader() == 0) {
                press(FIRE);
            }
            return humanTurn();
        });
    }

    /** Seat 0's move: a single when leading, else a pass. */
    static void playHumanTurn() {
        press(game().tableCombo == null ? new int[] {UP, FIRE} : new int[] {FIRE});
    }

    /** The score that the record store "DDZ" holds. */
    static int savedScore() {
        try {
            RecordStore store = RecordStore.openRecordStore("DDZ", false);
            byte[] record = store.getRecord(1);
            store.closeRecordStore();
            return new DataInputStream(new ByteArrayInputStream(record)).readInt();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The canvas's table. */
    static DoudizhuGame game() {
        return (DoudizhuGame) get(MiningCanvas.class, MiningCanvas.instance, "game");
    }

    /** Reads a field that the game keeps private. */
    static Object get(Class<?> type, Object owner, String name) {
        try {
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void set(Class<?> type, Object owner, String name, Object value) {
        try {
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            f.set(owner, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
