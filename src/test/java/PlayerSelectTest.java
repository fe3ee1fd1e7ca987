/*
 * Walks player select (27) from the main menu. Left at the first character and right past the last
 * keep the selection within 0 to 11, and back returns to the menu. Confirming seats the chosen
 * character as seat 0 by the time play or its first dialog (14) is reached.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Player select (27). */
public class PlayerSelectTest {

    private static int selected() {
        return (Integer) Phone.get(MiningCanvas.class, null, "selectedPlayer");
    }

    private static void scrollTo(int key) {
        Phone.press(key);
        // Six frames follow each key before the next.
        Phone.frames(6);
    }

    @Test
    public void leftAndRightStopAtTheEndsAndConfirmSeatsTheCharacter() {
        Phone.startToMainMenu(false);
        Phone.press(Phone.FIRE);
        assertEquals(27, MiningCanvas.state);
        scrollTo(Phone.LEFT);
        assertEquals(0, selected());
        for (int i = 0; i < 12; i++) {
            scrollTo(Phone.RIGHT);
        }
        assertEquals(11, selected());
        scrollTo(Phone.LEFT);
        assertEquals(10, selected());
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(26, MiningCanvas.state);

        Phone.press(Phone.FIRE);
        // The selection is a static field kept from the earlier visit, so one left from 10 picks
        // character 9.
        scrollTo(Phone.LEFT);
        Phone.press(Phone.FIRE);
        assertEquals(1, MiningCanvas.state);
        Phone.waitState(20);
        Phone.waitFor("play", () -> MiningCanvas.state == 7 || MiningCanvas.state == 14);
        assertEquals(9, DoudizhuGame.players[0].characterId);
        assertEquals(0, DoudizhuGame.players[0].seatIndex);
    }
}
