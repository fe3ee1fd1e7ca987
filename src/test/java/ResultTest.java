/*
 * Plays seeded rounds until each of three outcomes on leaving the result has been seen. Fire
 * either goes straight on through the curtains (21) to state 1, or leads to the joke screen (29).
 * There, fire goes on to state 1 and back returns to player select. Which way fire leads is
 * checked against the seat that emptied its hand and the landlord.
 */
import java.util.Random;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The keys on the result (phase 3) and on the joke screen (29). */
public class ResultTest {

    /** Plays on, seat 0 passing or leading a single, until the round's result shows. */
    private static void toResult() {
        Phone.waitFor("the result", () -> {
            // Player select comes back after an exit from the result or a back from the joke
            // screen, and fire starts the next round.
            if (MiningCanvas.state == 27) {
                Phone.press(Phone.FIRE);
            } else if (MiningCanvas.state == 14 || MiningCanvas.state == 7 && DoudizhuGame.phase == 1 && Phone.leader() == 0) {
                Phone.press(Phone.FIRE);
            } else if (Phone.humanTurn()) {
                Phone.playHumanTurn();
            }
            return MiningCanvas.state == 7 && DoudizhuGame.phase == 3;
        });
    }

    @Test
    public void exitConfirmAndTheJokeScreenLeadWhereTheResultSays() {
        Phone.startToMainMenu(false);
        // Seed 3 is set before the round starts, so the sequence of results repeats from run to
        // run.
        DoudizhuGame.random = new Random(3);
        Phone.press(Phone.FIRE);
        toResult();
        // exit closes the curtains (21) and returns to player select
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(21, MiningCanvas.state);
        Phone.waitState(27);

        int straight = 0, jokeConfirm = 0, jokeBack = 0;
        // At most 15 rounds are played; the loop ends early once every outcome has been seen.
        for (int round = 0; round < 15 && (straight == 0 || jokeConfirm == 0 || jokeBack == 0); round++) {
            toResult();
            int empty = 0;
            // The first seat with no cards left is the one that went out.
            while (DoudizhuGame.players[empty].handSize != 0) {
                empty++;
            }
            int landlord = Player2.findLandlord();
            Phone.press(Phone.FIRE);
            // For example, seat 2 going out while seat 0 or seat 2 is landlord goes straight on;
            // seat 0 going out, or both seat 0 and the winner being farmers, shows the joke
            // screen.
            if (empty != 0 && (landlord == 0 || landlord == empty)) {
                assertEquals(21, MiningCanvas.state);
                Phone.waitState(1);
                straight++;
                continue;
            }
            assertEquals(29, MiningCanvas.state);
            Phone.frames(3);
            // The first joke screen is left with fire and later ones with back, so both exits get
            // covered.
            if (jokeConfirm == 0) {
                Phone.press(Phone.FIRE);
                assertEquals(21, MiningCanvas.state);
                Phone.waitState(1);
                jokeConfirm++;
            } else {
                Phone.press(Phone.RIGHT_SOFT);
                assertEquals(21, MiningCanvas.state);
                Phone.waitState(27);
                jokeBack++;
            }
        }
        assertTrue(straight > 0 && jokeConfirm > 0 && jokeBack > 0);
    }
}
