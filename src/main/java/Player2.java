/*
 * Represents one seat of a three- or four-player card game: its hand of card codes with per-card
 * selection flags, where its hand and last play are placed on screen, its character's skill, and a
 * short reaction animation. Seat 0 is skipped by the AI entry points and left to key input through
 * onCommand, while the other seats bid in decideAction and play in play. Both judge a hand by how
 * many greedy plays searchMoves needs to empty it. Hands are handled as per-rank count arrays and
 * plays as small byte arrays of type, top rank and length, a format that buildCountArray,
 * removeCombo, findCombo and enumerateCombos all share. Each play writes the new table combo and
 * last seat into the shared game object and adds its cards to the static tally that isSafeCombo
 * reads. The constructor reads DoudizhuGame.playerCount, and layout and search read this class's
 * playerCount and tally, so all three must be set first.
 */
import javax.microedition.lcdui.Canvas;

public final class Player2 {
    /**
     * teamMode 0 marks the seat that findLandlord returns; chooseCards gives values 1, 2 and 3
     * their own lead and follow rules.
     */
    byte seatIndex, teamMode;
    /**
     * Set once this seat has played or passed in the current round; skill 4 clears it on the seat
     * whose play it takes over.
     */
    boolean passed;
    /**
     * characterType indexes phraseTable, offsetTable, animationTable and iconIds, while
     * characterId indexes characterNames and, at 12, makes play roll a random action.
     */
    byte characterType, characterId;
    /**
     * An AI seat holding this flag passes its next turn and clears it; while it is set, the human
     * seat's play, hint and skill keys only show a dialog, and passing still works.
     */
    boolean stunned;
    boolean locked = false;
    boolean actedThisTurn;
    /**
     * Rises by chargeRate whenever another seat beats this seat's table play outside quick play,
     * and is capped at 4. Only a full 4 lets the star key fire the skill, and useSkill drops it
     * back to 0.
     */
    byte skillCharge;
    /**
     * Raised to 2 for character id 112, so that seat reaches a full charge in two beaten plays
     * instead of four.
     */
    byte chargeRate = 1;
    static String[] characterNames
            = {"洛洛", "老赵", "宝林", "群群", "德刚", "芙蓉", "彪哥", "星星", "黎叔", "小沈", "阿财", "高进"};


    /**
     * Rows are indexed by characterType. Column 0 is shown on a lead above rank 7, column 1 when
     * beating a play above rank 7, and column 2 by the seat whose play above rank 7 was beaten.
     */
    private static String[][] phraseTable = {
        {"额出这!", "来 耍一哈 ", "刚活适 ", "老将出马，一个顶俩"},
        {"额出这!", "谢咧~~~", "打牌揍是震简单", "管上!"}, {"额出这!", "啥也不说了,咣咣的！", "俺胡汉山又回来了！", "饿都木咧~"},
        {"额出这!", "管上!", "谁要管上,额跟他木完!", "咦！简单很？"},
        {"额出这!", "一夫当关，万夫莫开！", "包说咧 赶紧！", "这，看地懂不?"},
        {"额出这!", "额来压一哈", "哎呀哈列 ", "包说咧，揍它咧！"},
        {"额出这!", "管上!", "么用，你娃不行", "你耍不过额"}, {"额出这!", "哎呀哎呀 ", "从额这过还能让你娃刨咧", "打牌揍是震简单"},
        {"额出这!", "么用， 你娃不行", "再出这还弄你", "来,让你管一哈"},
        {"额出这!", "哎呀哈列 ", "包急!额还要腻!", "打牌揍是震简单"},
        {"额出这!", " 先打后接，接个香香!", "你蛤着呢得是？", "到你咧!"},
        {"额出这!", "洒嘛,么劲咂咧,日褒人捏麽", "我还要!再说就是尿!是尿我也要!",
            "暗石绿，暗石竹，暗石透春绿，暗石透春竹。"}

    };

    /**
     * Counts this seat's plays; both play and the human play path add one per play, and passes do
     * not.
     */
    byte turnCount = 0;
    byte dealtCount;
    /**
     * Each slot holds a card code in [0] and a selection flag in [1], where 1 means selected. Live
     * cards sit in slots 0 to handSize-1. During a play, -1 marks a slot that has been emptied but
     * not yet compacted.
     */
    byte[][] hand = new byte[20][2];
    byte handSize;
    /**
     * Holds the cards this seat last put on the table, sorted after each play. selectedCount is
     * their number; a pass sets it to 0, and skill 4 fills it from another seat's play.
     */
    byte[] selectedCards = new byte[20];
    byte selectedCount;
    int bid = 0;
    int slideStep = 0;
    int slideMode, nextSlideMode, nextPanelMode, panelMode;
    /**
     * Set by layoutHand and layoutDiscard from the seat's screen position: handX/handY and
     * handStepX/handStepY place the hand, overflowX/overflowY a second hand row, and
     * discardX/discardY, discardStep and secondRowX/secondRowY the last play.
     */
    int score, roundScore, handX, handY, handStepX, handStepY, overflowX, overflowY, discardX, discardY, discardStep, secondRowX, secondRowY;

    private DoudizhuGame game;

    /**
     * Selects the seatRules row (playerCount - 3) and turns on straights in findCombo and the
     * three-player rules in chooseCards.
     */
    static byte playerCount;
    /**
     * Per-rank total of every card played by any seat, grown by accumulateTally; it is shared by
     * all seats and must be allocated before the first play.
     */
    static byte[] tally;


    /**
     * Maps a seat index to one of four screen positions, with row 0 used for three players and row
     * 1 for four. Seat 0 always lands at position 0. With three players, seats 1 and 2 land at
     * positions 3 and 1. A seat at position 1 is drawn mirrored.
     */
    static byte[][] seatRules = {{0, 3, 1, 2}, {0, 3, 2, 1}};
    /**
     * searchMoves adds to this counter. countMoves, decideAction, chooseCards and enumerateCombos
     * reset it before a search, so calling any of them, or isSafeCombo, overwrites a count a
     * caller still holds here.
     */
    private int searchCount = 0;
    /**
     * Index into hand moved by the left and right keys. It wraps within 0 to handSize-1 and is
     * reset to 0 after a human play.
     */
    int cursor = 0;

    /**
     * Ids 110 to 112 all become character type 0, and 112 also doubles chargeRate; any other id is
     * used as the type directly. The mirror flag is chosen from the DoudizhuGame.playerCount row
     * of seatRules, so that count must be 3 or 4 before any seat is built.
     */
    public Player2(DoudizhuGame game, int seat, int characterArg) {
        this.game = game;
        seatIndex = (byte) seat;
        this.characterId = (byte) characterArg;

        switch (this.characterId) {
            case 110:
                characterType = 0;
                break;
            case 111:
                characterType = 0;
                break;
            case 112:
                this.chargeRate = 2;
                characterType = 0;
                break;
            default:
                characterType = (byte) characterArg;
                break;
        }
        if (seatRules[DoudizhuGame.playerCount - 3][this.seatIndex] == 1) {
            this.mirrored = true;
        }
    }

    /**
     * Positions the hand for count cards. For every seat except 0 the count is capped at 16 first,
     * so a long AI hand keeps the same footprint. Positions 0 and 2 only move along x and leave
     * handStepY at its previous value.
     */
    public final void layoutHand(int count) {
        if (seatIndex != 0) {
            count = (byte) Math.min(16, count);
        }
        switch (seatRules[playerCount - 3][seatIndex]) {
            case 0:
                // A row of n cards spans 20 + (n-1)*10 pixels and is centred on x 120. For
                // example, 17 cards give 120 - (20 + 160)/2 = 30.
                this.handX = 120 - (20 + (Math.min(20, count) - 1) * 10) / 2;
                this.handY = 289;
                this.handStepX = 10;
                // More than 20 cards are only possible at seat 0. The extra cards go in a row 14
                // pixels higher, pushed left from 225 as the count grows. For example, 23 cards
                // give overflowX 225 - 20 - 20 = 185.
                if (count > 20) {
                    this.overflowX = 225 - (count - 20 - 1) * 10 - 20;
                    this.overflowY = this.handY - 14;
                    return;
                }
                return;
            case 1:
                // Positions 1 and 3 fan the hand diagonally, with the start shifted back half the
                // count so the fan centres on its anchor. For example, 16 cards at position 1 give
                // handX 26 - 8*(-2) = 42 and handY 225 - 24 = 201.
                this.handStepX = -2;
                this.handStepY = 3;
                this.handX = 26 - count / 2 * this.handStepX;
                this.handY = 225 - count / 2 * this.handStepY;
                return;
            case 2:
                this.handStepX = 4;
                this.handX = 113 - count / 2 * this.handStepX;
                this.handY = 176;
                return;
            case 3:
                this.handStepX = 2;
                this.handStepY = 3;
                this.handX = 182 - count / 2 * this.handStepX;
                this.handY = 225 - count / 2 * this.handStepY;
                return;
        }
    }

    /**
     * Places the last play for count cards, with one row holding at most 17. Positions 0 and 2
     * centre the row on x 120, position 1 starts it at x 40, and position 3 ends it at x 186. For
     * example, 5 cards at position 3 give 186 - (20 + 40) = 126.
     */
    private void layoutDiscard(int count) {
        byte shown = (byte) Math.min(17, count);
        switch (seatRules[playerCount - 3][this.seatIndex]) {
            case 0:
                this.discardX = 120 - (20 + (shown - 1) * 10) / 2;
                this.discardY = 245;
                this.discardStep = 10;
                break;
            case 1:
                this.discardX = 40;
                this.discardY = 201;
                this.discardStep = 10;
                break;
            case 2:
                this.discardX = 120 - (20 + (shown - 1) * 10) / 2;
                this.discardY = 189;
                this.discardStep = 10;
                break;
            case 3:
                this.discardX = 186 - (20 + (shown - 1) * 10);
                this.discardY = 233;
                this.discardStep = 10;
                break;
        }
        // Beyond 17 cards a second row starts at the same x, 11 pixels lower.
        if (count > 17) {
            this.secondRowX = this.discardX;
            this.secondRowY = this.discardY + 11;
        }
    }

    /**
     * Runs one AI turn. The seat chooses a combo with chooseCards, moves those cards from its hand
     * to selectedCards, and publishes the new table combo and last seat before advancing the turn.
     * When chooseCards returns null the seat passes. Seat 0 returns at once, leaving its turn to
     * onCommand.
     */
    public final void play() {
        try {
            if (this.seatIndex == 0) {
                return;
            }

            // A stunned AI seat spends this turn passing, and the flag clears so that only one
            // turn is lost.
            if (this.stunned) {
                this.stunned = false;
                passTurn();
                this.game.advanceTurn();
                return;
            }
            // For character id 12, (nextInt() >>> 1) drops the sign bit, so % 8 gives 0 to 7 and
            // the action is 1 to 8; every other id uses its characterType.
            int action = this.characterId == 12
                    ? ((DoudizhuGame.random.nextInt() >>> 1) % 8) + 1 : this.characterType;
            this.actedThisTurn = true;
            if (this.actedThisTurn) {
                try {
                    // Copies the live card codes into a plain array, because countRanks takes
                    // codes, not the two-column hand slots.
                    byte[] cards = new byte[this.handSize];
                    for (int i = 0; i < this.handSize; i++) {
                        cards[i] = this.hand[i][0];
                    }
                    byte[] combo;
                    if ((combo = this.chooseCards(DoudizhuGame.countRanks(cards, this.handSize))) != null) {
                        // tableCombo null means this player leads. Bomb, pair run and triple run leads
                        // get a tip, and other leads above rank 7 get the character's first
                        // phrase.
                        if (this.game.tableCombo == null) {
                            switch (combo[0]) {
                                case 2:
                                    DoudizhuGame.showTip("扔个炸弹玩玩", this);
                                    break;
                                case 5:
                                    DoudizhuGame.showTip("双顺！", this);
                                    break;
                                case 8:
                                    DoudizhuGame.showTip("三顺！", this);
                                    break;
                                default:
                                    if (combo[1] > 7) {
                                        DoudizhuGame.showTip(phraseTable[this.characterType][0], this);
                                    }
                                    break;
                            }
                        } else {
                            // When beating another seat's play, the reaction animation (this seat
                            // in state 1, the beaten seat in state 2) and the beaten seat's phrase
                            // appear only when this seat is the landlord or the beaten seat is.
                            if (combo[1] > 7) {
                                DoudizhuGame.showTip(phraseTable[this.characterType][1], this);
                            }
                            if (this.teamMode == 0) {
                                setState(1);
                                DoudizhuGame.players[this.game.lastIndex]
                                        .setState(2);
                                if (this.game.tableCombo[1] > 7) {
                                    DoudizhuGame.showTip(phraseTable[DoudizhuGame.players[this.game.lastIndex].characterType][2],
                                            DoudizhuGame.players[this.game.lastIndex]);
                                }
                            } else if (this.game.lastIndex == findLandlord()) {
                                setState(1);
                                DoudizhuGame.players[this.game.lastIndex]
                                        .setState(2);
                                if (this.game.tableCombo[1] > 7) {
                                    DoudizhuGame.showTip(phraseTable[DoudizhuGame.players[this.game.lastIndex].characterType][2],
                                            DoudizhuGame.players[this.game.lastIndex]);
                                }
                            }
                            // The beaten seat gains charge whatever its team. For example, a
                            // chargeRate of 2 takes a charge of 3 to 5, which the cap cuts back to
                            // 4.
                            if (!MiningCanvas.quickPlay) {
                                DoudizhuGame.players[this.game.lastIndex].skillCharge
                                        += DoudizhuGame.players[this.game.lastIndex].chargeRate;
                                if (DoudizhuGame.players[this.game.lastIndex].skillCharge > 4) {
                                    DoudizhuGame.players[this.game.lastIndex].skillCharge = 4;
                                }
                            }
                        }

                        // Turns the chosen combo back into per-rank counts. Then, walking the hand
                        // in slot order, it pulls out one card for each copy still needed of its
                        // rank and marks each emptied slot -1.
                        byte[] counts = buildCountArray(combo);
                        accumulateTally(counts);
                        this.turnCount += 1;
                        this.selectedCount = 0;
                        for (int i = 0; i < this.handSize; i++) {
                            for (int rank = 0; rank < counts.length; rank++) {
                                if (counts[rank] > 0 && DoudizhuGame.cardRank(this.hand[i][0]) == rank) {
                                    this.selectedCards[this.selectedCount] = this.hand[i][0];
                                    this.selectedCount += 1;
                                    this.hand[i][0] = -1;
                                    counts[rank]--;
                                }
                            }
                        }
                        // Bubbles every remaining card left over the -1 slots so the hand stays
                        // packed at the front. For example, [-1, 9, -1, 4] becomes [9, 4, -1, -1].
                        for (int i = 0; i < this.handSize; i++) {
                            if (i > 0) {
                                for (int slot = i; slot > 0 && this.hand[slot - 1][0] == -1; slot--) {
                                    this.hand[slot - 1][0] = this.hand[slot][0];
                                    this.hand[slot][0] = -1;
                                }
                            }
                        }
                        this.handSize = (byte) (this.handSize - this.selectedCount);
                        // The table combo is recognized again from the cards actually pulled out,
                        // rather than copied from the AI's combo array.
                        this.game.tableCombo = this.game.recognizePattern(DoudizhuGame.countRanks(this.selectedCards, this.selectedCount));

                        this.selectedCards = DoudizhuGame.sortHand(this.selectedCards, this.selectedCount);
                        this.layoutHand(this.handSize);
                        this.layoutDiscard(this.selectedCount);
                        this.passed = true;
                        this.game.setLastIndex(this.seatIndex);
                        this.game.sortCards(this);
                    } else {
                        passTurn();
                    }
                } catch (Exception ex) {
                    System.out.println("----cpuPlay" + ex);
                }
                this.game.advanceTurn();
                return;
            }
            useSkill(action, this.teamMode == 0 ? 0 : findLandlord());
            if (action == 4) {
                this.game.advanceTurn();
            }
            this.actedThisTurn = true;
            return;
        } catch (Exception ex) {
            System.out.println("----->play" + ex);
            return;
        }
    }

    /**
     * Expands a combo into per-rank card counts. A combo is {type, rank, extra}. Type 3 is a
     * single, 4 a pair, 6 a triple, 9 four of a kind, 2 a bomb whose extra is its card count, and
     * 5, 8 and 12 are pair runs, triple runs and straights whose extra is the length. Run ranks go
     * down from the top rank, so {5, 6, 3} yields pairs at ranks 4, 5 and 6. Unknown types give
     * all zeros.
     */
    private static byte[] buildCountArray(byte[] combo) {
        byte[] counts = new byte[13];
        switch (combo[0]) {
            case 2:
                counts[combo[1]] = combo[2];
                break;
            case 3:
                counts[combo[1]] = 1;
                break;
            case 4:
                counts[combo[1]] = 2;
                break;
            case 5:
                for (int rank = combo[1]; rank > combo[1] - combo[2]; rank--) {
                    counts[rank] = 2;
                }
                break;
            case 6:
                counts[combo[1]] = 3;
                break;
            case 8:
                for (int rank = combo[1]; rank > combo[1] - combo[2]; rank--) {
                    counts[rank] = 3;
                }
                break;
            case 9:
                counts[combo[1]] = 4;
                break;
            case 12:
                for (int rank = combo[1]; rank > combo[1] - combo[2]; rank--) {
                    counts[rank] = 1;
                }
                break;
        }
        return counts;
    }

    /**
     * Counts into searchCount how many greedy findCombo plays empty the counts, recursing on what
     * each play leaves. Callers must zero searchCount first. For example, a pair of rank 2 with
     * singles 5 and 7 peels a pair, then two singles, giving 3.
     */
    private void searchMoves(byte[] counts) {
        byte[] combo;
        if ((combo = findCombo(counts)) == null) {
            return;
        }
        this.searchCount++;
        searchMoves(removeCombo(counts, combo));
    }

    /**
     * This greedily picks one combo from a per-rank count array. The priority order is: straight
     * (three players only), triple run, pair run, triple, pair, single, four of a kind, with
     * lowest ranks first for the last four.
     */
    private byte[] findCombo(byte[] counts) {
        // Straights are only sought with three players. Across ranks 0 to 9, a rank extends the
        // run if it holds one card, or two cards that are not part of three consecutive pairs, so
        // possible pair runs stay intact. A rank that does not extend the run restarts it if it is
        // at most 2 long. Otherwise the scan stops, and the run is returned with its top rank if
        // it is at least 3 long. For example, counts 1, 1, 2, 1, 0 from rank 0 give {12, 3, 4}.
        if (playerCount == 3) {
            byte runRank = 0;
            byte runLength = 0;
            for (int rank = 0; rank < 10; rank++) {
                int ok;
                if (counts[rank] == 1) {
                    ok = 1;
                } else if (counts[rank] != 2) {
                    ok = 0;
                } else {
                    switch (rank) {
                        case 0:
                            ok = (counts[1] == 2 && counts[2] == 2) ? 0 : 1;
                            break;
                        case 1:
                            ok = ((counts[2] == 2 && counts[3] == 2) || (counts[0] == 2 && counts[2] == 2)) ? 0 : 1;
                            break;
                        case 8:
                            ok = ((counts[7] == 2 && counts[9] == 2) || (counts[6] == 2 && counts[7] == 2)) ? 0 : 1;
                            break;
                        case 9:
                            ok = (counts[7] == 2 && counts[8] == 2) ? 0 : 1;
                            break;
                        case 10:
                        case 11:
                        case 12:
                        case 13:
                        case 14:
                            ok = 0;
                            break;
                        default:
                            ok = ((counts[rank - 1] == 2 && counts[rank - 2] == 2)
                                    || (counts[rank - 1] == 2 && counts[rank + 1] == 2)
                                    || (counts[rank + 1] == 2 && counts[rank + 2] == 2)) ? 0 : 1;
                            break;
                    }
                }
                if (ok == 0) {
                    if (runLength <= 2) {
                        if (runLength > 0) {
                            runLength = 0;
                        }
                        continue;
                    } else {
                        break;
                    }
                }
                runRank = (byte) rank;
                runLength++;
            }
            byte[] straight;
            if ((straight = runLength < 3 ? null : new byte[]{12, runRank, runLength}) != null) {
                return straight;
            }
        }
        byte runRank = 0;
        byte runLength = 0;
        // A triple run needs at least two consecutive ranks from 0 to 9 that hold exactly three
        // cards. The first such run ends the scan, so counts of 3 at ranks 3 and 4 followed by 1
        // at rank 5 give {8, 4, 2}.
        for (int i = 0; i < 10; i++) {
            if (counts[i] == 3) {
                runRank = (byte) i;
                runLength++;
            } else {
                if (runLength > 1) {
                    break;
                }
                runLength = 0;
            }
        }

        byte[] airplane;
        if ((airplane = runLength <= 1 ? null : new byte[]{8, runRank, runLength}) != null) {
            return airplane;
        }

        byte pairRank = 0;
        byte pairLength = 0;

        // A pair run needs three or more consecutive ranks from 0 to 9 holding exactly two cards;
        // the first such run ends the scan.
        for (int i = 0; i < 10; i++) {
            if (counts[i] == 2) {
                pairRank = (byte) i;
                pairLength++;
            } else {
                if (pairLength > 2) {
                    break;
                }
                if (pairLength > 0) {
                    pairLength = 0;
                }
            }
        }

        byte[] pairRun;
        if ((pairRun = pairLength < 3 ? null : new byte[]{5, pairRank, pairLength}) != null) {
            return pairRun;
        }

        // Unlike the runs, the single-rank searches below cover every rank in the array, including
        // those above 9.
        byte[] tripleCombo = null;
        for (int i = 0; i < counts.length; i++) {
            if (counts[i] == 3) {
                tripleCombo = new byte[]{6, (byte) i};
                break;
            }
        }
        if (tripleCombo != null) {
            return tripleCombo;
        }
        byte[] pairCombo = null;
        for (int i = 0; i < counts.length; i++) {
            if (counts[i] == 2) {
                pairCombo = new byte[]{4, (byte) i};
                break;
            }
        }
        if (pairCombo != null) {
            return pairCombo;
        }
        byte[] singleCombo = null;
        for (int i = 0; i < counts.length; i++) {
            if (counts[i] == 1) {
                singleCombo = new byte[]{3, (byte) i};
                break;
            }
        }
        if (singleCombo != null) {
            return singleCombo;
        }
        for (int i = 0; i < counts.length; i++) {
            if (counts[i] == 4) {
                return new byte[]{9, (byte) i};
            }
        }
        return null;
    }

    /**
     * Works on a copy, so the caller's counts are never changed. A null combo returns that plain
     * copy, which chooseCards uses to clone a hand.
     */
    private static byte[] removeCombo(byte[] counts, byte[] combo) {
        byte[] remaining = new byte[counts.length];
        for (int i = 0; i < counts.length; i++) {
            remaining[i] = counts[i];
        }
        if (combo == null) {
            return remaining;
        }
        switch (combo[0]) {
            case 2:
                remaining[combo[1]] = (byte) (remaining[combo[1]] - combo[2]);
                break;
            case 3:
                remaining[combo[1]]--;
                break;
            case 4:
                remaining[combo[1]] = (byte) (remaining[combo[1]] - 2);
                break;
            case 5:
                for (int rank = combo[1]; rank > combo[1] - combo[2]; rank--) {
                    remaining[rank] = (byte) (remaining[rank] - 2);
                }
                break;
            case 6:
                remaining[combo[1]] = (byte) (remaining[combo[1]] - 3);
                break;
            case 8:
                for (int rank = combo[1]; rank > combo[1] - combo[2]; rank--) {
                    remaining[rank] = (byte) (remaining[rank] - 3);
                }
                break;
            case 9:
                remaining[combo[1]] = (byte) (remaining[combo[1]] - 4);
                break;
            case 12:
                for (int rank = combo[1]; rank > combo[1] - combo[2]; rank--) {
                    remaining[rank]--;
                }
                break;
        }
        return remaining;
    }

    /**
     * This handles one key for the human seat. Each negative code shares a branch with one
     * digit.
     */
    public final void onCommand(int command) {
        // Each case returns after its action, and unknown codes do nothing.
        switch (command) {
            case -7:
                DoudizhuGame.setPhase((byte) 6);
                return;
            case -6:
                MiningCanvas.setState((byte) 16);
                return;
            case -5:
            case Canvas.KEY_NUM5: {
                // With nothing selected, the play key acts as a pass, but only while a table combo
                // is waiting to be beaten; a leading seat gets a dialog instead.
                if (noneSelected()) {
                    if (this.game.tableCombo != null) {
                        this.passed = true;
                        this.selectedCount = 0;
                        DoudizhuGame.clearSelection(this);
                        this.game.advanceTurn();
                        return;
                    }
                    MiningCanvas.startDialog("无法过牌", this.characterType);
                    return;
                }
                if (this.stunned) {
                    MiningCanvas.startDialog("异常状态下只能过牌", this.characterType);
                    return;
                }
                // Zeroing selectedCount here lets the check after the block show the wrong-pattern
                // dialog whenever validation rejects the selection.
                this.selectedCount = 0;
                // Adds each slot's selection flag to the count for that slot's rank, so the array
                // ends up counting selected cards only.
                byte[] counts = new byte[13];
                for (int i = 0; i < this.hand.length; i++) {
                    counts[DoudizhuGame.cardRank(this.hand[i][0])]
                            = (byte) (counts[DoudizhuGame.cardRank(this.hand[i][0])]
                            + this.hand[i][1]);
                }
                byte[] combo
                        = this.game.recognizePattern(counts);

                // Leaving through break validate skips the play, while leaving the beatsLast
                // switch goes on to play. A lead accepts any recognized type, meaning any type
                // that is not 0. Against a bomb, only a bomb with more cards, or as many cards at
                // a higher rank, wins. Against anything else, any bomb wins; runs need the same
                // type and length with a higher top rank, and other types need the same type and a
                // higher rank. For example, {5, 6, 3} beats {5, 5, 3} but not {5, 5, 4}.
                validate:
                {
                    if (this.game.tableCombo == null) {
                        if (combo[0] == 0) {
                            break validate;
                        }
                    } else {
                        beatsLast:
                        switch (this.game.tableCombo[0]) {
                            case 2:
                                switch (combo[0]) {
                                    case 2:
                                        if (combo[2] >= this.game.tableCombo[2] && (combo[2] != this.game.tableCombo[2] || combo[1] > this.game.tableCombo[1])) {
                                            break beatsLast;
                                        }
                                        break validate;
                                    default:
                                        break validate;
                                }
                            default:
                                switch (combo[0]) {
                                    case 2:
                                        break beatsLast;
                                    case 5:
                                    case 8:
                                    case 12:
                                        if (combo[0] == this.game.tableCombo[0] && combo[2] == this.game.tableCombo[2] && combo[1] > this.game.tableCombo[1]) {
                                            break beatsLast;
                                        }
                                        break validate;
                                    default:
                                        if (combo[0] == this.game.tableCombo[0] && combo[1] > this.game.tableCombo[1]) {
                                            break beatsLast;
                                        }
                                        break validate;
                                }
                        }
                    }

                    // In a single pass, selected cards move to selectedCards and lose their flag,
                    // while unselected cards bubble left over the -1 slots this leaves behind.
                    for (int i = 0; i < this.hand.length; i++) {
                        if (this.hand[i][1] == 1) {
                            this.selectedCards[this.selectedCount] = this.hand[i][0];
                            this.hand[i][0] = -1;
                            this.hand[i][1] = 0;
                            this.selectedCount++;
                        } else if (i > 0) {
                            for (int slot = i; slot > 0 && this.hand[slot - 1][0] == -1; slot--) {
                                this.hand[slot - 1][0] = this.hand[slot][0];
                                this.hand[slot][0] = -1;
                            }
                        }
                    }
                    // Unlike play, this gives no reaction to the human seat itself: only the
                    // beaten seat's animation, phrase and charge gain follow the same landlord
                    // rule.
                    if (this.game.tableCombo != null) {
                        if (this.teamMode == 0) {
                            DoudizhuGame.players[this.game.lastIndex]
                                    .setState(2);
                            if (this.game.tableCombo[1] > 7) {
                                DoudizhuGame.showTip(phraseTable[DoudizhuGame.players[this.game.lastIndex].characterType][2],
                                        DoudizhuGame.players[this.game.lastIndex]);
                            }
                        } else if (this.game.lastIndex == findLandlord()) {
                            DoudizhuGame.players[this.game.lastIndex]
                                    .setState(2);
                            if (this.game.tableCombo[1] > 7) {
                                DoudizhuGame.showTip(phraseTable[DoudizhuGame.players[this.game.lastIndex].characterType][2],
                                        DoudizhuGame.players[this.game.lastIndex]);
                            }
                        }
                        if (!MiningCanvas.quickPlay) {
                            DoudizhuGame.players[this.game.lastIndex].skillCharge
                                    += DoudizhuGame.players[this.game.lastIndex].chargeRate;
                            if (DoudizhuGame.players[this.game.lastIndex].skillCharge > 4) {
                                DoudizhuGame.players[this.game.lastIndex].skillCharge = 4;
                            }
                        }
                    }
                    // A bomb also reports last action 5 to the game.
                    this.game.tableCombo
                            = this.game.recognizePattern(counts);
                    switch (this.game.tableCombo[0]) {
                        case 2:
                            this.game.setLastAction(5);
                            break;
                        default:
                            break;
                    }
                    this.selectedCards = DoudizhuGame.sortHand(this.selectedCards, this.selectedCount);
                    // The bookkeeping matches play, except that advanceTurn runs here before
                    // sortCards.
                    this.handSize = (byte) (this.handSize
                            - this.selectedCount);
                    this.layoutHand(this.handSize);
                    this.layoutDiscard(this.selectedCount);
                    this.passed = true;
                    accumulateTally(counts);
                    this.game.setLastIndex(this.seatIndex);
                    this.game.advanceTurn();
                    this.game.sortCards(this);
                    this.cursor = 0;
                    this.turnCount++;
                }
                if (this.selectedCount == 0) {
                    MiningCanvas.startDialog("牌型不对!", this.characterType);
                    return;
                }
                return;
            }
            case -4:
            // The cursor wraps in both directions. With 10 cards, moving right from 9 goes to 0,
            // and moving left from 0 goes to 9.
            case Canvas.KEY_NUM6: {
                this.cursor++;
                if (this.cursor >= this.handSize) {
                    this.cursor = 0;
                    return;
                }
                return;
            }
            case -3:
            case Canvas.KEY_NUM4: {
                this.cursor--;
                if (this.cursor < 0) {
                    this.cursor = this.handSize - 1;
                    return;
                }
                return;
            }
            case -2:
            case Canvas.KEY_NUM8: {
                // The down key clears the selection flag under the cursor, and the up key sets it.
                this.hand[this.cursor][1] = 0;
                return;
            }
            case -1:
            case Canvas.KEY_NUM2: {
                this.hand[this.cursor][1] = 1;
                return;
            }
            // The skill fires only outside quick play, with a full charge and while not stunned.
            // Types 1, 7 and 9 fire at once without a target seat. Type 4 needs a play on the
            // table, takes it over and ends the turn. Type 0 reports that it has no skill, and
            // other types do nothing from this key.
            case Canvas.KEY_STAR: {
                if (MiningCanvas.quickPlay) {
                    return;
                }
                if (this.skillCharge < 4) {
                    return;
                }
                if (this.stunned) {
                    MiningCanvas.startDialog("异常状态下只能过牌", this.characterType);
                    return;
                }
                switch (this.characterType) {
                    case 1:
                    case 7:
                    case 9:
                        useSkill(this.characterType, -1);
                        this.skillCharge = 0;
                        return;
                    case 0:
                        MiningCanvas.startDialog(characterNames[this.characterId] + "：无技能使用", this.characterType);
                        return;
                    case 4:
                        if (this.game.lastIndex == -1) {
                            MiningCanvas.startDialog(characterNames[this.characterId] + "：此技能不能于出牌时使用", this.characterType);
                            return;
                        }
                        useSkill(this.characterType, -1);
                        DoudizhuGame.clearSelection(this);
                        this.game.advanceTurn();
                        this.skillCharge = 0;
                        return;
                    default:
                        return;
                }

            }
            // The hint key works only while following a play.
            case Canvas.KEY_NUM0: {
                if (this.game.tableCombo == null) {
                    return;
                }
                if (this.stunned) {
                    MiningCanvas.startDialog("异常状态下只能过牌", this.characterType);
                    return;
                }
                // With nothing selected, select the cards the AI would play
                if (noneSelected()) {
                    byte[] cards = new byte[this.handSize];
                    for (int i = 0; i < this.handSize; i++) {
                        cards[i] = this.hand[i][0];
                    }
                    byte[] combo;
                    if ((combo = this.chooseCards(DoudizhuGame.countRanks(cards, this.handSize))) == null) {
                        MiningCanvas.startDialog("得饶人处且饶人!", this.characterType);
                        return;
                    }
                    // Marks one hand slot for each copy the AI combo needs, in slot order, so the
                    // play key can then submit exactly that combo.
                    byte[] counts = buildCountArray(combo);
                    for (int i = 0; i < this.handSize; i++) {
                        for (int rank = 0; rank < counts.length; rank++) {
                            if (counts[rank] > 0 && DoudizhuGame.cardRank(this.hand[i][0]) == rank) {
                                this.hand[i][1] = 1;
                                counts[rank]--;
                            }
                        }
                    }
                    return;
                }
                // With cards already selected, a second press of the hint key clears the
                // selection.
                DoudizhuGame.clearSelection(this);
                return;
            }
            default:
                break;
        }
    }

    /**
     * Only live slots are checked, so stale flags at or beyond handSize are ignored.
     */
    private boolean noneSelected() {
        for (int i = 0; i < this.handSize; i++) {
            if (this.hand[i][1] == 1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Clamps percent to 0 to 100. The draw (nextInt() >>> 1) % 100 lies in 0 to 99, so
     * rollChance(50) succeeds on draws 0 to 49.
     */
    private static boolean rollChance(int percent) {
        if (percent > 100) {
            percent = 100;
        }
        if (percent < 0) {
            percent = 0;
        }
        if (((DoudizhuGame.random.nextInt() >>> 1) % 100) < percent) {
            return true;
        }
        return false;
    }

    /**
     * Places one AI bid through game.bid. With three players, the bid depends on how many greedy
     * plays the hand needs and on the current maxBid. With four players, it is a 25% chance of
     * raising by one and otherwise 0.
     */
    public final void decideAction() {
        if (this.seatIndex == 0) {
            return;
        }
        byte[] cards = new byte[this.handSize];
        for (int i = 0; i < this.handSize; i++) {
            cards[i] = this.hand[i][0];
        }
        byte[] sorted = DoudizhuGame.countRanks(cards, this.handSize);
        // Fewer than 7 plays bids 3. From 7 to 9 plays, the seat bids 2, or flips a coin between 3
        // and 0 when maxBid is already 2. From 10 to 13 plays, it bids 1 over a maxBid of 0, flips
        // between 2 and 0 over a maxBid of 1, and otherwise bids 0. At 14 or more it bids 0. For
        // example, 8 plays with maxBid 1 bids 2.
        if (playerCount == 3) {
            this.searchCount = 0;
            searchMoves(sorted);
            if (this.searchCount < 7) {
                this.game.bid(this.seatIndex, 3);
                return;
            }
            if (this.searchCount >= 7 && this.searchCount < 10) {
                if (DoudizhuGame.maxBid == 2) {
                    if (rollChance(50)) {
                        this.game.bid(this.seatIndex, 3);
                        return;
                    } else {
                        this.game.bid(this.seatIndex, 0);
                        return;
                    }
                }
                this.game.bid(this.seatIndex, 2);
                return;
            } else if (this.searchCount >= 10 && this.searchCount < 14) {
                if (DoudizhuGame.maxBid == 1) {
                    if (rollChance(50)) {
                        this.game.bid(this.seatIndex, 2);
                        return;
                    } else {
                        this.game.bid(this.seatIndex, 0);
                        return;
                    }
                } else if (DoudizhuGame.maxBid == 0) {
                    this.game.bid(this.seatIndex, 1);
                    return;
                } else {
                    this.game.bid(this.seatIndex, 0);
                    return;
                }
            }
            this.game.bid(this.seatIndex, 0);
            return;
        } else if (rollChance(25)) {
            // A raise is never below 1, so a maxBid of 0 gives a bid of 1 and a maxBid of 2 gives
            // 3.
            this.game.bid(this.seatIndex, Math.max(1, DoudizhuGame.maxBid + 1));
            return;
        } else {
            this.game.bid(this.seatIndex, 0);
            return;
        }
    }

    /**
     * Clearing selectedCount empties this seat's shown play. The passing seat reacts with state 2
     * only when it is the landlord or the seat on the table is.
     */
    private void passTurn() {
        DoudizhuGame.showTip("。。。过", this);
        this.selectedCount = 0;
        this.passed = true;
        if (this.teamMode == 0) {
            setState(2);
        } else if (this.game.lastIndex == findLandlord()) {
            setState(2);
        }
    }

    /**
     * Applies skill number action. Target is the seat index that cases 2, 3, 5, 6 and 8 read,
     * while the other cases work on this seat, the table or all opponents. Every path ends with
     * skillCharge at 0, including the failure paths.
     */
    private void useSkill(int action, int target) {
        switch (action) {
            case 1: {
                // Case 1 drops this seat's lowest-ranked card. It fails when only one card is
                // left, so the skill cannot empty the hand.
                int card = pickFirstCard();
                if (this.handSize <= 1) {
                    this.game.showText(characterNames[this.characterId] + "使用技能失败", -1, -1);
                    break;
                }
                removeCard(card);
                this.game.showText(characterNames[this.characterId] + "丢弃", card, 2);
                break;
            }
            // Case 2 hands this seat's lowest card to the target. It fails with one card left or
            // when the target holds 33 or more; addCard separately refuses past 20 slots.
            case 2: {
                byte card = (byte) pickFirstCard();
                if (this.handSize <= 1 || DoudizhuGame.players[target].handSize >= 33) {
                    this.game.showText(characterNames[this.characterId] + "使用技能失败", -1, -1);
                } else {
                    removeCard(card);
                    DoudizhuGame.players[target].addCard(card);
                    this.game.showText(characterNames[this.characterId] + "送给" + characterNames[DoudizhuGame.players[target].characterId], card, 1);
                    break;
                }
                break;

            }
            // Case 3 stuns the target for its next turn, and case 5 below also wipes the target's
            // charge.
            case 3:
                DoudizhuGame.players[target].stunned = true;
                this.game.showText(characterNames[this.characterId] + "将" + characterNames[DoudizhuGame.players[target].characterId] + "侃的昏睡过去", -1, 0);
                DoudizhuGame.showTip("咿呀咿呀。。。", this);
                break;
            // Case 4 copies the last play into this seat's own selectedCards and makes this seat
            // the last player, leaving tableCombo as it was. Since game.lastIndex is read as an
            // index, it must not be -1 here, which the star key checks.
            case 4:
                this.selectedCount = DoudizhuGame.players[this.game.lastIndex].selectedCount;
                for (int i = 0; i < this.selectedCount; i++) {
                    this.selectedCards[i] = DoudizhuGame.players[this.game.lastIndex].selectedCards[i];
                }
                layoutDiscard(this.selectedCount);
                DoudizhuGame.players[this.game.lastIndex].passed = false;
                this.passed = true;
                this.game.setLastIndex(this.seatIndex);
                this.game.showText(characterNames[this.characterId] + "将桌上的牌面归为己有", -1, 3);
                DoudizhuGame.showTip("据我推断，事实就是这样", this);
                break;
            case 5:
                DoudizhuGame.players[target].stunned = true;
                DoudizhuGame.players[target].skillCharge = 0;
                this.game.showText(characterNames[this.characterId] + "使" + characterNames[DoudizhuGame.players[target].characterId] + "惊吓过渡", -1, 0);
                DoudizhuGame.showTip("小心我咬你", this);
                break;
            // Case 6 removes one card of the target's most common rank; it fails when the target
            // has one card.
            case 6: {
                byte card = (byte) DoudizhuGame.players[target].pickMostCommonCard();
                if (DoudizhuGame.players[target].handSize <= 1) {
                    this.game.showText(characterNames[this.characterId] + "使用技能失败", -1, -1);
                } else {
                    DoudizhuGame.players[target].removeCard(card);
                    this.game.showText(characterNames[DoudizhuGame.players[target].characterId] + "丢失", card, 3);
                    break;
                }
                break;
            }
            // Case 7 stuns every other seat when this seat is the landlord, and only the landlord
            // otherwise.
            case 7:
                if (this.teamMode == 0) {
                    for (int i = 0; i < DoudizhuGame.players.length; i++) {
                        if (i != this.seatIndex) {
                            DoudizhuGame.players[i].stunned = true;
                        }
                    }
                } else {
                    DoudizhuGame.players[findLandlord()].stunned = true;
                }
                this.game.showText(characterNames[this.characterId] + "使对方全体不能动弹", -1, 2);
                break;
            // Case 8 moves the target's highest card into this hand, where it arrives selected.
            case 8: {
                byte card = (byte) DoudizhuGame.players[target].pickHighestCard();
                if (DoudizhuGame.players[target].handSize <= 1) {
                    this.game.showText(characterNames[this.characterId] + "使用技能失败", -1, -1);
                } else {
                    DoudizhuGame.players[target].removeCard(card);
                    addCard(card);
                    this.game.showText(characterNames[this.characterId] + "从" + characterNames[DoudizhuGame.players[target].characterId] + "处偷得", card, 1);
                    break;
                }
                break;

            }
            case 9:
                this.game.resetTurn();
                this.game.showText(characterNames[this.characterId] + "强行出牌", -1, 4);
                break;
        }

        this.skillCharge = 0;
    }

    /**
     * Finds the lowest rank present and returns the first slot's card of that rank, or -1 for an
     * empty hand.
     */
    private int pickFirstCard() {
        byte[] cards = new byte[this.handSize];
        for (int i = 0; i < this.handSize; i++) {
            cards[i] = this.hand[i][0];
        }
        byte[] counts = DoudizhuGame.countRanks(cards, this.handSize);
        for (int rank = 0; rank < counts.length; rank++) {
            if (counts[rank] > 0) {
                for (int i = 0; i < this.handSize; i++) {
                    if (DoudizhuGame.cardRank(this.hand[i][0]) == rank) {
                        return this.hand[i][0];
                    }
                }
                continue;
            }
        }
        return -1;
    }

    /**
     * Scans ranks from 14 down, so countRanks must return at least 15 entries. It returns the
     * first slot's card of the highest rank, or -1.
     */
    private int pickHighestCard() {
        byte[] cards = new byte[this.handSize];
        for (int i = 0; i < this.handSize; i++) {
            cards[i] = this.hand[i][0];
        }
        byte[] counts = DoudizhuGame.countRanks(cards, this.handSize);
        for (int rank = 14; rank >= 0; rank--) {
            if (counts[rank] > 0) {
                for (int i = 0; i < this.handSize; i++) {
                    if (DoudizhuGame.cardRank(this.hand[i][0]) == rank) {
                        return this.hand[i][0];
                    }
                }
                continue;
            }
        }
        return -1;
    }

    /**
     * The comparison uses >=, so ties go to the higher rank: with two cards each at ranks 3 and 8,
     * a card of rank 8 is returned.
     */
    private int pickMostCommonCard() {
        byte[] cards = new byte[this.handSize];
        for (int i = 0; i < this.handSize; i++) {
            cards[i] = this.hand[i][0];
        }
        byte[] counts = DoudizhuGame.countRanks(cards, this.handSize);

        int best = -1;
        byte bestCount = 0;
        for (int rank = 0; rank < counts.length; rank++) {
            if (counts[rank] >= bestCount) {
                bestCount = counts[rank];
                best = rank;
            }
        }
        for (int i = 0; i < this.handSize; i++) {
            if (DoudizhuGame.cardRank(this.hand[i][0]) == best) {
                return this.hand[i][0];
            }
        }

        return -1;
    }

    /**
     * Shifts later codes left over the removed card; selection flags stay with their slots. With
     * one card or fewer nothing is removed, so skills never empty a hand. The card is expected to
     * come from one of the pick methods above.
     */
    private void removeCard(int card) {
        if (card == -1) {
            return;
        }
        if (this.handSize <= 1) {
            return;
        }
        for (int i = 0; i < this.handSize; i++) {
            if (this.hand[i][0] == card) {
                for (; i < this.handSize - 1; i++) {
                    this.hand[i][0] = this.hand[i + 1][0];
                }
                break;
            }
        }
        this.handSize = (byte) (this.handSize - 1);
        layoutHand(this.handSize);
        this.game.sortCards(this);
    }

    /**
     * The new card is flagged as selected so it stands out in the hand. Once all 20 slots are
     * full, the card is dropped.
     */
    private void addCard(int card) {
        if (card == -1) {
            return;
        }
        if (this.handSize >= 20) {
            return;
        }
        this.hand[this.handSize][0] = (byte) card;
        this.hand[this.handSize][1] = 1;
        this.handSize = (byte) (this.handSize + 1);
        layoutHand(this.handSize);
        this.game.sortCards(this);
    }

    /**
     * Adds a play's per-rank counts into the shared tally, reading as many entries from counts as
     * tally holds.
     */
    private static void accumulateTally(byte[] counts) {
        for (int i = 0; i < tally.length; i++) {
            tally[i] = (byte) (tally[i] + counts[i]);
        }
    }

    /**
     * Maps an opponent's hand size to the lead type to avoid: singles (3) against one card, pairs
     * (4) against two, and none (0) otherwise.
     */
    private static byte typeToAvoid(int handSize) {
        switch (handSize) {
            case 1:
                return 3;
            case 2:
                return 4;
            default:
                return 0;
        }
    }

    /**
     * Returns the first seat whose teamMode is 0, or -1 if there is none.
     */
    public static byte findLandlord() {
        for (int i = 0; i < DoudizhuGame.players.length; i++) {
            if (DoudizhuGame.players[i].teamMode == 0) {
                return (byte) i;
            }
        }
        return -1;
    }

    /**
     * Returns the number of greedy plays needed to empty cards, overwriting searchCount.
     */
    private int countMoves(byte[] cards) {
        this.searchCount = 0;
        searchMoves(cards);
        return this.searchCount;
    }

    /**
     * This is true when seat did not make the table play and its rank tops 7. tableCombo must be
     * non-null.
     */
    private boolean isThreatening(int seat) {
        if (this.game.lastIndex != seat) {
            if (this.game.tableCombo[1] > 7) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the lowest rank with a card, or -1 if all counts are zero.
     */
    private static byte firstPositive(byte[] counts) {
        for (int i = 0; i < counts.length; i++) {
            if (counts[i] > 0) {
                return (byte) i;
            }
        }
        return -1;
    }

    /**
     * Decides whether to let a play stand while the landlord at seat is low on cards. A single
     * passes only at rank 14. A pair passes when the landlord holds one card or the rank tops 12.
     * A triple passes when the landlord holds fewer than 3 cards or the rank is 12. Four of a kind
     * passes when the landlord holds fewer than 4. Every other type passes.
     */
    private boolean shouldPass(int seat) {
        byte count = DoudizhuGame.players[seat].handSize;
        switch (this.game.tableCombo[0]) {
            case 3:
                if (this.game.tableCombo[1] == 14) {
                    return true;
                }
                return false;
            case 4:
                if (count == 1 || this.game.tableCombo[1] > 12) {
                    return true;
                }
                return false;
            case 6:
                if (count < 3 || this.game.tableCombo[1] == 12) {
                    return true;
                }
                return false;
            case 9:
                if (count < 4) {
                    return true;
                }
                return false;
        }

        return true;
    }

    /**
     * Returns the AI's combo for the per-rank hand counts sorted, or null to pass. The leading
     * branch splits the hand into greedy combos, orders them, and picks by avoidType and
     * rankLimit. The following branch answers tableCombo with enumerateCombos and then weighs
     * team, hand sizes and moves left. Exceptions are printed, and whatever best holds is
     * returned.
     */
    private byte[] chooseCards(byte[] sorted) {
        byte[] best = null;
        byte avoidType = 0;
        int rankLimit = 0;
        try {
            if (this.game.tableCombo == null) {
                switch (this.teamMode) {
                    case 0: {
                        // The landlord looks at the smallest hand among all other seats when
                        // choosing a type to avoid.
                        byte minCount = 100;
                        for (int i = 0; i < DoudizhuGame.players.length; i++) {
                            if (i != this.seatIndex && DoudizhuGame.players[i].handSize < minCount) {
                                minCount = DoudizhuGame.players[i].handSize;
                            }
                        }
                        avoidType = typeToAvoid(minCount);
                        rankLimit = -1;
                        break;
                    }
                    case 1: {
                        // For modes 1 and 2, if the seat one index higher holds under 3 cards and
                        // this hand needs more than one play, the lowest single is led at once.
                        if (DoudizhuGame.players[(this.seatIndex + 1) % playerCount].handSize < 3 && countMoves(sorted) > 1) {
                            return new byte[]{3, firstPositive(sorted)};
                        }
                        avoidType = typeToAvoid(DoudizhuGame.players[findLandlord()].handSize);
                        rankLimit = -1;
                        break;
                    }
                    case 2: {
                        if (DoudizhuGame.players[(this.seatIndex + 1) % playerCount].handSize < 3 && countMoves(sorted) > 1) {
                            return new byte[]{3, firstPositive(sorted)};
                        }
                        avoidType = typeToAvoid(DoudizhuGame.players[findLandlord()].handSize);
                        rankLimit = -1;
                        break;
                    }
                    case 3: {
                        avoidType = typeToAvoid(DoudizhuGame.players[findLandlord()].handSize);
                        // Mode 3 checks the seat two indexes higher instead. It skips the single
                        // lead when the landlord is down to one card, and it uses a rankLimit of 4
                        // with three players or 7 with four.
                        if (DoudizhuGame.players[(this.seatIndex + 2) % playerCount].handSize < 3 && countMoves(sorted) > 1 && avoidType != 3) {
                            return new byte[]{3, firstPositive(sorted)};
                        }
                        rankLimit = playerCount == 3 ? 4 : 7;
                        break;
                    }
                }
                this.searchCount = 0;
                this.searchMoves(sorted);

                int total = this.searchCount;

                // The combos array is sized from searchCount, which works because the while loop
                // repeats the same greedy findCombo sequence that searchMoves just counted.
                byte[][] combos = new byte[total][];
                byte[] remaining = removeCombo(sorted, null);
                byte count = 0;
                byte[] nextCombo;
                while ((nextCombo = findCombo(remaining)) != null) {
                    combos[count] = nextCombo;
                    count++;
                    remaining = removeCombo(remaining, nextCombo);
                }
                // Insertion sort in which a swap happens whenever before is 0. Non-bombs end up in
                // ascending rank, followed by bombs from weakest to strongest. For example, a
                // bomb, a pair of rank 6 and a single of rank 2 become single 2, pair 6, bomb.
                for (int i = 1; i < combos.length; i++) {
                    int j = i - 1;
                    while (j >= 0) {
                        byte[] first = combos[j];
                        byte[] second = combos[j + 1];

                        int before;
                        switch (first[0]) {
                            case 2:
                                switch (second[0]) {
                                    default:
                                        before = 0;
                                        break;
                                    case 2:
                                        before = first[2] >= second[2] && (first[2] != second[2] || first[1] >= second[1]) ? 0 : 1;
                                        break;
                                }
                                break;
                            default:
                                switch (second[0]) {
                                    default:
                                        before = first[1] < second[1] ? 1 : 0;
                                        break;
                                    case 2:
                                        before = 1;
                                        break;
                                }
                                break;
                        }
                        if (before != 0) {
                            j--;
                            continue;
                        }
                        byte[] swap = combos[j + 1];
                        combos[j + 1] = combos[j];
                        combos[j] = swap;
                        j--;
                    }
                }
                byte[] chosen;
                // With three players and at most two plays left, the seat leads its strongest
                // combo if no unseen cards can beat it. searchCount still equals total here.
                if (playerCount == 3 && this.searchCount < 3 && isSafeCombo(combos[combos.length - 1])) {
                    chosen = combos[combos.length - 1];
                } else {
                    int index = 0;
                    findLoop:
                    while (true) {
                        if (index >= combos.length) {
                            // The fallback is the lowest non-bomb with rank above rankLimit and
                            // below 9. After that comes the highest non-bomb at or under rankLimit,
                            // and finally combos[0]. With rankLimit -1 the second scan never matches.
                            for (int i = 0; i < combos.length; i++) {
                                // For example, with rankLimit 4 and sorted combos single 2, pair 5
                                // and triple 10, the first scan skips rank 2 and picks the pair at
                                // rank 5.
                                if (combos[i][0] != 2 && combos[i][1] > rankLimit && combos[i][1] < 9) {
                                    chosen = combos[i];
                                    break findLoop;
                                }
                            }
                            for (int i = combos.length - 1; i >= 0; i--) {
                                if (combos[i][0] != 2 && combos[i][1] <= rankLimit) {
                                    chosen = combos[i];
                                    break findLoop;
                                }
                            }
                            chosen = combos[0];
                            break;
                        }
                        // avoidType is a combo type: 3 for singles, 4 for pairs. The first combo of
                        // any other type leads. When avoidType is 0 no combo
                        // qualifies, and the loop falls through to the rank fallback.
                        byte type = combos[index][0];
                        boolean differentFromLead = !(avoidType == 0 || type == avoidType);
                        if (differentFromLead) {
                            chosen = combos[index];
                            break;
                        }
                        index++;
                    }
                }
                best = chosen;
                // When singles are to be avoided but a single was chosen anyway, the seat leads
                // its highest single instead. The scan runs from the top of sorted down, so it
                // returns the highest rank with a card.
                if (avoidType == 3 && best[0] == 3) {
                    int index = sorted.length - 1;
                    while (true) {
                        if (index < 0) {
                            return null;
                        }
                        if (sorted[index] > 0) {
                            break;
                        }
                        index--;
                    }
                    return new byte[]{3, (byte) index};
                }
                return best;
            }
            // The following branch starts here; tableCombo holds the combo to beat.
            int currentMoves = countMoves(sorted);
            byte landlord;
            int teamType;
            // currentMoves is the play count before answering. Each mode below compares it with
            // what remains after the candidate answer.
            switch (this.teamMode) {
                case 0: {
                    // The landlord plays a winning answer at once if it leaves at most one play.
                    // Otherwise it answers with minRank 13, meaning its highest single or pair,
                    // when the seat one index higher holds under 3 cards, and with the lowest best
                    // answer otherwise.
                    if ((best = findBeatingCombo(sorted, this.game.tableCombo, 0)) != null && countMoves(removeCombo(sorted, best)) <= 1) {
                        return best;
                    }
                    best = enumerateCombos(sorted, this.game.tableCombo, 0);
                    countMoves(removeCombo(sorted, best));
                    return findBeatingCombo(sorted, this.game.tableCombo, DoudizhuGame.players[(this.seatIndex + 1) % playerCount].handSize < 3 ? 13 : 0);
                }
                case 1: {
                    best = findBeatingCombo(sorted, this.game.tableCombo, 0);
                    landlord = findLandlord();
                    // Mode 1 passes when the table play came from a seat in mode 2 or 3 that is
                    // down to one card.
                    if ((teamType = DoudizhuGame.players[this.game.lastIndex].teamMode) == 2 || teamType == 3) {
                        if (DoudizhuGame.players[this.game.lastIndex].handSize == 1) {
                            return null;
                        }
                    }
                    byte[] special;
                    // With three players, when the landlord made the play and the next seat holds
                    // one card, the seat plays its highest answer if nothing unseen can beat it.
                    if (playerCount == 3 && teamType == 0 && DoudizhuGame.players[(this.seatIndex + 1) % playerCount].handSize == 1 && (special = findBeatingCombo(sorted, this.game.tableCombo, 13)) != null && isSafeCombo(special)) {
                        return special;
                    }
                    // An answer that empties the hand is always played. An answer leaving one play
                    // is kept when it is safe with three players, or when it is a bomb of more
                    // than 5 cards with four players.
                    if (best != null) {
                        int resultCode;
                        if ((resultCode = countMoves(removeCombo(sorted, best))) == 0) {
                            return best;
                        }
                        if (resultCode == 1) {
                            if (playerCount != 3) {
                                if (best[0] == 2 && best[2] > 5) {
                                    return best;
                                }
                            } else if (isSafeCombo(best)) {
                                return best;
                            }
                        }
                    }
                    // While a non-landlord play above rank 7 is on the table, the seat passes
                    // unless its answer would leave nothing. A null best leaves the whole hand, so
                    // it passes whenever it has any cards.
                    if (isThreatening(landlord) && findCombo(removeCombo(sorted, best)) != null) {
                        return null;
                    }
                    best = enumerateCombos(sorted, this.game.tableCombo, 0);
                    int resultCode;
                    // The seat answers only if doing so cuts its play count, or if the landlord
                    // holds at most 15 cards (three players) or 20 cards (four players). When the
                    // landlord has under 3 cards and someone else made the play, shouldPass can
                    // still hold it back.
                    if ((resultCode = countMoves(removeCombo(sorted, best))) < currentMoves || DoudizhuGame.players[landlord].handSize <= (playerCount == 3 ? 15 : 20)) {
                        if (DoudizhuGame.players[landlord].handSize < 4) {
                            if (this.game.lastIndex == landlord) {
                                best = findBeatingCombo(sorted, this.game.tableCombo, 0);
                            } else {
                                if (shouldPass(landlord)) {
                                    return null;
                                }
                                best = findBeatingCombo(sorted, this.game.tableCombo, 0);
                            }
                        } else {
                            best = findBeatingCombo(sorted, this.game.tableCombo, 0);
                        }
                        return best;
                    }
                    return null;
                }
                case 2: {
                    // Mode 2 follows the same steps as mode 1 with three differences: it passes
                    // only for a mode-3 seat on one card, it has no special three-player case, and
                    // its landlord threshold is 10 cards.
                    best = findBeatingCombo(sorted, this.game.tableCombo, 0);
                    landlord = findLandlord();
                    if ((teamType = DoudizhuGame.players[this.game.lastIndex].teamMode) == 3) {
                        if (DoudizhuGame.players[this.game.lastIndex].handSize == 1) {
                            return null;
                        }
                    }
                    if (best != null) {
                        int resultCode;
                        if ((resultCode = countMoves(removeCombo(sorted, best))) == 0) {
                            return best;
                        }
                        if (resultCode == 1) {
                            if (playerCount != 3) {
                                if (best[0] == 2 && best[2] > 5) {
                                    return best;
                                }
                            } else if (isSafeCombo(best)) {
                                return best;
                            }
                        }
                    }
                    if (isThreatening(landlord) && findCombo(removeCombo(sorted, best)) != null) {
                        return null;
                    }
                    best = enumerateCombos(sorted, this.game.tableCombo, 0);
                    int resultCode;
                    if ((resultCode = countMoves(removeCombo(sorted, best))) < currentMoves || DoudizhuGame.players[landlord].handSize <= 10) {
                        if (DoudizhuGame.players[landlord].handSize < 4) {
                            if (this.game.lastIndex == landlord) {
                                best = findBeatingCombo(sorted, this.game.tableCombo, 0);
                            } else {
                                if (shouldPass(landlord)) {
                                    return null;
                                }
                                best = findBeatingCombo(sorted, this.game.tableCombo, 0);
                            }
                        } else {
                            best = findBeatingCombo(sorted, this.game.tableCombo, 0);
                        }
                        return best;
                    }
                    return null;
                }
                case 3: {
                    // Mode 3 asks for singles and pairs above rank 7 with four players or above
                    // rank 4 with three, and applies the same checks for emptying the hand or
                    // leaving one play.
                    best = findBeatingCombo(sorted, this.game.tableCombo, DoudizhuGame.playerCount == 4 ? 7 : 4);
                    if (best != null) {
                        int resultCode;
                        if ((resultCode = countMoves(removeCombo(sorted, best))) == 0) {
                            return best;
                        }
                        if (resultCode == 1) {
                            if (playerCount != 3) {
                                if (best[0] == 2 && best[2] > 5) {
                                    return best;
                                }
                            } else if (isSafeCombo(best)) {
                                return best;
                            }
                        }
                    }
                    landlord = findLandlord();
                    // The seat passes when a non-landlord seat made the play and now holds one
                    // card, unless that seat's play held exactly as many cards as the landlord has
                    // left.
                    if (DoudizhuGame.players[this.game.lastIndex].teamMode != 0 && DoudizhuGame.players[this.game.lastIndex].handSize == 1 && DoudizhuGame.players[this.game.lastIndex].selectedCount != DoudizhuGame.players[findLandlord()].handSize) {
                        return null;
                    }
                    if (DoudizhuGame.players[landlord].handSize < 4) {
                        if (this.game.lastIndex == landlord) {
                            best = findBeatingCombo(sorted, this.game.tableCombo, DoudizhuGame.playerCount == 4 ? 7 : 4);
                        } else {
                            if (shouldPass(landlord)) {
                                return null;
                            }
                            best = findBeatingCombo(sorted, this.game.tableCombo, DoudizhuGame.playerCount == 4 ? 7 : 4);
                        }
                    } else {
                        if (isThreatening(landlord) && findCombo(removeCombo(sorted, best)) != null) {
                            return null;
                        }
                        if (DoudizhuGame.players[landlord].handSize < 15 && this.game.lastIndex == landlord) {
                            best = findBeatingCombo(sorted, this.game.tableCombo, DoudizhuGame.playerCount == 4 ? 7 : 4);
                        } else {
                            best = enumerateCombos(sorted, this.game.tableCombo, DoudizhuGame.playerCount == 4 ? 7 : 4);
                        }
                    }
                    // When the landlord holds one card, a single answer is swapped for the highest
                    // available single.
                    if (best != null && DoudizhuGame.players[landlord].handSize == 1 && best[0] == 3) {
                        best = findBeatingCombo(sorted, this.game.tableCombo, 13);
                    }
                    return best;

                }
            }
            return best;
        } catch (Exception ex) {
            System.out.println("---->Order" + ex);
        }

        return best;
    }

    /**
     * Bombs, runs and straights count as safe outright. For other types, the unseen copies of each
     * rank are computed, and the combo is safe when enumerateCombos finds nothing among them that
     * beats it. This runs searchMoves, so it overwrites searchCount.
     */
    private boolean isSafeCombo(byte[] combo) {
        switch (combo[0]) {
            case 2:
            case 5:
            case 8:
            case 12:
                return true;
            case 3:
            case 4:
            case 6:
            case 9: {
                byte[] cards = new byte[this.handSize];
                for (int i = 0; i < this.handSize; i++) {
                    cards[i] = this.hand[i][0];
                }
                byte[] counts = DoudizhuGame.countRanks(cards, this.handSize);
                byte[] remaining = new byte[tally.length];
                for (int i = 0; i < tally.length; i++) {
                    // Ranks 0 to 12 have four copies and higher ranks one. For example, rank 5
                    // with 2 played and 1 held leaves 1 unseen.
                    int maxCopies = i < 13 ? 4 : 1;
                    remaining[i] = (byte) (maxCopies - tally[i] - counts[i]);
                }
                if (enumerateCombos(remaining, combo, 0) == null) {
                    return true;
                }
                break;
            }
        }
        return false;
    }

    private byte[] findBeatingCombo(byte[] counts, byte[] lastCombo, int minRank) {
        return enumerateCombos(counts, lastCombo, minRank);
    }

    /**
     * Builds every candidate of the table's type from counts, keeps those whose rank beats
     * lastCombo, and among them keeps the ones that leave the fewest greedy plays. minRank then
     * picks one of these. Bombs and unknown types produce no candidates, so the result is null.
     */
    private byte[] enumerateCombos(byte[] counts, byte[] lastCombo, int minRank) {
        byte[][] candidates;
        switch (lastCombo[0]) {
            case 3: {
                int count = 0;
                // Singles and pairs skip ranks held four times, so answering never breaks up four
                // of a kind.
                for (int i = 0; i < counts.length; i++) {
                    if (counts[i] > 0 && counts[i] < 4) {
                        count++;
                    }
                }
                if (count == 0) {
                    candidates = null;
                    break;
                }
                byte[][] singles = new byte[count][];
                int index = 0;
                for (int i = 0; i < counts.length; i++) {
                    if (counts[i] > 0 && counts[i] < 4) {
                        singles[index] = new byte[]{3, (byte) i};
                        index++;
                    }
                }
                candidates = singles;
                break;
            }
            case 4: {
                int count = 0;
                for (int i = 0; i < counts.length; i++) {
                    if (counts[i] > 1 && counts[i] < 4) {
                        count++;
                    }
                }
                if (count == 0) {
                    candidates = null;
                    break;
                }
                byte[][] pairs = new byte[count][];
                int index = 0;
                for (int i = 0; i < counts.length; i++) {
                    if (counts[i] > 1 && counts[i] < 4) {
                        pairs[index] = new byte[]{4, (byte) i};
                        index++;
                    }
                }
                candidates = pairs;
                break;
            }
            case 5: {
                byte runCount = 0;
                byte lastRank = 0;
                int runLength = 0;
                // The loop runs to index 10 so that a run ending at rank 9 is closed by the i < 10
                // test. The first pass counts runs to size the array, and the second fills it. A
                // pair run must be at least 3 long.
                for (int i = 0; i < 11; i++) {
                    if ((counts[i] >= 2 && counts[i] < 4) && i < 10) {
                        runLength++;
                    } else {
                        if (runLength > 2) {
                            runCount++;
                        }
                        runLength = 0;
                    }
                }
                if (runCount == 0) {
                    candidates = null;
                    break;
                }
                byte[][] runs = new byte[runCount][];
                int outIndex = 0;
                int outLength = 0;
                for (int i = 0; i < 11; i++) {
                    if ((counts[i] >= 2 && counts[i] < 4) && i < 10) {
                        lastRank = (byte) i;
                        outLength++;
                    } else {
                        if (outLength > 2) {
                            runs[outIndex] = new byte[]{5, lastRank, (byte) outLength};
                            outIndex++;
                        }
                        outLength = 0;
                    }
                }
                candidates = runs;
                break;
            }
            case 6: {
                int count = 0;
                for (int i = 0; i < counts.length; i++) {
                    if (counts[i] == 3) {
                        count++;
                    }
                }
                if (count == 0) {
                    candidates = null;
                    break;
                }
                byte[][] triples = new byte[count][];
                int index = 0;
                for (int i = 0; i < counts.length; i++) {
                    if (counts[i] == 3) {
                        triples[index] = new byte[]{6, (byte) i};
                        index++;
                    }
                }
                candidates = triples;
                break;
            }
            case 8: {
                byte runCount = 0;
                byte lastRank = 0;
                int runLength = 0;
                // A triple-run candidate needs at least 2 consecutive ranks holding exactly three
                // cards.
                for (int i = 0; i < 11; i++) {
                    if (counts[i] == 3 && i < 10) {
                        runLength++;
                    } else {
                        if (runLength > 1) {
                            runCount++;
                        }
                        runLength = 0;
                    }
                }
                if (runCount == 0) {
                    candidates = null;
                    break;
                }
                byte[][] runs = new byte[runCount][];
                int outIndex = 0;
                int outLength = 0;
                for (int i = 0; i < 11; i++) {
                    if (counts[i] == 3 && i < 10) {
                        lastRank = (byte) i;
                        outLength++;
                    } else {
                        if (outLength > 1) {
                            runs[outIndex] = new byte[]{8, lastRank, (byte) outLength};
                            outIndex++;
                        }
                        outLength = 0;
                    }
                }
                candidates = runs;
                break;
            }
            case 9: {
                int count = 0;
                for (int i = 0; i < counts.length; i++) {
                    if (counts[i] == 4) {
                        count++;
                    }
                }
                if (count == 0) {
                    candidates = null;
                    break;
                }
                byte[][] quads = new byte[count][];
                int index = 0;
                for (int i = 0; i < counts.length; i++) {
                    if (counts[i] == 4) {
                        quads[index] = new byte[]{9, (byte) i};
                        index++;
                    }
                }
                candidates = quads;
                break;
            }
            case 12: {
                byte runCount = 0;
                byte lastRank = 0;
                int runLength = 0;
                // A straight candidate needs at least 5 consecutive ranks from 0 to 9, each
                // holding one to three cards.
                for (int i = 0; i < 11; i++) {
                    if ((counts[i] >= 1 && counts[i] < 4) && i < 10) {
                        runLength++;
                    } else {
                        if (runLength > 4) {
                            runCount++;
                        }
                        runLength = 0;
                    }
                }
                if (runCount == 0) {
                    candidates = null;
                    break;
                }
                byte[][] runs = new byte[runCount][];
                int outIndex = 0;
                int outLength = 0;
                for (int i = 0; i < 11; i++) {
                    if ((counts[i] >= 1 && counts[i] < 4) && i < 10) {
                        lastRank = (byte) i;
                        outLength++;
                    } else {
                        if (outLength > 4) {
                            runs[outIndex] = new byte[]{12, lastRank, (byte) outLength};
                            outIndex++;
                        }
                        outLength = 0;
                    }
                }
                candidates = runs;
                break;
            }
            default:
                candidates = null;
                break;
        }
        byte[][] expanded = candidates;
        // A run must match the table run's length m = lastCombo[2]. A maximal run of length L
        // ending at rank R gives L - m + 1 windows of length m. For example, R 7, L 5 and m 3 give
        // windows ending at 5, 6 and 7. Runs shorter than m give none.
        if (lastCombo[0] == 12 || lastCombo[0] == 5 || lastCombo[0] == 8) {
            byte minCount = lastCombo[2];
            byte[][] expandedResult;
            if (expanded != null) {
                int total = 0;
                for (int i = 0; i < expanded.length; i++) {
                    if (expanded[i][2] >= minCount) {
                        total += 1 + expanded[i][2] - minCount;
                    }
                }
                if (total == 0) {
                    expandedResult = null;
                } else {
                    byte[][] expandedOut = new byte[total][];
                    int index = 0;
                    for (int i = 0; i < expanded.length; i++) {
                        for (int start = 0; start < 1 + expanded[i][2] - minCount; start++) {
                            expandedOut[index] = new byte[]{expanded[i][0],
                                (byte) ((expanded[i][1] - expanded[i][2] + minCount) + start),
                                (byte) minCount};
                            index++;
                        }
                    }
                    expandedResult = expandedOut;
                }
            } else {
                expandedResult = null;
            }
            expanded = expandedResult;
        }
        byte[][] bestCandidates;
        if (expanded != null) {
            // Candidates are kept only if their rank is above the table rank. Each is then tried
            // by counting the greedy plays left after it, and only those tied for the fewest
            // survive, in ascending rank order.
            byte lastRank = lastCombo[1];
            int higherCount = 0;
            for (int i = 0; i < expanded.length; i++) {
                if (expanded[i][1] > lastRank) {
                    higherCount++;
                }
            }
            byte[][] higher;
            if (higherCount != 0) {
                byte[][] higherList = new byte[higherCount][];
                int index = 0;
                for (int i = 0; i < expanded.length; i++) {
                    if (expanded[i][1] > lastRank) {
                        higherList[index] = expanded[i];
                        index++;
                    }
                }
                higher = higherList;
            } else {
                higher = null;
            }
            if (higher == null) {
                bestCandidates = null;
            } else {
                int bestCount = 100;
                byte[] outcomes = new byte[higher.length];
                for (int i = 0; i < higher.length; i++) {
                    this.searchCount = 0;
                    this.searchMoves(removeCombo(counts, higher[i]));
                    outcomes[i] = (byte) this.searchCount;
                    if (this.searchCount < bestCount) {
                        bestCount = this.searchCount;
                    }
                }
                byte bestNumber = 0;
                for (int i = 0; i < outcomes.length; i++) {
                    if (outcomes[i] == bestCount) {
                        bestNumber++;
                    }
                }
                byte[][] bestOnly = new byte[bestNumber][];
                byte bestIndex = 0;
                for (int i = 0; i < outcomes.length; i++) {
                    if (outcomes[i] == bestCount) {
                        bestOnly[bestIndex] = higher[i];

                        bestIndex++;
                    }
                }
                bestCandidates = bestOnly;

            }
        } else {
            bestCandidates = null;
        }
        if (bestCandidates == null) {
            return null;
        }
        // For singles and pairs with minRank above 0, the choice is the lowest kept candidate
        // whose rank exceeds minRank, or the highest if none does. For example, kept singles 3 and
        // 9 give 9 for minRank 7 and also 9 for minRank 13. Every other case takes the lowest kept
        // candidate.
        switch (lastCombo[0]) {
            case 3:
            case 4:
                if (minRank > 0) {
                    for (int i = 0; i < bestCandidates.length; i++) {
                        if (bestCandidates[i][1] > minRank) {
                            return bestCandidates[i];
                        }
                    }
                    return bestCandidates[bestCandidates.length - 1];
                }
                return bestCandidates[0];
            default:
                return bestCandidates[0];
        }
    }

    /**
     * Sets the character sprite's anchor for the seat's screen position from seatRules.
     */
    public final void setBasePosition() {
        switch (seatRules[playerCount - 3][this.seatIndex]) {
            case 0:
                this.baseX = 120;
                this.baseY = 320;
                return;
            case 1:
                this.baseX = 10;
                this.baseY = 190;
                return;
            case 2:
                this.baseX = 120;
                this.baseY = 154;
                return;
            case 3:
                this.baseX = 230;
                this.baseY = 190;
                return;
        }
    }

    /**
     * Adopts a pending state and restarts its timer. States 1 and 2 hold frames 1 and 2 for 9
     * updates before setState(0) returns the sprite to frame 0 on the next update.
     */
    public final void updateAnimation() {
        if (this.currentState != this.pendingState) {
            this.currentState = this.pendingState;
            this.frameTimer = 0;
        }

        switch (this.currentState) {
            case 0:
                this.frameIndex = 0;
                return;
            case 1:
                this.frameIndex = 1;
                this.frameTimer = (byte) (this.frameTimer + 1);
                if (this.frameTimer >= 9) {
                    setState(0);
                    return;
                }
                return;
            case 2:
                this.frameIndex = 2;
                this.frameTimer = (byte) (this.frameTimer + 1);
                if (this.frameTimer >= 9) {
                    setState(0);
                    return;
                }
                return;
        }
    }

    /**
     * Takes effect at the next updateAnimation, which also zeroes the timer.
     */
    private void setState(int state) {
        this.pendingState = (byte) state;
        this.frameTimer = 0;
    }
    public int baseX, baseY;
    private byte currentState, pendingState, frameIndex, frameTimer;
    /**
     * Indexed by characterType, then by frame 0 to 2; draw passes the selected four-short row
     * unchanged to SpriteManager.
     */
    private static short[][][] animationTable = {
        {new short[]{1, 65, 59, 63}, new short[]{1, 130, 60, 61}, new short[]{0, 1, 60, 63}}, {new short[]{1, 65, 59, 63}, new short[]{1, 130, 60, 61}, new short[]{0, 1, 60, 63}}, {new short[]{1, 65, 59, 63}, new short[]{1, 130, 60, 61}, new short[]{0, 1, 60, 63}}, {new short[]{1, 65, 59, 63}, new short[]{1, 130, 60, 61}, new short[]{0, 1, 60, 63}}, {new short[]{1, 65, 59, 63}, new short[]{1, 130, 60, 61}, new short[]{0, 1, 60, 63}}, {new short[]{1, 65, 59, 63}, new short[]{1, 130, 60, 61}, new short[]{0, 1, 60, 63}}, {new short[]{1, 65, 59, 63}, new short[]{1, 130, 60, 61}, new short[]{0, 1, 60, 63}}, {new short[]{1, 65, 59, 63}, new short[]{1, 130, 60, 61}, new short[]{0, 1, 60, 63}}, {new short[]{1, 65, 59, 63}, new short[]{1, 130, 60, 61}, new short[]{0, 1, 60, 63}}, {new short[]{1, 65, 59, 63}, new short[]{1, 130, 60, 61}, new short[]{0, 1, 60, 63}}, {new short[]{1, 65, 59, 63}, new short[]{1, 130, 60, 61}, new short[]{0, 1, 60, 63}}, {new short[]{1, 65, 59, 63}, new short[]{1, 130, 60, 61}, new short[]{0, 1, 60, 63}}};
    /**
     * Indexed like animationTable. In draw, element 2 is the x offset and element 3 the y offset,
     * and a mirrored sprite also adds element 0 before negating the x offset.
     */
    private static byte[][][] offsetTable = {
        {new byte[]{59, 63, -31, 1}, new byte[]{60, 61, -32, 0}, new byte[]{60, 63, -31, 1}}, {new byte[]{59, 63, -31, 1}, new byte[]{60, 61, -32, 0}, new byte[]{60, 63, -31, 1}}, {new byte[]{59, 63, -31, 1}, new byte[]{60, 61, -32, 0}, new byte[]{60, 63, -31, 1}}, {new byte[]{59, 63, -31, 1}, new byte[]{60, 61, -32, 0}, new byte[]{60, 63, -31, 1}}, {new byte[]{59, 63, -31, 1}, new byte[]{60, 61, -32, 0}, new byte[]{60, 63, -31, 1}}, {new byte[]{59, 63, -31, 1}, new byte[]{60, 61, -32, 0}, new byte[]{60, 63, -31, 1}}, {new byte[]{59, 63, -31, 1}, new byte[]{60, 61, -32, 0}, new byte[]{60, 63, -31, 1}}, {new byte[]{59, 63, -31, 1}, new byte[]{60, 61, -32, 0}, new byte[]{60, 63, -31, 1}}, {new byte[]{59, 63, -31, 1}, new byte[]{60, 61, -32, 0}, new byte[]{60, 63, -31, 1}}, {new byte[]{59, 63, -31, 1}, new byte[]{60, 61, -32, 0}, new byte[]{60, 63, -31, 1}}, {new byte[]{59, 63, -31, 1}, new byte[]{60, 61, -32, 0}, new byte[]{60, 63, -31, 1}}, {new byte[]{59, 63, -31, 1}, new byte[]{60, 61, -32, 0}, new byte[]{60, 63, -31, 1}}};
    private static short[] iconIds = {68, 69, 70, 71, 72, 73, 74, 75, 76, 77, 78, 79};

    /**
     * Set in the constructor for seats at screen position 1.
     */
    private boolean mirrored;

    /**
     * Queues this seat's character sprite. For example, frame 0 uses offsets {59, 63, -31, 1}: the
     * sprite sits at baseX - 31 normally, at baseX - 28 when mirrored, and always at baseY + 1.
     */
    public final void draw() {
        int x = this.baseX;
        int dx = this.mirrored ? -(offsetTable[this.characterType][this.frameIndex][0] + offsetTable[this.characterType][this.frameIndex][2]) : offsetTable[this.characterType][this.frameIndex][2];
        int y = this.baseY + offsetTable[this.characterType][this.frameIndex][3];
        byte type = this.characterType;
        byte frame = this.frameIndex;
        SpriteManager.addSpriteShorts(iconIds[type], x + dx, y, animationTable[type][frame], 36, this.mirrored ? (byte) 1 : (byte) 0, 0);

    }
}
