import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** Back on the exit prompt (38) asks again (39), and back there ends the MIDlet. */
public class QuitTest {

    @Test
    public void backTwiceFromTheExitEntryEndsTheMidlet() {
        Phone.startToMainMenu(false);
        Phone.press(Phone.UP, Phone.FIRE);
        assertEquals(38, MiningCanvas.state);
        Phone.frame();
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(39, MiningCanvas.state);
        Phone.frame();
        Phone.press(Phone.RIGHT_SOFT);
        assertNull(GameMIDlet.instance);
    }
}
