/*
 * Runs one table of a bidding card game for three or four seats: shuffle, deal, bidding, card
 * play, scoring and saving. update() is the per-tick state machine. It applies the phase queued by
 * setPhase, switches opponent panel modes once their slide animation reaches an end, and after a
 * 10-tick wait asks the leading Player2 to bid or play. onKeyPressed feeds human input into the
 * same static state. paint queues every sprite through SpriteManager for the current phase. Most
 * state (players, phase, maxBid, deck, item tables) is static and shared with Player2 and
 * MiningCanvas, so restoreGame or resetRound must create the players before newGame or update
 * touch them. When a hand empties, update settles scores and persists score0 to the "DDZ" record
 * store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

/**
 * Game controller whose instance fields hold only per-table timing, bid buttons and banner
 * messages; the rest is static so Player2 and MiningCanvas can reach it without a reference.
 */
public final class DoudizhuGame {
	private MiningCanvas canvas;
	
	/**
	 * Shared generator; callers shift nextInt() right by one with >>> so the value is non-negative
	 * before taking a remainder.
	 */
	static Random random = new Random();
	
	/** 玩家/角色.(0:自己,1:下家,2:上家) */
	static Player2[] players;
	
	// ============================ 道具拥有 ============================
	static short[][] playerPossessions_3 = new short[12][12];
	/**
	 * Rows are indexed by a character number (12 rows). buyItem writes item counts to columns i+2
	 * and the remaining score to column 8; the intro flag sits in column 11 of the 3-player table
	 * and column 12 of the 4-player table.
	 */
	static short[][] playerPossessions_4 = new short[12][13];
	static short[][] playerPossessions2_3 = new short[12][6];
	static short[][] playerPossessions2_4 = new short[12][6];
	
	/**
	 * How many of each of the six items the human owns; useItem and buyItem keep it in step with
	 * the character's row in the possession table.
	 */
	static short[] possessions = new short[6];
	/**
	 * How many of each item has been used in the current game; newGame clears it, and useItem
	 * checks it to block a second use.
	 */
	private static short[] possessions2 = new short[6];
	/**
	  * 开场对白控制
	  * 1、待显示
	  * 0、已显示
	  */
	private static byte isRead = 1;
	// ============================ 道具拥有 ============================
	
	/** 玩家数量 */
	static byte playerCount = 3;
	
	/**
	 * Phase codes switched on by update, paint and onKeyPressed; setPhase only queues a new value,
	 * and update copies it into phase at the start of the next tick.
	 */
	static final byte 
	GAME_STATE_DEAL_BEGIN = 0,
	GAME_STATE_BID = 1,      // 叫分 
	GAME_STATE_PLAY_CARD = 2,  // 出牌
	GAME_STATE_RESULT = 3,           // 游戏结果
	GAME_STATE_ITEM_SELECT = 5,
	GAME_STATE_DEAL = 6,
	GAME_STATE_ITEM_CHOOSE = 7,
	GAME_STATE_MAIN_MENU = 9;
	
	/** 游戏状态 */
	static byte phase = GAME_STATE_MAIN_MENU;
	/** 下一个游戏状态 */
	private static byte pendingPhase = GAME_STATE_MAIN_MENU;

	/** 叫分次数 */
	private static byte bidCount;
	/** 最高叫分 */
	static byte maxBid = 0;
	/** 叫分最高的玩家 */
	private static byte maxBidder;
	
	/** 发牌牌堆 */
	private static byte[] deck;
	
	/** 各区域坐标 */
	private static short[][] positions;

	/** 发牌索引 */
	private        int dealIndex = 0;
	/** 决定首个叫分玩家的随机值 */
	private        int startOffset;
	/** 积分门槛 */
	private static int threshold = 20;
	/** 各座位手牌背面坐标 */
	private static short[][] seatPos;
	/** 叫分按钮选择/开局步骤索引 */
	private static byte menuIndex = 0;
	/** 是否按下 */
	private static boolean selectPending;
	/** 是否退出 */
	boolean quitFlag;
	/** 是否显示玩家对话气泡 */
	public         boolean showTip = true;
	/** 积分等级 */
	private static byte scoreLevel = 0;
	
	/**
	 * Offset of the bid-value panel that paint draws at the top left.
	 */
	private int panelX = 40;
	private int panelY = 33;
	
	private        short[][] buttons;
	/** 手牌背面纵向偏移 */
	private        int boardY;
	/** 不出标记坐标 */
	private static short[][] seatLabelPos;
	
	/**
	 * Offset of the four kitty cards drawn at the top in 3-player games.
	 */
	private int hintX = 59;
	private int hintY = 12;

	/**
	 * Source rectangles {x, y, width, height} on image 10 for the top seat's card backs, chosen in
	 * drawCards by how far a card sits from the middle of the hand.
	 */
	private static short[][] chainIcons;

	/**
	 * Source rectangles on image 11 for the card backs of the left and right seats.
	 */
	private static short[][] bombIcons;

	/**
	 * Selects the sortCards mode: true orders by card value, false groups by how many copies of a
	 * rank the hand holds.
	 */
	boolean sortByValue;
	/**
	 * leader is the seat whose turn it is; nextLeader is the seat found in GAME_STATE_DEAL_BEGIN
	 * to open play, or -1 when there is none.
	 */
	private byte leader;
	private byte nextLeader;
	
	/**
	 * tableCombo is cleared to null by resetTurn; lastIndex is the seat set through setLastIndex,
	 * and when the turn comes back to that seat update starts a new trick.
	 */
	byte[] tableCombo;
	byte lastIndex;
	
	private static boolean introShown;
	private static byte stage;
	private static byte[][] fanPatterns;
	
	/** 回合等待计时 */
	private        int     waitTicks;
	/** 是否亮出底牌 */
	private        boolean kittyShown;
	
	/**
	 * Intro lines indexed by the characterType of seat 2, so each character type that reaches that
	 * seat must be below 12.
	 */
	private        String[] messages;
	/**
	 * Set only through setLastAction, which ignores -1.
	 */
	private        int     lastAction;
	/**
	 * messageTimer drives the banner animation in drawMessage; showMessage stays true until that
	 * animation ends.
	 */
	private        int     messageTimer;
	public         boolean showMessage;
	private        String  messageText;
	
	/**
	 * sortByValue and nextLeader -1 are the defaults that GAME_STATE_DEAL_BEGIN and sortCards rely
	 * on; MiningCanvas.instance must already exist when this runs.
	 */
	public DoudizhuGame() {
		sortByValue = true;
		nextLeader = -1;
		boardY = 20;
		waitTicks = 0;
		
		messages = new String[] {
				"\u998d\u53ef\u4ee5\u4e0d\u4e89\u6c14\u5fc5\u987b\u8981\u4e89\uff01",
				"\u788e\u677e\uff0c\u9006\u7ed9\u997f\u7535\u77f3\u51cf\uff0c\u997f\u7a81\u963f\u7a81\u963f\u594f\u6d17\u51a0\u4e86\uff01",
				"\u7785\u4f60\u5916\u677e\u6837\u5b50\uff0c\u770b\u80cc\u5f71\u6025\u6b7b\u5343\u519b\u4e07\u9a6c\u8f6c\u8fc7\u6765\u54c8\u9000\u767e\u4e07\u96c4\u5e08\u3002\u201d",
				"\u7537\u4eba\u9760\u5f97\u4f4f\uff0c\u53c9\u53c9\u732a\u80fd\u4e0a\u6811\u3002",
				"\u7a7f\u522b\u4eba\u7684\u978b,\u8d70\u81ea\u5df1\u7684\u8def,\u8ba9\u4ed6\u4eec\u627e\u53bb\u5427",
				"\u5305\u770b\u6211\u4e0d\u7f8e\uff0c\u6211\u62ff\u4f60\u7167\u6837\u5f53\u571f\u532a\uff0c\u522b\u770b\u6211\u4e0d\u80a5\uff0c\u6211\u62ff\u4f60\u7167\u6837\u5f53\u68d2\u69cc\u3002",
				"\u5565\u4e5f\u4e0d\u8bf4\u4e86,\u54a3\u54a3\u7684\uff01",
				"\u5176\u5b9e\u54b1\u51d1\u662f\u7f8e\u8c8c\u4e0e\u667a\u6167\u5e76\u91cd\uff0c\u82f1\u96c4\u4e0e\u4fa0\u4e49\u7684\u5316\u8eab\uff0c\u6539\u53d8\u793e\u4f1a\u98ce\u6c14\uff0c\u98ce\u9761\u4e07\u5343\u5973\u5a03\uff0c\u523a\u6fc0\u7535\u5f71\u5e02\u573a\uff0c\u63d0\u9ad8\u5e74\u8f7b\u4eba\u5185\u6db5\uff0c\u7389\u6811\u4e34\u98ce\uff0c\u98ce\u5ea6\u7fe9\u7fe9\u7684\u6574\u86ca\u4e13\u5bb6...",
				"\u60f3\u7ed9\u4f60\u90fd\u8ba9\u4e00\u54c8\u5462,\u4f60\u90fd\u5ba2\u6c14\u7684\u5f88\u4e48!",
				"\u773c\u775b\u4e00\u95ed\u4e00\u7741\u4e00\u5929\u6bd5\u4e86,\u773c\u775b\u4e00\u95ed\u4e0d\u7741,\u4e00\u8f88\u5b50\u5c31\u6bd5\u4e86!",
				"\u63e1\u6002\u662f\u4e2a\u65e5\u628aCHUA!",
				"\u4f60\u770b\u4f60\u74dc\u95f7\u5206\u6e05\uff0c\u74f7\u62b9\u513f\u68f1\u5b50\u7a9d\u52bf\uff0c\u4e00\u770b\u51d1\u662f\u4e2a\u4e8c\u95e8\u52fe\u5b50! "
		};
		
		messageTimer = 0;
		 
		canvas = MiningCanvas.instance;
	}

	/**
	 * 重置角色的道具数据
	 */
	public static void resetSeat(boolean quickPlay, int playerCount, int i) {
		// quickPlay clears the second table's row except column 0. Otherwise, in the first table:
		// columns 1..7 are cleared (row 1 keeps 1 in column 1), 8 and 9 are set to 10, column 10
		// becomes 20 for row 1 and 10 otherwise, and the 4-player table also gets 10 in column 11.
		if(quickPlay) {
			if(playerCount == 3) {
				for (int k = 1; k < playerPossessions2_3[i].length; k++) {
					playerPossessions2_3[i][k] = 0;
				}
			}else {
				for (int k = 1; k < playerPossessions2_4[i].length; k++) {
					playerPossessions2_4[i][k] = 0;
				}
			}
		}else {
			if(playerCount == 3) {
				for (int k = 1; k < 8; k++) {
					if(i == 1 && k == 1) {
						playerPossessions_3[i][k] = 1;
					}else
						playerPossessions_3[i][k] = 0;
				}
				playerPossessions_3[i][8] = 10;
				playerPossessions_3[i][9] = 10;
				if(i == 1) {
					playerPossessions_3[i][10] = 20;		
				}else {
					playerPossessions_3[i][10] = 10;
				}
			}else {
				for (int k = 1; k < 8; k++) {
					if(i == 1 && k == 1) {
						playerPossessions_4[i][k] = 1;
					}else
						playerPossessions_4[i][k] = 0;
				}
				playerPossessions_4[i][8] = 10;
				playerPossessions_4[i][9] = 10;
				if(i == 1) {
					playerPossessions_4[i][10] = 20;		
				}else {
					playerPossessions_4[i][10] = 10;
				}
				playerPossessions_4[i][11] = 10;
			}
		}
	}
	
	/**
	 * 创建玩家
	 */
	private void createPlayers(byte[] characters) {
		// characters needs at least playerCount entries; Player2.playerCount is updated too, so
		// Player2 code sees the same seat count.
		players = new Player2[playerCount];
		for (int i = 0; i < players.length; i++) {
			players[i] = new Player2(this, i, characters[i]);
		}
		Player2.playerCount = playerCount;
	}

	/**
	 * players must already exist, because this only resets their per-game fields. It also puts
	 * phase back to GAME_STATE_MAIN_MENU with menuIndex 0, so update runs the pre-deal steps
	 * again.
	 */
	public final void newGame() {
		System.gc();
		kittyShown = false;
		tipTimer = 0;
		// Fresh 13-slot tally for Player2, and an empty hand of 20 two-column slots per seat:
		// column 0 holds the card value and column 1 the raised (selected) flag.
		Player2.tally = new byte[13];
		// Card values are 0..51; value / 4 is the rank and value % 4 the suit, the layout drawCard
		// and cardRank read.
		deck = new byte[52];
		for (int i = 0; i < players.length; i++) {
			players[i].hand = new byte[20][2];
			players[i].handSize = 0;
		}
		for (int i = 0; i < deck.length; i++) {
			deck[i] = (byte)(i % 52);
		}
		// Each position swaps with a random position anywhere in the deck.
		for (int i = 0; i < deck.length; i++) {
			// The >>> 1 clears the sign bit, so % 52 gives an index in 0..51.
			int    index1 = (random.nextInt() >>> 1) % 52;
			byte card1 = deck[i];
			deck[i] = deck[index1];
			deck[index1] = card1;
		}
		if (playerCount == 3) {
			// startOffset is 10..39 with 3 players and 25..74 with 4. GAME_STATE_DEAL_BEGIN turns
			// it into the default bid winner as startOffset % playerCount; for example 17 % 3 = 2.
			startOffset = (random.nextInt() >>> 1) % 30 + 10;
		} else {
			startOffset = (random.nextInt() >>> 1) % 50 + 25;
		}
		tableCombo = null;
		lastIndex = -1;
		for (int i = 0; i < players.length; i++) {
			players[i].setBasePosition();
			players[i].passed = false;
			players[i].stunned = false;
			players[i].selectedCount = 0;
			players[i].turnCount = 0;
			players[i].roundScore = 0;
			players[i].dealtCount = 0;
			players[i].teamMode = -1;
			// slideStep 3 together with the queued modes (1, 1) starts every opponent panel at the
			// card-count view.
			players[i].slideStep = 3;
			setPlayerMode(i, 1, 1);
			players[i].chargeRate = 1;
			players[i].skillCharge = 0;
		}
		for (int i = 0; i < possessions2.length; i++) {
			possessions2[i] = 0;
		}
		phase = GAME_STATE_MAIN_MENU;
		pendingPhase = GAME_STATE_MAIN_MENU;
		menuIndex = 0;
		dealIndex = 0;
		showMessage = false;
		messageTimer = 0;
	}

	/**
	 * Only a strictly higher bid replaces maxBidder, so on a tie the earlier bidder keeps it.
	 * advanceTurn moves leader on unless bidding is closed, and if the human is next, loadButtons
	 * rebuilds the buttons so only bids above maxBid are offered.
	 */
	public final void bid(int playerIndex, int bidValue) {
		if (bidValue > maxBid) {
			maxBidder = (byte)playerIndex;
			maxBid = (byte)bidValue;
		}
		players[playerIndex].bid = bidValue;
		players[playerIndex].passed = true;
		bidCount++;
		advanceTurn();
		setPlayerMode(playerIndex, 1, 0);
		if (leader == 0) {
			loadButtons();
		}
		if (playerIndex != 0) {
			// Indexed by bidValue, which must be 0..3; showTip ignores seat 0, so the human never
			// gets a bubble.
			String[] str = new String[] {
				"不叫",
				"1分",
				"2分",
				"3分！"
			};
			showTip(str[bidValue], players[playerIndex]);
		}
	}
	
	/**
	 * 加载叫分按钮
	 */
	private void loadButtons() {
		// Each row is {x, y, bid value}. The offer shrinks as maxBid rises: at 0 all four choices,
		// at 1 pass/2/3, at 2 pass/3. At 3 the old buttons stay, but bidding is already closed by
		// then.
		switch (maxBid) {
			case 0: {
				buttons = new short[][] { 
						{ 48, 215, 0 }, 
						{ 86, 215, 1 }, 
						{ 124, 215, 2 }, 
						{ 160, 215, 3 } 
					};
				break;
			}
			case 1: {
				buttons = new short[][] {
						{ 67, 230, 0 },
						{ 105, 230, 2 }, 
						{ 143, 230, 3 }
					};
				break;
			}
			case 2: {
				buttons = new short[][] {
						{ 86, 230, 0 }, 
						{ 124, 230, 3 }
					};
				break;
			}
		}
	}
	
	/**
	 * Seat firstSeat gets teamMode 0 and the following seats 1, 2, …; with 3 players the last one
	 * is set to 3 instead. Example firstSeat 1: seat 1→0, seat 2→1, seat 0→3. drawPlayers draws
	 * the marker for teamMode 0.
	 */
	private static void assignSeats(int firstSeat) {
		for (int i = 0; i < playerCount; i++) {
			players[(firstSeat + i) % playerCount].teamMode = (byte)i;
		}
		if (playerCount == 3) {
			players[(firstSeat + 2) % playerCount].teamMode = (byte)3;
		}
	}

	/**
	 * Each opponent's screen slot comes from Player2.seatRules. dealingCards picks dealtCount, the
	 * number shown so far during the deal animation, over the real handSize.
	 */
	private void drawPlayers(boolean dealingCards) {
		for (int i = 0; i < players.length; i++) {
			int x = seatPos[Player2.seatRules[playerCount - 3][i]][0];
			int y = seatPos[Player2.seatRules[playerCount - 3][i]][1];
			if (players[i].teamMode == 0) {
				// The marker switches to its second frame on one frame in every twenty.
				boolean flag = GameMIDlet.frameCount % 20 == 0;
				if (i == 0) {
					SpriteManager.addSpriteRegion(50, players[i].baseX - 9, players[i].baseY - 2, 18 * (flag ? 1 : 0), 0, 18, 17, 36, (byte) 0, 30);
				} else if (i == 1) {
					SpriteManager.addSpriteRegion(50, players[i].baseX - 23, players[i].baseY + 7, 18 * (flag ? 1 : 0), 0, 18, 17, 36, (byte) 0, 30);
				} else {
					SpriteManager.addSpriteRegion(50, players[i].baseX + 10, players[i].baseY + 7, 18 * (flag ? 1 : 0), 0, 18, 17, 36, (byte) 0, 30);
				}
			}
			if (i != 0) {
				// The panel offset grows with slideStep. Example slot 1: x moves 12 px left per
				// step, so at slideStep 3 it sits 36 px left of seatPos.
				switch (Player2.seatRules[playerCount - 3][i]) {
					case 1: 
						x += -12 * players[i].slideStep;
						break;
					case 2: 
						y -= 6 * players[i].slideStep;
						break;
					case 3: 
						x += -18 + 11 * players[i].slideStep;
						break;
				}
				if (Player2.seatRules[playerCount - 3][i] != 3) { // 手牌背面
					SpriteManager.addImageSprite(64, x, y + boardY, 20, (byte)0, 100);
				} else {
					SpriteManager.addImageSprite(64, x, y + boardY, 20, (byte)1, 100);
				}
				// While panelMode is 0 the panel shows the seat's bid; otherwise it shows the
				// card count.
				if (players[i].panelMode == 0) {
					if (Player2.seatRules[playerCount - 3][i] != 3) { // 叫分
						drawSlot(x, y + 4 + boardY, players[i].bid, 100);
					} else {
						drawSlot(x + 7, y + 4 + boardY, players[i].bid, 100);
					}
				} else {
					byte cardCount = dealingCards ? players[i].dealtCount : players[i].handSize;
					if (Player2.seatRules[playerCount - 3][i] != 3) { //  手牌数量
						drawNumber((byte) 63, cardCount, x + 4, y + 4 + boardY, 1, 100, 20);
					} else {
						drawNumber((byte) 63, cardCount, x + 10, y + 4 + boardY, 1, 100, 20);
					}
				}
				// slideStep slides between 0 and 3. slideMode 0 moves the hand-back panel in,
				// anything else moves it out, and the draw offsets above scale with it.
				players[i].slideStep += (players[i].slideMode == 0 ? 1 : -1);
				players[i].slideStep = Math.min(3, players[i].slideStep);
				players[i].slideStep = Math.max(0, players[i].slideStep);
			}
		}
	}
	
	/**
	 * Only queues the modes; update copies them into slideMode and panelMode when the panel is at
	 * an end of its slide, so the panel never changes content half-way through a move.
	 */
	private static void setPlayerMode(int playerIndex, int nextSlideMode, int nextPanelMode) {
		players[playerIndex].nextSlideMode = nextSlideMode;
		players[playerIndex].nextPanelMode = nextPanelMode;
	}
	
	/**
	 * Image 8 is a strip of 23-px cells; index is the bid 0..3, so a bid of 2 reads from x 46.
	 */
	private static void drawSlot(int x, int y, int index, int layer) {
		SpriteManager.addSpriteRegion(8, x, y, index * 23, 0, 23, 9, 20, (byte)0, layer);
	}

	/**
	 * Input is filtered by phase: bidding and play accept keys only on the human's turn, and the
	 * other phases react only to the keys listed.
	 */
	public final void onKeyPressed(int key) {
		switch (phase) {
			case GAME_STATE_DEAL_BEGIN: {
				// 按各玩家手中的小牌决定先手
				int[] lowestCards = new int[3];
				for (int i = 0; i < players.length; i++) {
					players[i].layoutHand(players[i].handSize);
					sortCards(players[i]);
					for (int j = 15; j >= 0; j--) {
						if (players[i].hand[j][0] == 1) {
							lowestCards[i] = 1;
							nextLeader = (byte) i;
							break;
						}
						if (players[i].hand[j][0] == 5) {
							lowestCards[i] = 5;
							break;
						}
						if (players[i].hand[j][0] == 9) {
							lowestCards[i] = 9;
							break;
						}
						if (players[i].hand[j][0] == 13) {
							lowestCards[i] = 13;
							break;
						}
						if (players[i].hand[j][0] == 17) {
							lowestCards[i] = 17;
							break;
						}
						lowestCards[i] = 25;
					}
					// Keeps a running minimum. leader moves to a seat only when its value is
					// strictly lower; seat 0 takes it by default. Example 5, 1, 9: leader goes 0 →
					// 1 and stays at 1.
					if (i >= 1 && lowestCards[i] >= lowestCards[i - 1]) {
						lowestCards[i] = lowestCards[i - 1];
					} else {
						leader = (byte) i;
					}
				}
				// If every seat passes, update raises maxBid to 1 and this default bidder, taken
				// from startOffset, wins.
				maxBid = 0;
				maxBidder = (byte) (startOffset % playerCount);
				bidCount = 0;
				setPhase(GAME_STATE_BID);
				loadButtons();
				for (int i = 0; i < players.length; i++) {
					setPlayerMode(i, 0, 0);
				}
				return;
			}
			case GAME_STATE_BID: 
				// Input counts only while it is the human's turn and bidding is still open.
				// Resetting waitTicks restarts the 10-tick pause.
				if (leader == 0 && bidCount != playerCount && maxBid != 3) {
					switch (key) {
						case -6:
						case -5:
						case Canvas.KEY_NUM5: 
							selectPending = true;
							break;
						case -4:
						case Canvas.KEY_NUM6: 
							menuIndex = (byte) Math.min(menuIndex + 1, buttons.length - 1);
							break;
						case -3:
						case Canvas.KEY_NUM4: 
							menuIndex = (byte) Math.max(menuIndex - 1, 0);
							break;
					}
					waitTicks = 0;
					return;
				}
				break;
			case GAME_STATE_PLAY_CARD:
				// Keys reach Player2 only on the human's turn and while every hand still holds
				// cards; once a hand is empty, update settles the round instead.
				if (leader == 0 && findEmptySeat() == -1) {
					players[0].onCommand(key);
					waitTicks = 0;
					return;
				}
				break;
			case GAME_STATE_RESULT: 
				switch (key) {
					case -7: 
						MiningCanvas.setState((byte) 21);
						quitFlag = true;
						return;
					case -6:
					case -5:
					case Canvas.KEY_NUM5: {
						// quickPlay rebuilds the players with their scores and deals again.
						if (MiningCanvas.quickPlay) {
							resetRound();
							newGame();
							return;
						}
						// Goes to state 21 when the human's hand was not the empty one and the
						// seat from Player2.findLandlord() is either seat 0 or the seat that
						// emptied; every other case goes to state 29.
						if (findEmptySeat() != 0 && (Player2.findLandlord() == 0 || Player2.findLandlord() == findEmptySeat())) {
							MiningCanvas.setState((byte) 21);
							quitFlag = false;
							return;
						}
						MiningCanvas.setState((byte) 29);
						return;
					}
				}
				return;
			case GAME_STATE_DEAL:
				switch (key) {
					case -7:
						System.out.println(2);
						setPhase(GAME_STATE_PLAY_CARD);
						break;
				}
				return;
			case GAME_STATE_ITEM_CHOOSE: 
				// Below threshold any key starts the round; at or above it only the three listed
				// keys do, and other keys are ignored.
				if (players[0].score >= threshold) {
					switch (key) {
						case -7: 
							startRound();
							break;
						case -6: 
							startRound();
							return;
						case -5:
						case Canvas.KEY_NUM5:
							startRound();
							return;
					}
					return;
				}
				startRound();
				return;
		}
	}

	/**
	 * The select key only sets selectPending, so the button can be drawn pressed for a frame; this
	 * call then submits buttons[menuIndex][2] as the human's bid and clears the flag.
	 */
	public final void confirmBid() {
		switch (phase) {
			case GAME_STATE_BID: 
				if (selectPending) {
					bid(0, buttons[menuIndex][2]);
					waitTicks = 0;
					selectPending = false;
				}
				break;
		}
	}
	
	/**
	 * Sprites are queued with a layer number: the background first, then seats 1 and up through
	 * Player2.draw, then the panels, tips and the phase-specific layers. The human's cards are
	 * drawn by drawCards.
	 */
	public final void paint() {
		SpriteManager.addImageSprite(66, 0, 0, 20, (byte)0, 100);
		SpriteManager.addImageSprite(66, 120, 0, 20, (byte)1, 100);
		SpriteManager.addImageSprite(2, 0, 0, 20, (byte)0, 0);
		for (int i = 1; i < players.length; i++) {
			players[i].draw();
		}
		SpriteManager.addImageSprite(17, 0, 320, 36, (byte)0, 0);
		SpriteManager.addSpriteRegion(44, 4, 15, 35 * players[0].characterType, 0, 35, 33, 20, (byte)0, 100);
		SpriteManager.addImageSprite(88, 0, 12, 20, (byte)0, 100);
		drawNumber((byte) 63, maxBid, 42 + panelX, panelY + 2, 0, 100, 20);
		
		int levelX = 35 + panelX;
		// scoreLevel / 4 picks the row of the level badge and scoreLevel % 4 the number of extra
		// pips. Example level 6: badge row 1 (y 13), pip cell 1 (y 9).
		SpriteManager.addSpriteRegion(94, levelX, 28, 0, 0 + 13 * (scoreLevel / 4), 26, 13, 36, (byte)0, 200);
		int index = scoreLevel % 4;
		if (score0 > 0) {
			if (index > 0) {
				SpriteManager.addSpriteRegion(0, levelX + 28, 17, 0, (index - 1) * 9, 16, 9, 20, (byte)0, 200);
			}
		}
		if (playerCount == 3) {
			SpriteManager.addImageSprite(42, 86 + hintX, 0 + hintY, 20, (byte)0, 100);
			// The four kitty cards deck[48..51] stay face down until kittyShown is set when play
			// begins.
			for (int i = 0; i < 4; i++) {
				if (kittyShown) {
					drawCard(89 + i * 21 + hintX + 2, 1 + hintY + 3, deck[i + 48], 100, 20);
				} else {
					SpriteManager.addSpriteRegion(13, 89 + i * 21 + hintX + 2, 1 + hintY + 3, 40, 0, 20, 28, 20, (byte)0, 100);
				}
			}
		}
		if (phase == GAME_STATE_PLAY_CARD) {
			SpriteManager.addText((byte) 4, "菜单", 2, 318, 36, 0, 20);
			SpriteManager.addText((byte) 4, "积分", 238, 318, 40, 0, 1);
		}
		SpriteManager.addImageSprite(87, 290, 10, 20, (byte)0, 200);
		
		if (showTip) {
			if (phase != GAME_STATE_ITEM_SELECT && pendingPhase != GAME_STATE_ITEM_SELECT) {
				// tipTimer is set to 10 by showTip and counts down one per painted frame, so a
				// bubble lasts ten frames.
				if (tipTimer > 0) {
					tipTimer--;
					SpriteManager.addRoundRect((byte) 0, tipX, tipY, tipWidth, tipHeight, 10, 10, true, 20, 11626764, 100);
					SpriteManager.addRoundRect((byte) 0, tipX, tipY, tipWidth, tipHeight, 10, 10, false, 20, 16773995, 100);
					int tailX = 0;
					int tailY = 0;
					// tipAlign is the speaker's screen slot (1 left, 2 top, 3 right), and it
					// places the bubble's tail on the side facing that seat.
					switch (tipAlign) {
					case 1:
						tailX = -4;
						tailY = 5;
						break;
					case 2:
						tailX = tipWidth / 2 - 4;
						tailY = -4;
						break;
					case 3:
						tailX = tipWidth;
						tailY = 5;
						break;
					}
					SpriteManager.addSpriteBytes(29, tipX + tailX, tipY + tailY, tipIcons[tipAlign - 1], 20, (byte)0, 100);
					// 每行最多5个字
					int start = 0;
					int line = 0;
					int end;
					// Example: a 12-character tip draws substrings [0,5), [5,10) and [10,12) on
					// three lines.
					do {
						end = Math.min(start + 5, tipLength);
						tipLine = tipText.substring(start, end);
						SpriteManager.addText((byte) 4, tipLine, tipX + 2, tipY + line * lineHeight + 2, 20, 16777215, 100);
						start = end;
						line++;
					} while (end < tipLength);
				}
			}
		}
		switch (phase) {
			case GAME_STATE_DEAL_BEGIN: 
				drawPlayers(true);
				drawCards(true);
				// The deck stack shrinks as cards go out: 2 badges while dealIndex is below 29,
				// then 1.
				for (int i = 0; i < Math.max(1, (48 - dealIndex) / 20); i++) {
					drawBadge(positions[4][0], 320 - positions[4][1] - i * 2, 20);
				}
				// A second badge marks the seat receiving this frame's card, dealIndex %
				// playerCount.
				drawBadge(positions[Player2.seatRules[playerCount - 3][dealIndex % playerCount]][0], 320 - positions[Player2.seatRules[playerCount - 3][dealIndex % playerCount]][1], 10);
				players[dealIndex % playerCount].dealtCount++;
				players[dealIndex % playerCount].layoutHand(players[dealIndex % playerCount].dealtCount);
				// One card is counted per frame into dealtCount while the hands are already full, so
				// the cards appear to be dealt one at a time. After 48 frames, onKeyPressed(0)
				// runs the GAME_STATE_DEAL_BEGIN branch, which ends dealing and starts bidding.
				if (++dealIndex >= 48) {
					onKeyPressed(0);
				}
				break;
			case GAME_STATE_BID: 
				drawPlayers(false);
				if (pendingPhase != GAME_STATE_DEAL_BEGIN) {
					drawCards(false);
				}
				drawBadge(positions[4][0], 320 - positions[4][1], 20);
				if (leader == 0) {
					if (pendingPhase == GAME_STATE_BID) {
						if (maxBid != 3 && bidCount != playerCount) {
							for (int i = 0; i < buttons.length; i++) {
								short x = buttons[i][0];
								short y = buttons[i][1];
								short value = buttons[i][2];
								short selected = buttons[menuIndex][2];
								SpriteManager.addSpriteRegion(7, x, y, 30 * ((selectPending && selected == value) ? 1 : 0), 0, 30, 19, 20, (byte)0, 40);
								drawSlot(x + 5, y + 4 + ((selectPending && selected == value) ? 2 : 0), value, 40);
								if (selected == value) {
									SpriteManager.addImageSprite(16, x, y + 10, 20, (byte)0, 40);
								}
							}
						}
					}
				}
				break;
			case GAME_STATE_PLAY_CARD: 
				drawPlayers(false);
				drawCards(false);
				drawPlayedCards();
				break;
			case GAME_STATE_RESULT: 
				drawPlayers(false);
				drawCards(false);
				drawPlayedCards();
				drawResult(32, 80);
				break;
			case GAME_STATE_DEAL:
				drawPlayers(false);
				drawCards(false);
				drawPlayedCards();
				drawResult(35, 80);
				break;
			case GAME_STATE_ITEM_CHOOSE:
				drawPlayers(false);
				drawCards(false);
				break;
			case GAME_STATE_MAIN_MENU: 
				drawBadge(positions[4][0], 320 - positions[4][1], 20);
				break;
		}
	}
	
	/**
	 * Ranks 0..12 for values 0..51; the joker values 52 and 53 map to 13 and 14.
	 */
	public static byte cardRank(int cardValue) {
		switch (cardValue) {
			case 52:
				return 13;
			case 53:
				return 14;
			default: {
				return (byte)(cardValue / 4);
			}
		}
	}
	
	/**
	 * The human's cards are drawn face up, with a selected card (column 1 = 1) raised 5 px; slots
	 * from 20 on use the overflow row. Opponents get at most 16 card backs.
	 */
	private void drawCards(boolean dealingCards) {
		for (int i = 0; i < players.length; i++) {
			byte cardCount = dealingCards ? players[i].dealtCount : players[i].handSize;
			if (i != 0) {
				cardCount = (byte) Math.min(16, cardCount);
			}
			for (int j = 0; j < cardCount; j++) {
				if (i == 0) {
					int x;
					int y;
					int layer;
					if (j >= 20) {
						x = players[i].overflowX + players[i].handStepX * (j - 20);
						y = players[i].overflowY + players[i].handStepY * (j - 20) - players[i].hand[j][1] * 5;
						layer = 9 + ((i == 0) ? 5 : 0);
					} else {
						x = players[i].handX + players[i].handStepX * j;
						y = players[i].handY + players[i].handStepY * j - players[i].hand[j][1] * 5;
						layer = 10 + ((i == 0) ? 5 : 0);
					}
					drawCard(x, y, players[i].hand[j][0], layer, 36);
					if (j == players[i].cursor && leader == 0) {
						// The cursor arrow bobs: frameCount % 4 / 2 alternates the lift between 1
						// and 2 px every two frames.
						SpriteManager.addImageSprite(19, x - 1, y - 28 - ((GameMIDlet.frameCount % 4 / 2 == 0) ? 1 : 2), 36, (byte)0, layer);
					}
				} else {
					int type = 0;
					switch (Player2.seatRules[playerCount - 3][i]) {
						case 1: {
							type = 0;
							break;
						}
						case 2: {
							// The top seat's backs fan out by distance from the middle card in
							// groups of three. Example 16 cards, j = 3: index -5 gives type 2; the
							// middle card (index 0) gets type 4.
							int index = j - cardCount / 2;
							if (index >= -12 && index <= -10) {
								type = 0;
							} else if (index >= -9 && index <= -7) {
								type = 1;
							} else if (index >= -6 && index <= -4) {
								type = 2;
							} else if (index >= -3 && index <= -1) {
								type = 3;
							} else if (index == 0) {
								type = 4;
							} else if (index >= 1 && index <= 3) {
								type = 5;
							} else if (index >= 4 && index <= 6) {
								type = 6;
							} else if (index >= 7 && index <= 9) {
								type = 7;
							} else if (index >= 10 && index <= 12) {
								type = 8;
							} else {
								type = -1;
							}
							break;
						}
						case 3: {
							type = 1;
							break;
						}
					}
					int x = players[i].handX + players[i].handStepX * j;
					int y = players[i].handY + players[i].handStepY * j;
					int imageId = 0;
					short[] region = null;
					switch (Player2.seatRules[playerCount - 3][i]) {
						case 1:
						case 3:
							imageId = 11;
							region = bombIcons[type];
							break;
						case 2:
							imageId = 10;
							region = chainIcons[type];
							break;
						default:
							break;
					}
					SpriteManager.addSpriteShorts(imageId, x, y, region, 36, (byte) 0, 10);
				}
			}
		}
	}
	
	/**
	 * Seats that have acted show their played cards, wrapping to a second row after 17, or the
	 * pass marker when they played none. b turns the screen slot into a layer, so slots overlap in
	 * a fixed order.
	 */
	private void drawPlayedCards() { 
		byte[] b = new byte[] { 46, 42, 40, 44 };
		for (int i = 0; i < players.length; i++) {
			if (players[i].passed) {
				byte posIndex = b[Player2.seatRules[playerCount - 3][i]];
				if (players[i].selectedCount != 0) {
					for (int j = 0; j < players[i].selectedCount; j++) {
						int x;
						int y;
						int layer;
						if (j >= 17) {
							x = players[i].secondRowX + players[i].discardStep * (j - 17);
							y = players[i].secondRowY;
							layer = posIndex + 1;
						} else {
							x = players[i].discardX + players[i].discardStep * j;
							y = players[i].discardY;
							layer = posIndex;
						}
						drawCard(x, y, players[i].selectedCards[j], layer, 36);
					}
				} else {
					SpriteManager.addImageSprite(65, seatLabelPos[Player2.seatRules[playerCount - 3][i]][0], 320 - seatLabelPos[Player2.seatRules[playerCount - 3][i]][1], 36, (byte)0, posIndex);
				}
			}
		}
	}
	
	private static void drawBadge(int x, int y, int layer) {
		SpriteManager.addImageSprite(12, x, y, 36, (byte)0, layer);
	}
 
	/**
	 * Jokers come from image 13 (53 in cell 0, 52 in cell 1). Other cards come from the image 9
	 * grid: column rank, row suit. Example value 22: x 100, y 56.
	 */
	private static void drawCard(int x, int y, int cardValue, int layer, int align) {
		if (cardValue == 52 || cardValue == 53) {
			int type = 53 - cardValue;
			SpriteManager.addSpriteRegion(13, x, y, type * 20, 0, 20, 28, align, (byte)0, layer);
		} else {
			SpriteManager.addSpriteRegion(9, x, y, cardValue / 4 * 20, cardValue % 4 * 28, 20, 28, align, (byte)0, layer);
		}
	}

	/**
	 * Clears only the raised flag of the first handSize slots; card values are untouched.
	 */
	public static void clearSelection(Player2 player) {
		for (int i = 0; i < player.handSize; i++) {
			player.hand[i][1] = 0;
		}
	}
	
	private void dealExtra(int playerIndex) {
		for (int i = 0; i < 4; i++) {
			// Append the four kitty cards after the 16 dealt ones, in hand slots 16..19, so
			// handSize reaches 20. With 3 players this reads deck[48..51], the same cards paint
			// shows at the top once kittyShown is true.
			players[playerIndex].hand[i + 16][0] = deck[16 * playerCount + i];
			players[playerIndex].handSize++;
		}
		sortCards(players[playerIndex]);
	}
	 
	/**
	 * The value mode is an insertion sort into descending order that moves only column 0; the
	 * grouping mode builds a fresh 20-slot hand. Either way, clearSelection runs last, because
	 * raised flags stay in their old slots and would land on the wrong cards.
	 */
	public final void sortCards(Player2 player) {
		if (sortByValue) {
			for (int i = 1; i < player.handSize; i++) {
				if (player.hand[i][0] > player.hand[i - 1][0]) {
					byte a = player.hand[i][0];
					int j = i - 1;
					do {
						player.hand[j + 1][0] = player.hand[j][0];
					} while (--j >= 0 && a > player.hand[j][0]);
					player.hand[j + 1][0] = a;
				}
			}
		} else {
			// groups[r] = {rank, copies}. It is then insertion-sorted by more copies first and, on
			// ties, higher rank first. Example ranks 3,3,7,7,7,9 come out as 7,7,7,3,3,9.
			byte[][] groups = new byte[13][2];
			for (int i = 0; i < player.handSize; i++) {
				byte rank = cardRank(player.hand[i][0]);
				groups[rank][0] = rank;
				groups[rank][1]++;
			}
			for (int k = 1; k < groups.length; k++) {
				if (groups[k][1] > groups[k - 1][1] || (groups[k][1] == groups[k - 1][1] && groups[k][0] > groups[k - 1][0])) {
					byte[] group = groups[k];
					int l = k - 1;
					do {
						groups[l + 1] = groups[l];
					} while (--l >= 0 && (group[1] > groups[l][1] || (group[1] == groups[l][1] && group[0] > groups[l][0])));
					groups[l + 1] = group;
				}
			}
			// Refills in group order by scanning the old hand once per group, so cards of one rank
			// keep their old relative order.
			byte[][] sorted = new byte[20][2];
			byte count = 0;
			for (int k = 0; k < groups.length; k++) {
				if (groups[k][1] > 0) {
					for (int i = 0; i < player.handSize; i++) {
						if (cardRank(player.hand[i][0]) == groups[k][0]) {
							sorted[count][0] = player.hand[i][0];
							count++;
						}
					}
				}
			}
			player.hand = sorted;
		}
		clearSelection(player);
	}

	/**
	 * Same grouping as sortCards, applied to the first n entries of a flat array. The result
	 * always has 20 slots, with zeros after the last card.
	 */
	public static byte[] sortHand(byte[] cards, int n) {
		byte[][] groups = new byte[13][2];
		for (int k = 0; k < n; k++) {
			byte rank = cardRank(cards[k]);
			groups[rank][0] = rank;
			groups[rank][1]++;
		}
		for (int i = 1; i < groups.length; i++) {
			if (groups[i][1] > groups[i - 1][1] || (groups[i][1] == groups[i - 1][1] && groups[i][0] > groups[i - 1][0])) {
				byte[] group = groups[i];
				int j = i - 1;
				do {
					groups[j + 1] = groups[j];
				} while (--j >= 0 && (group[1] > groups[j][1] || (group[1] == groups[j][1] && group[0] > groups[j][0])));
				groups[j + 1] = group;
			}
		}
		byte[] sorted = new byte[20];
		byte count = 0; 
		for (int k = 0; k < groups.length; k++) {
			if (groups[k][1] > 0) {
				for (int i = 0; i < n; i++) {
					if (cardRank(cards[i]) == groups[k][0]) {
						sorted[count] = cards[i];
						count++;
					}
				}
			}
		}
		return sorted;
	}
	
	/**
	 * Takes a per-rank count array and returns {code, rank} or {code, highest rank, run length}.
	 * The codes are 3 single, 4 pair, 6 triple, 9 four of a kind, 5 pair run, 8 triple run, 12
	 * single run (3 players only), and 0 when nothing matches.
	 */
	public final byte[] recognizePattern(byte[] cardCounts) {
		byte sum = 0;
		for (int i = 0; i < cardCounts.length; i++) {
			sum = (byte)(sum + cardCounts[i]);
		}
		byte index;
		switch (sum) {
			case 0:
				return new byte[1];
			case 1: { // 单张
				index = 0;
				for (int i = 0; i < cardCounts.length; i++) {
					if (cardCounts[i] == 1) {
						index = (byte)i;
						break;
					}
				}
				return new byte[] { 3, index };
			} 
			case 2: { // 对子
				index = 0;
				for (int i = 0; i < cardCounts.length; i++) {
					if (cardCounts[i] == 2) {
						return new byte[] { 4, (byte)i };
					}
				}
				return new byte[2];
			}
			// A sum of 3 with no triple, or 4 with no four of a kind, goes on into the run checks
			// below. Example: one card each of ranks 2, 3 and 4 with 3 players returns {12, 4, 3}.
			case 3: {
				index = 0;
				for (int i = 0; i < cardCounts.length; i++) {
					if (cardCounts[i] == 3) {
						return new byte[] { 6, (byte)i };
					}
				}
				byte[] arr1 = new byte[2];
				if (arr1[0] == 6) {
					return arr1;
				}
			}
			case 4: { // 炸弹
				index = 0;
				for (int i = 0; i < cardCounts.length; i++) {
					if (cardCounts[i] == 4) {
						return new byte[] { 9, (byte)i };
					}
				}
				byte[] arr1 = new byte[2];
				if (arr1[0] == 9) {
					return arr1;
				}
			}
			default: {
				// Scans ranks 0..9 for consecutive counts of 2, ending at the first gap once 3
				// pairs are found and resetting on a shorter run. Example: pairs of ranks 3, 4, 5
				// (sum 6) give {5, 5, 3}.
				if (sum >= 6 && sum % 2 == 0) {
					index = 0;
					byte index1 = 0;
					for (int i = 0; i < 10; i++) {
						if (cardCounts[i] == 2) {
							index = (byte)i;
							index1++;
						} else if (index1 >= 3) {
							break;
						} else {
							if (index1 > 0) {
								index1 = 0;
							}
						}
					}
					byte[] arr1;
					if (index1 >= 3) {
						arr1 = new byte[] { 5, index, index1 };
					} else {
						arr1 = new byte[3];
						arr1[1] = index;
						arr1[2] = index1;
					}
					if (arr1[0] == 5) {
						// The run must use every card: length * 2 has to equal sum, so extra cards
						// outside the run make the result 0.
						if (arr1[2] << 1 == sum) {
							return arr1;
						}
					}
				}
				// Same scan for triples, needing at least two in a row and length * 3 == sum.
				// Example: triples of ranks 6 and 7 (sum 6) give {8, 7, 2}.
				if (sum >= 6 && sum % 3 == 0) {
					index = 0;
					byte index1 = 0;
					for (int i = 0; i < 10; i++) {
						if (cardCounts[i] == 3) {
							index = (byte)i;
							index1++;
						} else if (index1 >= 2) {
							break;
						} else {
							if (index1 > 0) {
								index1 = 0;
							}
						}
					}
					byte[] arr1;
					if (index1 >= 2) {
						arr1 = new byte[] { 8, index, index1 };
					} else {
						arr1 = new byte[3];
						arr1[1] = index;
						arr1[2] = index1;
					}
					if (arr1[0] == 8) {
						if (arr1[2] * 3 == sum) {
							return arr1;
						}
					}
				}
				// Single-card runs of at least 3 that cover every selected card, checked only with
				// 3 players.
				if (playerCount == 3 && sum >= 3) {
					index = 0;
					byte index1 = 0;
					for (int i = 0; i < 10; i++) {
						if (cardCounts[i] == 1) {
							index = (byte)i;
							index1++;
						} else if (index1 >= 3) {
							break;
						} else {
							if (index1 > 0) {
								index1 = 0;
							}
						}
					}
					byte[] arr1;
					if (index1 >= 3) {
						arr1 = new byte[] { 12, index, index1 };
					} else {
						arr1 = new byte[3];
						arr1[1] = index;
						arr1[2] = index1;
					}
					if (arr1[0] == 12) {
						if (arr1[2] == sum) {
							return arr1;
						}
					}
				}
				return new byte[1];
			}
		}
	}
	
	/**
	 * Tallies the first n cards by rank into a 13-slot array, the input recognizePattern expects.
	 */
	public static byte[] countRanks(byte[] cards, byte n) {
		byte[] counts = new byte[13];
		for (int i = 0; i < n; i++) {
			switch (cards[i]) {
				case 52: {
					counts[13]++;
					break;
				}
				case 53: {
					counts[14]++;
					break;
				}
				default: {
					counts[cards[i] / 4]++;
					break;
				}
			}
		}
		return counts;
	}
	
	public final void setLastIndex(int index) {
		lastIndex = (byte)index;
	}

	/**
	 * When bidding has closed or a hand is empty, leader does not move, so update's settlement
	 * sees the seat that acted last. Otherwise the turn wraps past the last seat back to 0, and
	 * the new leader's pass, cursor and acted flags are cleared.
	 */
	public final void advanceTurn() {
		switch (phase) {
			case GAME_STATE_BID: 
				if (bidCount == playerCount || maxBid == 3) {
					return;
				}
				break;
			case GAME_STATE_PLAY_CARD: 
				if (findEmptySeat() != -1) {
					return;
				}
				break;
		}
		if (++leader >= playerCount) {
			leader = 0;
		}
		players[leader].passed = false;
		players[leader].cursor = 0;
		players[leader].passed = false;
		players[leader].actedThisTurn = false;
	}
	
	/**
	 * Starts a new trick: nothing on the table and every seat's pass and stun flags cleared.
	 */
	public final void resetTurn() {
		tableCombo = null;
		lastIndex = -1;
		for (int i = 0; i < players.length; i++) {
			players[i].passed = false;
			players[i].stunned = false;
		}
	}

	public final void update() {
		// A phase queued with setPhase during the previous tick takes effect here, so all work in
		// one tick sees a single phase.
		if (phase != pendingPhase) {
			phase = pendingPhase;
		}
		// panelMode changes only while the panel is fully out (slideStep 3), and slideMode at
		// either end (0 or 3).
		for (int i = 1; i < players.length; i++) {
			if (players[i].slideStep == 3) {
				players[i].panelMode = players[i].nextPanelMode;
			}
			if (players[i].slideStep == 3 || players[i].slideStep == 0) {
				players[i].slideMode = players[i].nextSlideMode;
			}
		}
		switch (phase) {
			case GAME_STATE_BID: {
				// waitTicks spaces actions 10 ticks apart; onKeyPressed resets it to 0, so a key
				// press restarts the pause.
				if (waitTicks >= 10) {
					boolean flag = false;
					// Bidding closes when every seat has bid or someone has bid 3.
					if (bidCount == playerCount || maxBid == 3) {
						flag = true;
						// A round where everyone passed still scores with a stake of 1.
						maxBid = (byte)Math.max(1, maxBid);
						assignSeats(maxBidder);
						dealExtra(maxBidder);
						players[maxBidder].layoutHand(players[maxBidder].handSize);
						// A seat found in GAME_STATE_DEAL_BEGIN leads instead of the bid winner,
						// once; nextLeader then returns to -1.
						if (nextLeader >= 0) {
							leader = nextLeader;
							nextLeader = -1;
						} else if (nextLeader == -1) {
							leader = maxBidder;
						}
						for (int i = 0; i < players.length; i++) {
							players[i].passed = false;
							setPlayerMode(i, 0, 1);
						}
						kittyShown = true;
						setPhase(GAME_STATE_PLAY_CARD);
						// Setting waitTicks to 10 lets the first play happen on the first tick of
						// the new phase.
						waitTicks = 10;
					}
					if (flag) {
						return;
					}
					waitTicks = 0;
					players[leader].decideAction();
				} else {
					waitTicks++;
				}
				break;
			}
			case GAME_STATE_PLAY_CARD: {
				// Only after every opponent panel has fully slid (slideStep 3) are they
				// switched to the card-count view.
				boolean flag = true;
				for (int i = 0; i < players.length; i++) {
					if (i != 0 && players[i].slideStep != 3) {
						flag = false;
						break;
					}
				}
				if (flag) {
					for (int i = 1; i < players.length; i++) {
						setPlayerMode(i, 1, 1);
					}
				}
				// When no hand is empty and the turn has come back to the seat that played last,
				// everyone else passed, so the table is cleared for a new trick.
				byte emptySeat = findEmptySeat();
				if (emptySeat == -1 && leader == lastIndex) {
					resetTurn();
				}
				if (waitTicks >= 10) {
					if (emptySeat != -1) {
						byte landlord = Player2.findLandlord();
						if (emptySeat == landlord) {
							// Settle the round once some hand is empty. If the first empty seat is
							// the one Player2.findLandlord() returns, that seat gains maxBid *
							// (playerCount - 1) and every other seat loses maxBid; otherwise the
							// signs flip. For example, maxBid 3 with 3 players gives +6, -3, -3,
							// which sums to zero. roundScore keeps this round's change for the result
							// table, and score keeps the running total.
							players[landlord].roundScore = maxBid * (playerCount - 1);
							players[landlord].score += players[landlord].roundScore;
							for (int i = 1; i < playerCount; i++) {
								players[(landlord + i) % playerCount].roundScore = -maxBid;
								players[(landlord + i) % playerCount].score += players[(landlord + i) % playerCount].roundScore;
							}
						} else {
							players[landlord].roundScore = -maxBid * (playerCount - 1);
							players[landlord].score += players[landlord].roundScore;
							for (int i = 1; i < playerCount; i++) {
								players[(landlord + i) % playerCount].roundScore = maxBid;
								players[(landlord + i) % playerCount].score += players[(landlord + i) % playerCount].roundScore;
							}
						}
						// Only seats 0–2 are copied out. score0 is what saveRecord stores, and
						// restoreGame copies all three back into the players.
						score0 = players[0].score;
						score1 = players[1].score;
						score2 = players[2].score;
						updateLevel(score0);
						saveRecord();
						setPhase(GAME_STATE_RESULT);
						return;
					}
					waitTicks = 0;
					// Asks the current leader's Player2 to play, then the 10-tick wait starts
					// again.
					players[leader].play();
				} else {
					waitTicks++;
				}
				break;
			}
			case GAME_STATE_ITEM_CHOOSE:
				startRound();
				break;
			// Pre-deal steps run one per tick through menuIndex: 0 checks the intro, 1 shows it, 2
			// opens the item screen, 3 deals. Every branch in step 0 leaves flag false, so step 0
			// always moves on to step 1.
			case GAME_STATE_MAIN_MENU:
				switch (menuIndex) {
					case 0: {
						boolean flag = false;
						if (!MiningCanvas.quickPlay && isRead != 0) {
							switch (players[0].characterType) {
								case 0: 
									flag = false;
									break;
								case 1: 
									flag = false;
									break;
								case 2:
									switch (players[2].characterType) {
										case 5:
											flag = false;
											break;
										case 8:
											flag = false;
											break;
									}
									break;
								case 3:
									switch (players[2].characterType) {
										case 6:
											flag = false;
											break;
									}
									break;
								case 4:
									switch (players[2].characterType) {
										case 6:
											flag = false;
											break;
										case 8:
											flag = false;
											break;
									}
									break;
								case 5:
									switch (players[2].characterType) {
										case 2:
											flag = false;
											break;
									}
									break;
								case 6:
									switch (players[2].characterType) {
										case 3:
											flag = false;
											break;
										case 4:
											flag = false;
											break;
										case 8:
											flag = false;
											break;
										case 9:
											flag = false;
											break;
									}
									break;
								case 7:
									flag = false;
									break;
								case 8:
									switch (players[2].characterType) {
										case 2:
											flag = false;
											break;
										case 4:
											flag = false;
											break;
										case 6:
											flag = false;
											break;
									}
									break;
								case 9:
									switch (players[2].characterType) {
										case 1:
											flag = false;
											break;
										case 6:
											flag = false;
											break;
									}
									break;
							}
						}
						if (!flag) {
							menuIndex = 1;
						}
						break;
					}
					case 1: {
						System.out.println("GAME LAOD···");
						// The intro shows only outside quickPlay and while isRead is 1. Setting it
						// to 0 skips it in later games, and the flag is also stored in the human
						// character's row of the possession table.
						if (!MiningCanvas.quickPlay && isRead == 1) {
							MiningCanvas.startDialog(messages[players[2].characterType], players[2].characterType);
							isRead = 0;
							if(playerCount == 3)
								playerPossessions_3[players[0].characterType][11] = isRead;
							else
								playerPossessions_4[players[0].characterType][12] = isRead;
						}
						menuIndex = 2;
						break;
					}
					case 2: { 
						// Items 1, 3 and 4 are the ones useItem allows only before the deal, so
						// the item screen (state 7) opens only when the human owns one of them.
						if (!MiningCanvas.quickPlay && (possessions[1] > 0 || possessions[3] > 0 || possessions[4] > 0)) {
							MiningCanvas.setState((byte) 7);
						}
						menuIndex = 3;
						break;
					}	
					case 3: 
						// Stays in step 3 until MiningCanvas.inputEnabled is true. Card i then
						// goes to seat i % playerCount in slot i / playerCount; with 3 players
						// each seat gets 16, and deck[48..51] remain as the kitty.
						if (MiningCanvas.inputEnabled) {
							for (int i = 0; i < deck.length - 4; i++) {
								players[i % playerCount].hand[i / playerCount][0] = deck[i];
								players[i % playerCount].handSize++;
							}
							setPhase(GAME_STATE_DEAL_BEGIN);
							break;
						}
						// While waiting, the overlay flag is raised once and its selection reset
						// to 0.
						if (!MiningCanvas.debugOverlay) {
							MiningCanvas.debugOverlay = true;
							MiningCanvas.selectedIndex = 0;
						}
						break;
				}
				break;
		}
		for (int i = 1; i < players.length; i++) {
			players[i].updateAnimation();
		}
	}

	/**
	 * One row per seat: name, round change and running total. The human's row and, outside
	 * quickPlay, seat 2's row get their own text colours.
	 */
	private static void drawResult(int x, int y) {
		SpriteManager.addImageSprite(95, x, 80, 20, (byte)0, 200);
		for (int i = 0; i < players.length; i++) {
			int color = 0;
			if (i == 0) {
				color = 255;
			} else if (i == 2 && !MiningCanvas.quickPlay) {
				color = 16711680;
			}
			SpriteManager.addText((byte) 4, Player2.characterNames[players[i].characterId], x + 15, 128 + i * 21, 20, color, 200);
			drawNumber((byte) 63, players[i].roundScore, x + 90, 130 + i * 21, 1, 200, 24);
			drawNumber((byte) 63, players[i].score, x + 155, 130 + i * 21, 1, 200, 24);
		}
		if (phase == GAME_STATE_RESULT) {
			SpriteManager.addText((byte) 4, "继续", 2, 318, 36, 0, 200);
		}
		SpriteManager.addText((byte) 4, "退出", 238, 318, 40, 0, 200);
	}

	/**
	 * Returns the lowest-numbered seat whose hand is empty, or -1; turn handling and settlement
	 * both use this single seat.
	 */
	private static byte findEmptySeat() {
		for (int i = 0; i < players.length; i++) {
			if (players[i].handSize == 0) {
				return (byte)i;
			}
		}
		return -1;
	}
	
	/**
	 * Only queues the phase for the next update tick, and resets menuIndex so the new phase starts
	 * at step 0.
	 */
	public static void setPhase(byte newPhase) {
		pendingPhase = newPhase;
		menuIndex = 0;
	}
	
	/**
	 * Digits are stored least significant first. Image 63 holds 11 equal cells, digits 0–9 and a
	 * minus sign in cell 10. Align 20 draws left to right from x with the minus just left of x;
	 * align 24 draws right to left from x with the minus after the last digit. Example -45 with
	 * align 20: minus at x - w, 4 at x, 5 at x + w + spacing.
	 */
	public static void drawNumber(byte type, int num, int x, int y, int spacing, int layer, int align) {
		boolean positive = true;
		if (num < 0) {
			positive = false;
			num = Math.abs(num);
		}
		int index = 0;
		int[] arr = new int[10];
		do {
			arr[index] = num % 10;
			num /= 10;
			index++;
		} while (num > 0);
		int imgWidth = SpriteManager.getImage(63).getWidth() / 11;
		int imgHeight = SpriteManager.getImage(63).getHeight();
		switch (align) {
			case 20: {
				if (!positive) {
					SpriteManager.addSpriteRegion(63, x - imgWidth, y, imgWidth * 10, 0, imgWidth, imgHeight, align, (byte)0, layer);
				}
				int index1 = index - 1;
				while (index1 >= 0) {
					SpriteManager.addSpriteRegion(63, x, y, arr[index1] * imgWidth, 0, imgWidth, imgHeight, align, (byte)0, layer);
					index1--;
					x += spacing + imgWidth;
				}
				break;
			}
			case 24: {
				int index1 = 0;
				while (index1 <= index - 1) {
					SpriteManager.addSpriteRegion(63, x, y, arr[index1] * imgWidth, 0, imgWidth, imgHeight, align, (byte)0, layer);
					index1++;
					x -= spacing + imgWidth;
				}
				if (!positive) {
					SpriteManager.addSpriteRegion(63, x, y, imgWidth * 10, 0, imgWidth, imgHeight, align, (byte)0, layer);
				}
				break;
			}
		}
	}

	/**
	 * Only records action through setLastAction; text and card are not used in the shown code.
	 */
	public final void showText(String text, int card, int action) {
		text.length();
		setLastAction(action);
	}

	public final void setLastAction(int action) {
		if (action != -1) {
			lastAction = action;
		}
	}
	
	/**
	 * Restarts the banner animation that drawMessage plays.
	 */
	private void displayMessage(String str) {
		messageTimer = 0;
		showMessage = true;
		messageText = str;
	}
	
	public final void drawMessage(int x, int y) {
		// Band height rises 0, 7, 14, holds at 21 for timer values 3..7, then shrinks 14, 7, 0.
		// Text shows only while the band is fully open, and after 11 frames the banner hides
		// itself.
		int bandHeight = 7 * ((messageTimer < 3) ? messageTimer : ((messageTimer < 8) ? 3 : (10 - messageTimer)));
		SpriteManager.addRect((byte) 1, 0, 160 - bandHeight / 2, 240, bandHeight, true, 20, 9127708, 150);
		SpriteManager.addRect((byte) 1, -1, 160 - bandHeight / 2, 241, bandHeight - 1, false, 20, 16291840, 150);
		if (messageTimer >= 3 && messageTimer < 8) {
			SpriteManager.addText((byte) 4, messageText, 120, 152, 17, 16777215, 150);
		}
		if (++messageTimer >= 11) {
			showMessage = false;
			messageTimer = 0;
		}
	}
	
	/**
	 * Source rectangles on image 29 for the bubble tail, indexed by tipAlign - 1.
	 */
	private static byte[][] tipIcons;
	
	static {
		// Starting tables: character 0 has column 0 set, character 1 has item column 1. Column 10
		// is 20 for row 1 and 10 otherwise, and the intro flags start at 1.
		playerPossessions_3[0][0] = 1;
		playerPossessions_4[0][0] = 1;
		playerPossessions2_3[0][0] = 1;
		playerPossessions2_4[0][0] = 1;
		playerPossessions_3[1][1] = 1;
		playerPossessions_4[1][1] = 1;
		for (int i = 0; i < playerPossessions_3.length; i++) {
			playerPossessions_3[i][8] = 0;
			playerPossessions_3[i][10] = (short)(i == 1 ? 20 : 10);
			playerPossessions_3[i][11] = 1;
		}
		for (int i = 0; i < playerPossessions_4.length; i++) {
			playerPossessions_4[i][8] = 10;
			playerPossessions_4[i][10] = (short)(i == 1 ? 20 : 10);
			playerPossessions_4[i][12] = 1;
		}
		
		for (int i = 0; i < playerPossessions2_3.length; i++) {
			playerPossessions2_3[i][0] = 1;
		}
		for (int i = 0; i < playerPossessions2_4.length; i++) {
			playerPossessions2_4[i][0] = 1;
		}
		isRead = 1;
		playerCount = 3;
		phase = 9;
		pendingPhase = 9;
		maxBid = 0;
		byte[][] arr = new byte[][] { { 9, 6, 9, 6, 9 }, { 4, 6, 4 }, { 2, 5, 2, 5 }, { 8, 4, 8 }, { 2, 8 }, { 1, 9 }, { 8, 6 }, { 6, 3 } };
		// Table points with y measured from the bottom (paint draws at 320 - y); entry 4 is the
		// deck in the middle, entries 0–3 follow the seatRules slots.
		positions = new short[][] { { 109, 65 }, { 77, 95 }, { 109, 118 }, { 141, 95 }, {109, 95 } };
		threshold = 20;
		// Top-left corner of each screen slot's card-back panel, indexed by the slot from
		// Player2.seatRules.
		seatPos = new short[][] { { 49, 154 }, { 0, 63 }, { 108, 30 }, { 226, 63 } };
		menuIndex = 0;
		scoreLevel = 0;
		seatLabelPos = new short[][] { { 116, 65 }, { 68, 82 }, { 116, 123 }, { 164, 82 } };
		chainIcons = new short[][] {
			{ 0, 0, 18, 14 }, 
			{ 18, 0, 17, 14 }, 
			{ 35, 0, 16, 14 },
			{ 51, 0, 15, 14 },
			{ 66, 0, 14, 14 },
			{ 80, 0, 15, 14 },
			{ 95, 0, 16, 14 },
			{ 111, 0, 17, 14 },
			{ 128, 0, 18, 14 }
		};
		bombIcons = new short[][] { 
			{ 0, 0, 32, 16 }, 
			{ 32, 0, 32, 16 } 
		};
		introShown = false;
		stage = 0;
		fanPatterns = new byte[][] { 
			{ 0, 0, 12, 11 },
			{ 12, 0, 25, 19 }, 
			{ 0, 19, 24, 19 }
		};
		tipIcons = new byte[][] { { 0, 0, 5, 5 }, { 5, 0, 7, 5 }, { 12, 0, 5, 5 } };
		// Start values before loadRecord or a settlement replaces them.
		score0 = 0;
		score1 = 100;
		score2 = 100;
	}
	
	/**
	 * Lays out a speech bubble for an opponent. Width fits up to 5 characters per line and height
	 * is ceil(length / 5) lines. Example "2分" is 2 characters: width 2 × charWidth + 4, height one
	 * line + 2. Position follows the seat's screen slot.
	 */
	static void showTip(String str, Player2 player2) {
		if(player2.seatIndex == 0) {
			return;
		}
		
		tipText = str; 
		tipLength = str.length();
		tipTimer = 10;
		lineHeight = MiningCanvas.smallFont.getHeight() + 1;
		tipWidth = Math.min(tipLength, 5) * MiningCanvas.smallFont.charWidth('字') + 4;
		tipHeight = ((tipLength + 5 - 1) / 5) * lineHeight + 2;
		tipAlign = Player2.seatRules[playerCount - 3][player2.seatIndex];
		switch (tipAlign) {
			case 1: { // 左
				tipX = 40;
				tipY = 205;
				break;
			}
			case 2: { // 上
				tipX = 120 - tipWidth / 2;
				tipY = 150;
				break;
			}
			case 3: { // 右
				tipX = 195 - tipWidth;
				tipY = 150;
				break;
			}
		}
	}
	
	/**
	 * 购买道具
	 */
	public final void buyItem(int i) {
		byte[] price = null;
		if(playerCount == 3)
			price = new byte[] {2, 2, 2, 12, 5, 5};
		else
			price = new byte[] {2, 2, 2, 15, 5, 5};
		if(players[0].score >= price[i]) {
			if (possessions[i] < 9) {
				players[0].score -= price[i];
				possessions[i]++;
				if(playerCount == 3) {
					playerPossessions_3[players[0].characterId][i + 2] = possessions[i];
					playerPossessions_3[players[0].characterId][8] = (short)players[0].score;
				}
				else {
					playerPossessions_4[players[0].characterId][i + 2] = possessions[i];
					playerPossessions_4[players[0].characterId][8] = (short)players[0].score;
				}
			} else {
				displayMessage("已经很多了");
			}
		}else {
			displayMessage("积分不足");
		}
	}
	
	/** 道具减少 */
	private static void consumeItem(int i) {
		possessions2[i]++;
		possessions[i]--;
		if(playerCount == 3)
			playerPossessions_3[players[0].characterId][i + 2] = possessions[i];
		else
			playerPossessions_4[players[0].characterId][i + 2] = possessions[i];
	}
	
	/** 使用道具 */
	public final void useItem(int i) {
		if (possessions[i] > 0) { 
			switch (i) {
				case 0: {
					if(phase == GAME_STATE_PLAY_CARD) {
						if (possessions2[i] == 0) {
							// Doubles the human's chargeRate for the rest of this game; newGame
							// resets it to 1.
							players[0].chargeRate = 2;
							consumeItem(i);
							displayMessage("集气加速");
						} else {
							displayMessage("已使用");
						}
					}else {
						displayMessage("只能在游戏中使用");
					}
					break;
				}
				case 1: {
					if(phase == GAME_STATE_MAIN_MENU) {
						if (possessions2[i] == 0) {
							// With startOffset 0, GAME_STATE_DEAL_BEGIN gives maxBidder 0 %
							// playerCount = 0, so the human wins the bid if every seat passes.
							startOffset = 0;
							consumeItem(i);
							displayMessage("抢先叫分");
						} else {
							displayMessage("已使用");
						}
					}else {
						displayMessage("只能在发牌前使用");
					}
					break;
				}
				case 2: {
					if(phase == GAME_STATE_PLAY_CARD) {
						if (possessions2[i] == 0) {
							// Item 2 switches MiningCanvas to state 27; when it is already used,
							// no banner is shown.
							MiningCanvas.setState((byte) 27);
							consumeItem(i);
							displayMessage("离开牌桌");
						}
					}else {
						displayMessage("只能在游戏中使用");
					}
					break;
				}
				case 3: {
					if(phase == GAME_STATE_MAIN_MENU) {
						if (possessions2[i] == 0) {
							byte index = 0;
							byte[] arr1 = null;
							if(playerCount == 3)
								arr1 = new byte[2];
							else
								arr1 = new byte[4];
							for (int j = 0; j < deck.length; j++) {
								if(deck[j] == 52 || deck[j] == 53) {
									arr1[index] = (byte)j;
									index++;
								}
							}
							// The 52-card deck holds no jokers; then nothing moves and the item
							// is kept.
							if (index == 0) {
								displayMessage("牌中没有大小王");
								break;
							}
							// Swaps the found cards to deck positions 0, playerCount, 2 ×
							// playerCount, …; step 3 of the pre-deal loop gives exactly those
							// positions to seat 0.
							index = 0;
							for(int j = 0; j < arr1.length; j++) {
								byte k = deck[index];
								deck[index] = deck[arr1[j]];
								deck[arr1[j]] = k;
								index+=playerCount;
							}
							consumeItem(i);
							displayMessage("得到双王牌");
						} else {
							displayMessage("已使用");
						}
					}else {
						displayMessage("只能在发牌前使用");
					}
					break;
				}
				case 4: {
					if(phase == GAME_STATE_MAIN_MENU) {
						// Allows up to five uses per game; the effect here is only the count
						// recorded in possessions2[4].
						if (possessions2[i] < 5) {
							consumeItem(i);
							displayMessage("得分翻倍");
						}else {
							displayMessage("翻倍不得超过5次");
						}
					}else {
						displayMessage("只能在发牌前使用");
					}
					break;
				}
				case 5: {
					if(phase == GAME_STATE_PLAY_CARD) {
						if(possessions2[i] == 0) {
							// Clears the locked flag on every computer seat.
							for(int k = 1; k < players.length; k++) {
								players[k].locked = false;
							}
							consumeItem(i);
							displayMessage("所有电脑禁用技能");
						}else {
							displayMessage("已使用");
						}
					}else {
						displayMessage("只能在游戏中使用");
					}
					break;
				}
			}
		}else {
			displayMessage("数量不足");
		}
	}
	
	/**
	 * Characters chosen by restoreGame, reused by resetRound to rebuild the same line-up.
	 */
	private byte[] savedCharacters;
	private static int[] savedScores = new int[4];
	
	/** 按配置创建玩家并恢复积分 */
	public final void restoreGame(int i) {
		// The characters from MiningCanvas.pickCharacters are kept in savedCharacters so that
		// resetRound can rebuild the same players later.
		savedCharacters = MiningCanvas.pickCharacters(i);
		createPlayers(savedCharacters);
		// Seats 0–2 take the totals kept in score0..score2, and the level badge follows the
		// human's total.
		players[0].score = score0;
		players[1].score = score1;
		players[2].score = score2;
		updateLevel(score0);
	}
	
	/** 重新创建玩家并保留积分 */
	public final void resetRound(){
		for(int i = 0; i < players.length; i++){
			savedScores[i] = players[i].score;
		}
		
		createPlayers(savedCharacters);
		for(int i = 0; i < players.length; i++){
			players[i].score = savedScores[i];
		}
	}
	
	private RecordStore recordStore;

	static int score0;
	static int score1;
	static int score2;
	
	/** 开启存档 */
	private void openRecordStore() {
		try {
			recordStore = RecordStore.openRecordStore("DDZ", true);
		} catch (Exception ex) {
		}
	}

	/**
	 * The store is closed, deleted and recreated, so the single record is always id 1, the id
	 * loadRecord reads. The field order written here must match the order loadRecord reads.
	 */
	public final void saveRecord() {
		try {
			recordStore.closeRecordStore();
		} catch (Exception ignored) {
		}
		try {
			RecordStore.deleteRecordStore("DDZ");
		} catch (Exception ignored) {
		}
		openRecordStore();
		try {
			ByteArrayOutputStream outStream = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(outStream);
			out.writeInt(score0);
			out.writeByte(MiningCanvas.uploadMode);
			out.writeLong(MiningCanvas.installTime);
			out.writeLong(MiningCanvas.lastRunTime);
			out.writeBoolean(MiningCanvas.trialExpired);
			byte[] data = outStream.toByteArray();
			outStream.close();
			out.close();
			recordStore.addRecord(data, 0, data.length);
			recordStore.closeRecordStore();
		} catch (Exception ex) {
		}
	}

	/**
	 * Reads record 1 in the order saveRecord writes it. Any failure, such as a store with no
	 * record yet, sets score0 to 0 and returns false.
	 */
	public final boolean loadRecord() {
		openRecordStore();
		try {
			ByteArrayInputStream inStream = new ByteArrayInputStream(recordStore.getRecord(1));
			DataInputStream in = new DataInputStream(inStream);
			score0 = in.readInt();
			MiningCanvas.uploadMode = in.readByte();
			MiningCanvas.installTime = in.readLong();
			MiningCanvas.lastRunTime = in.readLong();
			MiningCanvas.trialExpired = in.readBoolean();
			inStream.close();
			in.close();
			recordStore.closeRecordStore();
			return true;
		} catch (Exception ex) {
			score0 = 0;
			try {
				recordStore.closeRecordStore();
			} catch (Exception ignored) {
			}
		}
		return false;
	}
	
	/**
	 * Same hand-over as the end of bidding in update: the bid winner gets the kitty and its team
	 * mark, all panels switch to the card-count view, and play is queued. Here a nonzero
	 * nextLeader leads and is reset to 0; otherwise the bid winner leads.
	 */
	private void startRound() {
		assignSeats(maxBidder);
		dealExtra(maxBidder);
		players[maxBidder].layoutHand(players[maxBidder].handSize);
		if (nextLeader != 0) {
			leader = nextLeader;
			nextLeader = 0;
		} else {
			leader = maxBidder;
		}
		for (int i = 0; i < players.length; i++) {
			players[i].passed = false;
			setPlayerMode(i, 0, 1);
		}
		kittyShown = true;
		setPhase(GAME_STATE_PLAY_CARD);
	}

	/**
	 * Maps a score to badge levels 0..12: 0 or less gives 0, then the bands are below 40, 80, 120,
	 * 300, 500, 800, 1600, 3200, 6400, 12800 and 25600, with 12 above. Example 350 gives level 5.
	 */
	private static void updateLevel(int value) {
		if (value <= 0) {
			if (score0 < Integer.MIN_VALUE) {
				score0 = Integer.MIN_VALUE;
			}
			scoreLevel = 0;
			return;
		}
		if (value < 40) {
			scoreLevel = 1;
			return;
		}
		if (value < 80) {
			scoreLevel = 2;
			return;
		}
		if (value < 120){
			scoreLevel = 3;
			return;
		}
		if (value < 300) {
			scoreLevel = 4;
			return;
		}
		if (value < 500) {
			scoreLevel = 5;
			return;
		}
		if (value < 800) {
			scoreLevel = 6;
			return;
		}
		if (value < 1600) {
			scoreLevel = 7;
			return;
		}
		if (value < 3200) {
			scoreLevel = 8;
			return;
		}
		if (value < 6400) {
			scoreLevel = 9;
			return;
		}
		if (value < 12800) {
			scoreLevel = 10;
			return;
		}
		if (value < 25600) {
			scoreLevel = 11;
			return;
		}
		if (score0 > Integer.MAX_VALUE) {
			score0 = Integer.MAX_VALUE;
		}
		scoreLevel = 12;
	}	
	
	/**
	 * Bubble layout computed by showTip and read by paint each frame while tipTimer is above 0.
	 */
	private static int tipTimer;
	private static int tipWidth;
	private static int tipHeight;
	private static int lineHeight;
	private static int tipAlign;
	private static int tipX;
	private static int tipY;
	private static int tipLength;
	private static String tipLine;
	private static String tipText;
}
