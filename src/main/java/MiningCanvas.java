/*
 * Runs the game's full-screen canvas as a state machine keyed by the byte `state`. paint switches
 * on `state` and queues images, regions and text with SpriteManager, then drawSortedSprites orders
 * that queue by depth, draws it and empties it. keyPressed switches on the same value and changes
 * screens through setState, which frees the images tied to the screen being left and resets the
 * shared counters stateTimer, textScroll, scrollCounter, scrollDirection and menuCursor.
 * stateTimer counts frames in animated screens and is the menu cursor in menu screens, so each
 * screen reads it in its own way. The constructor loads images, the saved record and the trial
 * window, score upload runs on a separate thread, and hideNotify and showNotify pause and resume
 * play and music.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * Holds nearly all screen data in static fields, so setState, the static draw helpers and other
 * classes reach it without a reference. The one canvas created also stores itself in `instance`.
 */
public final class MiningCanvas extends Canvas {

	/**
	 * hideNotify clears this except while the phone-number box or the upload is showing. While it
	 * is false, paint draws only a resume prompt and keyPressed drops every key except 5, which
	 * sets it back and restarts music.
	 */
	static boolean active = true;

	private boolean initialized = false;
	/**
	 * Slots 0–4 come from /images/0.png to 4.png. Slots 5–10 are faded copies of slots 0,1,2,0,1,2
	 * made by fadeImage: slots 5–7 get the fainter mask, slots 8–10 the stronger one. Leaving
	 * state 30 nulls each slot, and leaving states 37–39 nulls the whole array.
	 */
	private static Image[] menuImages = new Image[11];
	private static Image backgroundImage;

	/**
	 * Each row names three menuImages slots that the -4 splash draws side by side. animFrameIndex
	 * picks the row and moves through rows 0, 1, 2 and 3 as the bounce goes on.
	 */
	private int[][] animFrameSequence = { { 1, 3, 4 }, { 10, 8, 9 },
			{ 6, 5, 7 }, { 0, 1, 2 } };
	private int animFrameIndex;
	private int animOffsetY;
	private int animJumpHeight;
	private int animSpeedA;
	private int animSpeedB;
	private int animBias;
	private int panelHeight;
	private int panelWidth;
	private int panelX;
	private int panelY;
	private int panelBaseY;
	/**
	 * Works as a per-frame velocity in the splash bounce: it is added to an offset and then raised
	 * by one, so the offset grows as 0, 1, 3, 6, 10 and so on.
	 */
	private int bounceCount;
	private int bounceDelay;

	protected static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	static {
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
	}

	/**
	 * Current screen code. It starts at 24, the sound prompt drawn over backgroundImage, and
	 * values -4 to -1 are splash and countdown screens. Change it through setState so the cleanup
	 * and counter resets run.
	 */
	static byte state = 24;
	/**
	 * Screens 4 (settings) and 5/15 (help/about) return here on key -7, so they go back to
	 * whichever screen opened them: the main menu 26 or the in-game menu 16.
	 */
	private static byte previousState = 24;
	/**
	 * setState sets this to 0. Screens that change state and then run a trailing stateTimer++ set
	 * it to -1 right after setState, so it ends the frame at 0.
	 */
	private static int stateTimer = 0;
	/**
	 * Cycles 0, 1, 2 once per round, each time state 20 begins a new game.
	 */
	private static byte bannerFrame;

	/**
	 * Set in the mode carousel (state 10) when the chosen slot is not 0. It hides the character
	 * text on the board, lets the joke screen restart a round directly, and skips the
	 * saved-progress check in the continue menu.
	 */
	static boolean quickPlay;

	/**
	 * Row of helpTexts that is shown: 0 for help, 1 for about. drawHelpScreen draws nothing for a
	 * value at or past the table length.
	 */
	private static byte subMode = 0;

	private DoudizhuGame game;

	static SoundManager soundManager;

	/**
	 * Read once, when the class is loaded. The constructor compares it with installTime and
	 * lastRunTime to judge the trial window.
	 */
	private static long startTime = System.currentTimeMillis();
	/**
	 * The constructor treats zero as a first run and stamps both this and lastRunTime with
	 * startTime.
	 */
	static long installTime;
	static long lastRunTime;
	private long trialPeriod = 2592000000L; // 30 days in milliseconds

	/**
	 * Once set, menu item 5 leads to the expired notice (state 35) instead of the upload prompt
	 * (state 31).
	 */
	static boolean trialExpired;

	static MiningCanvas instance;

	/**
	 * Set to -1 or 1 by the mode carousel keys. While it is non-zero, paint steps stateTimer each
	 * frame and keyPressed ignores state 10 input. It returns to 0 when stateTimer lands on a
	 * multiple of 4.
	 */
	private static byte scrollDirection;
	/**
	 * Frame count for drawScrollingText. The text moves 3 px per count, and the count is reset
	 * whenever the item under the cursor changes.
	 */
	private static int textScroll = 0;
	private static int scrollCounter = 0;

	/**
	 * One row of four bytes per avatar, passed to addSpriteBytes and indexed by selectedPlayer in
	 * drawGameBoard.
	 */
	private static byte[][] avatarFrames = {
			{ 64, 27, 56, 25 },
			{ 63, 0, 57, 26 },
			{ 0, 79, 57, 27 },
			{ 0, 106, 56, 24 },
			{ 61, 78, 59, 25 },
			{ 64, 104, 56, 26 },
			{ 0, 24, 59, 29 },
			{ 54, 53, 66, 24 },
			{ 0, 53, 53, 26 },
			{ 0, 0, 63, 24 }, };

	/**
	 * Copied from selectedPlayer when the player confirms in state 27. Used for restoring a saved
	 * game, checking saved progress, resetting a seat and naming the winner in state 8.
	 */
	private static int chosenRole;
	/**
	 * Indexed by stateTimer in drawItemPanel. Entry 3 is empty because that item's text is built
	 * at draw time with a price that depends on playerCount.
	 */
	private String[] itemDescriptions = {
			"加速卷"
					+ ":2分/个。"
					+ " 道具效果：使用后该局内积蓄技能槽速度提高一倍。",
			"烟雾弹：2分/个。道具效果：伪装成他人,抢先叫分。", "水晶鞋：2分/个。道具效果：使用后可以立刻从牌桌上离开且不扣除任何分数。",
			"",
			"两倍分：5分/个。道具效果：使用后该局胜利获得分数*2，但失败扣除分数同样*2。",
			"禁言令：5分/个。道具效果：使用后该局所有电脑均不能使用技能。" };
	/**
	 * Start positions for the state 0 intro, mostly off screen. card1X moves +19 for 7 frames to
	 * 53, card2X moves -16 for 7 frames to 128, card3Y moves +40 for 5 frames to 197, and titleY
	 * moves -23 for 10 frames to 210.
	 */
	private int card1X = -80;
	private int card1Y = 226;
	private int card2X = 240;
	private int card2Y = 226;
	private int card3X = 113;
	private int card3Y = -3;
	private int titleX = 35;
	private int titleY = 440;
	/**
	 * Three source regions for the bouncing card in state 0, picked by cardFrameIndex and passed
	 * to addSpriteBytes.
	 */
	private byte[][] cardFrames = { { 0, 0, 25, 32 }, { 25, 0, 33, 27 },
			{ 58, 0, 26, 29 } };
	private byte cardFrameIndex = 0;
	/**
	 * Scrolled upward in state 6 by drawStoryIntro, 20 px apart.
	 */
	private static final String[] introLines = { "樱花学院要举行一",
			"年一度的会长选举", "，各个年级打算用",
			"打牌的方式选出选", "手，参加最后的决",
			"赛" };

	/**
	 * Loaded lazily by drawIntro. Settings, player select, advanceStage and state 11 drop or
	 * replace it.
	 */
	private Image bgAnimImage;

	private int gapA = 10;
	private int gapB = gapA;
	private int menuWidth = 155;
	private int menuHeight = 90;

	/**
	 * In state 30 it stays 0 until the logo shows. It then climbs by 5 to 15, and while above 10
	 * each frame draws the prompt and takes 1 off, so it swings between 10 and 15. keyPressed
	 * leaves state 30 only when it is above 8, so keys are ignored until the logo is shown.
	 */
	private int pauseTimer = 0;

	/**
	 * Shrinks by 9 per frame while dropping: 115 → 7 after 12 frames, then -2 on the 13th, which
	 * ends the drop and starts the shake.
	 */
	private int slideOffset = 115;

	private int waitTicks = 0;
	/**
	 * Upward shifts for image 99, one per frame while shaking. After shakeIndex reaches the last
	 * entry (0), logoReady is set.
	 */
	private int[] shakeOffsets = { 70, 40, 10, 0, 10, 0 };
	private int shakeIndex;
	/**
	 * The first logoReady frame draws image 4 and adds 2. Every later frame takes the else branch,
	 * draws image 3 and turns showLogo on.
	 */
	private int flashCounter = 0;
	private boolean dropping = true;
	private boolean shaking = false;
	private boolean showLogo = false;
	private boolean logoReady = false;
	/**
	 * The logo is revealed by clipping its height: logoY is drawn as 0, 20, 40, 60 and then stays
	 * capped at 63.
	 */
	private int logoMaxY = 63;
	private int logoY = 0;
	/**
	 * Main menu cursor from 0 to 7. It wraps at both ends in keyPressed and picks the target state
	 * on confirm.
	 */
	private int menuSelection = 0;
	private static Random random = new Random();

	private Image[] sprites;
	private Image[] handImages;
	private Image loadingImage;

	private int unusedTick = 0;
	/**
	 * Ticker shift for state 11: +4 per frame and back to 0 at 500, so the text enters at x = 240
	 * and travels 500 px left.
	 */
	private int scrollX = 0;
	/**
	 * Twelve names, indexed by selectedPlayer 0–11 in the player select screen.
	 */
	private String[] playerNames = { "洛洛", "老赵", "宝林", "群群", "德刚",
			"芙蓉", "彪哥", "星星", "梨叔", "小沈", "阿财", "高进" };
	/**
	 * Moves by 20 per frame while a scroll flag is set, and the flag clears when the value reaches
	 * a multiple of 100. One selection step therefore takes five frames, and rows are drawn at
	 * offset % 100.
	 */
	private int nameScrollOffset = 0;
	private boolean scrollingLeft = false;
	private boolean scrollingRight = false;
	/**
	 * {column, row} cell pairs, multiplied by the tile width and height in drawGameBoard.
	 */
	private int[][] boulderCells = { { 2, 0 }, { 9, 0 }, { 13, 0 }, { 0, 12 },
			{ 11, 12 }, { 3, 15 }, { 8, 15 }, { 11, 8 }, { 11, 10 }, { 11, 2 } };
	private int[][] wallCells = { { 2, 14 }, { 7, 14 }, { 7, 1 } };
	private int[][] bushCells = { { 0, 0 }, { 0, 6 }, { 0, 16 },
			{ 13, 17 }, { 14, 6 }, { 14, 1 } };
	private int[][] fenceCells = { { 5, 0 }, { 9, 0 } };
	private int mapAnimPhase = 0;
	/**
	 * Shifts the character title and description drawn in drawGameBoard: right by 32 and up by 40.
	 */
	private int textOffsetX = 32;
	private int textOffsetY = 40;
	/**
	 * Stays within 0–11: the state 27 key handling never moves it past either end.
	 */
	private static int selectedPlayer;
	/**
	 * Counts presses made at either end of the player list. When it passes 11, the scroll flag for
	 * that direction is cleared and the count restarts.
	 */
	private int selectTimeout = 0;

	/**
	 * Images from /rw0.png and /rw1.png: slot 0 is the repeated row strip, slot 1 the highlight
	 * frame in player select.
	 */
	private Image[] rowImages;

	private int tileCols;
	private int tileRows;

	/**
	 * Filled by shuffleDeals: two rows of four and two rows of three random values.
	 */
	private int[][] dealtCardsA = new int[2][4];
	private int[][] dealtCardsB = new int[2][3];

	private int tileWidth;

	private int tileHeight;

	/**
	 * State 11 reshuffles the deals every third frame counted here.
	 */
	private int frameCounter;

	/**
	 * Layout for drawStoryText: the left margin is textMarginX + 32 and line i sits at textY + i *
	 * font height + 32.
	 */
	private int textMarginX;

	private int textWidth;

	private int textY;

	/**
	 * Offset into textLines of the first line on the current page.
	 */
	private int lineStart;

	/**
	 * Line currently being typed. Lines before it are drawn in full.
	 */
	private int lineIndex;

	/**
	 * Number of characters of the current line already shown. Starts at 1, so a new line shows its
	 * first character on its first frame.
	 */
	private int charIndex;

	/**
	 * Set from the font height in initStoryText, and to the full line count when a joke is built
	 * in state 29, so the whole joke fits on one page.
	 */
	private int linesPerPage = 6;

	private static Font textFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	/**
	 * Width of one CJK glyph. drawGameBoard divides a pixel width by it to get characters per line
	 * for drawWrappedText.
	 */
	private static int chineseCharWidth = textFont.stringWidth("宽");
	private String[] textLines;
	private int textPageOffset = 0;

	/**
	 * Which of the twelve jokes state 29 shows. Both exit keys advance it and wrap it back to 0 at
	 * 12.
	 */
	private int storyIndex = 0;

	/**
	 * Makes state 29 rebuild textLines on its first frame. Leaving the screen sets it true again
	 * so the next joke is built.
	 */
	private boolean storyFirstShow = true;

	/**
	 * True while uploadViaWap or uploadViaNet runs, and reset in their finally blocks. State 33
	 * ignores a retry while it is set.
	 */
	private boolean uploading = false;
	/**
	 * Started from the sound prompt to play /sound/1.mid during the splash. The splash stops and
	 * closes it before SoundManager takes over.
	 */
	private Player musicPlayer;
	private InputStream musicStream;

	/**
	 * Row 0 is help and row 1 is about. Each string is one centred line, and helpScroll moves the
	 * block up.
	 */
	private static String[][] helpTexts = {
			{
					"游戏简介",
					"挖坑是一种盛行于陕西",
					"一带的三人纸牌游戏,",
					"一人挖坑，另两人联手",
					"对抗,先出完牌者胜。",
					"-------------------------------------",
					"游戏规则",
					"牌中最大者为3,次之",
					"为2,再次为A,最小为4,",
					"压牌必须牌型一致且",
					"牌张数相同,并且以大",
					"压小,若无大牌压过",
					"上家,则空过。牌型可以",
					"是单张、对子（如44）、",
					"三头（如555）、四头",
					"（如8888）、连牌（如",
					"456，连牌至少需三张,",
					"3、2、A不能作为连牌）",
					"对连张（如445566）、",
					"三连张（如555666）。",
					"-------------------------------------",
					"---操作如下---",
					"方向键左/数字键4:", "左移",
					"方向键右/数字键6:", "右移",
					"方向键上/数字键2:", "选中",
					"方向键下/数字键8:", "取消",
					"数字键5/中间键:", "出牌或过牌", "数字键0:",
					"电脑提示", "左软键:", "系统菜单" },
			{ "应用名称:", "挖坑", "", "版本号:", "v1.0",
					"", "公司名称:", "示例软件",
					"开发工作室", "", "客服电话:",
					"010-00000000", "", "客服邮箱:",
					"service@company.example", "" } };
	/**
	 * Vertical shift of the help text, 0 or negative, in steps of 10. It is reset to 0 when the
	 * screen is left.
	 */
	private int helpScroll;
	/**
	 * Row cursor of the continue menu (0 continue, 1 restart). setState resets it.
	 */
	private static byte menuCursor;
	/**
	 * The dialog in state 14 shows dialogText from dialogStart up to dialogEnd. dialogEnd grows
	 * one character per frame until a 16-character page is shown.
	 */
	private static String dialogText;
	private static int dialogStart;
	private static int dialogEnd;
	/**
	 * Column of the portrait in image 44, 35 px per column. A negative value draws no portrait.
	 */
	private static int dialogIcon;
	private int dialogX = 20;
	private boolean resultShown = false;
	/**
	 * Set by showNotify when play resumes from the pause screen. The next state 7 frame sees it
	 * and returns to pause state 9, whose paint clears it.
	 */
	private boolean needsRepaint = false;
	/**
	 * Loaded from out.bin and indexed by selectedPlayer. Entry [1] is drawn as a title and entry
	 * [2] as wrapped description text.
	 */
	private static String[][] characterTexts;

	/**
	 * hideNotify moves play in state 7 to the pause screen only while this is -1.
	 */
	public static int selectedIndex = -1;
	public static boolean inputEnabled = true;
	public static boolean debugOverlay = false;

	/**
	 * Sent as the X-Online-Host header on the gateway route and used as the URL host on the direct
	 * route.
	 */
	private String serverHost = "www.company.example";

	private String cmwapGateway = "10.0.0.172";

	private String uploadPath = "/match/gap.jsp";

	/**
	 * Cleared at the start of every uploadData call and set only after a response body has been
	 * read, so state 33 shows the result of the latest attempt.
	 */
	private boolean uploadSuccess = false;

	/**
	 * 0 until an upload succeeds, then the route that worked: 2 for the gateway, 1 for direct.
	 * uploadData picks its route from it.
	 */
	static byte uploadMode = 0;

	/**
	 * Logs the failure and returns null instead of throwing, so a missing resource leaves the
	 * field it fills null.
	 */
	private static Image loadImage(String path) {
		try {
			return Image.createImage(path);
		} catch (Exception e) {
			System.out.println("getImage err:" + e + " filename=" + path);
			return null;
		}
	}

	/**
	 * Order matters: the fonts and panel sizes are set first, the images are loaded before
	 * fadeImage reads menuImages[0..2], and game.loadRecord runs before the trial fields are
	 * checked.
	 */
	public MiningCanvas() {
		this.animSpeedB = 8;
		this.panelHeight = 130;
		this.panelWidth = 220;
		// Subtraction binds tighter than the shift, so this is (240 - 220) >> 1 = 10. Likewise
		// panelY = (320 - 130) >> 1 = 95, and panelBaseY is 110.
		this.panelX = 240 - panelWidth >> 1;
		this.panelY = 320 - panelHeight >> 1;
		this.panelBaseY = panelY + 15;
		this.bounceCount = 0;
		this.bounceDelay = 10;
		setFullScreenMode(true);
		backgroundImage = loadImage("/images/wakeng.png");

		for (int i = 0; i < 5; i++) {
			menuImages[i] = loadImage("/images/" + i + ".png");
		}
		for (int i = 0; i < 6; i++) {
			// i runs 0–5, giving sources 0,1,2,0,1,2 and fade levels 4–9. Levels 4–6 (slots 5–7)
			// get the 0x50 alpha mask and levels 7–9 (slots 8–10) get 0x70.
			menuImages[i + 5] = fadeImage(menuImages[i % 3], i + 4);
		}
		MiningCanvas.instance = this;
		this.game = new DoudizhuGame();
		characterTexts = loadStringTable("out.bin");
		game.loadRecord();
		long currentTime = startTime;
		if (installTime == 0L) {
			installTime = currentTime;
			lastRunTime = currentTime;
			trialExpired = false;
			System.out.println("this TIMEUP VALUES-------------" + trialExpired);
			game.saveRecord();
		} else {
			// A run inside the window with a later clock only moves lastRunTime forward. Example:
			// installed at T, last run at T+5 days, now T+10 days: lastRunTime becomes T+10. If
			// now is T+3 days (clock set back), or the gap is zero, negative or over trialPeriod,
			// trialExpired is set and saved.
			long timeDiff = currentTime - installTime;
			if (timeDiff <= trialPeriod && timeDiff > 0L) {
				// Once trialExpired is true this test fails, so the flag can never be cleared
				// here.
				if (lastRunTime < currentTime && !trialExpired) {
					lastRunTime = currentTime;
					game.saveRecord();
				} else {
					trialExpired = true;
					game.saveRecord();
				}
			} else {
				trialExpired = true;
				game.saveRecord();
			}
		}
		initStoryText();
	}

	/**
	 * Runs the cleanup for the state being left, not the state being entered. Callers that switch
	 * twice in a row run both cleanups.
	 */
	public static void setState(byte s) {
		// release resources of the state being left
		switch (state) {
		// Cases -3 to 28 null backgroundImage and have no break, so they fall into case 33 and
		// also clear the sprite image cache.
		case -3:
		case -2:
		case -1:
		case 1:
		case 2:
		case 7:
		case 11:
		case 20:
		case 21:
		case 28:
			backgroundImage = null;
		case 33:
			SpriteManager.clearImageCache();
			break;
		case 4:
			SpriteManager.clearImageCache();
			break;
		case 5:
			SpriteManager.clearImageCache();
			break;
		case 15:
			SpriteManager.clearImageCache();
			break;
		case 16:
			SpriteManager.clearImageSlot(49);
			SpriteManager.clearImageSlot(59);
			break;
		case 26:
			SpriteManager.clearImageSlot(49);
			SpriteManager.clearImageSlot(59);
			break;
		case 30:
			for (int i = 0; i < 3; i++) {
				SpriteManager.clearImageSlot(i + 89);
			}
			for (int i = 0; i < 11; i++) {
				menuImages[i] = null;
			}
			backgroundImage = null;
			break;
		case 34:
			SpriteManager.clearImageSlot(49);
			SpriteManager.clearImageSlot(59);
			break;
		case 35:
			SpriteManager.clearImageCache();
			break;
		case 36:
			SpriteManager.clearImageCache();
			break;
		// Nulls the whole menuImages array, not its entries. Code that indexes menuImages after
		// this needs the array rebuilt first.
		case 37:
			backgroundImage = null;
			menuImages = null;
			break;
		case 38:
			backgroundImage = null;
			menuImages = null;
			break;
		case 39:
			backgroundImage = null;
			menuImages = null;
			break;
		default:
			break;
		}
		// These resets are shared by every screen, so a new screen starts with its frame counter,
		// scroll state and cursor at zero.
		stateTimer = 0;
		previousState = state;
		state = s;
		scrollDirection = 0;
		textScroll = 0;
		scrollCounter = 0;
		menuCursor = 0;
	}

	/**
	 * In-game menu (state 16) with four rows 30 px apart. stateTimer is the selected row, and both
	 * arrows sit at y = 100 + 30 * stateTimer.
	 */
	private static void drawSelectMenu() {
		final byte[] indices = { 0, 1, 2, 3 };
		SpriteManager.addImageSprite(49, 0, 320, 36, (byte) 0, 0);
		// (frameCount % 4) / 3 is 0 for counts 0–2 and 1 for count 3, so the arrows sit 2 px
		// closer to the rows for three frames out of four.
		SpriteManager.addSpriteRegion(58,
				72 - ((GameMIDlet.frameCount % 4) / 3 == 0 ? 2 : 0),
				100 + 30 * stateTimer, 26, 0, 26, 19, 17, (byte) 0, 1);
		SpriteManager.addSpriteRegion(58,
				168 + ((GameMIDlet.frameCount % 4) / 3 == 0 ? 2 : 0),
				100 + 30 * stateTimer, 0, 0, 26, 19, 17, (byte) 0, 1);
		for (int i = 0; i < indices.length; i++) {
			SpriteManager.addSpriteRegion(59, 120, 100 + i * 30, 0,
					indices[i] * 20, 75, 20, 17, (byte) 0, 200);
		}

		SpriteManager.addText((byte) 4, "确定", 5, 317, 36, 0, 200);
	}

	/**
	 * Queues a full-screen filled rectangle of the given colour at depth 0, behind everything else
	 * queued.
	 */
	private static void drawOverlay(int alpha) {
		SpriteManager.addRect((byte) 1, 0, 0, 240, 320, true, 20,
				alpha, 0);
	}

	/**
	 * Shows a full-screen white backdrop with one image for 14 frames, then moves on: -3 and -1 go
	 * to state 30, and -2 goes to -1, which runs another 14 frames.
	 */
	private void runCountdown(int nextState) {
		int imgSlot = 0;
		switch (nextState) {
		case -3:
			imgSlot = 61;
			break;
		case -2:
			imgSlot = 85;
			break;
		case -1:
			imgSlot = 15;
			break;
		default:
			break;
		}
		// The pre-increment makes stateTimer 1 to 14 on the drawing frames. The 15th call skips
		// drawing and switches state.
		if (++stateTimer < 15) {
			drawOverlay(0xffffff);
			SpriteManager.addImageSprite(imgSlot, 120, 160, 3,
					(byte) 0, 0);
			return;
		}
		switch (nextState) {
		case -3:
			SpriteManager.clearImageSlot(61);
			setState((byte) 30);
			break;
		case -2:
			SpriteManager.clearImageSlot(85);
			setState((byte) -1);
			break;
		case -1:
			SpriteManager.clearImageSlot(85);
			setState((byte) 30);
			break;
		default:
			break;
		}
	}

	/**
	 * Draws the whole image straight onto g instead of queueing it. Anything drawn here ends up
	 * under every queued sprite, because the queue is drawn at the end of paint.
	 */
	private static void drawSprite(Graphics g, int x, int y, int imgId,
			int anchor) {
		SpriteManager.drawImageRegion(g, imgId, x, y, 0, 0, SpriteManager
				.getImage(imgId).getWidth(), SpriteManager.getImage(imgId)
				.getHeight(), 20, 0);
	}

	/**
	 * Scrolls text right to left inside a 132×17 clip, starting at the right edge, and puts the
	 * full-screen clip back after drawing.
	 */
	private static void drawScrollingText(Graphics g, int x, int y, int w,
			int h, String text) {
		g.setClip(x, y, 132, 17);
		SpriteManager.drawText(g, text, x + 132 - textScroll * 3, y, 20, 0);
		g.setClip(0, 0, 240, 320);
		// Resets once the text has moved past the left edge. Example: 20 characters of 12 px give
		// (132 + 240) / 3 = 124 frames per pass.
		if (++textScroll > (132 + text.length() * smallFont.charWidth('字')) / 3) {
			textScroll = 0;
		}
	}

	/**
	 * Cuts text into fixed chunks of charsPerLine characters, 30 px apart. Example: 20 characters
	 * at 8 per line give chunks 0–8, 8–16 and 16–20. charsPerLine must be positive, or end never
	 * moves forward.
	 */
	private static void drawWrappedText(String text, int x, int y, int color,
			int charsPerLine) {
		int lineHeight = 30;
		int start = 0;
		int line = 0;
		int totalLength = text.length();
		int end;
		do {
			// The do-while queues at least one line, so empty text still adds one empty string.
			end = Math.min(start + charsPerLine, totalLength);
			SpriteManager.addText((byte) 4, text.substring(start, end), x, y
					+ line * lineHeight, 20, color, 100);
			start = end;
			line++;
		} while (end < totalLength);
	}

	/**
	 * Item bar drawn over the table (state 17): six items in a 3×2 grid. Item i sits at column i %
	 * 3 and row i / 3, with x = 69 + 36 * column and y = 123 + 38 * row.
	 */
	private static void drawItemMenu() {
		SpriteManager.addImageSprite(45, 46, 115, 20, (byte) 0, 100);
		for (int i = 0; i < 6; i++) {
			SpriteManager.addSpriteRegion(46, 69 + 36 * (i % 3), 123 + 38
					* (i / 3), i * 31, 0, 31, 34, 20, (byte) 0, 100);
			DoudizhuGame.drawNumber((byte) 63,
					DoudizhuGame.possessions[i], 91 + 36 * (i % 3), 146 + 38
							* (i / 3), 0, 100, 20);
			// Covers items that cannot be used in the current phase: in phase 2 items 1, 3 and 4,
			// in phase 9 items 0, 2 and 5.
			if ((DoudizhuGame.phase == 2 && (i == 1 || i == 3 || i == 4))
					|| (DoudizhuGame.phase == 9 && (i == 0 || i == 2 || i == 5))) {
				SpriteManager.addImageSprite(14, 69 + 36 * (i % 3), 123 + 38
						* (i / 3), 20, (byte) 0, 100);
			}
		}
		// The cursor follows stateTimer with the same grid arithmetic as the items.
		SpriteManager.addImageSprite(16, 69 + 36 * (stateTimer % 3), 145 + 38
				* (stateTimer / 3), 20, (byte) 0, 100);
		SpriteManager.addText((byte) 4, "使用", 2, 318, 36, 0, 100);
		SpriteManager.addText((byte) 4, "返回", 238, 318, 40, 0,
				100);
	}

	/**
	 * Item shop screen (state 13). The background sprites are drawn directly, the grid, counts and
	 * cursor are queued, and the grid sits 15 px higher than in drawItemMenu.
	 */
	private void drawItemPanel(Graphics g, int x, int y) {
		drawSprite(g, 0, 0, 82, 20);
		drawSprite(g, 46, 100, 45, 20);
		SpriteManager.addText((byte) 4,
				"剩余积分：" + DoudizhuGame.players[0].score,
				2, 2, 20, 0, 1);
		for (int i = 0; i < 6; i++) {
			SpriteManager.addSpriteRegion(46, 69 + 36 * (i % 3), 108 + 38
					* (i / 3), i * 31, 0, 31, 34, 20, (byte) 0, 1);
			DoudizhuGame.drawNumber((byte) 63,
					DoudizhuGame.possessions[i], 91 + 36 * (i % 3), 131 + 38
							* (i / 3), 0, 100, 20);
		}
		SpriteManager.addImageSprite(16, 69 + 36 * (stateTimer % 3), 130 + 38
				* (stateTimer / 3), 20, (byte) 0, 1);
		String description;
		// Text for item 3 is built here, giving 12 points with three players and 15 otherwise.
		if (stateTimer == 3) {
			// the price of this item depends on the player count
			description = "双王牌："
					+ (DoudizhuGame.playerCount == 3 ? 12 : 15)
					+ "分/个。道具效果：使用后发给玩家的牌中肯定有大小王";
		} else {
			description = this.itemDescriptions[stateTimer];
		}
		drawSprite(
				g,
				46,
				188,
				30,
				20);
		drawScrollingText(
				g,
				46 + 8,
				188 + 17,
				132,
				17,
				description);
		SpriteManager.addImageSprite(27, 46, 188 + 30, 20, (byte) 0, 1);
		SpriteManager
				.addSpriteRegion(6, 0, 320, 0, 48, 35, 16, 36, (byte) 0,
						1);
		SpriteManager.addSpriteRegion(6, 205, 320, 0, 32, 35,
				16, 36, (byte) 0, 1);
	}

	/**
	 * Story intro (state 6). Each line starts at y = 320 + 20 * i and rises 2 px per frame.
	 */
	private static void drawStoryIntro() {
		int imgSlot = 82;
		SpriteManager.addImageSprite(imgSlot, 0, 0, 20, (byte) 0, 0);
		for (int i = 0; i < introLines.length; i++) {
			SpriteManager.addText((byte) 4, introLines[i], 120,
					320 - (stateTimer << 1) + i * 20, 17, 0, 1);
		}
		SpriteManager.addText((byte) 4, "跳过", 190, 320, 36, 0, 100);
		// With six lines the limit is (320 + 120) / 2 + 10 = 230, so the screen moves to state 1
		// on frame 231, after the last line has cleared the top.
		if (++stateTimer > (320 + introLines.length * 20) / 2 + 10) {
			setState((byte) 1);
		}
	}

	/**
	 * Shared by the opening (state 30) and the main menu (state 26). The first call only loads
	 * bgAnimImage, so nothing from the else branch is drawn on that frame.
	 */
	private void drawIntro(Graphics g) {
		if (bgAnimImage == null) {
			try {
				bgAnimImage = Image.createImage("/bgani.png");
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			g.drawImage(bgAnimImage, 0, 0, 0);
			SpriteManager.addImageSprite(97, 0 - slideOffset, 319, 36,
					(byte) 0, 0);
			// The shaking image appears only after more than five frames with the shake already
			// running. Until then waitTicks counts frames.
			if (waitTicks > 5 && !dropping && shaking) {
				SpriteManager.addImageSprite(99, 10, 99
						- shakeOffsets[shakeIndex], 36, (byte) 0, 0);
			} else {
				waitTicks++;
			}
			if (logoReady) {
				if (flashCounter < 1) {
					SpriteManager.addImageSprite(4, 187, 20, 36, (byte) 0, 0);
					flashCounter += 2;
				} else {
					SpriteManager.addImageSprite(3, 151, 95, 36, (byte) 0, 0);
					showLogo = true;
				}
			}
			if (showLogo) {
				SpriteManager.addSpriteRegion(15, 120, 95 - logoY,
						0, 0, 73, logoY, 20, (byte) 0, 10);
				logoY += 20;
				if (logoY > logoMaxY) {
					logoY = logoMaxY;
				}
			}
		}
		if (shaking) {
			if (shakeIndex < shakeOffsets.length - 1) {
				shakeIndex++;
			} else {
				logoReady = true;
			}
		}
		// Every state except 30 ends here, so the drop, pause and prompt logic below runs only
		// during the opening.
		if (state != 30) {
			// main menu
			SpriteManager.clearImageSlot(4);
			SpriteManager.clearImageSlot(98);
			// Eight menu rows 17 px apart, each label cut from image 90 at y = 14 * i. The arrows
			// below follow menuSelection and twitch 2 px every third frame.
			for (int i = 0; i < 8; i++) {
				SpriteManager.addImageSprite(91, 180, 179 + i * 17, 17,
						(byte) 0, 0);
				SpriteManager.addSpriteRegion(90, 180, 182 + i * 17, 0, i * 14,
						60, 14, 17, (byte) 0, 0);
			}
			SpriteManager
					.addSpriteRegion(92, 230
							- ((GameMIDlet.frameCount % 3) == 0 ? 2 : 0),
							182 + 17 * menuSelection, 0, 0, 10, 11, 17,
							(byte) 0, 1);
			SpriteManager.addSpriteRegion(
					92,
					130
							+ ((GameMIDlet.frameCount % 3) == 0 ? 2 : 0),
					182 + 17 * menuSelection, 10, 0, 10, 11, 17,
					(byte) 0, 1);
			return;
		}
		// Once slideOffset reaches 0 or less the drop stops and shaking starts.
		if (dropping) {
			slideOffset -= 9;
			if (slideOffset <= 0) {
				dropping = false;
				shaking = true;
			}
		}
		// See pauseTimer: above 10 the prompt is drawn and the count falls by 1, and at 10 or
		// below it jumps by 5.
		if (!dropping && showLogo) {
			if (pauseTimer > 10) {
				SpriteManager.addImageSprite(98, 120, 290, 17,
						(byte) 0, 0);
				pauseTimer--;
				return;
			}
			pauseTimer += 5;
		}
	}

	/**
	 * Gives 1 + |nextInt()| % 3. The arguments are not read.
	 */
	private static int randomOneToThree(int min, int max) {
		return 1 + Math.abs(random.nextInt()) % 3;
	}

	/**
	 * Loads only the slots that are still null, so repeated calls cost little. Each call that
	 * loads without error ends with a fresh shuffleDeals.
	 */
	private void loadImages() {
		if (this.handImages == null) {
			this.handImages = new Image[12];
		}
		if (rowImages == null) {
			rowImages = new Image[2];
		}
		try {
			// An IOException from any image stops the remaining loads and the shuffle, leaving the
			// slots that were not reached null.
			if (loadingImage == null) {
				loadingImage = Image.createImage("/images/load3.png");
			}
			for (int i = 0; i < rowImages.length; i++) {
				if (rowImages[i] == null) {
					rowImages[i] = Image.createImage("/rw" + i + ".png");
				}
			}
			for (int i = 0; i < handImages.length; i++) {
				if (handImages[i] == null) {
					handImages[i] = Image
							.createImage("/h" + i + ".png");
				}
			}

			shuffleDeals();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static void drawSoftKeys(Graphics g) {
		g.setColor(0);
		g.drawString("确认", 5, 318, 36);
		g.drawString("返回", 235, 318, 40);
	}

	/**
	 * Player select (state 27). Every frame drops bgAnimImage and the sprite cache, and loads the
	 * hand images again only if they were released.
	 */
	private void drawPlayerSelect(Graphics g) {
		this.bgAnimImage = null;
		SpriteManager.clearImageCache();
		if (this.handImages == null) {
			loadImages();
		}
		handImages[0].getWidth();
		int rowW = rowImages[0].getWidth();
		int scrollDelta = 20;

		g.drawImage(loadingImage, 0, 0, 0);
		// A scroll step runs for five frames at 20 px. The selected name and hand are drawn only
		// after the offset settles on a multiple of 100.
		if (this.scrollingLeft) {
			this.nameScrollOffset += scrollDelta;
			if (this.nameScrollOffset % 100 == 0) {
				this.scrollingLeft = false;
			}
		}
		if (this.scrollingRight) {
			this.nameScrollOffset -= scrollDelta;
			if (this.nameScrollOffset % 100 == 0) {
				this.scrollingRight = false;
			}
		}

		// Five row strips 80 px apart, shifted by offset % 100 so the row appears to slide during
		// a step.
		for (int i = 0; i < 5; i++) {
			g.drawImage(this.rowImages[0], i * 80 + 7
					+ this.nameScrollOffset % 100, 110, 0);
		}

		if (!this.scrollingLeft && !this.scrollingRight) {
			g.drawImage(this.rowImages[1], rowW + 21, 110, 0);
			g.drawImage(this.handImages[selectedPlayer], rowW + 24, 133, 0);
			g.drawString(this.playerNames[selectedPlayer], rowW + 21
					+ (rowW >> 1), 111, 17);
			// At the first player only the right arrow is drawn, at the last only the left, and
			// both in between.
			if (selectedPlayer == 0) {
				SpriteManager.addSpriteRegion(92, 160, 160, 10, 0,
						10, 11, 17, (byte) 0, 1);
			} else if (selectedPlayer == 11) {
				SpriteManager.addSpriteRegion(92, 80, 160, 0, 0, 10,
						11, 17, (byte) 0, 1);
			} else {
				SpriteManager.addSpriteRegion(92, 80, 160, 0, 0, 10,
						11, 17, (byte) 0, 1);
				SpriteManager.addSpriteRegion(92, 160, 160, 10, 0,
						10, 11, 17, (byte) 0, 1);
			}
		}
		// Puts both scores back to 100 unless both already hold 100.
		if (DoudizhuGame.score1 != DoudizhuGame.score2
				|| DoudizhuGame.score2 != 100) {
			DoudizhuGame.score2 = 100;
			DoudizhuGame.score1 = 100;
		}
		drawSoftKeys(g);
	}

	/**
	 * Board preview (state 28). Layers are drawn on a tile grid, then the chosen hand, the avatar
	 * and, outside quick play, the character title and wrapped description.
	 */
	private void drawGameBoard(Graphics g) {
		int rowH;
		int colW;
		g.setColor(0);
		g.fillRect(0, 0, 320, 320);
		for (int row = 0; row < tileRows; row++) {
			for (int col = 0; col < 18; col++) {
				g.drawImage(null, row * tileWidth,
						col * tileHeight, 0);
			}
		}

		colW = ((Image) null).getWidth();
		rowH = ((Image) null).getHeight();
		g.setClip(0, 0, 320, 320);

		// mapAnimPhase runs 0 to 6. Phases 2, 3, 4 and 5 each hide one layer for a frame, so the
		// layers blink in turn across a 7-frame cycle.
		if (this.mapAnimPhase != 2) {
			for (int i = 0; i < this.bushCells.length; i++) {
				g.drawImage(null, this.bushCells[i][0] * colW,
						this.bushCells[i][1] * rowH, 0);
			}
		}
		if (this.mapAnimPhase != 3) {
			for (int i = 0; i < this.boulderCells.length; i++) {
				g.drawImage(null, this.boulderCells[i][0] * colW,
						this.boulderCells[i][1] * rowH, 0);
			}
		}
		if (this.mapAnimPhase != 4) {
			for (int i = 0; i < this.wallCells.length; i++) {
				g.drawImage(null, this.wallCells[i][0] * colW,
						this.wallCells[i][1] * rowH, 0);
			}
		}
		if (this.mapAnimPhase != 5) {
			for (int i = 0; i < this.fenceCells.length; i++) {
				g.drawImage(null, this.fenceCells[i][0] * colW,
						this.fenceCells[i][1] * rowH, 0);
			}
		}
		this.mapAnimPhase++;
		if (this.mapAnimPhase > 6) {
			this.mapAnimPhase = 0;
		}

		g.setColor(77, 115, 188);
		g.fillRect(colW * 3, rowH << 1, colW * 4, rowH * 4);
		g.fillRect(colW * 8, rowH * 3, colW * 4, rowH * 3);
		g.fillRect(colW << 1, rowH * 8, colW * 11, rowH * 8);

		g.drawImage(null, colW << 1, rowH * 8, 0);
		g.drawImage(null, colW * 12, rowH * 8, 0);
		g.drawImage(null, colW << 1, rowH * 15, 0);
		g.drawImage(null, colW * 12, rowH * 15, 0);

		g.drawImage(this.handImages[selectedPlayer], colW * 3, rowH * 2, 0);
		SpriteManager.addSpriteBytes(62, colW * 8, colW * 4,
				avatarFrames[selectedPlayer], 20, (byte) 0, 0);
		if (!quickPlay) {
			SpriteManager.addText((byte) 4,
					characterTexts[selectedPlayer][1], 15 + textOffsetX,
					183 - textOffsetY, 20, 14803425, 0);
			drawWrappedText(characterTexts[selectedPlayer][2],
					15 + textOffsetX, 213 - textOffsetY, 14803425,
					(240 - colW * 4 - 30) / chineseCharWidth);
			SpriteManager.addImageSprite(20, 115, 292 - textOffsetY
					- ((GameMIDlet.frameCount % 4) / 2 == 0 ? 0 : 1),
					36, (byte) 0, 0);
		}
		g.setColor(77, 115, 188);
		g.fillRect(0, rowH * 18, 240, rowH * 2);
		drawSoftKeys(g);

	}

	/**
	 * Refills both deal tables with values from randomOneToThree: 8 entries in dealtCardsA and 6
	 * in dealtCardsB.
	 */
	private void shuffleDeals() {
		for (int i = 0; i < 2; i++) {
			for (int j = 0; j < 4; j++)
				dealtCardsA[i][j] = randomOneToThree(1, 3);
		}
		for (int i = 0; i < 2; i++) {
			for (int j = 0; j < 3; j++)
				dealtCardsB[i][j] = randomOneToThree(1, 3);
		}
	}

	/**
	 * Sets up typed text for the intro message. The final text width is 130 - 16 - 20 = 94 px.
	 */
	private void initStoryText() {
		textMarginX = 16;
		textWidth = textMarginX * 9;
		textY = 10;
		lineStart = 0;
		lineIndex = 0;
		charIndex = 1;
		textWidth = 130 - textMarginX - 20;
		textPageOffset = 0;
		// Fits as many lines as the font allows into an 80 px box. Example: a 16 px font gives 5
		// lines and textY = 4, and an 18 px font gives 4 lines and textY = (80 - 72) / 2 + 4 = 8.
		linesPerPage = 80 / textFont.getHeight();
		textY = (80 - linesPerPage * textFont.getHeight()) / 2 + 4;
		StringBuffer temp = new StringBuffer();
		temp.append("各位观众大家好，欢迎");
		temp.append("来到欢乐“逗”挖坑栏");
		temp.append("目！本期节目我们邀请");
		temp.append("了几位笑星一起参与");
		temp.append("，只要您有足够的智");
		temp.append("慧战胜他们,您将会");
		temp.append("有意想不到的收获，");
		temp.append("拿起您手中的电话赶");
		temp.append("紧参与吧!一起疯狂");
		temp.append("挖坑吧!");
		textLines = wrapText(temp.toString(), textFont, textWidth, "#");
	}

	/**
	 * Greedy line wrap by pixel width. Characters are added while the running width stays within
	 * widthSpace. The first character of lineChar forces a break and is dropped. Returns null for
	 * null or empty input or on any exception.
	 */
	private static String[] wrapText(String checkString, Font fontText,
			int widthSpace, String lineChar) {
		try {
			if (null == checkString || checkString.length() < 1) {
				return null;
			}
			Vector tempOutText = new Vector();
			int len = checkString.toCharArray().length;
			int count = 0;
			int widthCount = 0;
			int i = 0;
			while (i < len) {
				// Example: width 94 with 12 px glyphs: 7 characters reach 84, the 8th would make
				// 96, so a line ends and the 8th starts the next one.
				if (checkString.charAt(i) == lineChar.charAt(0)
						|| (widthCount + fontText.charWidth(checkString
								.charAt(i))) > widthSpace) {
					// A break with nothing pending, such as two line characters in a row, adds an
					// empty line.
					if (count > 0) {
						tempOutText.addElement(checkString.substring(i - count,
								i));
					} else {
						tempOutText.addElement("");
					}
					count = 0;
					widthCount = 0;
					// Only a width-triggered break carries the current character into the new
					// line. A line character is consumed.
					if (checkString.charAt(i) != lineChar.charAt(0)) {
						widthCount += fontText.charWidth(checkString.charAt(i));
						count++;
					}
				} else {
					widthCount += fontText.charWidth(checkString.charAt(i));
					count++;

				}

				i++;
			}

			// Adds whatever is left after the last break as the final line.
			if (count > 0) {
				tempOutText.addElement(checkString.substring(i - count, i));
			}
			String[] outText = new String[tempOutText.size()];
			tempOutText.copyInto(outText);

			return outText;
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	// types the text out one character per frame
	private void drawStoryText(Graphics g, int text_x, int text_y) {
		// Nothing is drawn until textLines has been built.
		if (textLines == null)
			return;
		g.setColor(0);
		g.setFont(textFont);
		int h = textFont.getHeight();
		g.setClip(32, textY + 32, 240, 320);
		// Lines with index below lineIndex are drawn in full. Line lineIndex shows its first
		// charIndex characters, one more each frame.
		for (int i = 0; i <= lineIndex && i < textLines.length; i++) {
			// On the last line of the page, once it is complete, it is drawn in full by the else
			// branch and typing stops.
			if (i >= lineIndex
					&& !(lineIndex == linesPerPage - 1 && charIndex == textLines[i
							+ lineStart].length())) {
				SpriteManager.addText((byte) 4, textLines[i
						+ lineStart].substring(0, charIndex),
						textMarginX + 32, textY + h * i + 32, 0, 0, 20);
				charIndex++;
				// At the end of a line, typing moves to the next line and starts again at one
				// character, unless this is the last line of the page.
				if (charIndex >= textLines[i + lineStart].length()
						&& lineIndex < linesPerPage - 1) {
					lineIndex++;
					charIndex = 1;
				}
			} else {
				SpriteManager.addText((byte) 4, textLines[i
						+ lineStart], textMarginX + 32, textY + h * i + 32,
						0, 0, 20);
			}
		}
		if (lineStart * linesPerPage + linesPerPage <= textLines.length) {
			if (lineIndex >= linesPerPage - 1 && charIndex == textLines[linesPerPage
					+ lineStart * linesPerPage - 1].length()) {
			}
		} else if (lineIndex + lineStart * linesPerPage >= textLines.length - 1) {
			textLines[textLines.length - 1].length();
		}
		g.setClip(0, 0, 240, 320);
	}

	/**
	 * In-game quit confirmation (state 34). The message is split to 230 px lines and centred
	 * vertically.
	 */
	private void drawExitDialog() {
		SpriteManager.addImageSprite(49, 0, 320, 36, (byte) 0, 0);
		String text = "认输退出会扣除相应的分数\r是否退出本局游戏？";
		String[] lines = SpriteManager.splitText(text, 230);
		int lineHeight = smallFont.getHeight() + 2;
		int length = lines.length;
		for (int i = 0; i < length; i++) {
			// (320 - lineHeight * length) >> 1 puts the block's top so the block is centred.
			// Example: 2 lines of 14 px give a top of 146.
			drawOutlinedText(lines[i], 120, (320 - lineHeight * length >> 1)
					+ lineHeight * i, 33, 0, 16777215);
		}

		SpriteManager.addText((byte) 4, "确定", 5, 317, 36, 0, 200);
		SpriteManager.addText((byte) 4, "返回", 235, 317, 40, 0, 200);
	}

	/**
	 * Queues eight copies in colour 0, shifted one pixel in each direction, then the text in
	 * textColor on top, all at depth 200. The borderColor argument is not read.
	 */
	private static void drawOutlinedText(String text, int x, int y,
			int anchor, int borderColor, int textColor) {
		SpriteManager.addText((byte) 4, text, x + 1, y + 1, anchor, 0, 200);
		SpriteManager.addText((byte) 4, text, x + 1, y - 1, anchor, 0, 200);
		SpriteManager.addText((byte) 4, text, x - 1, y + 1, anchor, 0, 200);
		SpriteManager.addText((byte) 4, text, x - 1, y - 1, anchor, 0, 200);
		SpriteManager.addText((byte) 4, text, x, y + 1, anchor, 0, 200);
		SpriteManager.addText((byte) 4, text, x, y - 1, anchor, 0, 200);
		SpriteManager.addText((byte) 4, text, x + 1, y, anchor, 0, 200);
		SpriteManager.addText((byte) 4, text, x - 1, y, anchor, 0, 200);
		SpriteManager.addText((byte) 4, text, x, y, anchor, textColor, 200);
	}

	/**
	 * Each branch only queues drawing or draws directly. The single drawSortedSprites call at the
	 * end paints the queue for every state and empties it.
	 */
	protected final void paint(Graphics g) {
		g.setFont(smallFont);
		// While paused, only the resume prompt is queued. needsRepaint is cleared here too.
		if (!active) {
			g.setColor(16777215);
			g.setClip(0, 140, 240, 40);
			SpriteManager.addRect((byte) 1, 0, 140, 240, 40, true, 20,
					16777215, 100);
			SpriteManager.addText((byte) 4, "按5键继续", 120, 150, 17, 0, 101);
			needsRepaint = false;
		} else {
			switch (state) {
			// Splash: three images fall, bounce and settle, then the screen moves to state 30. The
			// clip hides anything more than panelHeight - 50 px below the panel top.
			case -4:
				if (backgroundImage == null) {
					backgroundImage = loadImage("/images/123.png");
				}
				g.drawImage(backgroundImage, 0, 0, 20);
				g.setClip(panelX, panelY, panelWidth, panelHeight - 50);
				g
						.drawImage(menuImages[animFrameSequence[animFrameIndex][0]],
								panelX + 5, panelBaseY + animJumpHeight
										+ animOffsetY - animSpeedA, 20);
				g.drawImage(menuImages[animFrameSequence[animFrameIndex][1]], panelX + 80,
						panelBaseY - animJumpHeight + animOffsetY + animSpeedB, 20);
				g
						.drawImage(menuImages[animFrameSequence[animFrameIndex][2]],
								panelX + 155, panelBaseY + animJumpHeight + animOffsetY
										+ animBias, 20);
				// Phase 0 is the fall: the offset gains 0, 1, 2 and so on per frame and passes 40
				// on the tenth frame (45), because 110 + 45 > 150.
				if (this.animFrameIndex == 0) {
					this.animOffsetY += this.bounceCount;
					this.bounceCount++;
					// Starting phase 1 turns the fall into a jump with a height of 45, a speed of
					// 40 and side biases 25 and 45.
					if (this.panelBaseY + this.animOffsetY > 150) {
						this.animSpeedB = 0;
						this.animSpeedA = 25;
						this.animBias = 45;
						this.bounceCount = 40;
						this.animFrameIndex = 1;
						this.animJumpHeight = this.animOffsetY;
						this.animOffsetY = 0;
					}
				} else if (this.animFrameIndex == 1 || this.animFrameIndex == 2) {
					this.animJumpHeight -= this.bounceCount;
					this.bounceCount += 1;
					// Phase 1 then phase 2 each end once the jump takes the panel above y 90.
					// Example: 45 - 40 = 5, then 5 - 41 = -36, and 110 - 36 = 74 < 90.
					if (this.panelBaseY + this.animJumpHeight < 90) {
						if (animFrameIndex == 1) {
							this.animFrameIndex = 2;
							this.animJumpHeight = 25;
						} else {
							this.animFrameIndex = 3;
							this.animJumpHeight = 30;
						}
					}
				} else {
					// Phase 3 settles everything: the height halves down to 0 (30, 15, 7, 3, 1,
					// 0), speed A falls by 6 and then climbs back by 1 to 0, and the bias falls by
					// 5 from 45 to exactly 0.
					this.animJumpHeight = this.animJumpHeight == 1 ? 0 : this.animJumpHeight >> 1;
					this.animSpeedA = this.animSpeedA == 0 ? 0 : (this.animSpeedA < 0 ? this.animSpeedA + 1
									: this.animSpeedA - 6);
					this.animBias = this.animBias == 0 ? 0 : (this.animBias < 0 ? this.animBias + 1
									: this.animBias - 5);

					// After the bias reaches 0, ten more frames pass through bounceDelay before
					// the splash music is closed and the menu music starts.
					if (this.animBias == 0) {
						// short pause before leaving the splash screen
						if (bounceDelay != 0) {
							bounceDelay--;
						} else {
							if (musicPlayer != null) {
								try {
									musicPlayer.stop();
									musicPlayer.close();
									musicPlayer = null;
								} catch (MediaException e) {
									e.getMessage();
								}
							}
							if (SoundManager.enabled) {
								soundManager = new SoundManager();
								SoundManager.playTrack(2);
							}
							setState((byte) 30);
						}
					}
				}
				break;
			// The countdown states pass their own code, so runCountdown knows which image to show
			// and where to go next.
			case -3:
			case -2:
			case -1:
				runCountdown(state);
				break;
			// Intro card animation. Each stateTimer range moves one card, and the frame index
			// switches the third card's region to make it bounce.
			case 0:
				SpriteManager.addImageSprite(57, 0, 0, 20, (byte) 0, 0);
				if (stateTimer < 7) {
					card1X += 19;
				} else if (stateTimer >= 7 && stateTimer < 14) {
					card2X -= 16;
				} else if (stateTimer >= 14 && stateTimer < 19) {
					card3Y += 40;
					cardFrameIndex = 0;
				} else if (stateTimer == 19) {
					card1X -= 19;
					cardFrameIndex = 2;
				} else if (stateTimer == 21) {
					cardFrameIndex = 0;
				} else if (stateTimer > 21 && stateTimer < 24) {
					if (stateTimer == 22) {
						card3Y += 10;
					}
					card2X += 8;
					cardFrameIndex = 1;
				} else if (stateTimer == 24) {
					card3Y -= 10;
					cardFrameIndex = 0;
				} else if (stateTimer > 24 && stateTimer < 27) {
					card3Y += 11;
					cardFrameIndex = 0;
				} else if (stateTimer >= 27) {
					if (stateTimer < 37) {
						titleY -= 23;
					} else if (stateTimer == 40) {
						setState((byte) 2);
						stateTimer = -1;
					}
				}
				SpriteManager.addImageSprite(55, titleX, titleY, 36,
						(byte) 0, 0);
				SpriteManager.addImageSprite(52, card1X, card1Y, 36,
						(byte) 0, 1);
				SpriteManager.addImageSprite(53, card2X, card2Y, 36,
						(byte) 0, 2);
				SpriteManager.addSpriteBytes(54, card3X, card3Y,
						cardFrames[cardFrameIndex], 36, (byte) 0, 3);
				stateTimer++;
				break;
			case 1:
				advanceStage();
				break;
			case 4:
				drawSettingsMenu(0, 70);
				break;
			case 5:
			case 15:
				drawHelpScreen(g, subMode);
				break;
			case 6:
				drawStoryIntro();
				break;
			// One frame of play: game.update then game.paint. needsRepaint set by showNotify sends
			// play straight back to the pause screen.
			case 7:
				game.update();
				game.paint();
				if (needsRepaint) {
					setState((byte) 9);
				}
				break;
			case 8:
				drawOverlay(0);
				SpriteManager.addText((byte) 4, "恭喜过关", 121, 10, 17, 16711680, 111);
				SpriteManager.addRect((byte) 1, -1, 40, 242, 240, false, 20,
						16777215, 1);
				SpriteManager.addText((byte) 4, "经过一番激烈厮杀", 120, 45, 17,
						16777215, 1);
				SpriteManager.addText((byte) 4, "最后的胜利者是：", 120, 75, 17,
						16777215, 1);
				SpriteManager.addText((byte) 4, Player2.characterNames[chosenRole], 120, 105,
						17, 16711680, 1);
				SpriteManager.addText((byte) 4, "退出", 2, 318, 36, 16777215, 1);
				break;
			// Pause screen. Any key in keyPressed returns to play (state 7).
			case 9:
				g.setColor(16777215);
				g.setClip(0, 140, 240, 40);
				SpriteManager.addRect((byte) 1, 0, 140, 240, 40, true, 20,
						16777215, 100);
				SpriteManager.addText((byte) 4, "按任意键继续", 120, 150, 17, 0, 101);
				needsRepaint = false;
				break;
			// Mode carousel. Two character images orbit through eight positions, the second always
			// four steps behind the first. In positions 2–5 they swap images and depth so the one
			// in front changes.
			case 10: {
				drawSprite(g, 0, 0, 82, 20);
				byte[] offsetX = { 0, -12, -27, -12, 33, 45, 51, 33 };
				byte[] offsetY = { 0, 0, 9, 9, 9, 9, 0, 0 };
				int characterImgId = (stateTimer > 1 && stateTimer < 6) ? 81 : 80;
				int depth = (stateTimer > 1 && stateTimer < 6) ? 1 : 2;
				int regionW = (stateTimer > 1 && stateTimer < 6) ? 66 : 78;
				int regionH = (stateTimer > 1 && stateTimer < 6) ? 92 : 109;
				SpriteManager.addSpriteRegion(characterImgId, 80 + offsetX[stateTimer],
						70 + offsetY[stateTimer], 0, 0, regionW, regionH, 20,
						(byte) 0, depth);
				characterImgId = (stateTimer > 1 && stateTimer < 6) ? 80 : 81;
				depth = (stateTimer > 1 && stateTimer < 6) ? 2 : 1;
				regionW = (stateTimer > 1 && stateTimer < 6) ? 78 : 66;
				regionH = (stateTimer > 1 && stateTimer < 6) ? 109 : 92;
				SpriteManager
						.addSpriteRegion(characterImgId, 80
								+ offsetX[(stateTimer + 4) % 8],
								70 + offsetY[(stateTimer + 4) % 8], regionW, 0,
								regionW, regionH, 20, (byte) 0, depth);
				drawSprite(g, 50, 200, 30, 20);
				SpriteManager.addImageSprite(27, 27, 187, 20, (byte) 0,
						depth);
				// scrollDirection -1 steps stateTimer up and 1 steps it down, wrapping 0 to 7, one
				// step per frame.
				if (scrollDirection != 0) {
					if (scrollDirection < 0) {
						if (++stateTimer > 7) {
							stateTimer = 0;
						}
					} else {
						if (--stateTimer < 0) {
							stateTimer = 7;
						}
					}
				}
				// The carousel stops at 0 (story mode, with skills and items) or 4 (free mode).
				// keyPressed reads stateTimer != 0 as quickPlay.
				if (stateTimer % 4 == 0) {
					scrollDirection = 0;
					drawScrollingText(g, 58, 216, 132, 17,
							stateTimer == 0 ? "剧情模式下,可使用各种不同的技能和道具辅助游戏"
									: "自由模式下,进行正常的斗地主游戏");
				}
				SpriteManager.addSpriteRegion(6, 0, 320, 0, 0, 35, 16, 36,
						(byte) 0, depth);
				SpriteManager.addSpriteRegion(6, 205, 320, 0, 16,
						35, 16, 36, (byte) 0, depth);
				break;
			}
			case 11: {
				loadImages();
				tileCols = 240 / ((Image) null).getWidth();
				tileRows = 320 / ((Image) null).getHeight();
				tileWidth = ((Image) null).getWidth();
				tileHeight = ((Image) null).getHeight();
				frameCounter++;
				if (frameCounter % 3 == 0) {
					shuffleDeals();
				}
				g.setColor(0);
				g.fillRect(0, 0, 320, 320);
				for (int i = 0; i < tileRows; i++) {
					for (int j = 0; j < 14; j++) {
						g.drawImage(null, i * tileWidth, j * tileHeight, 0);
					}
				}
				for (int i = 0; i < 2; i++) {
					for (int j = 0; j < 4; j++) {
						if (j == 0) {
							g.drawImage(null, tileWidth, (i == 0 ? 1 : 11) * tileHeight, 0);
						}
						if (j == 1) {
							g.drawImage(null, tileCols / 3 * tileWidth, (i == 0 ? 1 : 11) * tileHeight, 0);
						}
						if (j == 2) {
							g.drawImage(null, (tileCols / 3 + 2) * tileWidth, (i == 0 ? 1 : 11) * tileHeight, 0);
						}
						if (j == 3) {
							g.drawImage(null, (tileCols - 3) * tileWidth, (i == 0 ? 1 : 11) * tileHeight, 0);
						}
					}
				}
				for (int i = 0; i < 2; i++) {
					for (int j = 0; j < 3; j++) {
						if (j == 0) {
							g.drawImage(null, 3 * tileWidth, (i == 0 ? 4 : 9) * tileHeight, 0);
						}
						if (j == 1) {
							g.drawImage(null, (tileCols / 2 + 1) * tileWidth, (i == 0 ? 4 : 9) * tileHeight, 0);
						}
						if (j == 2) {
							g.drawImage(null, (tileCols / 2 + 3) * tileWidth, (i == 0 ? 4 : 9) * tileHeight, 0);
						}
					}
				}
				int width = ((Image) null).getWidth();
				int height = ((Image) null).getHeight();
				g.setColor(77, 115, 188);
				g.fillRect(0, height * 5, 240, height * 4);
				g.drawImage(null, 100, height * 6 - 4, 0);
				g.drawImage(null, width + 100, height * 6 - 5, 0);
				g.drawImage(null, 100, height * 7 + 5, 0);
				g.drawImage(null, width + 100, height * 7 + 5, 0);
				g.drawImage(null, 100, height * 6 - 4, 0);
				g.drawImage(null, width + 100, height * 6 - 5, 0);
				String rule = "由3名玩家使用一副牌进行挖坑游戏";
				// The ticker covers 500 px per loop at 4 px per frame, 125 frames.
				scrollX += 4;
				if (scrollX >= 500) {
					scrollX = 0;
				}
				g.setColor(77, 115, 188);
				g.fillRect(0, height * 18, 240, height * 2);
				g.setColor(16777215);
				g.drawString(rule, 240 - scrollX, 320 - height * 4 - 5, 0);
				drawSoftKeys(g);
				break;
			}
			case 13:
				drawItemPanel(g, 46, 100);
				if (game.showMessage) {
					game.drawMessage(0, 160);
				}
				break;
			case 14:
				drawDialogBox(0, 320);
				break;
			case 16:
				drawSelectMenu();
				break;
			case 17:
				game.paint();
				drawItemMenu();
				break;
			case 19:
				game.paint();
				SpriteManager.addImageSprite(1, 0, 320, 36, (byte) 0, 10);
				SpriteManager.addText((byte) 4, "是否使用道具？", 120, 254, 17,
						16777215, 10);
				SpriteManager.addText((byte) 4, "是", 10, 314, 36, 16777215, 10);
				SpriteManager.addText((byte) 4, "否", 230, 314, 40, 16777215, 10);
				break;
			case 20:
				// curtains open before a round
				game.paint();
				SpriteManager.clearImageSlot(49);
				// The new game starts once, on the first frame, while the curtains are still
				// closed.
				if (stateTimer == 0) {
					game.newGame();
					if (++bannerFrame >= 3) {
						bannerFrame = 0;
					}
				}
				// Each curtain is 10 * (16 - stateTimer) px: 160 from top and bottom on frame 0,
				// covering the 320 px screen, shrinking 10 px per frame to 0 on frame 16.
				if (stateTimer < 17) {
					SpriteManager.addRect((byte) 1, 0, 0, 240, 10
							* (17 - stateTimer - 1), true, 20, 0, 1000);
					SpriteManager.addRect((byte) 1, 0, 0, 239, 10
							* (17 - stateTimer - 1) - 1, false, 20, 0xffffff, 1000);
					SpriteManager.addRect((byte) 1, 0, 320 - 10
							* (17 - stateTimer - 1), 240, 10
							* (17 - stateTimer - 1), true, 20, 0, 1000);
					SpriteManager.addRect((byte) 1, 0, 320 - 10
							* (17 - stateTimer - 1), 239, 10
							* (17 - stateTimer - 1) - 1, false, 20, 0xffffff, 1000);
				} else {
					// Frame 17 starts play. The -1 together with the trailing increment leaves
					// stateTimer at 0.
					setState((byte) 7);
					stateTimer = -1;
				}
				stateTimer++;
				break;
			case 21:
				// curtains close after a round
				if (stateTimer < 17) {
					SpriteManager.addRect((byte) 1, 0, 0, 240, 10 * stateTimer,
							true, 20, 0, 1000);
					SpriteManager.addRect((byte) 1, 0, 0, 239, 10 * stateTimer - 1,
							false, 20, 0xffffff, 1000);
					SpriteManager.addRect((byte) 1, 0, 320 - 10 * stateTimer, 240,
							10 * stateTimer, true, 20, 0, 1000);
					SpriteManager.addRect((byte) 1, 0, 320 - 10 * stateTimer, 239,
							10 * stateTimer - 1, false, 20, 0xffffff, 1000);
				} else {
					// After the curtains meet, quitFlag picks player select (27) or the loading
					// screen (1) for the next round.
					stateTimer = -1;
					if (game.quitFlag) {
						setState((byte) 27);
					} else {
						setState((byte) 1);
					}
				}
				stateTimer++;
				break;
			case 22:
				SpriteManager.addImageSprite(82, 0, 0, 20, (byte) 0, 0);
				drawWrappedText("重新游戏将会清空该人物相同模式下的记录？", 25, 40,
						0, 8);
				SpriteManager.addText((byte) 4, "是否开始新游戏？", 120, 150,
						17, 0, 1);
				SpriteManager.addText((byte) 4, "是", 2, 318, 36, 0, 1);
				SpriteManager.addText((byte) 4, "否", 238, 318, 40, 0, 1);
				break;
			case 23:
				drawContinueMenu();
				break;
			case 24:
				g.drawImage(backgroundImage, 0, 0, 20);
				break;
			case 26:
				drawIntro(g);
				break;
			case 27:
				drawPlayerSelect(g);
				break;
			case 28:
				drawGameBoard(g);
				break;
			case 29:
				// Builds the joke text once per entry and uses a 144 px width. Every line goes on
				// one page, so drawStoryText types the whole joke.
				if (storyFirstShow) {
					textMarginX = 14;
					textWidth = textMarginX * 14;
					textY = 10;
					lineStart = 0;
					lineIndex = 0;
					charIndex = 1;
					textPageOffset = 0;
					textWidth = 144;
					int storyNumber = storyIndex;
					StringBuffer temp = new StringBuffer();
					switch (storyNumber) {
					case 0:
						temp.append("麻雀遇见乌鸦问：“你是啥鸟，黑的一样。”乌鸦：“瓜皮，我");
						temp.append("是凤凰“。麻雀：“羞你先人，哪有这么黑的");
						temp.append("凤凰”乌鸦：“贼!我是烧锅炉的凤凰”");
						break;
					case 1:
						temp.append("曾经倚份真诚地干情拜灾饿面浅,饿莫气拯西");
						temp.append("挡饿史气塔地时候,饿干倒后会人");
						temp.append("世间贼搭地通酷摸锅愚呲 ");
						break;

					case 2:
						temp.append("想你，是见很快乐的事．见你，是见很开心的事．");
						temp.append("爱你，是我永远要做的事．把你放在心上是我一");
						temp.append("直在做的事．不过，骗你，是刚刚发生的事～～");

						break;
					case 3:
						temp.append("一人在办公室老是放响屁，同事忍不住说：");
						temp.append("“你能不能不出声？”然后便见他坐在哪儿摇来晃去抖个不停");
						temp.append("就问：“干什么？”那人回答说：“我调成振动的了！”");
						break;
					case 4:
						temp.append("大象把粪便排在马路中央，一只蚂蚁正好路过\t");
						temp.append("它抬头望了望那云雾缭绕的顶峰，不惊感叹到");
						temp.append("呀拉索：这就是青藏高原");
						break;
					case 5:
						temp.append("农民赶驴进城，遇到个无赖，无赖问：“吃饭了没有？”");
						temp.append("农民说：“吃了！”无赖却说：“我问的是驴！”农民");
						temp.append("转身对驴就是两耳光说：“给老子不老实！城里有亲戚也不说一声！”");
						break;
					case 6:
						temp.append("顾客：“老板,你这不牛肉面吗?怎么都没牛肉?”");
						temp.append("员工：“人家还叫老婆饼呢,难不成你买的时候");
						temp.append("还送你一个老婆!”");
						break;
					case 7:
						temp.append("某日，ｗ君吃完饭，觉得手上滑腻腻的，于是便去水房洗手。他看到水池边上有块白");
						temp.append("色的肥皂，就拿起来用。可是不知为什么，越洗手越滑。定睛一看，原");
						temp.append("来拿的是一块肥肉。");
						break;
					case 8:
						temp.append("小偷偷了一只鸡，正在河边给鸡拔毛，这时一个警察走了过来，小偷急忙把鸡仍到了河里。");
						temp.append("警察问：你在干什么？河里是什么东西？小偷说：那是一只鸡，它要过河去，我在这里帮");
						temp.append("它看衣服…");
						break;
					case 9:
						temp.append("电视新闻播音员正在播报新闻…这时一张纸条送到他面前，他拿起纸条习惯性地说：下面是");
						temp.append("本台刚刚收到的消息…接着打开纸条读起来：");
						temp.append("伙计，你的门牙上还有一块菠菜叶…。");
						break;
					case 10:
						temp.append("某幼儿园某阿姨，夫妻伉俪情深。一日夫来探妻，众小儿已知巴结阿姨，齐奔至阿姨");
						temp.append("面前大呼：“阿姨，阿姨，你爸爸接你来了。”");
						temp.append("众阿姨喷饭。");
						break;
					case 11:
						temp.append("新来的女秘书美丽迷人，两位主管决计亲自指点她工作。“教导她该怎样不该怎样。");
						temp.append("是我们的责任。”甲说。“对！”乙兴奋的说，“你负责教导她该怎样。”");
						temp.append("。。。。。。");
						break;

					default:
						break;
					}
					textLines = wrapText(temp.toString(), textFont,
							textWidth, "#");
					// linesPerPage stays unchanged when the text is empty and wrapText returns
					// null.
					if (textLines != null) {
						linesPerPage = textLines.length;
					}

					storyFirstShow = false;
				}
				SpriteManager.addImageSprite(49, 0, 0, 20, (byte) 0, 0);
				SpriteManager.addText((byte) 4, "开心一笑", 120, 18, 17, 0, 20);
				SpriteManager.addText((byte) 4, "开心一笑", 120, 17, 17, 0xffffff, 20);
				drawStoryText(g, 32, 32);
				SpriteManager.addText((byte) 4, "继续", 5, 318, 36, 0, 20);
				SpriteManager.addText((byte) 4, "退出", 238, 318, 40, 0,
						20);
				break;
			case 30:
				drawIntro(g);
				break;
			case 31: {
				int yOffset = smallFont.getHeight() + 2;
				int startY = (320 - (yOffset << 2) - 40) / 2;
				SpriteManager.addImageSprite(49, 0, 320, 36, (byte) 0, 0);
				drawOutlinedText("您目前的积分是：", 120, startY, 17, 0, 16777215);
				drawOutlinedText("" + DoudizhuGame.score0, 120, startY
						+ yOffset, 17, 0, 16777215);
				drawOutlinedText("您现在要上传积分吗?", 120,
						startY + (yOffset << 1), 17, 0, 16777215);

				SpriteManager.addText((byte) 4, "是", 5, 317, 36, 0, 200);
				SpriteManager.addText((byte) 4, "不是", 235, 317, 40,
						0, 200);
				break;
			}
			// Upload progress. The dots cycle 0 to 3, one step per frame, and stateTimer returns
			// to 0 after the third dot.
			case 32:
				SpriteManager.addImageSprite(49, 0, 320, 36, (byte) 0, 200);
				switch (stateTimer++ % 4) {
				case 0:
					drawOutlinedText("上传中，请耐心等待", 10, 160, 20, 0,
							16777215);
					break;
				case 1:
					drawOutlinedText("上传中，请耐心等待。", 10, 160, 20, 0,
							16777215);
					break;
				case 2:
					drawOutlinedText("上传中，请耐心等待。。", 10, 160, 20, 0,
							16777215);
					break;
				case 3:
					drawOutlinedText("上传中，请耐心等待。。。", 10, 160, 20, 0,
							16777215);
					stateTimer = 0;
					break;
				default:
					break;
				}
				break;
			case 33:
				SpriteManager.addImageSprite(49, 0, 320, 36, (byte) 0, 200);
				if (uploadSuccess) {
					drawOutlinedText("恭喜您，上传成功!", 120, 160, 17,
							0, 16777215);
					SpriteManager.addText((byte) 4, "返回", 235, 318, 40,
							0, 200);
				} else {
					drawOutlinedText("上传失败，是否重试", 120, 160,
							17, 0, 16777215);
					drawOutlinedText("（请检查网络是否连接）", 120, 180,
							17, 0, 16777215);
					SpriteManager.addText((byte) 4, "确定", 5, 318, 36,
							0, 200);
					SpriteManager.addText((byte) 4, "取消", 235, 318, 40, 0, 200);
				}
				break;
			case 34:
				drawExitDialog();
				break;
			case 35: {
				SpriteManager.addImageSprite(49, 0, 320, 36, (byte) 0, 200);
				String msgContent = "尊敬的用户，您下载的游戏版本已经到期，不能继续参与上传积分活动，但您还可以正常使用该游戏，如要继续参加上传积分的活动，请到移动梦网游戏频道下载最新版本，感谢您的支持。";
				String[] lines = SpriteManager.splitText(msgContent, 230);
				int lineHeight = smallFont.getHeight() + 2;
				int length = lines.length;
				for (int i = 0; i < length; i++) {
					drawOutlinedText(lines[i], 120, (320 - lineHeight * length >> 1)
							+ lineHeight * i, 33, 0, 16777215);
				}
				SpriteManager.addText((byte) 4, "返回", 235, 318, 40, 0,
						200);
				break;
			}
			case 36:
				drawModeDialog(g, 0);
				break;
			case 37:
				drawModeDialog(g, 1);
				break;
			case 38:
				drawModeDialog(g, 2);
				break;
			case 39:
				drawModeDialog(g, 3);
				break;
			default:
				break;
			}
		}

		drawSortedSprites(g);
	}

	/**
	 * Keeps each pixel's colour and ANDs its alpha byte: fully opaque pixels end at 0x50 for
	 * levels 4–6 and 0x70 otherwise, and transparent pixels stay transparent.
	 */
	private static Image fadeImage(Image sourceImage, int fadeLevel) {
		short imgWidth = (short) sourceImage.getWidth();
		short imgHeight = (short) sourceImage.getHeight();
		int[] pixelBuffer = new int[imgWidth * imgHeight];
		sourceImage.getRGB(pixelBuffer, 0, imgWidth, 0, 0, imgWidth, imgHeight);
		for (int i = 0; i < pixelBuffer.length; i++) {
			if (fadeLevel > 3 && fadeLevel < 7)
				pixelBuffer[i] &= 0x50FFFFFF;
			else
				pixelBuffer[i] &= 0x70FFFFFF;
		}
		return Image
				.createRGBImage(pixelBuffer, imgWidth, imgHeight, true);
	}

	/**
	 * Types 2 and 3 show a full-screen image, loaded lazily into backgroundImage, which setState
	 * frees when states 37–39 are left. Types 0 and 1 show a centred text question.
	 */
	private void drawModeDialog(Graphics g, int type) {
		if (type != 0 && type != 1) {
			if (type == 2) {
				if (backgroundImage == null) {
					backgroundImage = loadImage("/images/tuichu.png");
				}
			} else if (backgroundImage == null) {
				backgroundImage = loadImage("/images/gengduo.png");
			}
			g.drawImage(backgroundImage, 0, 0, 20);
			return;
		}
		SpriteManager.addImageSprite(49, 0, 320, 36, (byte) 0, 200);
		String text = type == 0 ? "查看排名需要联网，并关闭本游戏。\r是否继续？"
				: "你确定要访问游戏频道并退出游戏吗？";
		String[] lines = SpriteManager.splitText(text, 230);
		int lineHeight = smallFont.getHeight() + 2;
		int length = lines.length;
		for (int i = 0; i < length; i++) {
			drawOutlinedText(lines[i], 120, (320 - lineHeight * length >> 1)
					+ lineHeight * i, 33, 0, 16777215);
		}
		SpriteManager.addText((byte) 4, "确定", 4, 316, 36, 0,
				200);
		SpriteManager.addText((byte) 4, type == 1 ? "返回" : "退出",
				235, 318, 40, 0, 200);
	}

	/**
	 * Settings screen (state 4). Every frame frees the intro and menu image slots. stateTimer is
	 * the row, and the highlight bar sits at y = 98 + 40 * stateTimer.
	 */
	private void drawSettingsMenu(int y, int index) {
		this.bgAnimImage = null;
		SpriteManager.clearImageSlot(97);
		SpriteManager.clearImageSlot(3);
		SpriteManager.clearImageSlot(49);
		SpriteManager.clearImageSlot(99);
		SpriteManager.clearImageSlot(15);
		SpriteManager.clearImageSlot(90);
		SpriteManager.clearImageSlot(91);
		String[] items = { "音乐设置", "显示对话", "理牌方式" };
		SpriteManager.addImageSprite(49, 0, 320, 36, (byte) 0, 100);
		// Each label is queued twice, 1 px apart, in two colours, so it reads as shadowed text.
		SpriteManager.addRoundRect((byte) 0, 146, 100 + 40 * stateTimer - 2, 50,
				25, 4, 4, true, 20, 61680, 100);
		for (int i = 0; i < items.length; i++) {
			SpriteManager.addText((byte) 4, items[i], 60, 101 + i * 40, 20, 0,
					100);
			SpriteManager.addText((byte) 4, items[i], 60, 100 + i * 40, 20,
					16773724, 100);
			String tip = null;
			switch (i) {
			case 0:
				tip = SoundManager.enabled ? "打开" : "关闭";
				break;
			case 1:
				tip = game.showTip ? "显示" : "关闭";
				break;
			case 2:
				tip = game.sortByValue ? "大小" : "多少";
				break;
			default:
				break;
			}
			SpriteManager.addText((byte) 4, tip, 150, 100 + i * 40, 20, 0, 100);
		}
		SpriteManager.addText((byte) 4, "切换", 5, 318, 36, 0, 100);
		SpriteManager.addText((byte) 4, "返回", 238, 318, 40, 0,
				100);
	}

	/**
	 * Help or about screen. Lines are queued at 30 + i * lineH + helpScroll.
	 */
	private void drawHelpScreen(Graphics g, byte type) {
		if (type >= helpTexts.length) {
			return;
		}
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		g.setColor(16711680);
		g.drawString(type == 0 ? "帮   助" : "关   于", 120, 5, 17);
		g.setColor(16777215);
		g.drawLine(0, 25, 240, 25);
		g.drawLine(0, 292, 240, 292);
		g.drawString("返回", 238, 318, 40);

		int lineH = g.getFont().getHeight() + 2;

		g.setClip(0, 30, 240, 260);

		for (int i = 0; i < helpTexts[type].length; i++) {
			SpriteManager.addText((byte) 4, helpTexts[type][i], 120,
					30 + i * lineH + helpScroll, 17, 16777215, 1);
		}
	}

	/**
	 * Role 1 passes only when choice is 1. Every other role passes only when choice is 0.
	 */
	private static boolean checkChoice(int role, int choice) {
		if (role == 1) {
			return choice == 1;
		} else {
			return choice == 0;
		}
	}

	/**
	 * Dispatches each key by current state. Most branches end by changing state with setState or
	 * by moving a cursor held in stateTimer, menuCursor or menuSelection.
	 */
	public final void keyPressed(int keyCode) {
		// While paused only the 5 key counts. It resumes and, if sound is enabled, builds a new
		// SoundManager and plays track 2.
		if (!active) {
			if (keyCode == Canvas.KEY_NUM5) {
				active = true;
				if (soundManager != null) {
					soundManager = null;
				}
				if (SoundManager.enabled) {
					soundManager = new SoundManager();
					SoundManager.playTrack(2);
				}
			}
			return;
		}

		switch (state) {
		case 0:
			return;
		case 4:
			// settings
			switch (keyCode) {
			// Returns to whichever screen opened settings, releasing slot 49 first.
			case -7:
				SpriteManager.clearImageSlot(49);
				setState(previousState);
				break;
			case -6:
			case -5:
			case Canvas.KEY_NUM5:
				switch (stateTimer) {
				case 0:
					if (soundManager == null) {
						soundManager = new SoundManager();
					}
					SoundManager.enabled = !SoundManager.enabled;
					SoundManager.playTrack(2);
					return;
				case 1:
					game.showTip = !game.showTip;
					return;
				case 2:
					game.sortByValue = !game.sortByValue;
					// Sorting is applied at once only when settings was opened from the in-game
					// menu, where a hand exists.
					if (previousState == 16) {
						game.sortCards(DoudizhuGame.players[0]);
					}
					return;
				default:
					break;
				}
				return;
			case -2:
			case Canvas.KEY_NUM8:
				// The settings cursor stops at rows 0 and 2 and does not wrap.
				stateTimer = Math.min(2, stateTimer + 1);
				return;
			case -1:
			case Canvas.KEY_NUM2:
				stateTimer = Math.max(0, stateTimer - 1);
				return;
			default:
				break;
			}
			return;
		case 5:
		case 15:
			// help / about
			switch (keyCode) {
			case -7:
				setState(previousState);
				helpScroll = 0;
				return;
			case -2:
			case Canvas.KEY_NUM8:
				// Down scrolls while the bottom of the last line is below y 290. Example: 36 lines
				// at 14 px end at 30 + 504 = 534, so up to 25 steps of 10 are allowed.
				if (helpScroll + 30 + (smallFont.getHeight() + 2)
						* helpTexts[subMode].length > 290) {
					helpScroll -= 10;
				}
				break;
			case -1:
			case Canvas.KEY_NUM2:
				if (helpScroll < 0) {
					helpScroll += 10;
				}
				break;
			default:
				break;
			}
			return;
		case 6:
			if (keyCode == -7) {
				setState((byte) 1);
			}
			return;
		case 7:
			game.onKeyPressed(keyCode);
			return;
		case 8:
			if (keyCode == -6) {
				setState((byte) 27);
				resultShown = false;
			}
			return;
		// Any key leaves the pause screen.
		case 9:
			setState((byte) 7);
			return;
		case 10:
			// Input waits until the carousel has stopped on a mode.
			if (scrollDirection != 0) {
				return;
			}
			switch (keyCode) {
			case -7:
				loadImages();
				setState((byte) 11);
				break;
			case -6:
			case -5:
			case Canvas.KEY_NUM5:
				// Slot 0 is story mode. Any other stop starts quick play.
				quickPlay = stateTimer != 0;
				setState((byte) 27);
				return;
			case -4:
			case Canvas.KEY_NUM6:
				scrollDirection = 1;
				textScroll = 0;
				return;
			case -3:
			case Canvas.KEY_NUM4:
				scrollDirection = -1;
				textScroll = 0;
				return;
			default:
				break;
			}
			return;
		case 11:
			switch (keyCode) {
			case -7:
				try {
					bgAnimImage = Image.createImage("/bgani.png");
					Image.createImage("/bg.png");
					Image.createImage("/menuu.png");
				} catch (IOException e) {
					e.printStackTrace();
				}
				setState((byte) 26);
				break;
			case -6:
			case -5:
			case Canvas.KEY_NUM5:
				// The first setState runs state 11's cleanup. The second leaves previousState at
				// 27 and opens the loading screen.
				DoudizhuGame.playerCount = 3;
				setState((byte) 27);
				setState((byte) 1);
				return;
			default:
				break;
			}
			return;
		case 13:
			// item shop
			switch (keyCode) {
			case -7:
				setState((byte) 20);
				break;
			case -6:
			case -5:
			case Canvas.KEY_NUM5:
				game.buyItem(stateTimer);
				return;
			case -4:
			case Canvas.KEY_NUM6:
				// Moves within a row of three: right stops at columns 2 and 5, left at 0 and 3,
				// and up and down move by 3 between the rows.
				if (stateTimer != 2 && stateTimer != 5) {
					stateTimer++;
					textScroll = 0;
				}
				return;
			case -3:
			case Canvas.KEY_NUM4:
				if (stateTimer != 0 && stateTimer != 3) {
					stateTimer--;
					textScroll = 0;
				}
				return;
			case -2:
			case Canvas.KEY_NUM8:
				if (stateTimer < 3) {
					stateTimer += 3;
					textScroll = 0;
				}
				return;
			case -1:
			case Canvas.KEY_NUM2:
				if (stateTimer > 2) {
					stateTimer -= 3;
					textScroll = 0;
				}
				return;
			default:
				break;
			}
			return;
		case 14:
			// dialog text: show the rest of the page or advance
			switch (keyCode) {
			case -5:
			case Canvas.KEY_NUM5: {
				// Confirm in the dialog ends it when all text is shown, completes a page that is
				// still typing, or starts the next page.
				int textLength = dialogText.length();
				if (dialogEnd >= textLength) {
					setState((byte) 7);
					return;
				}
				// Example with 40 characters: the first press while typing jumps dialogEnd to 16,
				// the next sets dialogStart to 16 for the second page, and once dialogEnd is 40 a
				// press returns to play.
				if (dialogEnd < dialogStart + 16) {
					dialogEnd = Math.min(dialogStart + 16, textLength);
					return;
				}
				dialogStart = dialogEnd;
				break;
			}
			default:
				break;
			}
			return;
		case 16:
			switch (keyCode) {
			case -6:
			case -5:
			case Canvas.KEY_NUM5:
				switch (stateTimer) {
				case 0:
					setState((byte) 7);
					return;
				case 1:
					setState((byte) 4);
					return;
				case 2:
					subMode = 0;
					setState((byte) 5);
					return;
				case 3:
					setState((byte) 34);
					return;
				default:
					return;
				}
			case -2:
			case Canvas.KEY_NUM8:
				// The in-game menu cursor wraps over rows 0 to 3.
				stateTimer = stateTimer + 1 > 3 ? 0 : stateTimer + 1;
				return;
			case -1:
			case Canvas.KEY_NUM2:
				stateTimer = stateTimer - 1 < 0 ? 3 : stateTimer - 1;
				return;
			default:
				break;
			}
			return;
		case 17:
			// item use
			switch (keyCode) {
			case -7:
			case Canvas.KEY_POUND:
				setState((byte) 7);
				return;
			case -6:
			case -5:
			case Canvas.KEY_NUM5:
				game.useItem(stateTimer);
				break;
			case -4:
			case Canvas.KEY_NUM6:
				if (stateTimer != 2 && stateTimer != 5) {
					stateTimer++;
					textScroll = 0;
					return;
				}
				break;
			case -3:
			case Canvas.KEY_NUM4:
				if (stateTimer != 0 && stateTimer != 3) {
					stateTimer--;
					textScroll = 0;
					return;
				}
				break;
			case -2:
			case Canvas.KEY_NUM8:
				if (stateTimer < 3) {
					stateTimer += 3;
					textScroll = 0;
					return;
				}
				break;
			case -1:
			case Canvas.KEY_NUM2:
				if (stateTimer > 2) {
					stateTimer -= 3;
					textScroll = 0;
					return;
				}
				break;
			default:
				break;
			}
			break;
		case 19:
			if (keyCode == -7) {
				setState((byte) 7);
			}
			return;
		case 22:
			switch (keyCode) {
			case -7:
				setState((byte) 23);
				break;
			case -6:
				DoudizhuGame.resetSeat(quickPlay,
						DoudizhuGame.playerCount, chosenRole);
				setState((byte) 6);
				return;
			default:
				break;
			}
			return;
		case 23:
			switch (keyCode) {
			case -7:
				setState((byte) 27);
				break;
			case -6:
			case -5:
			case Canvas.KEY_NUM5:
				// Continue: in story mode, saved data at index 11 (three players) or 12 (four
				// players) together with checkChoice on entry 1 replays the story intro after
				// resetting the seat. Otherwise the loading screen resumes play.
				if (menuCursor == 0) {
					if (!quickPlay
							&& ((DoudizhuGame.playerCount == 3
									&& DoudizhuGame.playerPossessions_3[chosenRole][11] == 1 && checkChoice(
										chosenRole,
										DoudizhuGame.playerPossessions_3[chosenRole][1])) || (DoudizhuGame.playerCount == 4
									&& DoudizhuGame.playerPossessions_4[chosenRole][12] == 1 && checkChoice(
										chosenRole,
										DoudizhuGame.playerPossessions_4[chosenRole][1])))) {
						DoudizhuGame.resetSeat(quickPlay,
								DoudizhuGame.playerCount, chosenRole);
						setState((byte) 6);
						return;
					}
					setState((byte) 1);
					return;
				}
				setState((byte) 22);
				return;
			case -2:
			case Canvas.KEY_NUM8:
				menuCursor = 1;
				return;
			case -1:
			case Canvas.KEY_NUM2:
				menuCursor = 0;
				return;
			default:
				break;
			}
			return;
		case 24:
			// sound on / off prompt
			switch (keyCode) {
			// Both answers go through state -3 before -4. The -3 cleanup nulls backgroundImage and
			// clears the cache, so the splash loads its own image.
			case -7:
				musicPlayer = null;
				SoundManager.enabled = false;
				setState((byte) -3);
				initStoryText();
				setState((byte) -4);
				break;
			case -6:
			case -5:
			case Canvas.KEY_NUM5:
				SoundManager.enabled = true;
				try {
					// The splash music is played from a MIDI resource, and the stream is closed
					// once the player has started.
					musicStream = getClass().getResourceAsStream("/sound/1.mid");
					musicPlayer = Manager.createPlayer(musicStream, "audio/midi");
					musicPlayer.realize();
					musicPlayer.setLoopCount(1);
					musicPlayer.prefetch();
					musicPlayer.start();
					musicStream.close();
					musicStream = null;
				} catch (Exception e) {
					e.printStackTrace();
				}
				setState((byte) -3);
				initStoryText();
				setState((byte) -4);
				return;
			default:
				break;
			}
			return;
		case 25:
			return;
		case 26:
			// main menu
			switch (keyCode) {
			case -6:
			case -5:
			case Canvas.KEY_NUM5:
				// Menu rows map to: play, channel link (37), settings, help, about, score upload
				// or expired notice, ranking link (36), more (38).
				switch (menuSelection) {
				case 0:
					setState((byte) 27);
					return;
				case 1:
					setState((byte) 37);
					return;
				case 2:
					setState((byte) 4);
					return;
				case 3:
					subMode = 0;
					setState((byte) 5);
					return;
				case 4:
					subMode = 1;
					setState((byte) 15);
					return;
				case 5:
					if (trialExpired) {
						setState((byte) 35);
						return;
					}
					setState((byte) 31);
					return;
				case 6:
					setState((byte) 36);
					return;
				case 7:
					setState((byte) 38);
					return;
				default:
					return;
				}
			case -2:
			case Canvas.KEY_NUM8:
				if (++menuSelection > 7) {
					menuSelection = 0;
				}
				return;
			case -1:
			case Canvas.KEY_NUM2:
				if (--menuSelection < 0) {
					menuSelection = 7;
				}
				return;
			default:
				break;
			}
			return;
		case 27:
			// player select
			switch (keyCode) {
			case -7:
				loadingImage = null;
				loadImages();
				setState((byte) 26);
				break;
			case -6:
			case -5:
			case Canvas.KEY_NUM5:
				DoudizhuGame.playerCount = 3;
				chosenRole = selectedPlayer;
				loadImages();
				// Confirm is ignored while a scroll step is still animating.
				if (!scrollingLeft && !scrollingRight) {
					setState((byte) 1);
				}
				return;
			case -4:
			case Canvas.KEY_NUM6:
				// At the last player, extra presses stay clamped to 11, and every twelfth one
				// clears scrollingRight. The left key mirrors this at 0.
				if (!scrollingLeft) {
					if (selectedPlayer < 11) {
						selectedPlayer++;
						scrollingRight = true;
						return;
					}
					selectedPlayer = 11;
					selectTimeout++;
					if (selectTimeout > 11) {
						scrollingRight = false;
						selectTimeout = 0;
					}
				}
				return;
			case -3:
			case Canvas.KEY_NUM4:
				if (!scrollingRight) {
					if (selectedPlayer > 0) {
						selectedPlayer--;
						scrollingLeft = true;
						return;
					}
					selectedPlayer = 0;
					selectTimeout++;
					if (selectTimeout > 11) {
						scrollingLeft = false;
						selectTimeout = 0;
					}
				}
				return;
			default:
				break;
			}
			return;
		case 28:
			switch (keyCode) {
			case -7:
				setState((byte) 27);
				return;
			case -6:
			case -5:
			case Canvas.KEY_NUM5:
				for (int i = 0; i < ((Object[]) null).length; i++) {
					((Object[]) null)[i] = null;
				}
				sprites = null;
				for (int i = 0; i < handImages.length; i++) {
					handImages[i] = null;
				}
				handImages = null;
				setState((byte) 1);
				return;
			case -2:
			case Canvas.KEY_NUM8:
				if (!quickPlay) {
					scrollCounter = 0;
					return;
				}
				break;
			case -1:
			case Canvas.KEY_NUM2:
				if (!quickPlay) {
					scrollCounter = 0;
					return;
				}
				break;
			default:
				return;
			}
			break;
		case 29:
			// joke screen between rounds
			switch (keyCode) {
			// Exit from the joke screen closes the curtains with quitFlag set, which leads to
			// player select, and moves on to the next joke.
			case -7:
				setState((byte) 21);
				game.quitFlag = true;
				if (++storyIndex >= 12) {
					storyIndex = 0;
				}
				storyFirstShow = true;
				break;
			case -6:
			case -5:
			case Canvas.KEY_NUM5:
				// Quick play restarts the round here without curtains. Story mode closes the
				// curtains and returns through the loading screen.
				if (quickPlay) {
					game.resetRound();
					game.newGame();
				} else {
					setState((byte) 21);
					game.quitFlag = false;
				}
				if (++storyIndex >= 12) {
					storyIndex = 0;
				}
				storyFirstShow = true;
				return;
			default:
				break;
			}
			return;
		case 30:
			// The opening takes a key only after pauseTimer shows the logo is up, see that field.
			if (pauseTimer > 8) {
				setState((byte) 26);
				return;
			}
			break;
		case 31:
			switch (keyCode) {
			case -7:
				GameMIDlet.instance.phoneInput = null;
				setState((byte) 26);
				break;
			case -6:
			case -5:
			case Canvas.KEY_NUM5:
				// Opens an 11-character phone-number box whose commands go to the MIDlet, which
				// hides this canvas while it is shown.
				GameMIDlet.instance.phoneInput = new TextBox("请输入您的手机号码", "",
						11, TextField.PHONENUMBER);
				GameMIDlet.instance.phoneInput
						.addCommand(GameMIDlet.instance.okCommand);
				GameMIDlet.instance.phoneInput
						.addCommand(GameMIDlet.instance.backCommand);
				GameMIDlet.instance.phoneInput
						.setCommandListener(GameMIDlet.instance);
				GameMIDlet.display
						.setCurrent(GameMIDlet.instance.phoneInput);
				return;
			default:
				break;
			}
			return;
		case 33:
			switch (keyCode) {
			case -7:
				if (soundManager != null) {
					soundManager = null;
				}
				soundManager = new SoundManager();
				if (SoundManager.enabled) {
					SoundManager.playTrack(2);
				}
				setState((byte) 26);
				break;
			case -6:
			case -5:
			case Canvas.KEY_NUM5:
				// Retry shows the progress screen at once and starts a new upload thread, but only
				// when no upload is running.
				if (!uploading) {
					setState((byte) 32);
					repaint();
					startUpload();
				}
				return;
			default:
				break;
			}
			return;
		case 34:
			switch (keyCode) {
			case -7:
				setState((byte) 16);
				break;
			case -6:
			case -5:
			case Canvas.KEY_NUM5:
				// Quitting costs the current maxBid from score0 and saves the record before the
				// main menu.
				DoudizhuGame.score0 -= DoudizhuGame.maxBid;
				game.saveRecord();
				setState((byte) 26);
				return;
			default:
				break;
			}
			return;
		case 35:
			if (keyCode == -7) {
				setState((byte) 26);
			}
			return;
		case 36:
			switch (keyCode) {
			case -7:
				setState((byte) 26);
				break;
			case -6:
			case -5:
			case Canvas.KEY_NUM5:
				// The app exits in finally, so it exits even if platformRequest throws.
				try {
					GameMIDlet.instance.platformRequest("http://wap.sn.monternet.com");
				} catch (Exception e) {
				} finally {
					GameMIDlet.exitApp();
				}
				return;
			default:
				break;
			}
			return;
		case 37:
			switch (keyCode) {
			case -6:
			case -5:
			case Canvas.KEY_NUM5:
				try {
					GameMIDlet.instance
							.platformRequest("http://portal.example/gcomm1/portal/spchannel.do?url=http://gamepie.i139.cn/wap/s.do?j=3channel");
				} catch (Exception e) {
				} finally {
					GameMIDlet.exitApp();
				}
			case -7:
				setState((byte) 26);
				break;
			default:
				break;
			}
			return;
		case 38:
			switch (keyCode) {
			case -7:
				setState((byte) 39);
				break;
			case -6:
			case -5:
			case Canvas.KEY_NUM5:
				setState((byte) 26);
				return;
			default:
				break;
			}
			return;
		case 39:
			switch (keyCode) {
			case -7:
				GameMIDlet.exitApp();
				break;
			case -6:
			case -5:
			case Canvas.KEY_NUM5:
				try {
					GameMIDlet.instance
							.platformRequest("http://portal.example/gcomm1/portal/spchannel.do?url=http://gamepie.i139.cn/wap/s.do?j=3channel");
				} catch (Exception e) {
				} finally {
					GameMIDlet.exitApp();
				}
				return;
			default:
				break;
			}
			return;
		default:
			break;
		}
	}

	/**
	 * Holding the key in help or about scrolls with the same limits as keyPressed.
	 */
	public final void keyRepeated(int keyCode) {
		switch (state) {
		case 5:
		case 15:
			switch (keyCode) {
			case -2:
			case Canvas.KEY_NUM8:
				if (helpScroll + 30 + (smallFont.getHeight() + 2)
						* helpTexts[subMode].length > 290) {
					helpScroll -= 10;
				}
				return;
			case -1:
			case Canvas.KEY_NUM2:
				if (helpScroll < 0) {
					helpScroll += 10;
				}
				return;
			default:
				return;
			}
		default:
			break;
		}
	}

	/**
	 * Returns the first playerCount entries of a shuffled 0–11 pool whose slot 0 holds role.
	 * Each swap draws p from 1 to 11 (>>> 1 clears the sign bit before the modulo), so slot 0 is
	 * never disturbed. The pool is a permutation, so the returned entries are always distinct.
	 * playerCount must be 3 to 12, since index 2 is read. If role lies outside 0–11, nothing
	 * moves and slot 0 keeps 0.
	 */
	public static byte[] pickCharacters(int role) {
		// The number of entries returned equals DoudizhuGame.playerCount.
		byte players = DoudizhuGame.playerCount;
		byte[] pool = new byte[12];
		for (int k = 0; k < 12; k++)
			pool[k] = (byte) k;
		// move the role to the front so it is always chosen first
		for (int k = 0; k < pool.length; k++) {
			if (pool[k] == role) {
				pool[k] = pool[0];
				pool[0] = (byte) role;
			}
		}
		for (int k = 1; k < pool.length; k++) {
			int p = ((DoudizhuGame.random.nextInt() >>> 1) % 11) + 1;
			byte temp = pool[k];
			pool[k] = pool[p];
			pool[p] = temp;
		}
		byte[] characters = new byte[players];
		for (int k = 0; k < players; k++)
			characters[k] = pool[k];

		while (characters[0] == characters[1]
				|| characters[0] == characters[2]
				|| characters[1] == characters[2]) {
			for (int k = 0; k < players; k++)
				characters[k] = pool[k];
		}
		return characters;
	}

	/**
	 * Every key release, on any screen, calls game.confirmBid.
	 */
	public final void keyReleased(int keyCode) {
		game.confirmBid();

	}

	// insertion sort of the queued sprites by depth, then draw them
	private void drawSortedSprites(Graphics g) {
		// The comparison is strict, so sprites with equal depth keep the order in which they were
		// queued. Example: depths 0, 100, 1 are drawn in the order 0, 1, 100.
		for (int i = 1; i < SpriteManager.queueSize; i++) {
			if (SpriteManager.depths[SpriteManager.queueIds[i]] < SpriteManager.depths[SpriteManager.queueIds[i - 1]]) {
				int id = SpriteManager.queueIds[i];
				int j = i - 1;
				do {
					SpriteManager.queueIds[j + 1] = SpriteManager.queueIds[j];
					j--;
				} while (j >= 0 && SpriteManager.depths[id] < SpriteManager.depths[SpriteManager.queueIds[j]]);
				SpriteManager.queueIds[j + 1] = id;
			}
		}
		for (int k = 0; k < SpriteManager.queueSize; k++) {
			SpriteManager.drawQueued(g, SpriteManager.queueIds[k]);
		}
		// Emptying the queue means each paint draws only what was queued during that same paint.
		SpriteManager.queueSize = 0;
	}

	/**
	 * Starts a dialog with nothing shown. drawDialogBox then reveals it character by character.
	 */
	static void startDialog(String text, int iconIndex) {
		dialogText = text;
		dialogStart = 0;
		dialogEnd = 0;
		dialogIcon = iconIndex;
		setState((byte) 14);
	}

	private void drawDialogBox(int mode, int stageIndex) {
		int rectY = 319;
		int rectX = 0;
		SpriteManager.addRect((byte) 1, rectX, rectY, 240, 62, true,
				36, 11626764, 100);
		SpriteManager.addRect((byte) 1, rectX, rectY, 239, 61,
				false, 36, 16773995, 100);
		// A negative icon index draws no portrait.
		if (dialogIcon >= 0) {
			SpriteManager.addImageSprite(96, rectX + 1, rectY - 10, 36,
					(byte) 0, 100);
			SpriteManager.addSpriteRegion(44, rectX + 4, rectY - 13, dialogIcon
					* 35, 0, 35, 33, 36, (byte) 0,
					100);
		}
		int start = dialogStart;
		int line = 0;
		int end;
		// The do-while queues at least one line, even when dialogEnd equals dialogStart.
		do {
			end = Math.min(start + 8, dialogEnd);
			SpriteManager.addText((byte) 4, dialogText.substring(start, end),
					40 + dialogX, 290 + line * 24 - 3, 36, 16777215, 100);
			start = end;
			line++;
		} while (end < dialogEnd);
		// reveal one more character per frame, up to a page of 16
		if (dialogEnd < Math.min(dialogStart + 16, dialogText.length())) {
			dialogEnd++;
		}
	}

	private static void drawContinueMenu() {
		for (int i = 0; i < 2; i++) {
			int yOffset = 135 + i * 25;
			int iconX = 80 - (menuCursor == i ? 10 : 0);
			SpriteManager.addImageSprite(83, iconX, yOffset, 20,
					(byte) 0, 100);
			String label = i == 0 ? "继续游戏" : "重新游戏";
			SpriteManager.addText((byte) 4, label, iconX + 40, yOffset + 4, 17,
					16777215, 100);
			if (menuCursor == i) {
				SpriteManager.addImageSprite(16, 65, yOffset + 9,
						20, (byte) 0, 100);
			}
		}
	}

	/**
	 * Loading screen (state 1). It frees the menu and selection images, then draws a bar that
	 * grows 8 px per frame, 25 segments in all.
	 */
	private void advanceStage() {
		bgAnimImage = null;
		rowImages = null;
		handImages = null;
		SpriteManager.clearImageSlot(49);
		SpriteManager.addImageSprite(49, 0, 320, 36, (byte) 0, 0);

		for (int i = 0; i < stateTimer; i++) {
			SpriteManager.addImageSprite(48, i * 8, 268, 20,
					(byte) 0, 0);
		}

		// The animated figure alternates between two 79 px high regions on odd and even frames.
		SpriteManager.addSpriteRegion(47, 240, 197, 0,
				79 * (stateTimer % 2), 64, 79, 24, (byte) 0, 0);

		// The saved game is restored on frame 1. Frame 26 hands over to the curtain-opening screen
		// (state 20).
		switch (stateTimer) {
		case 1:
			game.restoreGame(chosenRole);
			break;
		case 26:
			setState((byte) 20);
			return;
		default:
			break;
		}
		stateTimer++;
	}

	/**
	 * Returning from the pause screen goes to play with needsRepaint set, which paint turns back
	 * into the pause screen, so play waits for a key.
	 */
	public final void showNotify() {
		if (state == 9) {
			if (soundManager != null) {
				soundManager = null;
			}
			if (SoundManager.enabled) {
				soundManager = new SoundManager();
				SoundManager.playTrack(2);
			}
			setState((byte) 7);
			needsRepaint = true;
			repaint();
			return;
		}
		// The sound prompt and an upload in progress are left silent. Other screens get a new
		// SoundManager and track 2 if sound is on.
		if (state != 24 && state != 32) {
			if (soundManager != null) {
				soundManager = null;
			}
			if (SoundManager.enabled) {
				soundManager = new SoundManager();
				SoundManager.playTrack(2);
			}
		}
	}

	public final void hideNotify() {
		// The phone-number box and the upload screen hide the canvas without pausing it.
		if (state != 31 && state != 32) {
			active = false;
		}
		// During play with selectedIndex at -1, the game goes to the pause screen after the music
		// is stopped.
		if (state == 7 && selectedIndex == -1) {
			if (SoundManager.enabled && soundManager != null) {
				SoundManager.stopTrack(0);
				SoundManager.releaseAll();
				soundManager = null;
			}
			setState((byte) 9);
			return;
		}
		if (SoundManager.enabled && soundManager != null) {
			SoundManager.stopTrack(0);
			SoundManager.releaseAll();
			soundManager = null;
		}
	}

	/**
	 * Reads a big-endian layout: a short table count, then per table a short entry count, then per
	 * entry a short byte length followed by that many UTF-8 bytes.
	 */
	private static String[][] loadStringTable(String resourcePath) {

		InputStream is = MiningCanvas.class.getResourceAsStream(
				"/" + resourcePath);
		DataInputStream dis = new DataInputStream(is);
		String[][] data = null;
		try {
			short tableCount = dis.readShort();
			data = new String[tableCount][];

			for (int i = 0; i < tableCount; i++) {
				short entryCount = dis.readShort();
				data[i] = new String[entryCount];
				for (int j = 0; j < entryCount; j++) {
					short byteLength = dis.readShort();
					byte[] buffer = new byte[byteLength];
					dis.readFully(buffer);
					data[i][j] = new String(buffer, "UTF-8");
				}
			}
			dis.close();
			return data;
		} catch (Exception e) {
			e.printStackTrace();
		}
		// On an exception the tables read so far are returned, and rows not yet reached stay null.
		return data;
	}

	/**
	 * The query is ?m=<phone>&p=<score0>. uploadMode 0 sends through the WAP gateway twice, 100 ms
	 * apart; 1 goes straight to serverHost; 2 uses the gateway once. A successful call sets
	 * uploadMode to the route it used (2 gateway, 1 direct) before saveRecord. uploadSuccess
	 * starts false, so state 33 reports this upload only.
	 */
	public final void uploadData() {
		uploadSuccess = false;
		String path = uploadPath + "?m=" + GameMIDlet.phoneNumber + "&p="
				+ DoudizhuGame.score0;
		// Only route 0 clears phoneInput here. The direct route clears it inside uploadViaNet on
		// success.
		switch (uploadMode) {
		case 0:
			uploadViaWap(path);
			try {
				Thread.sleep(100L);
			} catch (Exception e) {
				e.printStackTrace();
			}
			uploadViaWap(path);
			GameMIDlet.instance.phoneInput = null;
			return;
		case 1:
			uploadViaNet(path);
			return;
		case 2:
			uploadViaWap(path);
			break;
		default:
			break;
		}
	}

	/**
	 * Hands this canvas to a new ExitThread and returns at once, so paint keeps showing the
	 * progress screen.
	 */
	protected final void startUpload() {
		new ExitThread(this).start();
	}

	/**
	 * Synchronized with uploadViaNet, so two uploads on this canvas do not overlap. The uploading
	 * flag is set for the whole call and cleared in finally.
	 */
	private synchronized boolean uploadViaWap(String urlPath) {
		HttpConnection conn = null;
		uploading = true;
		try {
			// The application property Wap-Gateway (host:port) replaces the gateway address.
			String gateway = GameMIDlet.instance.getAppProperty("Wap-Gateway");
			String wapUrl = "http://" + (gateway != null ? gateway : cmwapGateway) + urlPath;
			System.out.println("CMWAP连接：" + wapUrl);

			if (wapUrl != null) {
				conn = (HttpConnection) Connector.open(wapUrl);
			}
			if (conn != null) {
				conn.setRequestMethod("GET");
				// The connection goes to the gateway, and this header names the server that should
				// get the request.
				conn.setRequestProperty("X-Online-Host", serverHost);
				DataInputStream is = conn.openDataInputStream();
				StringBuffer sb = new StringBuffer();
				int ch;
				// The reply is read to its end only to log it. Any reply that can be read counts
				// as success.
				while ((ch = is.read()) != -1) {
					sb.append((char) ch);
				}
				String str = new String(sb.toString().getBytes());
				System.out.println("str -----------> " + str);

				// Success records route 2 and saves the record. Any exception returns false and
				// leaves uploadSuccess false.
				uploadSuccess = true;
				uploadMode = 2;
				game.saveRecord();
				System.out.println("wap.netWork------->" + uploadMode);
				if (is != null)
					is.close();
				System.out.println("上传结束");
				return true;
			}
			return false;
		} catch (ConnectionNotFoundException e) {
			return false;
		} catch (SecurityException e) {
			return false;
		} catch (Exception e) {
			return false;
		} finally {
			if (conn != null) {
				try {
					conn.close();
					System.gc();
				} catch (Exception e) {

				}
			}
			uploading = false;

		}
	}

	/**
	 * Direct route: the request goes straight to serverHost with no gateway header. Success
	 * records route 1, saves the record and clears phoneInput.
	 */
	private synchronized boolean uploadViaNet(String urlPath) {
		HttpConnection conn = null;
		uploading = true;
		try {
			String url = "http://" + serverHost + urlPath;
			System.out.println("CMNET连接：" + url);
			if (url != null) {
				conn = (HttpConnection) Connector.open(url);
			}
			if (conn != null) {
				conn.setRequestMethod("GET");

				DataInputStream is = conn.openDataInputStream();
				StringBuffer sb = new StringBuffer();
				int ch;
				while ((ch = is.read()) != -1) {
					sb.append((char) ch);
				}
				String str = new String(sb.toString().getBytes());
				System.out.println("str -----------> " + str);

				uploadSuccess = true;
				uploadMode = 1;
				game.saveRecord();
				System.out.println("net.netWork------->" + uploadMode);
				is.close();
				GameMIDlet.instance.phoneInput = null;
				System.out.println("上传结束");
				return true;
			}
			return false;
		} catch (ConnectionNotFoundException e) {
			return false;
		} catch (SecurityException e) {
			return false;
		} catch (Exception e) {
			return false;
		} finally {
			if (conn != null) {
				try {
					conn.close();
					System.gc();
				} catch (Exception e) {

				}
			}
			uploading = false;

		}
	}

}
