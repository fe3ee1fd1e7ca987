import org.junit.Test;

import static org.junit.Assert.assertTrue;

public class MusicTest {

    @Test
    public void soundOnStartsTheMusic() {
        Phone.startToMainMenu(true);
        assertTrue(SoundManager.enabled);
        assertTrue(MiningCanvas.soundManager != null);
    }
}
