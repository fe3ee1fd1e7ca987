/*
 * Checks the rules a round rests on directly on the table of one running MIDlet. It covers pattern
 * recognition from per-rank counts, seat 0's plays judged against the table, a computer seat's
 * lead, the double-joker item, score levels and bid buttons. The table is restored and a new game
 * dealt once for the class. Each test then starts at the main menu (26) and writes hands, the
 * table and static fields itself. Private members are reached by reflection through Phone.
 */
import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The rules a round rests on, on the table of the running MIDlet. */
public class RulesTest {

    private static DoudizhuGame game;

    @BeforeClass
    public static void startTable() {
        Phone.startToMainMenu(false);
        game = Phone.game();
        game.restoreGame(0);
        game.newGame();
    }

    @Before
    public void backToMenu() {
        // Every test starts outside play and dialogs, so a state of 14 afterwards can only come
        // from that test's own play.
        MiningCanvas.setState((byte) 26);
    }

    /** Counts per rank from pairs of {rank, count}. */
    private static byte[] counts(int... rankCount) {
        // The index is the rank 0 to 12; for example, counts(2, 2, 3, 2) means two cards each of
        // ranks 2 and 3.
        byte[] counts = new byte[13];
        for (int i = 0; i < rankCount.length; i += 2) {
            counts[rankCount[i]] = (byte) rankCount[i + 1];
        }
        return counts;
    }

    @Test
    public void recognizePatternNamesEachTypeAndRejectsMixedCards() {
        // Results read {type, rank}: one card gives type 3, two of a rank type 4, three type 6,
        // four type 9.
        assertArrayEquals(new byte[] {3, 7}, game.recognizePattern(counts(7, 1)));
        assertArrayEquals(new byte[] {4, 12}, game.recognizePattern(counts(12, 2)));
        assertArrayEquals(new byte[] {6, 3}, game.recognizePattern(counts(3, 3)));
        assertArrayEquals(new byte[] {9, 0}, game.recognizePattern(counts(0, 4)));
        // Runs add a length, with the highest rank of the run: pairs of 2 to 4 give {5, 4, 3},
        // triples of 5 and 6 give {8, 6, 2}, and singles 0 to 4 give {12, 4, 5}.
        assertArrayEquals(new byte[] {5, 4, 3}, game.recognizePattern(counts(2, 2, 3, 2, 4, 2)));
        assertArrayEquals(new byte[] {8, 6, 2}, game.recognizePattern(counts(5, 3, 6, 3)));
        assertArrayEquals(new byte[] {12, 4, 5}, game.recognizePattern(counts(0, 1, 1, 1, 2, 1, 3, 1, 4, 1)));
        // mixed cards, a run with a gap or a stray card, and runs through ranks 10..12 are no pattern
        assertEquals(0, game.recognizePattern(counts(2, 1, 5, 1))[0]);
        assertEquals(0, game.recognizePattern(counts(2, 2, 3, 2, 5, 2))[0]);
        // Index 4 is written twice with 1, so this is ranks 2, 3 and 4 plus a stray 8.
        assertEquals(0, game.recognizePattern(counts(2, 1, 3, 1, 4, 1, 4, 1, 8, 1))[0]);
        assertEquals(0, game.recognizePattern(counts(9, 1, 10, 1, 11, 1))[0]);
        // A pair next to a single is also rejected.
        assertEquals(0, game.recognizePattern(counts(1, 2, 2, 1))[0]);
    }

    /** Raises cards of these ranks in seat 0's hand (one card each, suit picked by the order) and presses 5. */
    private static Player2 play(byte[] table, int... ranks) {
        Player2 me = DoudizhuGame.players[0];
        me.hand = new byte[20][2];
        int[] used = new int[13];
        for (int i = 0; i < ranks.length; i++) {
            // A card code is rank × 4 plus a suit 0 to 3 taken in order of repeats; for example,
            // ranks 7 and 7 give codes 28 and 29.
            me.hand[i][0] = (byte) (ranks[i] * 4 + used[ranks[i]]++);
            me.hand[i][1] = 1;
        }
        // Code 51 keeps its second byte at 0, so it is never raised and a successful play never
        // empties the hand.
        me.hand[ranks.length][0] = 51; // one more card stays in hand
        me.handSize = (byte) (ranks.length + 1);
        me.selectedCount = 0;
        game.tableCombo = table;
        // lastIndex 1 makes the table another seat's play, so seat 0 must follow it instead of
        // clearing it.
        game.lastIndex = 1;
        // 53 is the 5 key: it plays the raised cards or, with none raised, passes.
        me.onCommand(53);
        return me;
    }

    private static void assertRefused(String dialog) {
        assertEquals(14, MiningCanvas.state);
        assertEquals(dialog, Phone.get(MiningCanvas.class, null, "dialogText"));
        // The state is reset so the next play in the same test starts outside the dialog.
        MiningCanvas.setState((byte) 26);
    }

    @Test
    public void aPlayMustMatchTheTableTypeWithAHigherRankAndRunsTheSameLength() {
        // One 6 on a single 5 is accepted; the raised count holds the card played and the table
        // becomes {3, 6}.
        assertEquals(1, play(new byte[] {3, 5}, 6).selectedCount);
        assertArrayEquals(new byte[] {3, 6}, game.tableCombo);
        // An equal rank, a pair on a single, and a pair run of a different length are each refused
        // with the same dialog.
        play(new byte[] {3, 5}, 5);
        assertRefused("牌型不对!");
        play(new byte[] {3, 5}, 7, 7);
        assertRefused("牌型不对!");
        play(new byte[] {5, 6, 4}, 5, 5, 6, 6, 7, 7);
        assertRefused("牌型不对!");
        // The same three pairs beat a three-pair run of rank 6 with rank 7.
        assertEquals(6, play(new byte[] {5, 6, 3}, 5, 5, 6, 6, 7, 7).selectedCount);
        assertArrayEquals(new byte[] {5, 7, 3}, game.tableCombo);
        // The run 3, 4, 5 beats the single run {12, 4, 3}.
        assertEquals(3, play(new byte[] {12, 4, 3}, 3, 4, 5).selectedCount);
    }

    @Test
    public void wrongPatternAndPassWhileLeadingOpenDialogs() {
        // Ranks 2 and 5 form no pattern, so the lead is refused and all three cards stay in hand.
        Player2 me = play(null, 2, 5);
        assertRefused("牌型不对!");
        assertEquals(3, me.handSize);
        // Leading with nothing raised cannot pass, and it opens a different dialog.
        me = play(null);
        assertRefused("无法过牌");
        assertFalse(me.passed);
        // following, the same key with nothing raised passes
        me = play(new byte[] {3, 5});
        assertTrue(me.passed);
        assertEquals(0, me.selectedCount);
    }

    @Test
    public void aComputerSeatLeadsAHandOfOnlyFourOfAKind() {
        Player2 seat = DoudizhuGame.players[1];
        seat.hand = new byte[20][2];
        for (int i = 0; i < 4; i++) {
            // Codes 20 to 23 are all four cards of rank 5, and the hand holds nothing else.
            seat.hand[i][0] = (byte) (20 + i); // rank 5
        }
        seat.handSize = 4;
        game.tableCombo = null;
        // With an empty table the seat leads, and its whole hand goes as one four-of-a-kind {9,
        // 5}.
        seat.play();
        assertEquals(0, seat.handSize);
        assertArrayEquals(new byte[] {9, 5}, game.tableCombo);
    }

    @Test
    public void theDoubleJokerItemIsKeptWhenTheDeckHoldsNoJokers() {
        // The deck is copied because the check compares its state before and after.
        byte[] deck = ((byte[]) Phone.get(DoudizhuGame.class, null, "deck")).clone();
        DoudizhuGame.possessions[3] = 1;
        // With one item 3 owned and no jokers in the deck, using it must neither spend the item
        // nor change the deck.
        game.useItem(3);
        assertEquals(1, DoudizhuGame.possessions[3]);
        assertArrayEquals(deck, (byte[]) Phone.get(DoudizhuGame.class, null, "deck"));
        DoudizhuGame.possessions[3] = 0;
    }

    @Test
    public void updateLevelThresholds() throws Exception {
        Method update = DoudizhuGame.class.getDeclaredMethod("updateLevel", int.class);
        update.setAccessible(true);
        // These are the scores at which the level rises; for example, 39 gives level 1 and 40
        // gives level 2.
        int[] thresholds = {40, 80, 120, 300, 500, 800, 1600, 3200, 6400, 12800, 25600};
        for (int i = 0; i < thresholds.length; i++) {
            // updateLevel is static, so it is invoked with a null receiver.
            update.invoke(null, thresholds[i] - 1);
            assertEquals(i + 1, ((Byte) Phone.get(DoudizhuGame.class, null, "scoreLevel")).intValue());
            update.invoke(null, thresholds[i]);
            assertEquals(i + 2, ((Byte) Phone.get(DoudizhuGame.class, null, "scoreLevel")).intValue());
        }
    }

    @Test
    public void bidButtonsOfferOnlyBidsAboveTheMaximumAndPass() throws Exception {
        Method load = DoudizhuGame.class.getDeclaredMethod("loadButtons");
        load.setAccessible(true);
        // These are the expected bid values for maxBid 0, 1 and 2: pass (0) first, then every bid
        // above the maximum up to 3.
        int[][] offered = {{0, 1, 2, 3}, {0, 2, 3}, {0, 3}};
        for (int max = 0; max < 3; max++) {
            DoudizhuGame.maxBid = (byte) max;
            load.invoke(game);
            short[][] buttons = (short[][]) Phone.get(DoudizhuGame.class, game, "buttons");
            assertNotNull(buttons);
            int[] values = new int[buttons.length];
            for (int i = 0; i < buttons.length; i++) {
                values[i] = buttons[i][2];
            }
            assertArrayEquals(offered[max], values);
        }
        // The maximum bid is reset to 0 so the tests that follow see the state a new game starts
        // from.
        DoudizhuGame.maxBid = 0;
    }
}
