import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.microemu.app.ui.Message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** J13: the ranking entry hands its URL to the host and ends the MIDlet. */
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
        Phone.waitFor("the URL at the host", () -> shown.stream().anyMatch(s -> s.contains("http://wap.sn.monternet.com")));
    }
}
