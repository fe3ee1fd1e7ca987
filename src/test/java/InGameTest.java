/*
 * Steps a running MIDlet to seat 0's turn in play before each test and checks what keys do from
 * there. The right soft key opens and closes the score panel. The left soft key opens the in-game
 * menu, and its entries continue, open settings or help, or quit. Sort orders set from settings
 * re-sort the hand, and hiding or pauseApp pauses play. The tests share one MIDlet started once
 * for the class, and toHumanTurn plays on from wherever the previous test left off, so each test
 * must end in play or at the main menu (26).
 */
import java.util.Random;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The score panel, the in-game menu, the re-sort from its settings and the pause: on seat 0's turn in play. */
public class InGameTest {

    @BeforeClass
    public static void toMainMenu() {
        Phone.startToMainMenu(false);
        // Seeding after start makes the deals repeatable from run to run.
        DoudizhuGame.random = new Random(1);
    }

    @Before
    public void onSeat0sTurn() {
        // This starts a new round from the main menu or plays on, passing seat 0's bids, until
        // seat 0 may move.
        Phone.toHumanTurn();
    }

    @Test
    public void rightSoftKeyTogglesTheScorePanel() {
        Phone.press(Phone.RIGHT_SOFT);
        Phone.frame();
        assertEquals(6, DoudizhuGame.phase);
        Phone.frames(3);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.frame();
        // The second press returns to phase 2 with seat 0 still to move, so opening the panel did
        // not spend the turn.
        assertEquals(2, DoudizhuGame.phase);
        assertTrue(Phone.humanTurn());
    }

    @Test
    public void inGameMenuContinuesOpensSettingsAndHelpAndQuits() {
        Phone.press(Phone.LEFT_SOFT);
        // State 16 is the in-game menu; its cursor starts on continue, so fire returns to play
        // (7).
        assertEquals(16, MiningCanvas.state);
        Phone.frame();
        Phone.press(Phone.FIRE); // continue
        assertEquals(7, MiningCanvas.state);
        Phone.press(Phone.LEFT_SOFT, Phone.DOWN, Phone.FIRE); // settings
        assertEquals(4, MiningCanvas.state);
        Phone.frame();
        Phone.press(Phone.RIGHT_SOFT);
        // Back from settings returns to the in-game menu, not to play.
        assertEquals(16, MiningCanvas.state);
        Phone.press(Phone.UP, Phone.UP, Phone.FIRE); // help, upward through the wrap
        assertEquals(5, MiningCanvas.state);
        Phone.frame();
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(16, MiningCanvas.state);
        Phone.press(Phone.UP, Phone.FIRE); // quit?
        assertEquals(34, MiningCanvas.state);
        Phone.frame();
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(16, MiningCanvas.state);
        // Quitting costs the current bid, so the score drops by maxBid; a positive maxBid keeps
        // the check from passing trivially.
        int expected = DoudizhuGame.score0 - DoudizhuGame.maxBid;
        assertTrue(DoudizhuGame.maxBid > 0);
        Phone.press(Phone.UP, Phone.FIRE, Phone.FIRE);
        // The confirmed quit lands on the main menu (26), and the lowered score is already in the
        // record store "DDZ".
        assertEquals(26, MiningCanvas.state);
        assertEquals(expected, DoudizhuGame.score0);
        assertEquals(expected, Phone.savedScore());
    }

    @Test
    public void sortOrderSwitchedFromTheInGameMenuResortsTheHand() {
        Player2 me = DoudizhuGame.players[0];
        DoudizhuGame game = Phone.game();
        Phone.press(Phone.LEFT_SOFT, Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.DOWN);
        // Down twice reaches row 2 of settings, the sort order, which is by value at this point.
        assertTrue(game.sortByValue);
        // Fire flips the order and the hand is re-sorted at once, with no frame run before the
        // check.
        Phone.press(Phone.FIRE);
        // by how many of a rank: groups of larger counts first, then higher ranks
        int[] count = new int[13];
        for (int i = 0; i < me.handSize; i++) {
            count[DoudizhuGame.cardRank(me.hand[i][0])]++;
        }
        for (int i = 1; i < me.handSize; i++) {
            int a = DoudizhuGame.cardRank(me.hand[i - 1][0]);
            int b = DoudizhuGame.cardRank(me.hand[i][0]);
            // With counts 2 and 1, the rank held twice comes first whatever its rank; with equal
            // counts, the higher rank index comes first.
            assertTrue(count[a] > count[b] || count[a] == count[b] && a >= b);
        }
        Phone.press(Phone.FIRE);
        // by rank, highest first
        for (int i = 1; i < me.handSize; i++) {
            // Strictly falling card codes, so no two cards share a code.
            assertTrue(me.hand[i - 1][0] > me.hand[i][0]);
        }
        // Back leaves settings for the in-game menu, and fire continues play.
        Phone.press(Phone.RIGHT_SOFT, Phone.FIRE);
        assertEquals(7, MiningCanvas.state);
    }

    @Test
    public void hidingPausesPlayUntil5ThenAnyKeyResumes() {
        MiningCanvas canvas = MiningCanvas.instance;
        // hideNotify runs on the event thread as the phone's own call would, setting the pause
        // prompt (9) and clearing active.
        Phone.run(canvas::hideNotify);
        assertEquals(9, MiningCanvas.state);
        assertFalse(MiningCanvas.active);
        Phone.frame();
        // Fire does not resume; only the 5 key (code 53) sets active again, and the state stays at
        // 9 until play is shown.
        Phone.press(Phone.FIRE);
        assertFalse(MiningCanvas.active);
        Phone.press(53);
        assertTrue(MiningCanvas.active);
        assertEquals(9, MiningCanvas.state);
        // shown again in 9: one frame of play, then back to the prompt
        Phone.run(canvas::showNotify);
        assertEquals(7, MiningCanvas.state);
        Phone.frame();
        assertEquals(9, MiningCanvas.state);
        Phone.frame(); // the prompt shows before the next key
        // In 9 with play active, any key returns to play (7).
        Phone.press(Phone.LEFT);
        assertEquals(7, MiningCanvas.state);
        // the phone pausing the MIDlet does the same
        Phone.run(GameMIDlet.instance::pauseApp);
        assertEquals(9, MiningCanvas.state);
        assertFalse(MiningCanvas.active);
        // 5 reactivates play and fire then leaves the prompt.
        Phone.press(53, Phone.FIRE);
        assertEquals(7, MiningCanvas.state);
    }
}
