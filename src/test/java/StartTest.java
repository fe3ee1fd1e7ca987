import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** From the sound prompt, sound off, through the splash and the intro to the main menu. */
public class StartTest {

    @Test
    public void soundOffGoesThroughSplashAndIntroToMainMenu() {
        Phone.startToMainMenu(false);
        assertEquals(26, MiningCanvas.state);
        // no music without sound
        assertNull(MiningCanvas.soundManager);
        for (Object player : (Object[]) Phone.get(SoundManager.class, null, "players")) {
            assertNull(player);
        }
    }
}
