/*
 * Shows a MiningCanvas full screen and drives it from a thread started in the constructor, which
 * repaints and services repaints about every frameDelay milliseconds and counts frames. pauseApp
 * deactivates the canvas except in states 31 and 32 and releases the music players. In state 7
 * with no selection it also moves the game to state 9. A phone-number TextBox reports to
 * commandAction: OK with exactly 11 characters starts an upload and enters state 32, and Back
 * returns to state 26. exitApp shuts down through the static instance set by the constructor.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet implements Runnable, CommandListener {

    /**
     * Milliseconds slept per frame; paint time is added on top, so the real period is longer.
     */
    private static short frameDelay = 100;
    /**
     * Incremented once per loop pass, before the sleep.
     */
    static int frameCount = 0;
    static GameMIDlet instance;
    static Display display;
    Command okCommand = new Command("确定", Command.SCREEN, 1);
    Command backCommand = new Command("返回", Command.BACK, 1);
    TextBox phoneInput;
    private MiningCanvas gameCanvas = new MiningCanvas();
    private Thread gameThread;
    static String phoneNumber;

    public GameMIDlet() {
        // Set before the render thread starts so exitApp and other static code can reach this
        // MIDlet.
        instance = this;
        gameThread = new Thread(this);
        gameThread.start();
    }

    @Override
    public void startApp() {
        display = Display.getDisplay(this);
        display.setCurrent(gameCanvas);
    }

    @Override
    public void pauseApp() {
        // States 31 and 32 keep the canvas active while paused; 32 is the upload state entered in
        // commandAction.
        if (MiningCanvas.state != 31 && MiningCanvas.state != 32) {
            MiningCanvas.active = false;
        }
        if (MiningCanvas.state == 7 && MiningCanvas.selectedIndex == -1) {
            // soundManager is set to null after release, so a later pause does not close the
            // players again.
            if (SoundManager.enabled && MiningCanvas.soundManager != null) {
                SoundManager.stopTrack(0);
                SoundManager.releaseAll();
                MiningCanvas.soundManager = null;
            }
            MiningCanvas.setState((byte) 9);
            // Returning here skips the identical release below, which has already happened in this
            // branch.
            return;
        }
        if (SoundManager.enabled && MiningCanvas.soundManager != null) {
            SoundManager.stopTrack(0);
            SoundManager.releaseAll();
            MiningCanvas.soundManager = null;
        }
    }

    @Override
    public void destroyApp(boolean unconditional) {
    }

    public static void exitApp() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }

    @Override
    public void commandAction(Command c, Displayable d) {
        if (c == okCommand) {
            phoneNumber = phoneInput.getString();
            // Any other length leaves the TextBox on screen and the state unchanged.
            if (phoneNumber.length() == 11) {
                gameCanvas.startUpload();
                display.setCurrent(gameCanvas);
                gameCanvas.setFullScreenMode(true);
                MiningCanvas.setState((byte) 32);
                System.out.println("strPhone----->"+phoneNumber);
            }
        } else if (c == backCommand) {
            display.setCurrent(gameCanvas);
            gameCanvas.setFullScreenMode(true);
            MiningCanvas.setState((byte) 26);
            // Dropping the TextBox discards the typed text.
            phoneInput = null;
        }
    }

    public void run() {
        // the render loop resumes after any exception
        while (true) {
            try {
                while (true) {
                    frameCount++;
                    Thread.sleep(frameDelay);
                    gameCanvas.repaint();
                    // serviceRepaints blocks until paint finishes, so frames never overlap.
                    gameCanvas.serviceRepaints();
                }
            } catch (Exception ignored) {}
        }
    }
}
