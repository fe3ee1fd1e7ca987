import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

public class StartTest {

    @Test
    public void soundOffGoesThroughSplashAndIntroToMainMenu() {
        Phone.start();
        assertEquals(24, MiningCanvas.state);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(-4, MiningCanvas.state);
        assertFalse(SoundManager.enabled);
        Phone.waitState(30);
        Phone.press(Phone.FIRE);
        assertEquals(30, MiningCanvas.state);
        Phone.waitFor("main menu", () -> {
            Phone.press(Phone.FIRE);
            return MiningCanvas.state == 26;
        });
        // no music without sound
        assertNull(MiningCanvas.soundManager);
        for (Object player : (Object[]) Phone.get(SoundManager.class, null, "players")) {
            assertNull(player);
        }
    }
}
