import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Test helper: starts the MIDlet in MicroEmulator's Headless launcher (one per test JVM, see the
 * pom's surefire settings) and sends key codes to the canvas through the display's event queue,
 * so that they arrive between paints as the phone's keys do.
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
        waitFor("the MIDlet shown", () -> GameMIDlet.display != null && MiningCanvas.instance != null
                && GameMIDlet.display.getCurrent() == MiningCanvas.instance);
        return MiningCanvas.instance;
    }

    /** Starts the MIDlet and answers the sound prompt (24) with sound on or off, up to the main menu (26). */
    static MiningCanvas startToMainMenu(boolean sound) {
        MiningCanvas canvas = start();
        assertTrue(MiningCanvas.state == 24);
        press(sound ? LEFT_SOFT : RIGHT_SOFT);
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

    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            sleep(20);
        }
    }

    /** Lets the game thread paint n more frames. */
    static void frames(int n) {
        int end = GameMIDlet.frameCount + n;
        waitFor(n + " frames", () -> GameMIDlet.frameCount >= end);
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
