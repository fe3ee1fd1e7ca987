/*
 * Checks the main menu reached once for the class: its cursor wraps, and each entry opens its own
 * screen. It also checks that the settings rows flip music, dialogue bubbles and sort order, that
 * help scrolls within bounds, and that about does not scroll. Each test starts at the main menu
 * (26) with the cursor put on entry 0 through a private field, and each must end there. The wrap
 * test has to force that by writing the state, since back on the exit prompt's second question
 * (39) ends the MIDlet.
 */
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The main menu, settings from it, help and about, and the exit prompt's keys that do not exit. */
public class MenuTest {

    @BeforeClass
    public static void toMainMenu() {
        Phone.startToMainMenu(false);
    }

    @Before
    public void atEntry0() {
        assertEquals(26, MiningCanvas.state);
        // The cursor is reset by reflection so no test depends on where the previous one left it.
        Phone.set(MiningCanvas.class, MiningCanvas.instance, "menuSelection", 0);
    }

    @Test
    public void menuWrapsAndEachEntryOpensItsScreen() {
        // up from 0 wraps to 7 (38), down from 7 back to 0 (27)
        Phone.press(Phone.UP, Phone.FIRE);
        assertEquals(38, MiningCanvas.state);
        Phone.press(Phone.FIRE);
        assertEquals(26, MiningCanvas.state);
        Phone.press(Phone.DOWN, Phone.FIRE);
        assertEquals(27, MiningCanvas.state);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(26, MiningCanvas.state);

        // These are the expected screens of entries 0 to 7, walked with one down press after each
        // return.
        int[] screens = {27, 37, 4, 5, 15, 31, 36, 38};
        for (int entry = 0; entry < screens.length; entry++) {
            Phone.press(Phone.FIRE);
            assertEquals("entry " + entry, screens[entry], MiningCanvas.state);
            // Two frames draw each screen before its back key is pressed.
            Phone.frames(2);
            // back, except on 38 (exit?) where confirm returns to the menu and back asks again (39)
            Phone.press(entry == 7 ? Phone.FIRE : Phone.RIGHT_SOFT);
            assertEquals(26, MiningCanvas.state);
            Phone.frames(2);
            // The return to 26 keeps the cursor on the entry it left, so one down reaches the next
            // entry; after entry 7 it wraps to 0.
            Phone.press(Phone.DOWN);
        }
        // Up from 0 lands on the exit entry again; fire asks (38), and back asks a second time
        // (39).
        Phone.press(Phone.UP, Phone.FIRE, Phone.RIGHT_SOFT);
        assertEquals(39, MiningCanvas.state);
        // The static byte field is written directly, because back from 39 would end the MIDlet.
        Phone.set(MiningCanvas.class, null, "state", (byte) 26);
    }

    @Test
    public void settingsRowsFlipTheirOptionsWithinRowsZeroToTwo() {
        // Entry 2 is settings.
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(4, MiningCanvas.state);
        DoudizhuGame game = Phone.game();
        boolean showTip = game.showTip;
        boolean sortByValue = game.sortByValue;

        Phone.press(Phone.UP, Phone.FIRE); // stays on row 0: music
        // The start answered sound off, so the first fire on row 0 turns music on and the second
        // turns it off again, leaving the bubble row untouched.
        assertTrue(SoundManager.enabled);
        Phone.press(Phone.FIRE);
        assertTrue(!SoundManager.enabled);
        assertEquals(showTip, game.showTip);
        Phone.press(Phone.DOWN, Phone.FIRE); // row 1: dialogue bubbles
        assertEquals(!showTip, game.showTip);
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE); // stays on row 2: sort order
        assertEquals(!sortByValue, game.sortByValue);
        assertEquals(!showTip, game.showTip);
        // Fire restores the sort order, then up and fire restore the bubbles, so settings end as
        // they began.
        Phone.press(Phone.FIRE, Phone.UP, Phone.FIRE);
        assertEquals(sortByValue, game.sortByValue);
        assertEquals(showTip, game.showTip);
        Phone.frames(2);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(26, MiningCanvas.state);
    }

    private static int helpScroll() {
        return (Integer) Phone.get(MiningCanvas.class, MiningCanvas.instance, "helpScroll");
    }

    @Test
    public void helpScrollsWhileTextLiesBelow290AndAboutFitsTheScreen() {
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(5, MiningCanvas.state);
        String[][] texts = (String[][]) Phone.get(MiningCanvas.class, null, "helpTexts");
        // This is the help text's height: 30 plus one small-font line and 2 pixels per line of its
        // first page; for example, 20 lines of a 12-pixel font give 30 + 14 × 20 = 310.
        int textHeight = 30 + (MiningCanvas.smallFont.getHeight() + 2) * texts[0].length;
        Phone.press(Phone.UP);
        // Up at the top does not scroll past 0.
        assertEquals(0, helpScroll());
        for (int i = 0; i < 60; i++) {
            // Sixty downs are more than enough; scrolling stops once the text's bottom is within
            // one 10-pixel step at or above 290.
            Phone.press(Phone.DOWN);
        }
        int bottom = textHeight + helpScroll();
        assertTrue("bottom " + bottom, bottom <= 290 && bottom > 280);
        for (int i = 0; i < 3; i++) {
            // keyRepeated scrolls as a press does, so three ups move back 3 × 10 = 30 pixels.
            Phone.run(() -> MiningCanvas.instance.keyRepeated(Phone.UP));
        }
        assertEquals(bottom + 30, textHeight + helpScroll());
        for (int i = 0; i < 60; i++) {
            Phone.run(() -> MiningCanvas.instance.keyRepeated(Phone.UP));
        }
        // Going up, the scroll stops at 0.
        assertEquals(0, helpScroll());
        Phone.run(() -> MiningCanvas.instance.keyRepeated(Phone.DOWN));
        // One repeat down from the top gives -10, a single step.
        assertEquals(-10, helpScroll());
        Phone.frames(2);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(26, MiningCanvas.state);
        // Leaving help resets its scroll to 0.
        assertEquals(0, helpScroll());

        // about: its lines end above 290, so down does not scroll
        Phone.press(Phone.DOWN, Phone.FIRE);
        assertEquals(15, MiningCanvas.state);
        Phone.press(Phone.DOWN, Phone.DOWN);
        assertEquals(0, helpScroll());
        Phone.frames(2);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(26, MiningCanvas.state);
    }
}
