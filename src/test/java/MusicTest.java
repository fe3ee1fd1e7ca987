/*
 * Starts the MIDlet with sound on and checks the music players held in a private static array of
 * SoundManager. At the main menu the first player has started and the second is prefetched. Hiding
 * the canvas drops the sound manager and closes both players, and after the 5 key resumes play the
 * array read again holds a started first player.
 */
import javax.microedition.media.Player;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** With sound on, the splash's end starts the music; hiding stops and releases it. */
public class MusicTest {

    @Test
    public void soundOnStartsTrack0AndHidingReleasesThePlayers() {
        Phone.startToMainMenu(true);
        assertTrue(SoundManager.enabled);
        assertNotNull(MiningCanvas.soundManager);
        Player[] players = (Player[]) Phone.get(SoundManager.class, null, "players");
        assertEquals(Player.STARTED, players[0].getState());
        assertEquals(Player.PREFETCHED, players[1].getState());

        Phone.run(MiningCanvas.instance::hideNotify);
        assertNull(MiningCanvas.soundManager);
        // The old references are still held here, so their CLOSED state shows they were released
        // and not just stopped.
        assertEquals(Player.CLOSED, players[0].getState());
        assertEquals(Player.CLOSED, players[1].getState());
        // 5 brings the game back with new players
        Phone.press(53);
        assertEquals(Player.STARTED, ((Player[]) Phone.get(SoundManager.class, null, "players"))[0].getState());
    }
}
