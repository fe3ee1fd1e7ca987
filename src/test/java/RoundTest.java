/*
 * Plays one seeded round end to end and checks each step against the rules. Each seat is dealt 16
 * cards, seat 0 bids with the second bid button, and the landlord ends with 20 cards. In play,
 * every computer answer must beat the table by the same test that judges seat 0's hints. Seat 0
 * leads a single, asks for a hint with the 0 key and plays it, and passes on its next turn when
 * the hint opens a dialog instead. Counters show each of these happened, and at the end the round
 * scores must sum to zero with seat 0's score saved.
 */
import java.util.Random;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** One round from player select to the result screen. */
public class RoundTest {

    /**
     * Each counter must end above zero, so seed 7 has to lead to every kind of move.
     */
    private int humanBids, humanLeads, hints, humanPasses, computerAnswers;
    /**
     * This is set when the hint key opened a dialog; seat 0's next turn then passes.
     */
    private boolean passNext;

    @Test
    public void oneRoundFromPlayerSelectToTheResult() {
        Phone.startToMainMenu(false);
        Phone.press(Phone.FIRE);
        assertEquals(27, MiningCanvas.state);
        // The seed is set between entering player select and confirming, so the deal that follows
        // is the same on every run.
        DoudizhuGame.random = new Random(7);
        Phone.press(Phone.FIRE);
        Phone.waitState(14);
        // the intro dialog closes with 5
        Phone.waitFor("the intro dialog", () -> {
            Phone.press(Phone.FIRE);
            return MiningCanvas.state == 7;
        });
        DoudizhuGame game = Phone.game();
        Player2[] seats = DoudizhuGame.players;
        Phone.waitFor("the deal", () -> DoudizhuGame.phase == 1);
        for (Player2 seat : seats) {
            assertEquals(16, seat.handSize);
        }

        while (DoudizhuGame.phase == 1) {
            // Seat 0 bids only while it is the one to bid and has neither bid nor passed.
            if (Phone.leader() == 0 && seats[0].bid == 0 && !seats[0].passed) {
                Phone.press(Phone.RIGHT);
                short[][] buttons = (short[][]) Phone.get(DoudizhuGame.class, game, "buttons");
                // The third short of a button is the bid it stands for: index 1 is the second
                // button, or index 0 when only one is offered.
                int bid = buttons[Math.min(1, buttons.length - 1)][2];
                Phone.press(Phone.FIRE);
                assertEquals(bid, seats[0].bid);
                humanBids++;
            }
            Phone.frame();
        }
        assertEquals(2, DoudizhuGame.phase);
        // the landlord took the four kitty cards (the first play may already be on the table)
        int landlord = Player2.findLandlord();
        for (int i = 0; i < seats.length; i++) {
            assertEquals(i == landlord ? 20 : 16, seats[i].handSize + seats[i].selectedCount);
        }

        byte[] table = null;
        int lastPlayer = -1;
        for (int frame = 0; DoudizhuGame.phase == 2; frame++) {
            // The 20000-frame bound makes a stuck round fail instead of hanging.
            assertTrue("round too long", frame < 20000);
            if (MiningCanvas.state == 14) {
                Phone.press(Phone.FIRE);
            } else if (Phone.humanTurn()) {
                playHuman(game, seats[0]);
            }
            Phone.frame();
            // a computer seat answered the table
            if (game.tableCombo != null && game.lastIndex > 0 && table != null && game.lastIndex != lastPlayer) {
                assertTrue("seat " + game.lastIndex + " played " + str(game.tableCombo) + " on " + str(table),
                        beats(game.tableCombo, table));
                computerAnswers++;
            }
            // This frame's table and player are kept for the next frame's comparison.
            table = game.tableCombo;
            lastPlayer = game.lastIndex;
        }
        Phone.waitFor("the result", () -> DoudizhuGame.phase == 3);
        assertTrue(humanBids > 0 && humanLeads > 0 && hints > 0 && humanPasses > 0 && computerAnswers > 0);
        int sum = 0;
        for (Player2 seat : seats) {
            sum += seat.roundScore;
        }
        // Round scores only move points between seats, so they sum to 0.
        assertEquals(0, sum);
        assertEquals(seats[0].score, DoudizhuGame.score0);
        assertEquals(DoudizhuGame.score0, Phone.savedScore());
    }

    /**
     * Makes seat 0's move for this turn: a pass after a failed hint, a single when leading,
     * otherwise the hinted cards. Each path is checked against the hand size, the raised cards or
     * the table.
     */
    private void playHuman(DoudizhuGame game, Player2 me) {
        int before = me.handSize;
        if (passNext) {
            // 5 with nothing raised passes
            passNext = false;
            Phone.press(Phone.FIRE);
            // A pass leaves the hand and the raised count unchanged.
            assertTrue(me.passed && me.selectedCount == 0 && me.handSize == before);
            humanPasses++;
            return;
        }
        if (game.tableCombo == null) {
            // lead the card right of the cursor: a single
            Phone.press(Phone.RIGHT, Phone.UP, Phone.FIRE);
            assertEquals(1, me.selectedCount);
            // The played card leaves the hand and stays counted in selectedCount.
            assertEquals(before - 1, me.handSize);
            humanLeads++;
            return;
        }
        // 48 is the 0 key, the hint; it either raises a combination that beats the table or opens
        // a dialog (14).
        Phone.press(48);
        if (MiningCanvas.state == 14) {
            passNext = true; // nothing beats the table
            return;
        }
        byte[] counts = new byte[13];
        for (int i = 0; i < me.handSize; i++) {
            // The second byte is 1 for a raised card, so these are per-rank counts of the cards
            // the hint raised.
            counts[DoudizhuGame.cardRank(me.hand[i][0])] += me.hand[i][1];
        }
        byte[] hint = game.recognizePattern(counts);
        assertTrue("hint " + str(hint) + " on " + str(game.tableCombo), beats(hint, game.tableCombo));
        hints++;
        Phone.press(Phone.FIRE);
        // Fire plays exactly the hinted combination.
        assertArrayEquals(hint, game.tableCombo);
    }

    /** Same type and a higher rank; runs also of equal length. */
    static boolean beats(byte[] combo, byte[] table) {
        assertNotNull(combo);
        // The first byte is the type, the second the rank and the third a run's length, and type 0
        // never beats. For example, {5, 7, 3} beats {5, 6, 3}, but nothing beats {5, 6, 4} with a
        // length of 3.
        return combo[0] != 0 && combo[0] == table[0] && combo[1] > table[1]
                && (combo.length < 3 || table.length < 3 || combo[2] == table[2]);
    }

    private static String str(byte[] b) {
        return java.util.Arrays.toString(b);
    }
}
