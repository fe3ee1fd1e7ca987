import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.microemu.app.ui.Message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The ranking entry hands its URL to the host and ends the MIDlet. */
public class ExitTest {

    @Test
    public void rankingConfirmHandsTheUrlToTheHostAndDestroysTheMidlet() {
        List<String> shown = new CopyOnWriteArrayList<>();
        Message.addListener((level, title, text, throwable) -> shown.add(title + " " + text));
        Phone.startToMainMenu(false);
        Phone.press(Phone.UP, Phone.UP, Phone.FIRE);
        assertEquals(36, MiningCanvas.state);
        Phone.frame();
        Phone.press(Phone.FIRE);
        assertNull(GameMIDlet.instance);
        // the host shows it on a thread of its own; no frames run once the MIDlet is gone
        for (int i = 0; i < 250 && shown.stream().noneMatch(s -> s.contains("http://wap.sn.monternet.com")); i++) {
            Phone.sleep(20);
        }
        assertTrue(shown.toString(), shown.stream().anyMatch(s -> s.contains("http://wap.sn.monternet.com")));
    }
}
