import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The score upload, through the gateway setting in stubs/wakeng.jad to the stand-in server. */
public class UploadTest {

    private Process server;
    private final List<String> serverLines = new CopyOnWriteArrayList<>();

    @After
    public void stopServer() {
        if (server != null) {
            server.destroy();
        }
    }

    @Test
    public void uploadFailsWithoutServerThenRetrySucceedsAndBackLeavesTheTextBox() throws Exception {
        Phone.startToMainMenu(false, "--propertiesjad", "stubs/wakeng.jad");
        String phone = "13912345678";
        Phone.press(Phone.UP, Phone.UP, Phone.UP); // entry 5, upward through the wrap

        // back from the text box returns to the main menu
        TextBox box = openTextBox();
        GameMIDlet.instance.commandAction(GameMIDlet.instance.backCommand, box);
        assertEquals(26, MiningCanvas.state);
        Phone.waitFor("the canvas", () -> GameMIDlet.display.getCurrent() == MiningCanvas.instance);

        // 10 digits leave the text box on screen; 11 start the upload, with no server listening
        box = openTextBox();
        box.setString("1391234567");
        GameMIDlet.instance.commandAction(GameMIDlet.instance.okCommand, box);
        assertEquals(31, MiningCanvas.state);
        assertSame(box, GameMIDlet.display.getCurrent());
        box.setString(phone);
        GameMIDlet.instance.commandAction(GameMIDlet.instance.okCommand, box);
        Phone.waitState(33);
        Phone.waitFor("the canvas", () -> GameMIDlet.display.getCurrent() == MiningCanvas.instance);
        assertFalse(uploadSuccess());

        // confirm tries again, now with the stand-in listening on the JAD's port
        startServer();
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("the upload's end", () -> MiningCanvas.state == 33 && uploadSuccess());
        // route 0 sends twice through the gateway
        Phone.waitFor("two uploads", () -> serverLines.stream().filter(l -> l.startsWith("upload")).count() == 2);
        for (String line : serverLines) {
            if (line.startsWith("upload")) {
                assertTrue(line, line.contains("phone " + phone + " score " + DoudizhuGame.score0 + " "));
                assertTrue(line, line.contains("X-Online-Host www.company.example"));
            }
        }
        // the route that worked (2, gateway) is saved after the score
        RecordStore store = RecordStore.openRecordStore("DDZ", false);
        assertEquals(2, store.getRecord(1)[4]);
        store.closeRecordStore();

        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(26, MiningCanvas.state);

        // an install time past the 30-day trial routes entry 5 to the notice (35)
        RecordStoreTest.startAt(MiningCanvas.installTime + 31 * RecordStoreTest.DAY);
        assertTrue(MiningCanvas.trialExpired);
        Phone.press(Phone.FIRE);
        assertEquals(35, MiningCanvas.state);
        Phone.frame();
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(26, MiningCanvas.state);
    }

    private static TextBox openTextBox() {
        Phone.press(Phone.FIRE);
        assertEquals(31, MiningCanvas.state);
        Phone.press(Phone.FIRE);
        TextBox box = GameMIDlet.instance.phoneInput;
        Phone.waitFor("the text box", () -> GameMIDlet.display.getCurrent() == box);
        // the canvas's hideNotify is queued behind the switch; let it run before the next key
        Phone.run(() -> { });
        return box;
    }

    private static boolean uploadSuccess() {
        return (Boolean) Phone.get(MiningCanvas.class, MiningCanvas.instance, "uploadSuccess");
    }

    private void startServer() throws Exception {
        String port = null;
        for (String line : Files.readAllLines(Paths.get("stubs/wakeng.jad"), StandardCharsets.UTF_8)) {
            if (line.startsWith("Wap-Gateway:")) {
                port = line.substring(line.lastIndexOf(':') + 1).trim();
            }
        }
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        server = new ProcessBuilder(java, "stubs/ScoreServer.java", port).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8));
        new Thread(() -> {
            try {
                for (String line; (line = out.readLine()) != null; ) {
                    serverLines.add(line);
                }
            } catch (Exception ignored) {
            }
        }).start();
        Phone.waitFor("the stand-in server", () -> !serverLines.isEmpty());
    }
}
