import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

final class GameScreen extends GameBase implements Runnable {
	private static Sprite textFont;
	static Sprite dialogFont;
	private static Sprite gamePanel;
	private static Sprite bottomTileset;
	private static Sprite topTileset;
	private static Sprite altTileSet;
	public static Sprite[] sprites;
	public static Sprite[] uiBank;

	private static GameState[] buttons = new GameState[2];
	private static int[][] buttonLayout = { { 2, 0 }, { 2, 1 } };
	private static boolean backdropDirty = false;
	private static Graphics graphics;
	public static GameState scriptRunner;
	public static GameState cursorEntity;
	public static GameState hud;
	public static GameState nearbyTarget;
	private static int storyStep = 0;
	private static long lastFrameTime = 0L;
	private static int previousState;
	private static boolean keepInput = false;
	public static int viewX;
	public static int viewY;
	private static int targetX;
	private static int targetY;
	private static int stepX;
	private static int stepY;
	private static int bannerLimit;
	private static int flashCounter;
	public static int focusViewY;
	public static int limitLeft;
	public static int limitRight;
	public static int limitTop;
	public static int limitBottom;
	public static int cameraX;
	public static int speedOverride;
	public static int cameraSpeed;
	public static int cameraSpeedFixed;
	private static int lastZone;
	public static boolean cameraFrozen;
	public static boolean flagI;
	public static boolean snapXOnce;
	public static int[] viewRect = new int[4];
	private static int easeMask = 1;
	public static int snapMask = 2;
	private static int keepMask = 4;
	private static boolean debugMode = false;
	public static GameState cameraTarget;
	public static int viewOffsetY = 0;
	public static int viewOffsetX = 0;
	private static int followDistance = 120;
	private static int focusX;
	public static int focusMinY = 77;
	public static int focusMaxY = 287;
	public static GameState boundsActor;
	public static boolean paused = false;
	private static int shakeAmount;
	private static boolean shakeVertical;
	private static boolean soundDisabled = false;
	private static int fadeAlpha;
	private static int scoreDifficulty = 0;
	private static String[] helpPages = new String[3];
	private static int helpTextHeight;
	private static int helpTextY = 186;
	private static int helpPicture1Y = 145;
	private static int helpPicture2Y = 204;
	private static int helpLineCount = 8;
	public static int levelIndex;
	public static int activeGroup;
	private static int levelCount;
	public static boolean hasHint;
	private static boolean showBounds = false;
	public static boolean fadingOut;
	private static boolean showGrid = false;
	public static boolean fadingIn = false;
	private static boolean fadeStarted = false;
	public static boolean fadeOutRunning = false;
	private static boolean flashing = false;
	private static boolean flashPending = false;
	private static int flashColor = -1;
	private static long levelTicks = 0L;
	public static int[] stats = new int[6];
	public static int maxScore = 0;
	private static final int[] killPoints = { 100, 200, 300 };
	private static final int[] itemPoints = { 100, 200, 300 };
	private static int revealedLetters = 0;
	private static int revealDelay = 0;
	private static int[] slotIds = new int[6];
	public static int slotCount = 0;
	public static int selectedSlot = 0;
	private static int[] slotPos = new int[6];
	private static int[] slotOffsets = new int[6];
	public static int pickerTimer;
	public static int pickerState = 0;
	/**
	 * The codes run from 53 to 64, twelve entries in all, each occurring once.
	 */
	private static int[] keyCodes = { 54, 58, 55, 57, 56, 53, 60, 64, 61, 63, 62, 59 };
	private static int[] slotMasks = { 5, 1, 1, 17, 1, 1, 13, 13, 5 };
	public static int difficulty = 0;
	private static int[] enemyX = new int[8];
	private static int[] enemyY = new int[8];
	private static int[] enemyType = new int[8];
	private static int focusIndex = -1;
	private static boolean cheatToggle = false;
	private static long deadlineTime = 0L;
	private static int creditsStep = 0;
	private static boolean aboutAsEnding = false;
	private static String creditsText = null;
	/**
	 * Each row holds a start point, an end point and a shared center of 120,148. The segments join
	 * end to start and walk the outline of a 240 by 297 area, beginning from the left edge and
	 * going clockwise.
	 */
	private static int[][] pathSegments = { { 0, 74, 0, 0, 120, 148 }, { 0, 0, 60, 0, 120, 148 },
			{ 60, 0, 120, 0, 120, 148 }, { 120, 0, 180, 0, 120, 148 },
			{ 180, 0, 240, 0, 120, 148 }, { 240, 0, 240, 74, 120, 148 },
			{ 240, 74, 240, 148, 120, 148 }, { 240, 148, 240, 222, 120, 148 },
			{ 240, 222, 240, 297, 120, 148 }, { 240, 297, 180, 297, 120, 148 },
			{ 180, 297, 120, 297, 120, 148 }, { 120, 297, 60, 297, 120, 148 },
			{ 60, 297, 0, 297, 120, 148 }, { 0, 297, 0, 222, 120, 148 },
			{ 0, 222, 0, 148, 120, 148 }, { 0, 148, 0, 74, 120, 148 } };
	/**
	 * Each step is about one sixteenth of 2^32 larger than the last (286331153 times 1, 2 and 3),
	 * so the four values split a quarter of a full turn into equal parts in 32-bit fixed point.
	 */
	private static int[] angleSteps = { 0, 286331153, 572662306, 858993459 };
	private static int[] pathBuffer = null;
	public static int letterboxTarget;
	private static int letterbox;
	private static GameState checkpoint;
	public static byte maxHealth = 40;
	public static byte earnedHealth = 40;
	private static byte savedMaxHealth = 40;
	private static byte savedEarnedHealth = 40;
	private static int savedCollected = 0;
	public static int collected = 0;
	private static int[] collectThresholds = { 200, 500, 900 };
	public static int menuIndex;
	public static String levelName;
	public static int messageTimer;
	public static GameState activeObject;
	public static int bonusMeter = 0;
	public static int bonusAdd = 0;
	public static int phase = 0;
	public static int bonusTimer = 0;
	public static int remaining = 0;
	public static GameState bossActor = null;
	public static int timerPanel = 0;
	public static int timerPanelX;
	public static int countdownSeconds = -1;
	public static int countdownElapsed = -1;
	public static int gold;
	private static int savedGold;
	private static Image backBuffer;
	private static Graphics backGraphics;
	private static int[][] gridCells;
	private static boolean fullRedraw;
	private static int gridLeft;
	private static int gridTop;
	private static int gridRight;
	private static int gridBottom;
	private static int groupBand = -1;
	public static int currentBand = -1;
	private static int lastBand = -1;
	private static int bandTop = -1;
	private static int pendingBands;
	/**
	 * Colors are packed as 0xRRGGBB ints; for example 16711680 is red, 65280 green and 255 blue.
	 * Most slots default to white.
	 */
	private static int[] paletteColors = { 16777215, 16711680, 4210752, 255, 16777215, 16777215, 16777215, 65280, 16777215,
			16776960, 12632128, 0, 16777215, 16777215, 16777215, 16777215, 16777215, 16777215,
			16777215, 16777215, 65535, 16777215, 16777215, 40863, 16777215, 16777215,
			16777215, 16777215 };
	private static int curTileId;
	private static int curTileFlags;
	private static int curTileFrame;
	private static int flipOffsetX;
	private static int flipOffsetY;
	public static GameConstants player;
	public static boolean musicPlaying;
	public static GameState focusActor;
	public static GameState spriteEnemy;
	public static GameState dialogUnit;
	public static int poolSize = 50;
	public static GameState[] spritePool = new GameState[poolSize];
	public static GameState[] spriteFrames = new GameState[3];
	public static boolean hardMode;
	public static int maxEntities;
	public static GameState[] actors;
	public static int entityCount;
	public static GameState[] drawOrder;
	public static int drawCount;
	private static int[] freeSlots;
	private static int freeCount;
	public static byte[] entityData;
	public static byte[] actorSlots;
	private static String[] mapPaths;
	private static String[] resourcePathsB;
	private static int[] levelTracks;
	static final int[] stageModes;
	private static boolean[] levelUnlocked;
	public static final int[] typeBanks;
	public static final int[] variantBanks;
	private static byte[] levelTilesets;
	private static byte[] levelScript;
	private static int[] neededSprites;
	public static int mapWidth;
	public static int mapHeight;
	public static int worldWidth;
	public static int worldHeight;
	private static byte[] bottomMapTiles;
	private static byte[] bottomMapFlags;
	private static byte[] frontMapTiles;
	private static byte[] frontMapFlags;
	private static byte[] collisionMap;
	private static byte[] topMapTiles;
	private static byte[] topMapFlags;
	private static int topMapWidth;
	public static int topMapHeight;
	private static int frontMapWidth;
	private static String[] uiTexts;
	private static String[] levelTexts;
	public static int currentMenu;
	public static int selectedIndex;
	private static int menuRows;
	private static int entryScroll;
	private static final int[][] menuEntries;
	private static int[] menuIcons;
	private static int menuTitle;
	private static int questionText;
	public static int noteText;
	private static int menuTextHeight;
	private static int panelHeight;
	private static int frameHeight;
	private static int firstVisible;
	public static byte[][][] levelTiles;
	private static short[] blockIds;
	public static int[][] blockOffsets;
	private static int[] commandLengths;
	static byte[] saveData;
	private static boolean portalVisited;
	static int keysPressed;
	private static int framePressed;
	private static int frameHeld;
	static int keysHeld;
	static int heldCount;
	private static int keysReleased;
	private static int frameReleased;
	private static int lastPressMask;
	private static int ticksSincePress;
	private static int cheatStep;
	private static boolean godKeyEnabled;
	private static int cheatIndex;

	private static int[][] cheatCodes;
	private static boolean showFps;
	private static boolean showMemory;

	private static int[] levelChapters;
	private static int menuSelection;
	private static int portraitX;
	private static int storyTextY;

	private static StringBuffer storyTyped;
	private static String storyText;

	private static int charPos;
	private static int textScrollY;
	private static int scrollSpeed;

	private static int[] musicTexts;
	private static int[] soundTexts;
	private static boolean musicOn;
	private static boolean soundOn;

	private static int pendingTrack;
	static int resumeTrack;
	static int lastTrack;
	private static int currentTrack;
	private static boolean[] soundActive;

	public static int dialogMode;
	public static int dialogPage;
	public static int dialogPageCount;
	public static int confirmKeyMask;

	private static String[] dialogPages;
	private static int[] pageSpeakers;
	private static int messagePlacement;

	private static int dialogY;
	public static int autoPageTimer;
	private static int hintY;
	public static int fadeLevel;
	private static int fadeStep;
	private static int flashTimer;
	private static int flashAlpha;
	private static int flashR;
	private static int flashG;
	private static int flashB;

	private static int borderAlpha;
	public static boolean autoSave;

	public static boolean vibrateOn;

	private static boolean isPaused;
	private static int fontPool;
	private static int imagePool;
	private static int cachePools;


	static {
		// Must be assigned before the arrays below, since every entity array is sized from it
		// during class initialization.
		maxEntities = 1000;
		// actors, drawOrder, freeSlots and actorSlots all hold one slot per entity, so changing
		// maxEntities after this block leaves them at their first size; set it before the arrays
		// are built.
		actors = new GameState[maxEntities];
		drawOrder = new GameState[maxEntities];
		freeSlots = new int[maxEntities];
		freeCount = 0;
		// Each entity owns a fixed record of 21 bytes here, so entity i's data starts at i * 21;
		// with 1000 entities the array holds 21000 bytes.
		entityData = new byte[maxEntities * 21];
		actorSlots = new byte[maxEntities];
		// Resource paths are indexed by level; this array, resourcePathsB, levelTracks, stageModes,
		// levelUnlocked, levelChapters, cheatCodes and slotMasks each hold nine entries, so adding
		// a level means extending all of them together.
		mapPaths = new String[] { "/4", "/5", "/6", "/7", "/8", "/9", "/10", "/11", "/12" };
		resourcePathsB = new String[] { "/4", "/5", "/6", "/7", "/8", "/9", "/10", "/11", "/12" };
		// levelTracks and stageModes line up entry by entry here: a value of 2 in one pairs with 3
		// in the other at indexes 1 and 5, and 4 pairs with 4 everywhere else.
		levelTracks = new int[] { 4, 2, 4, 4, 4, 2, 4, 4, 4 };
		stageModes = new int[] { 4, 3, 4, 4, 4, 3, 4, 4, 4 };
		// These three tables are locals of the static block, so nothing outside it can read them
		// once initialization finishes.
		boolean[] flagsA = new boolean[] { true, false, false, false, true, false, false, false, false };
		boolean[] flagsB = new boolean[] { false, false, false, false, false, false, true, true, true };
		boolean[] flagsC = new boolean[] { true, false, false, false, true, false, false, false, false };
		levelUnlocked = new boolean[] { true, true, true, true, true, true, true, true, true };
		// Entries of -1 mark codes with no mapping; callers indexing through this table have to
		// test for -1 before using the result as an index.
		typeBanks = new int[] { 0, 1, 2, 3, 4, 2, 5, 63, 6, 50, 7, 8, 9, -1, 10, 28, 11,
				8, -1, 12, -1, -1, 14, 8, 43, 16, 15, 51,
				17, -1, 39, 47, 39, 54, 45, -1, 61, -1, -1, -1,
				48, 33, -1, 34, 35, 36, 32, 8, -1, -1, 8, 31,
				-1, -1, 22, -1, -1, -1, 23, -1, 24, 60, -1,
				-1, 25, -1, 26, -1, 29, 41, 46, -1, 53, 8,
				56, 57, 58, -1, -1 };
		variantBanks = new int[] { 27, 30, 30, 30, 37, 38, 40, 44, 59 };
		// Entries come in groups of four, and the same pattern repeats with small shifts in value,
		// so the table length must stay a multiple of four.
		levelTilesets = new byte[] { 1, 0, 2, 0, 3, 3, 3, 3, 5, 4, 6, 4, 5, 4, 6, 4, 1, 0, 2, 0, 3, 3, 3, 3, 8, 7,
				9, 7, 8, 7, 9, 7, 8, 7, 9, 7 };
		// Sized to 65 entries; any value used as an index into it must stay within 0 to 64.
		neededSprites = new int[65];
		uiTexts = null;
		levelTexts = null;
		currentMenu = 0;
		entryScroll = 0;

		// Rows have different lengths (9, 6, 3, 2 and 4), so code choosing an entry has to bound
		// its index by the row's own length and not by a shared constant.
		menuEntries = new int[][] { { 1002, 1001, 1003, 1032, 1004, 1005, 1006, 1007, 1008 },
				{ 1011, 1012, 1004, 1006, 1000, 1008 }, { 1035, 1036, 1037 }, { 1014, 1015 },
				{ 1081, 1082, 1095, 1085 } };
		menuIcons = new int[] { 25, 18, 19, 26, 20, 21, 22, 23, 24 };

		menuTitle = -1;

		questionText = -1;

		noteText = -1;
		menuTextHeight = 0;
		panelHeight = 0;
		frameHeight = 0;
		firstVisible = 0;
		commandLengths = new int[] { 6, 2, 4, 2, 2, 4, 9, 2, 4, 8 };

		saveData = new byte[512];
		portalVisited = false;
		cheatStep = 0;
		godKeyEnabled = false;
		cheatIndex = 0;

		// Every code begins with 1024 and ends with 4, 8, 16; only the second value changes,
		// doubling from 2 up to 512, one code per level.
		cheatCodes = new int[][] { { 1024, 2, 4, 8, 16 }, { 1024, 4, 4, 8, 16 }, { 1024, 8, 4, 8, 16 },
				{ 1024, 16, 4, 8, 16 }, { 1024, 32, 4, 8, 16 }, { 1024, 64, 4, 8, 16 }, { 1024, 128, 4, 8, 16 },
				{ 1024, 256, 4, 8, 16 }, { 1024, 512, 4, 8, 16 } };
		showFps = false;
		showMemory = false;

		levelChapters = new int[] { 0, 0, 1, 1, 0, 0, 2, 2, 2 };
		menuSelection = -1;
		portraitX = 0;
		storyTextY = 0;

		charPos = 0;
		textScrollY = 0;
		scrollSpeed = 0;

		// musicTexts and soundTexts start out identical; they are separate arrays, so a change to
		// one leaves the other unchanged.
		musicTexts = new int[] { 1021, 1020 };
		soundTexts = new int[] { 1021, 1020 };
		musicOn = false;
		soundOn = false;

		// -1 means no track has been chosen yet, so the first request never matches a previous
		// track.
		resumeTrack = -1;
		lastTrack = -1;
		currentTrack = -1;

		// Stays null until sounds are set up; it must be allocated before any read.
		soundActive = null;

		musicPlaying = false;

		dialogPages = new String[15];
		pageSpeakers = new int[15];
		messagePlacement = 0;

		dialogY = 0;

		autoPageTimer = 0;
		hintY = 0;

		fadeLevel = 0;
		fadeStep = 4;

		flashTimer = 0;

		// Starts fully opaque at 255; the flash components share the mid value of 120 so the first
		// flash is a neutral grey.
		flashAlpha = 255;
		flashR = 120;
		flashG = 120;
		flashB = 120;

		borderAlpha = 80;

		autoSave = false;

		vibrateOn = false;

		isPaused = false;
		fontPool = 0;
		imagePool = 0;
		cachePools = 0;
	}

	GameScreen(Object owner, Object context) {
		super(owner, context);
		// The random generator is seeded from the clock before initialization, so setup code that
		// draws random numbers sees a different sequence on each run.
		GameBase.setRandomSeed(System.currentTimeMillis());
		// Sounds are set up before initialize() runs.
		initImageCache();
		this.initialize();
	}

    public final void paint() {
        GameState.graphics = graphics = baseGraphics;
        try {
            if (godKeyEnabled && isKeyPressed(2048)) {
                GameConstants.godMode = !GameConstants.godMode;
            } else {
                // Cheat codes: advance through the key sequences
                int m = cheatIndex;
                while (m < cheatCodes.length) {
                    if (isKeyPressed(cheatCodes[m][cheatStep])) {
                        cheatIndex = m;
                        cheatStep++;
                        break;
                    }
                    ++m;
                }
                if (m == cheatCodes.length && hasAnyKey()) {
                    cheatStep = 0;
                    cheatIndex = 0;
                }
                if (cheatStep == cheatCodes[0].length) {
                    switch (cheatIndex) {
                        case 0: {
                            GameConstants.debugMode = !GameConstants.debugMode;
                            break;
                        }
                        case 1: {
                            godKeyEnabled = !godKeyEnabled;
                            break;
                        }
                        case 2: {
                            showGrid = !showGrid;
                            break;
                        }
                        case 3: {
                            showBounds = !showBounds;
                            break;
                        }
                        case 4: {
                            showFps = !showFps;
                            break;
                        }
                        case 5: {
                            changeState(15);
                            tick = 1;
                            break;
                        }
                        case 6: {
                            changeState(13);
                            break;
                        }
                        case 7: {
                            cheatToggle = !cheatToggle;
                            break;
                        }
                        case 8: {
                            showMemory = !showMemory;
                        }
                        default: {
                            break;
                        }
                    }
                    cheatStep = 0;
                    cheatIndex = 0;
                    playTrack(15, 1);
                    clearInputState();
                }
            }
            switch (screenId) {
                case 0:
                    updateLoading();
                    break;
                case 1:
                    drawWipe();
                    break;
                case 23: {
                    if (isKeyPressed(327712)) {
                        if (selectedIndex == 0) {
                            musicOn = soundOn = true;
                            playTrack(0, 1);
                        } else if (selectedIndex == 1) {
                            musicOn = soundOn = false;
                        }
                        changeState(18);
                    }
                    drawBackdrop();
                    drawQuestion();
                    break;
                }
                case 28: {
                    int menuChoice = 0;
                    if (isKeyPressed(4112)) {
                        menuChoice = 23;
                    } else if (isKeyPressed(16388)) {
                        menuChoice = 21;
                    } else if (isKeyPressed(33024)) {
                        menuChoice = 32;
                    } else if (isKeyPressed(8256)) {
                        menuChoice = 24;
                    } else if (isKeyPressed(262144) || isKeyPressed(65568)) {
                        menuChoice = 25;
                    } else if (isKeyPressed(131072)) {
                        menuChoice = 26;
                    }
                    if (ScreenUtil.isSlotSelected(menuChoice)) {
                        GameScreen.changeState(2);
                    }
                    ScreenUtil.drawOverlay(graphics);
                    break;
                }
                case 2: {
                    drawBackdrop();
                    drawMenu(120, 90);
                    navigateMenu(menuRows);
                    handleKeyInput();
                    break;
                }
                case 25:
                    if (aboutAsEnding) {
                        if (hasPortalEntry()) {
                            int color = creditsStep << 24 | creditsStep << 16 | creditsStep << 8 | creditsStep;
                            if (creditsStep > 0) {
                                creditsStep -= 20;
                            } else {
                                color = 0;
                            }
                            graphics.setColor(color);
                            graphics.fillRect(0, 0, WIDTH, HEIGHT);
                            drawWrappedText(textFont, 0, getText(0, 1064), 120, 108, 230, 277, 0, 3);
                            drawWrappedText(textFont, 0, getText(0, 1009), 120, 188, WIDTH, 317, 0, 3);
                            if (isKeyPressed(65568)) {
                                enterPortal();
                            }
                        } else {
                            changeState(2);
                        }
                    } else {
                        aboutAsEnding = true;
                        changeState(6);
                    }
                    break;
                case 6: {
                    backdropDirty = true;
                    drawBackdrop();
                    textFont.setMode(1);
                    if (!aboutAsEnding) {
                        textFont.drawText(graphics, getText(0, 1007), 120, 100, 17, true);
                    }
                    String text = getText(0, 1075);
                    drawTextSimple(dialogFont, 1, text, 120, 120, 220, 153, 0, 1);
                    if (!aboutAsEnding) {
                        drawSoftKeyLabels("", getText(0, 1017));
                    }
                    if (isKeyPressed(131072) && !aboutAsEnding) {
                        changeState(2);
                        playTrack(25, 1);
                    }
                    break;
                }
                case 4:
                    drawHighScores();
                    break;
                case 12:
                case 13:
                    drawWorld(true);
                    drawQuestion();
                    break;
                case 18: {
                    graphics.setColor(0xFFFFFF);
                    graphics.fillRect(0, 0, WIDTH, HEIGHT);
                    uiBank[0].drawFrame(graphics, 0, 0, 0, 0, 0, 0, 0);
                    if (uiBank[1] != null) {
                        uiBank[1].drawFrame(graphics, 2, 0, 0, 0, 0, 0, 0);
                    }
                    textFont.setMode(0);
                    if (tick % 10 > 5) {
                        textFont.drawText(graphics, getText(0, 1009), 120, 267, 17, true);
                    }
                    if (isKeyPressed(65568)) {
                        changeState(2);
                        uiBank[0] = null;
                    }
                    break;
                }
                case 9: {
                    graphics.setClip(0, 0, WIDTH, HEIGHT);
                    uiBank[1].drawFrame(graphics, 1, 0, 0, 0, 0, 0, 0);
                    textFont.setMode(1);
                    if (tick <= 82) {
                        int numFrames = uiBank[2].frameCount(2);
                        uiBank[2].drawFrame(graphics, 2, tick % numFrames, 120, 267, 0, 0, 0);
                        String name = getText(0, 1024).toUpperCase();
                        int nameLen = name.length();
                        String displayName = null;
                        // Reveal the name letter by letter, with a random letter flickering at the end
                        if (GameScreen.revealedLetters >= nameLen) {
                            GameScreen.revealedLetters = 0;
                            displayName = name;
                        } else if (GameScreen.revealDelay >= 2) {
                            GameScreen.revealDelay = 0;
                            ++GameScreen.revealedLetters;
                            displayName = name.substring(0, GameScreen.revealedLetters);
                        } else {
                            ++GameScreen.revealDelay;
                            displayName = name.substring(0, GameScreen.revealedLetters) + (char) (65 + GameBase.randomRange(0, 25));
                        }
                        textFont.measureText(name, null);
                        textFont.drawText(graphics, displayName, 120 - Sprite.textWidth / 2, 277, 6, true);
                    } else {
                        GameScreen.revealedLetters = 0;
                        GameScreen.revealDelay = 0;
                        if (tick % 10 < 5) {
                            textFont.drawText(graphics, getText(0, 1009), 120, 277, 17, true);
                        }
                    }
                    if (tick > 1) {
                        textFont.drawText(graphics, getText(0, 1050 + levelChapters[levelIndex]), 120, 15, 17, true);
                        drawWrappedText(dialogFont, 1, levelTexts[0], 30, 160, 200, HEIGHT, 0, 20);
                    }
                    if (buildLoadStep(tick) && isKeyReleasedAny(65568)) {
                        GameScreen.resumeTrack = 0;
                        uiBank[1] = null;
                        putShort(GameScreen.saveData, 15, (short) 0);
                        if (GameScreen.levelIndex == 8) {
                            GameScreen.savedMaxHealth = 100;
                        }
                        GameScreen.maxHealth = GameScreen.savedMaxHealth;
                        GameScreen.earnedHealth = GameScreen.savedEarnedHealth;
                        GameScreen.gold = GameScreen.savedGold;
                        GameConstants.setMaxHealth(GameScreen.maxHealth);
                        resetCamera();
                        createCheckpoint();
                        letterbox = 148;
                        letterboxTarget = 0;
                        changeState(8);
                        enterLevel(false);
                    }
                    System.gc();
                    break;
                }
                case 24: {
                    if (letterbox < 148) {
                        letterbox += 20;
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, WIDTH, letterbox);
                        graphics.fillRect(0, HEIGHT - letterbox, WIDTH, letterbox);
                        creditsStep = 0;
                        textScrollY = 138;
                        creditsText = null;
                        creditsText = getText(0, 1028) + "\n\n\n\n\n\n\n\n\n\n\n" + getText(0, 1053);
                    } else {
                        if (creditsStep >= 160) {
                            int color = creditsStep - 30 - 130;
                            if (color > 255) {
                                color = 255;
                            }
                            graphics.setColor(color << 24 | color << 16 | color << 8 | color);
                        } else {
                            graphics.setColor(0);
                        }
                        graphics.fillRect(0, 0, WIDTH, HEIGHT);
                        textFont.setMode(0);
                        if (creditsStep <= 0) {
                            creditsStep = 1;
                            break;
                        } else if (creditsStep <= 10) {
                            textFont.drawTextAlpha(graphics, getText(0, 1028), 120, 148, 3, 120 + 100 * (10 - creditsStep) / 10);
                            ++creditsStep;
                        } else if (creditsStep <= 20) {
                            textFont.drawText(graphics, getText(0, 1028), 120, 148, 3, true);
                            ++creditsStep;
                        } else if (creditsStep < 30) {
                            drawTextSimple(textFont, 0, creditsText, 120, 22, WIDTH, 273, 0, 1);
                        } else {
                            if (creditsStep > 415) {
                                creditsText = null;
                                letterbox = 0;
                                changeState(25);
                            } else if (creditsStep >= 30) {
                                if (creditsStep >= 160) {
                                    creditsStep += 20;
                                    scrollSpeed = 0;
                                    ++textScrollY;
                                } else {
                                    ++creditsStep;
                                }
                                drawTextSimple(textFont, 0, creditsText, 120, 22, WIDTH, 273, 0, 1);
                            }
                        }
                        if (creditsStep < 160) {
                            drawSoftKeyLabels(null, getText(0, 1018));
                            if (isKeyPressed(131072) && creditsStep < 160) {
                                creditsStep = 160;
                            }
                        }
                    }
                    break;
                }
                case 5: {
                    backdropDirty = true;
                    int offsetY = 0;
                    if (previousState == 14) {
                        offsetY = 30;
                        drawWorld(false);
                        drawFramedPanel(120, 50);
                    } else {
                        drawBackdrop();
                    }
                    uiBank[2].paintFrame(graphics, 0, 120, 80 - offsetY, 0, 0, 0);
                    textFont.setMode(0);
                    textFont.drawText(graphics, getText(0, 1006), 125, 86 - offsetY, 17, true);
                    uiBank[2].paintFrame(graphics, 1, 120 - (Sprite.textWidth >> 1) - 5, 86 - offsetY, 0, 0, 0);
                    int textY = 80 - offsetY + 25 + 2 + (panelHeight - (dialogFont.linesHeight(1) + 4)) / 2;
                    graphics.setClip(0, 0, WIDTH, HEIGHT);
                    if (previousState != 14) {
                        // Scrollable help page
                        if (helpTextY < 185) {
                            sprites[13].drawFrame(graphics, 40, tick % 2, 120, 113, 0, 0, 0);
                        }
                        if (helpTextY - 30 + dialogFont.lineHeight() * helpLineCount > 273) {
                            sprites[13].drawFrame(graphics, 41, tick % 2, 120, 274, 0, 0, 0);
                        }
                        uiBank[2].drawFrame(graphics, 3, tick % 4, 20, 140, 0, 0, 0);
                        uiBank[2].drawFrame(graphics, 4, tick % 4, 220, 140, 0, 0, 0);
                        graphics.setClip(0, 115, WIDTH, 158);
                        helpLineCount = drawWrappedText(dialogFont, 1, helpPages[selectedIndex], 120, helpTextY + 15, 159, HEIGHT, 0, 3);
                        if (selectedIndex == 1) {
                            sprites[12].drawFrame(graphics, 17, 0, 118, helpPicture1Y + 15, 0, 0, 0);
                            sprites[56].drawFrame(graphics, 0, 0, 120, helpPicture2Y + 15, 0, 0, 0);
                        }
                        graphics.setClip(0, 0, WIDTH, HEIGHT);
                        dialogFont.drawText(graphics, (selectedIndex + 1) + "/" + 3, 120, 295, 33, true);
                        drawSoftKeyLabels("", getText(0, 1017));
                        if (isKeyPressed(33024) && helpTextY - 30 + dialogFont.lineHeight() * helpLineCount > 273) {
                            helpTextY -= 5;
                            helpPicture1Y -= 5;
                            helpPicture2Y -= 5;
                        }
                        if (isKeyPressed(16388) && helpTextY + 5 <= 186) {
                            helpTextY += 5;
                            helpPicture1Y += 5;
                            helpPicture2Y += 5;
                        }
                        if (isKeyPressed(4112)) {
                            selectedIndex = (selectedIndex - 1 + 3) % 3;
                            helpTextY = 186;
                            helpPicture1Y = 145;
                            helpPicture2Y = 204;
                        } else if (isKeyPressed(8256)) {
                            selectedIndex = (selectedIndex + 1) % 3;
                            helpTextY = 186;
                            helpPicture1Y = 145;
                            helpPicture2Y = 204;
                        }
                        if (isKeyPressed(131072)) {
                            changeState(previousState);
                            helpTextY = 186;
                            helpPicture1Y = 145;
                            helpPicture2Y = 204;
                        }
                        break;
                    }
                    uiBank[2].drawFrame(graphics, 3, tick % 4, 20, textY, 0, 0, 0);
                    uiBank[2].drawFrame(graphics, 4, tick % 4, 220, textY, 0, 0, 0);
                    int lineCount = drawWrappedText(dialogFont, 1, helpPages[selectedIndex], 120, textY, 159, HEIGHT, 0, 3);
                    if (selectedIndex == 1) {
                        int top = textY - dialogFont.linesHeight(lineCount) / 2;
                        sprites[12].drawFrame(graphics, 17, 0, 118, top + 20 + 4, 0, 0, 0);
                        sprites[56].drawFrame(graphics, 0, 0, 120, top + dialogFont.linesHeight(3) + helpTextHeight + 4, 0, 0, 0);
                    }
                    dialogFont.drawText(graphics, (selectedIndex + 1) + "/" + 3, 120, 80 - offsetY + frameHeight - 6 - 5, 33, true);
                    drawSoftKeyLabels("", getText(0, 1017));
                    if (isKeyPressed(4112)) {
                        selectedIndex = (selectedIndex - 1 + 3) % 3;
                    } else if (isKeyPressed(8256)) {
                        selectedIndex = (selectedIndex + 1) % 3;
                    }
                    if (isKeyPressed(131072)) {
                        changeState(previousState);
                        playTrack(25, 1);
                    }
                    break;
                }
                case 8:
                case 21:
                    if (!isPaused) {
                        if (screenId == 21 && dialogMode == 8 || screenId == 8) {
                            updateGame();
                        } else if (stageModes[levelIndex] == 3) {
                            updateSpecialUnits();
                        }
                        if (screenId == 21) {
                            graphics.setClip(0, 0, WIDTH, HEIGHT);
                            if (dialogMode == 7) {
                                graphics.setColor(0);
                                graphics.fillRect(0, 0, WIDTH, HEIGHT);
                            } else if (dialogMode != 8 && (previousState != 8 || tick != 0)) {
                                drawWorld(false);
                            }
                            switch (dialogMode) {
                                case 0:
                                case 4:
                                case 5:
                                case 7:
                                    if (dialogMode != 4 && dialogMode != 5) {
                                        dialogY = 240;
                                    } else {
                                        dialogY = 60;
                                    }
                                    drawDialogBox(0, dialogY);
                                    if (dialogMode != 4 && dialogMode != 5) {
                                        drawWrappedText(textFont, 0, dialogPages[0], 120, dialogY + 30, WIDTH, HEIGHT, 0, 3);
                                    } else {
                                        drawWrappedText(textFont, 0, dialogPages[0], 120, dialogY + 120, WIDTH, HEIGHT, 0, 3);
                                    }
                                    if (isKeyPressed(327712)) {
                                        if (dialogMode == 7) {
                                            changeState(2);
                                        } else if (dialogMode == 5) {
                                            changeState(15);
                                        } else {
                                            changeState(8);
                                        }
                                        playTrack(25, 1);
                                    }
                                    break;
                                case 1:
                                case 2:
                                case 3:
                                case 6:
                                case 8:
                                case 9:
                                case 10: {
                                    // Dialog page, optionally with a portrait
                                    int portrait = -1;
                                    if (dialogMode == 6) {
                                        dialogY = 211;
                                    } else if (pageSpeakers[dialogPage] == 1) {
                                        dialogY = 211;
                                        portrait = 2;
                                    } else if (pageSpeakers[dialogPage] == 2) {
                                        dialogY = 30;
                                        portrait = 3;
                                    } else if (pageSpeakers[dialogPage] == 3) {
                                        dialogY = 30;
                                        portrait = 4;
                                    } else if (player.posY - viewY < 148) {
                                        dialogY = 211;
                                    } else {
                                        dialogY = 30;
                                    }
                                    if (dialogMode == 9) {
                                        if (messagePlacement == 0) {
                                            dialogY = 30;
                                        } else if (messagePlacement == 1) {
                                            dialogY = 211;
                                        }
                                    }
                                    drawDialogBox(0, dialogY);
                                    if (dialogMode != 6 && portrait != -1) {
                                        sprites[42].drawFrame(graphics, portrait, 0, 50, dialogY + 62 - 2, 0, 0, 0);
                                        drawWrappedText(dialogFont, 0, dialogPages[dialogPage], 100, dialogY + 4, 135, HEIGHT, 0, 20);
                                    } else {
                                        drawWrappedText(dialogFont, 0, dialogPages[dialogPage], 120, dialogY + 31, 230, HEIGHT, 0, 3);
                                    }
                                    if (dialogMode != 8 && dialogMode != 10) {
                                        drawSoftKeyLabels(getText(0, 1016), null);
                                    } else {
                                        drawSoftKeyLabels(null, null);
                                    }
                                    if (dialogMode == 10) {
                                        if (isKeyPressed(confirmKeyMask)) {
                                            dialogPage++;
                                            keepInput = true;
                                            playTrack(25, 1);
                                        }
                                    } else if (isKeyPressed(327712) && dialogMode != 8 || dialogMode == 8 && autoPageTimer-- <= 0) {
                                        autoPageTimer = 48;
                                        if (dialogPage < dialogPageCount) {
                                            dialogPage++;
                                        }
                                        if (isKeyPressed(327712)) {
                                            playTrack(25, 1);
                                        }
                                    }
                                    if (dialogPage == dialogPageCount) {
                                        if (dialogMode == 1) {
                                            if (levelIndex == 9) {
                                                levelIndex = 0;
                                                resetGame();
                                                changeState(2);
                                                break;
                                            }
                                            changeState(8);
                                            break;
                                        }
                                        if (dialogMode == 3) {
                                            if (levelIndex == 8) {
                                                changeState(24);
                                                break;
                                            }
                                            changeState(15);
                                            break;
                                        }
                                        if (dialogMode == 9) {
                                            if (scriptRunner != null) {
                                                scriptRunner.reset();
                                            }
                                            changeState(8);
                                            break;
                                        }
                                        if (dialogMode == 8) {
                                            keepInput = true;
                                        }
                                        changeState(8);
                                    }
                                    break;
                                }
                                default:
                                    break;
                            }
                        }
                        if ((player.stateFlags & 0x200) == 0 && (scriptRunner != null && scriptRunner.isBusy() || screenId == 21 && dialogMode == 9)) {
                            break;
                        }
                        levelTicks += 1L;
                        stats[2]++;
                    }
                    break;
                case 11:
                    screenId = -1;
                    return;
                case 14:
                    drawWorld(true);
                    textFont.setMode(0);
                    drawMenu(120, 88);
                    navigateMenu(menuRows);
                    handleKeyInput();
                    break;
                case 15:
                    drawScoreScreen();
                    break;
                case 17:
                    drawWorld(false);
                    break;
                case 19: {
                    backdropDirty = true;
                    drawBackdrop();
                    textFont.setMode(1);
                    textFont.drawText(graphics, getText(0, 1003), 120, 100, 17, true);
                    textFont.drawText(graphics, getText(0, 1010) + (selectedIndex + 1), 120, 120, 17, true);
                    if (tick % 10 < 5 && menuSelection == -1) {
                        drawWrappedText(textFont, 1, getText(0, 1066), 120, 257, WIDTH, HEIGHT, 0, 17);
                    }
                    if (levelCount > 1) {
                        uiBank[2].drawFrame(graphics, 3, tick % 4, 40, 120, 0, 0, 0);
                        uiBank[2].drawFrame(graphics, 4, tick % 4, 200, 120, 0, 0, 0);
                    }
                    if (levelTexts != null) {
                        drawWrappedText(dialogFont, 1, levelTexts[0], 30, 160, 200, HEIGHT, 0, 20);
                    }
                    drawSoftKeyLabels(getText(0, 1016), getText(0, 1017));
                    if (isKeyPressed(327712) && menuSelection == -1) {
                        levelIndex = selectedIndex;
                        putShort(saveData, 15, (short) 0);
                        if (levelUnlocked[levelIndex]) {
                            changeState(9);
                            playTrack(25, 1);
                        }
                    } else if (isKeyPressed(131072) && menuSelection == -1) {
                        changeState(2);
                        playTrack(25, 1);
                    } else if (isKeyPressed(4112) && menuSelection == -1) {
                        if (--selectedIndex < 0) {
                            selectedIndex = levelCount - 1;
                        }
                        loadStringTables(1 + selectedIndex);
                        if (menuSelection == selectedIndex) {
                            menuSelection = -1;
                        }
                    } else if (isKeyPressed(8256) && menuSelection == -1) {
                        if (++selectedIndex >= levelCount) {
                            selectedIndex = 0;
                        }
                        loadStringTables(1 + selectedIndex);
                    }
                    if (menuSelection == selectedIndex) {
                        menuSelection = -1;
                    }
                    break;
                }
                case 20: {
                    backdropDirty = true;
                    drawBackdrop();
                    String text = storyText;
                    switch (storyStep) {
                        case 0:
                            fadeAlpha = 10;
                            storyStep = 1;
                            break;
                        case 1: {
                            sprites[42].drawFrame(graphics, 2, 0, 120, 160, 0, 0, 0);
                            if ((fadeAlpha += 10) < 255 && !isKeyPressed(262144)) {
                                break;
                            }
                            storyStep = 2;
                            portraitX = 120;
                            storyTextY = 165;
                            charPos = 0;
                            storyTyped = new StringBuffer(text.length());
                            text = "";
                            break;
                        }
                        case 2: {
                            // Type the text out one character at a time; control codes carry one extra character
                            char[] chars = new char[1];
                            text.getChars(charPos, charPos + 1, chars, 0);
                            charPos++;
                            storyTyped.append(chars);
                            char c = chars[0];
                            if (c == '\u0001' || c == '\u0002' || c == '\\') {
                                char next = text.charAt(charPos);
                                storyTyped.append(next);
                                charPos++;
                            }
                            if (charPos >= text.length() - 1 || isKeyPressed(262144)) {
                                storyStep = 3;
                                portraitX = 120;
                            }
                            text = new String(storyTyped);
                            break;
                        }
                        case 3:
                            if ((portraitX -= 2) > 60 && !isKeyPressed(262144)) {
                                break;
                            }
                            storyStep = 4;
                            portraitX = 60;
                            fadeAlpha = 10;
                            break;
                        case 4: {
                            sprites[42].drawFrame(graphics, 3, 0, 180, 160, 0, 0, 0);
                            if ((fadeAlpha += 10) < 255 && !isKeyPressed(262144)) {
                                break;
                            }
                            storyStep = 5;
                            textScrollY = storyTextY;
                            drawScrollingText(dialogFont, 1, text, 5, 165, 230, 108, 0, 0, false);
                            break;
                        }
                        case 5: {
                            sprites[42].drawFrame(graphics, 3, 0, 180, 160, 0, 0, 0);
                            drawScrollingText(dialogFont, 1, text, 5, 165, 230, 108, 0, 0, false);
                            break;
                        }
                        default:
                            break;
                    }
                    if (storyStep >= 2) {
                        graphics.setClip(0, 0, WIDTH, HEIGHT);
                        sprites[42].drawFrame(graphics, 2, 0, portraitX, 160, 0, 0, 0);
                        graphics.setClip(0, 165, WIDTH, 108);
                        if (storyStep <= 4) {
                            dialogFont.measureText(text, null);
                            if (Sprite.textHeight > 120) {
                                storyTextY = 165 - (Sprite.textHeight - 120);
                            }
                            dialogFont.layoutCached = false;
                            dialogFont.drawText(graphics, text, 5, storyTextY, 0, true);
                        }
                    }
                    drawSoftKeyLabels(getText(0, 1016), getText(0, 1018));
                    if (!isKeyPressed(131072) && (!isKeyPressed(262144) || storyStep != 5)) {
                        break;
                    }
                    dialogFont.layoutCached = false;
                    changeState(9);
                    playTrack(25, 1);
                    break;
                }
                default:
                    break;
            }
            if (showFps) {
                graphics.setClip(0, 0, WIDTH, HEIGHT);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 80, 20);
                graphics.setColor(0xFFFFFF);
                long currentMillis = System.currentTimeMillis();
                long frameDelta = currentMillis - lastFrameTime;
                lastFrameTime = System.currentTimeMillis();
                if (frameDelta <= 0L) {
                    frameDelta = 1L;
                }
                long fps = 1000L / frameDelta;
                if (dialogFont != null) {
                    dialogFont.drawText(graphics, "FPS=" + fps, 0, 0, 20, true);
                } else {
                    graphics.drawString("FPS=" + fps, 0, 0, 20);
                }
            }
            if (showMemory) {
                graphics.setClip(0, 0, WIDTH, HEIGHT);
                graphics.setColor(0);
                graphics.fillRect(40, 0, 200, 20);
                graphics.setColor(0xFFFFFF);
                Runtime runtime = Runtime.getRuntime();
                if (dialogFont != null) {
                    dialogFont.drawText(graphics, "T=" + runtime.totalMemory() / 1024L + "K,F=" + runtime.freeMemory() / 1024L + "K", 40, 0, 20, true);
                } else {
                    graphics.drawString("T=" + runtime.totalMemory() / 1024L + "K,F=" + runtime.freeMemory() / 1024L + "K", 2 * 40, 0, 20);
                }
            }
            SoundManager.update();
            // Key-state bookkeeping for the next frame
            if (keysPressed != 0) {
                lastPressMask = keysPressed;
                ticksSincePress = 0;
            }
            ++ticksSincePress;
            if (keysHeld != frameHeld) {
                heldCount = -1;
            }
            if (keysHeld != 0) {
                ++heldCount;
            }
            keysHeld = frameHeld;
            keysPressed = framePressed;
            keysReleased = frameReleased;
            framePressed = 0;
            frameReleased = 0;
            return;
        }
        catch (Exception exception) {
        }
    }

	/** Plays the current level's track, if it has one. */
	private static void playLevelTrack()
	{
		if(levelTracks[levelIndex] != -1)
		{
			playTrack(levelTracks[levelIndex], 1);
		}
	}

	public static void changeState(int newState)
	{
		// Reset some flags.
		backdropDirty = true;
		storyStep = 0;
		textScrollY = -1;
		scrollSpeed = 0;
				
		if(newState == 28)
		{
			stopAllTracks();
		}
				
		if(newState == 9)
		{
			// Release every cached slot and clear its code.
			for(int i = 0; i < cachePools; i++)
			{
				for(int j = 0; j < Sprite.slotCodes[i].length; j++)
				{
					short code = Sprite.slotCodes[i][j];
					Sprite.slotCodes[i][j] = -1;
					if(Sprite.slotImages[i][j] != null)
					{
						// Each code packs two fields: the bits above the low 10 go in the first
						// argument and the low 10 bits (0..1023) in the second; e.g. code 2051
						// gives 2 and 3. The code is read before the slot is overwritten with -1
						// so the release still gets it.
						Sprite.slotImages[i][j].releaseSlot(code >> 10, code & 0x3ff);
						Sprite.slotImages[i][j] = null;
					}
				}
			}
			initImageCache();
			stopTrack(0);
			resetStats();
			ensureUiLoaded();
		}
		else if(newState == 12 || newState == 13)
		{
			drawWorld(true);
			activeObject = null;
			if(newState == 13) { noteText = 1054 + selectedIndex; }
			questionText = 1025;
			initMenu(3);
			menuTitle = 1057;
			stopTrack(0);
			playTrack(7, 1);
		}
		else if(newState == 15)
		{
			tick = 0;
			panelHeight = 0;
			frameHeight = 37;			
			stopTrack(0);
			playTrack(6, 1);
		}
		else if((newState == 8 || newState == 21) && screenId == 9)
		{
			playLevelTrack();
		}	
		else if(newState == 8 && previousState == 17)
		{
			newState = 17;
		}
		else if(newState == 6)
		{
			if(aboutAsEnding)
			{
				textScrollY = HEIGHT;
			}
			else
			{
				textScrollY = 130;
			}
		}
		else if(newState == 2)
		{
			ensureUiLoaded();
			initMenu(0);
			aboutAsEnding = false;
			switch(screenId)
			{
			case 2:
			case 4:
			case 5:
			case 6:
			case 18:
			case 20:
			break;

			case 19:
				menuSelection = -1;
			break;

			default:
				stopTrack(0);
				playTrack(0, 1);
			break;
		 }

		}
		else if(newState == 14)
		{
			selectedSlot = 0;
			// Picks the index of the equipped id among the first slotCount saved ids, falling
			// back to 0; a later match overwrites an earlier one.
			for(int i = 0; i < slotCount; i++)
			{
				if(slotIds[i] == GameConstants.equippedId)
				{
					selectedSlot = i;
				}
			}
			
			player.selectItem(slotIds[selectedSlot]);
			if(screenId == 8 || screenId == 21)
			{
				drawWorld(true);
			}
			pickerTimer = 0;
			initMenu(1);
			fadeOutRunning = false;	
			fadingIn = false;
			if(isTrackActive())
			{
			}
			else
			{
				pendingTrack = -1;			
			}
			
			stopAllTracks();
		}
		else if(newState == 23)
		{
			questionText = 1019;
			initMenu(3);
			menuTitle = 1068;
			selectedIndex = 1;
		}
		else if(newState == 5)
		{
			panelHeight = 0;
			for(int i = 0; i < 3; i++)
			{
				helpPages[i] = getText(0, i + 1047);
				if (i == 1)
				{
					// wrapText's first element is taken as a line count and turned into a pixel
					// height, which is kept in helpTextHeight before label 1 gets its extra padding
					// lines.
					helpTextHeight = dialogFont.wrapText(helpPages[i], 159)[0];
					helpTextHeight = dialogFont.linesHeight(helpTextHeight);
					helpPages[i] = "\n\n" + helpPages[i] + "\n\n\n" + getText(0, 1096);
				}
				// Panel height is the tallest wrapped label plus 8, measured after label 1 has
				// been padded with blank lines and text 1096.
				int h = dialogFont.linesHeight(dialogFont.wrapText(helpPages[i], 159)[0]) + 8;
				if (h > panelHeight)
				{
					panelHeight = h;
				}
			}

			panelHeight += dialogFont.linesHeight(1);
			frameHeight = 37 + panelHeight;
		}
		else if(newState == 20)
		{
			storyText = dialogFont.formatText(getText(0, 1027), 230);
		}
		else if(newState == 19)
		{
			loadStringTables(1);
		}


		hasHint = false;
		
		// && binds tighter than ||, so the combat-mode test applies only to state 21; states 13,
		// 12, 17 and 16 always get a hint.
		if(newState == 21 && dialogMode != 8 && dialogMode != 9 || newState == 13 || newState == 12 || newState == 17 || newState == 16)
		{
			hasHint = true;
		}
		
		// A state-21 entry in combat mode 8 sets keepInput so the input state is kept across this
		// one change; the flag is cleared again at the end.
		if(newState == 21 && dialogMode == 8)
		{
			keepInput = true;
		}
		

		tick = 0;
		// previousState keeps the state being left, so a later change to 8 can be redirected to 17
		// when the previous state was 17.
		previousState = screenId;
		screenId = newState;

		if(!keepInput)
		{
			clearInputState();
		}

		keepInput = false;
	}

	private static void setClipRect(int x, int y, int w, int h)
	{
		graphics.setClip(x, y, w, h);
	}

	private static void resetCamera()
	{
		viewY = 0;
		viewX = 0;
		targetY = 0;
		targetX = 0;
		stepY = 0;
		stepX = 0;
		focusViewY = 0;
		cameraFrozen = false;
		snapXOnce = false;
		if(stageModes[levelIndex] == 3)
		{
			pendingBands = 0;
			groupBand = -1;
			activeGroup = 0;
			currentBand = -1;
			lastBand = -1 - 1;
			// currentBand is -1 here, so this works out to topMapHeight; e.g. topMapHeight 400 gives
			// 400 - 20 + 20 = 400.
			bandTop = topMapHeight - 20 - 20 * currentBand;
			focusViewY = focusMaxY;
			// The view is placed with the player 120 to the right of the left edge and focusMaxY
			// below the top edge.
			targetX = player.posX;
			targetX -= 120;
			viewX = targetX;
			targetY = player.posY;
			targetY -= focusMaxY;
			viewY = targetY;
			speedOverride = 0;
			cameraSpeed = -7;
			cameraX = -7;
			// The fixed-point speed is shifted left by 8, so -7 becomes -1792; it is compared
			// against cameraTarget.velY in updateClimbCamera.
			cameraSpeedFixed = cameraSpeed << 8;
			// After the view is placed, so viewRect is current for the first frame.
			updateClimbCamera();
		}
		else
		{
			currentBand = -1;
			activeGroup = 0;
			cameraSpeed = 0;
			clearBounds();
			updateCamera(snapMask);
		}
	}

	public static void updateCamera(int mask)
	{
		if(boundsActor == null)
		{
			clearBounds();
		}

		// Bit snapMask (2) in the mask asks for a snap: focus returns to the player and the lead
		// distance resets to 120. The cameras then jump straight to the target further down
		// instead of easing there.
		if((mask & snapMask) != 0)
		{
			player.syncPosition();
			cameraTarget = player;
			GameState.cameraFocus = null;
			clearBounds();
			flashCounter = 0;
			bannerLimit = 0;
			followDistance = 120;
		}

		if(!cameraFrozen)
		{
			boolean focusIsPlayer = cameraTarget == player;

			if(cameraTarget == player)
			{
				if(player.overridesCamera())
				{
					// The player may take over the camera completely; nothing is clamped or
					// updated and viewRect stays as it was.
					return;
				}

				if(GameConstants.isFixedAction(player.action) ||
					player.action == 101 ||
					player.action == 92 ||
					player.action == 11)
				{
				}
				else if(cameraTarget.flipped && cameraTarget.velX < 0)
				{
					// The lead in front of the player grows by 10 per frame while facing and
					// moving left and shrinks while moving right, kept within 80..160, so the view
					// drifts ahead of the travel direction.
					followDistance += 10;
					if(followDistance >= 160)
					{
						followDistance = 160;
					}
				}
				else if(!cameraTarget.flipped && cameraTarget.velX > 0)
				{
					followDistance -= 10;
					if(followDistance <= 80)
					{
						followDistance = 80;
					}
				}

				if(GameConstants.lockedTarget != null && (GameConstants.grabbedEntity == null || GameConstants.grabbedEntity.type != 43))
				{
					targetX = player.posX;
					// The view centres on the midpoint between player and target: half the gap is
					// added, then 120 (half the 240-wide view) is taken off.
					targetX += (GameConstants.lockedTarget.posX - player.posX >> 1) - 120;
				}
				else if(GameState.pairedEntity != null && GameState.pairedEntity.type == 72)
				{
					targetX = player.posX;
					targetX += (GameState.pairedEntity.posX - player.posX >> 1) - 120;
				}
				else if(player.action == 278 && player.pathIndex > 0 && player.pathPoints != null &&
					(player.pathIndex << 1) < player.pathPoints.length)
				{
					targetX = player.posX;
					// pathPoints holds x,y pairs, so index << 1 reads the x of the current point.
					targetX += (player.pathPoints[player.pathIndex << 1] - player.posX >> 1) - 120;
				}
				else if(nearbyTarget != null)
				{
					targetX = player.posX;
					targetX = targetX + (nearbyTarget.posX - player.posX >> 1) - 120;
				}
				else if(GameConstants.ridingEntity != null && GameConstants.ridingEntity.type == 43 ||
					GameConstants.grabbedEntity != null && GameConstants.grabbedEntity.type == 43)
				{
					if(GameConstants.ridingEntity != null)
					{
						targetX = GameConstants.ridingEntity.posX;
						targetX -= 120;
					}
					else if(GameConstants.grabbedEntity != null)
					{
						targetX = GameConstants.grabbedEntity.posX;
						targetX -= 120;
					}
				}
				else if(cameraTarget == player && (cameraTarget.action == 60 || cameraTarget.action == 61 || cameraTarget.action == 62 ||
					cameraTarget.action == 148 || cameraTarget.action == 149 || cameraTarget.action == 150 || cameraTarget.action == 210 ||
					cameraTarget.action == 59 || cameraTarget.action == 65 || cameraTarget.action == 258 || cameraTarget.action == 259 ||
					cameraTarget.action == 260 || cameraTarget.action == 261 || cameraTarget.action == 262 || cameraTarget.action == 263 ||
					cameraTarget.action == 264 || cameraTarget.action == 265 || cameraTarget.action == 266 || GameConstants.aiming ||
					(GameConstants.grabbedEntity != null && GameConstants.grabbedEntity.type == 51) ||
					(cameraTarget.action == 38 && cameraTarget.linked != null && cameraTarget.linked.type == 22)))
				{
					targetX = cameraTarget.posX - 120;
				}
				else if(cameraTarget == player && cameraTarget.action == 317)
				{
					if(cameraTarget.flipped && cameraTarget.velX < 0)
					{
						followDistance = 180;
					}
					else if(!cameraTarget.flipped && cameraTarget.velX > 0)
					{
						followDistance = 60;
					}

					targetX = cameraTarget.posX - followDistance;
				}
				else
				{
					targetX = cameraTarget.posX - followDistance;
				}

				if((!cameraTarget.airborne && (GameConstants.grabbedEntity == null || GameConstants.grabbedEntity.type != 43) ||
					cameraTarget.action == 203 ||
					cameraTarget.action == 204 ||
					cameraTarget.action == 62) &&
					(mask & snapMask) == 0)
				{
					if(cameraTarget == player && (cameraTarget.action == 28 || cameraTarget.action == 29 ||
						cameraTarget.action == 315 || cameraTarget.action == 318))
					{
						targetY = cameraTarget.posY;
						targetY += 74;
					}
					else if(cameraTarget == player && (cameraTarget.action == 148 || cameraTarget.action == 149 || cameraTarget.action == 150 ||
						cameraTarget.action == 210 || cameraTarget.action == 59 || cameraTarget.action == 65 || cameraTarget.action == 258 ||
						cameraTarget.action == 259 || cameraTarget.action == 260 || cameraTarget.action == 261 || cameraTarget.action == 262 ||
						cameraTarget.action == 263 || cameraTarget.action == 264 || cameraTarget.action == 265 || cameraTarget.action == 266 ||
						GameConstants.aiming || cameraTarget.action == 38 && cameraTarget.linked != null &&
						cameraTarget.linked.type == 22))
					{
						targetY = cameraTarget.posY;
						targetY -= 148;
					}
					else if(cameraTarget != player)
					{
						targetY = cameraTarget.posY;
						targetY -= 148;
					}
				}
				else
				{
					targetY = cameraTarget.posY - 207;
				}

				// This keeps the focus bounds at least 40 inside the 297-high view at the top and
				// bottom.
				if(cameraTarget.bounds[1] < targetY + 40)
				{
					targetY = cameraTarget.bounds[1] - 40;
				}
				else if(cameraTarget.bounds[3] > targetY + HEIGHT - 40)
				{
					targetY = cameraTarget.bounds[3] + 40 - HEIGHT;
				}

				if(viewOffsetX != 0 || viewOffsetY != 0)
				{
					if(viewOffsetX != 0)
					{
						targetX = cameraTarget.posX - 120 + viewOffsetX;
					}
					if(viewOffsetY != 0)
					{
						targetY = cameraTarget.posY - 148 + viewOffsetY;
					}
				}
			}
			else if(cameraTarget != null)
			{				
				if(cameraTarget.type == 43 && (cameraTarget.action == 1 || cameraTarget.action == 4))
				{
					targetX = cameraTarget.posX;
					cameraTarget.velX = cameraTarget.params[1] << 8;
				}
				else if(cameraTarget.type == 12 && cameraTarget.action == 22)
				{										
				}
				else
				{
					targetX = cameraTarget.posX - 120;
				}
				targetY = cameraTarget.posY - 148;
			}

			if(boundsActor != null)
			{
				if(boundsActor.bounds != null && boundsActor.boundsMode == 1)
				{
					int left = boundsActor.bounds[0];
					int top = boundsActor.bounds[1];
					int right = boundsActor.bounds[2];
					int bottom = boundsActor.bounds[3];
					if(targetX < left)
					{
						targetX = left;
					}
					else if(targetX + WIDTH > right)
					{
						targetX = right - WIDTH;
					}
					if(targetY < top)
					{
						targetY = top;
					}
					else if(targetY + HEIGHT > bottom)
					{
						targetY = bottom - HEIGHT;
					}
				}
			}

			if(lastZone != cameraTarget.zone)
			{
				// A change of zone ramps the horizontal speed up by 1 per frame up to 20, while
				// staying in one zone resets it to 10.
				if(cameraSpeed < 20)
				{
					cameraSpeed++;
				}
			}
			else
			{
				cameraSpeed = 10;
			}

			lastZone = cameraTarget.zone;

			// limitLeft and limitRight are the left and right scroll limits and limitTop and
			// limitBottom the top and bottom ones; a value of 0 means that limit is off.
			if(limitLeft > 0 && targetX < limitLeft)
			{
				targetX = limitLeft;
			}
			else if(limitRight > 0 && targetX > limitRight - WIDTH)
			{
				targetX = limitRight - WIDTH;
			}

			if(limitTop > 0 && targetY < limitTop)
			{
				targetY = limitTop;
			}
			else if(limitBottom > 0 && targetY > limitBottom - HEIGHT)
			{
				targetY = limitBottom - HEIGHT;
			}

			if((mask & snapMask) != 0)
			{
				viewX = targetX;
				viewY = targetY;
				stepX = 0;
				stepY = 0;
				limitBottom = 0;
				limitRight = 0;
				limitTop = 0;
				limitLeft = 0;
			}
			else
			{
				// The horizontal follow stops only when a focus other than the player is still,
				// follow bit 4 is not set, and no cameraFocus is present.
				if(cameraTarget.velX == 0 && (mask & keepMask) == 0 && GameState.cameraFocus == null &&
					!focusIsPlayer)
				{
					stepX = 0;
				}
				else
				{
					stepX = easeDelta(targetX - viewX, cameraSpeed);
				}

				stepY = easeDelta(targetY - viewY, 28);
				viewX += stepX;
				viewY += stepY;
			}

			// && binds tighter than ||, so any one of the three conditions snaps x at once; the
			// first entity check reads flags without a null test.
			if(snapXOnce ||
				GameConstants.ridingEntity != null &&
				GameConstants.ridingEntity.type == 43 &&
				GameConstants.ridingEntity.flags[3] ||
				GameConstants.grabbedEntity != null &&
				GameConstants.grabbedEntity.type == 43 &&
				GameConstants.grabbedEntity.flags != null &&
				GameConstants.grabbedEntity.flags[3])
			{
				snapXOnce = false;
				viewX = targetX;
			}
		}

		if(GameConstants.cutscene)
		{
			viewX = cameraTarget.posX;
			viewX -= 120;
			viewY = cameraTarget.posY;
			viewY -= 148;
		}

		// The final clamp to the map runs after the cutscene override, so even cutscene framing
		// stays inside worldWidth by worldHeight.
		if(viewX < 0)
		{
			viewX = 0;
		}
		else if(viewX > worldWidth - WIDTH)
		{
			viewX = worldWidth - WIDTH;
		}

		if(viewY < 0)
		{
			viewY = 0;
		}
		else if(viewY > worldHeight - HEIGHT)
		{
			viewY = worldHeight - HEIGHT;
		}

		// The shake flips sign on odd counts and shrinks by 1 per frame; e.g. 4 gives offsets +4,
		// -3, +2, -1. Only a positive startShake amount sets shakeVertical, and only then does the
		// view move.
		if(shakeAmount > 0)
		{
			int shake = shakeAmount;
			if((shakeAmount & 1) != 0)
			{
				shake = -shake;
			}

			if(shakeVertical)
			{
				viewY += shake;
			}

			shakeAmount--;
		}

		// viewRect holds left, top, right and bottom, with the view fixed at 240 by 297.
		viewRect[0] = viewX;
		viewRect[1] = viewY;
		viewRect[2] = viewX + WIDTH;
		viewRect[3] = viewY + HEIGHT;
	}

	private static void updateClimbCamera()
	{
		// && binds tighter than ||, so state 21 alone also freezes the target at the current view.
		if(scriptRunner != null && (scriptRunner.flags[0] || scriptRunner.isBusy()) && cameraFrozen || screenId == 21)
		{
			targetX = viewX;
			targetY = viewY;
			viewRect[0] = viewX;
			viewRect[1] = viewY;
			viewRect[2] = viewX + WIDTH;
			viewRect[3] = viewY + HEIGHT;
			return;
		}

		cameraTarget = player;
		if(speedOverride != 0)
		{
			cameraSpeed = speedOverride;
			speedOverride = 0;
		}

		cameraSpeedFixed = cameraSpeed << 8;
		int tileX0 = cameraTarget.bounds[0] / 20;
		int tileX1 = cameraTarget.bounds[2] / 20;
		int tileY = cameraTarget.posY / 20;
		// index of the map's last column
		int lastColumn = worldWidth / 20 - 1;
		int left = 0;
		int right = 0;

		// Widen the view on both sides until a tile of type 22 stops it.
		while(tileX0 > 0 && left != 22 || tileX1 < lastColumn && right != 22)
		{
			if(tileX0 > 0 && left != 22)
			{
				tileX0--;
				left = getTile(tileX0, tileY);
			}

			if(tileX1 < lastColumn && right != 22)
			{
				tileX1++;
				right = getTile(tileX1, tileY);
			}
		}

		limitLeft = tileX0 * 20;
		limitRight = (tileX1 + 1) * 20 - WIDTH;
		// When the free span is narrower than the view, the left limit collapses onto the right
		// one.
		if(limitLeft > limitRight)
		{
			limitLeft = limitRight;
		}

		focusX = cameraTarget.posX;
		if(GameState.lockScrollX == false)
		{
			if((targetX = focusX - 120) < limitLeft)
			{
				targetX = limitLeft;
			}
			else if(targetX > limitRight)
			{
				targetX = limitRight;
			}
		}

		targetY += cameraSpeed;
		// focusViewY is the focus's height in the view. It is kept between focusMinY (77) and
		// focusMaxY (287), and at either edge the focus's vertical speed is limited to the camera's
		// fixed-point speed.
		if((focusViewY = cameraTarget.posY - targetY) <= focusMinY)
		{
			focusViewY = focusMinY;
			if(cameraTarget.velY < cameraSpeedFixed)
			{
				cameraTarget.velY = cameraSpeedFixed;
			}
		}
		else if(focusViewY >= focusMaxY)
		{
			focusViewY = focusMaxY;
			if(cameraTarget.velY > cameraSpeedFixed)
			{
				cameraTarget.velY = cameraSpeedFixed;
			}
		}

		viewX += easeDelta(targetX - viewX, 10);
		viewY += easeDelta(targetY - viewY, 30);
		viewRect[0] = viewX;
		viewRect[1] = viewY;
		viewRect[2] = viewX + WIDTH;
		viewRect[3] = viewY + HEIGHT;
	}

	/**
	 * Moves half the remaining distance, capped at ±speed. Integer division truncates toward zero,
	 * so a distance of ±1 gives 0 and never closes; e.g. 50 with speed 10 gives 10, and 6 gives 3.
	 */
	private static int easeDelta(int distance, int speed)
	{
		int step = distance / 2;
		if(step > speed)
		{
			step = speed;
		}
		else if(step < -speed)
		{
			step = -speed;
		}

		return step;
	}

	public static void setBounds(GameState actor)
	{
		boundsActor = actor;
	}

	public static void clearBounds()
	{
		boundsActor = null;
		limitLeft = 0;
		limitRight = 0;
		limitTop = 0;
		limitBottom = 0;
	}

	/** Starts a camera shake; only positive amounts move the view vertically. */
	static void startShake(int amount)
	{
		if(amount > 0)
		{
			shakeAmount = amount;
			shakeVertical = true;
		}
		else
		{
			shakeAmount = -amount;
			shakeVertical = false;
		}
	}

	private static void drawSoftKeyLabels(String top, String bottom)
	{
		graphics.setClip(0, 275, WIDTH, 22);
		textFont.setMode(1);
		// != compares string identity, so only the literal "" is skipped here; an empty string
		// built at runtime still gets a divider.
		if(top != null && top != "")
		{
			textFont.measureText(top, null);
			drawDivider(0, Sprite.textWidth + 4, true);
			textFont.drawText(graphics, top, 2, 282, 0, true);
		}

		textFont.setMode(1);
		if(bottom != null && bottom != "")
		{
			textFont.measureText(bottom, null);
			int height = Sprite.textWidth + 4;
			drawDivider(WIDTH - height, height, false);
			textFont.drawText(graphics, bottom, 238 - height, 282, 0, true);
		}
	}

	private static void drawDivider(int start, int length, boolean showEnd)
	{
		final int cell = 6;
		int origin = start;
		// The 6-px divider cell is tiled from start, and the last cell is drawn flush with the end
		// so any remainder is covered. The body is always drawn at least once, even when the
		// length is shorter than a cell.
		do
		{
			uiBank[2].paintFrame(graphics, 37, start, 275, 0, 0, 0);
			start += cell;
		}
		while(start + cell < origin + length);

		uiBank[2].paintFrame(graphics, 37, origin + length - cell,
			275, 0, 0, 0);
		if(showEnd)
		{
			uiBank[2].paintFrame(graphics, 36, length, 275, 0, 0, 0);
		}
		else
		{
			uiBank[2].paintFrame(graphics, 36, origin, 275, 1, 0, 0);
		}
	}

	private static void loadImages()
	{
		try
		{
			openPack("/2");
			uiBank = new Sprite[3];
			uiBank[0] = loadSprite(0);
			uiBank[1] = loadSprite(1);
			uiBank[1].prepareRegion(0, 0, -1, -1);
			uiBank[1].commit();
			uiBank[2] = loadSprite(2);

			// applyAlpha returns a sprite that replaces the loaded one, so quality is set on the
			// replacement.
			uiBank[2] = applyAlpha(uiBank[2], 1, 50, false);
			uiBank[2].setCachePool(imagePool);
			for(int i = 0; i < 2; i++)
			{
				buttons[i] = new GameState();
				buttons[i].type = -1;
				buttons[i].sprite = uiBank[buttonLayout[i][0]];
				buttons[i].setAnimation(buttonLayout[i][1]);
			}

			closePack();
			openPack("/3");
			sprites[13] = loadSprite(13);

			sprites[13] = applyAlpha(sprites[13], 1, 50, false);
			sprites[13].setCachePool(imagePool);
			sprites[42] = loadSprite(42);

			sprites[42] = applyAlpha(sprites[42], 1, 90, false);
			sprites[42].setCachePool(imagePool);
			closePack();
		}
		catch(Exception ex)
		{
		}
	}

	private static void ensureUiLoaded()
	{
		try
		{
			// Only slot 1 of the bank is reloaded, and only when it is null; this needs
			// uiBank itself to be non-null.
			if(uiBank[1] == null)
			{
				openPack("/2");
				uiBank[1] = loadSprite(1);
				uiBank[1].prepareRegion(0, 0, -1, -1);
				uiBank[1].commit();
				closePack();
			}
		}
		catch(Exception ex)
		{
		}
	}

	/** Draws the menu with text 1077 in the bottom message bar. */
	private static void drawQuestion()
	{
		drawMenu(120, 120);
		navigateMenu(menuRows);
		drawSoftKeyLabels(getText(0, 1077), "");
		handleKeyInput();
	}

    private static void drawHighScores() {
        backdropDirty = true;
        drawBackdrop();

        textFont.setMode(1);
        textFont.drawText(graphics, getText(0, 1005), 120, 100, 1 | 16, true);
        textFont.drawText(graphics, getText(0, 1035 + scoreDifficulty), 120, 130, 1 | 2, true);

        uiBank[2].drawFrame(graphics, 3, animTick % 4, 80, 130, 0, 0, 0);
        uiBank[2].drawFrame(graphics, 4, animTick % 4, 160, 130, 0, 0, 0);
        int n = 0;
        for (int i = 0; i < 5; i++) {
            textFont.drawText(graphics, getText(0, 1010) + " " + (selectedIndex + i + 1), 30, 150 + i * 20, 4 | 16, true);
            // Scores are 2-byte entries starting at byte 81, with 18 bytes (9 entries) per hint
            // group. For example, scoreDifficulty 1 with entry 3 reads offset 81 + 18 + 6 = 105.
            textFont.drawText(graphics, formatThousands(readShort(saveData, 81 + scoreDifficulty * 18 + (selectedIndex + i << 1))), 210, 150 + i * 20, 8 | 16, true);
        }
        // The total always sums all 9 entries of the group, not just the 5 rows shown.
        for (int i = 0; i < 9; i++) {
            n += readShort(saveData, 81 + scoreDifficulty * 18 + (i << 1));
        }

        if (selectedIndex > 0) {
            sprites[13].drawFrame(graphics, 40, animTick % sprites[13].frameCount(40), 120, 145, 0, 0, 0);
        }
        // selectedIndex ranges from 0 to 4, so rows 1 to 9 can be shown five at a time.
        if (selectedIndex < 4) {
            sprites[13].drawFrame(graphics, 41, animTick % sprites[13].frameCount(41), 120, 250, 0, 0, 0);
        }

        textFont.drawText(graphics, getText(0, 1023), 30, 260, 4 | 16, true);
        textFont.drawText(graphics, formatThousands(n), 210, 260, 8 | 16, true);

        drawSoftKeyLabels("", getText(0, 1017));

        if (isKeyPressed(16388)) {
            if (selectedIndex > 0) {
                selectedIndex--;

            }
        } else if (isKeyPressed(33024)) {
            if (selectedIndex < 4) {
                selectedIndex++;

            }
        } else if (isKeyPressed(8256)) {
            // scoreDifficulty cycles through 0, 1 and 2. The decrement branch below wraps the other
            // way.
            scoreDifficulty = ++scoreDifficulty % 3;

        } else if (isKeyPressed(4112)) {
            scoreDifficulty--;
            if (scoreDifficulty < 0) {
                scoreDifficulty = 2;

            }
        } else if (isKeyPressed(131072)) {
            changeState(2);
            playTrack(25, 1);

        }
    }

    private static void drawActors(boolean skipUpdate) {
        setClipRect(0, 0, WIDTH, HEIGHT);
        // The draw list is rebuilt from scratch every frame. Entities that are not re-added in
        // this pass are not drawn.
        drawCount = 0;
        GameState actor;

        for (int i = 0; i < entityCount; i++) {
            if (actors[i] == null) {
                continue;
            }

            // Entities with flag 0x80 set are skipped, except types 10 and 51, which are always
            // considered here.
            if ((actors[i].stateFlags & 0x80) == 0 || (actors[i].type == 10 || actors[i].type == 51)) 
            {
                if ((actor = actors[i]).isOnScreen()) {
                    // While GameState.pauseAll is set, only type 9 is drawn. In stage mode 3, only
                    // actors whose group is -1 are drawn, and updateGame marks the active group
                    // with -1.
                    if ((!GameState.pauseAll || (actor.type == 9 )) && (stageModes[levelIndex] != 3 || actors[i].group == -1)) {
                        if (actor.type == 14) {
                        	// This action lifts a type 14 actor to layer 301 before insertion, so
                        	// it sorts above lower layers.
                        	if(actor.action == 38)
                        		actor.layer = 301;
                        }
                        addToDrawOrder(actor);
                        if (actor.attachment != null 
                        		&& (actor.attachment.stateFlags & 128) == 0 ) {
                            addToDrawOrder(actor.attachment);
                            // follow() runs after the attachment is queued, so its position is
                            // updated before the draw loop below reads it.
                            actor.attachment.follow();
                        }
                    }

                } else if ((actors[i].stateFlags & 16) != 0) {
                    if (actors[i].type == 15) {
                    	if(actors[i].action == 9 || actors[i].action == 10){
                        	addToDrawOrder(actors[i]);
                        }
                    } else if (actors[i].type == 9) {
                            if (actors[i].action == 5) {
                            	addToDrawOrder(actors[i]);
                            }
                    } else if (actors[i].type == 14) {
                    	if ( actors[i].action == 74 
                    			) {
                                addToDrawOrder(actors[i]);
                            }
                    }else if(actors[i].type == 66){
                        addToDrawOrder(actors[i]);
                    }
                }
            }
        }
        // The player sits outside actors[] and is added after them. On equal layer and y, the
        // player draws after the actors.
        if ((player.stateFlags & 0x80) == 0) {
            addToDrawOrder(player);
            if (player.attachment != null && (player.attachment.stateFlags & 128) == 0) {
                addToDrawOrder(player.attachment);
                player.attachment.follow();

            }
        }

        for (int i = 0; i < drawCount; i++) {
            // Companions of most types draw beneath their owner. Types 76 and 29 draw theirs on
            // top and also make them follow.
            if ((actor = drawOrder[i]).companion != null && actor.type != 76 && actor.type != 29) {
                actor.companion.draw();
            }
            actor.draw();
            if (actor.companion != null && (actor.type == 76 || actor.type == 29)) {
                actor.companion.draw();
                actor.companion.follow();
            }
            if (actor.hasEffect()) {
                actor.drawEffect();
            }

            // The hud is drawn directly after the type 0 entity, in state 8 or in state 21 with
            // dialogMode 8, so it sits above it in draw order.
            if (actor.type == 0 && hud != null && (hud.stateFlags & 0x80) == 0 && ((screenId == 8) || (screenId == 21 && dialogMode == 8))) {
            	hud.draw();
            	hud.follow();
            }

            if (!skipUpdate && ((actor.type != 11 && actor.type != 17) || actor.hp > 0)) {
                actor.drawOverlay();
            }

            // Bars and effects are hidden while scriptRunner is running with switch 2, unless the
            // actor has flag 0x200 or is type 0. Actors with flag 0x20 or 0x80 never get them.
            if ((scriptRunner == null || !scriptRunner.isRunning() || !scriptRunner.flags[2] 
            		|| (actor.stateFlags & 0x200) != 0 || actor.type == 0)
                    && (actor != null && (actor.stateFlags & 0x20) == 0 && (actor.stateFlags & 0x80) == 0)) {
                if (actor.gauge > 0) {
                    if (actor.type != 73 && actor.type != 11) {
                        graphics.setColor(16777215);
                        graphics.drawRect(actor.posX - viewX, actor.posY - viewY - 60, 42, 5);
                        graphics.setColor(16711680);
                        // A full gauge of 20 fills the 40 px bar, because the width is gauge * 40
                        // / 20. A gauge of 10 gives 20 px.
                        graphics.fillRect(actor.posX - viewX + 1, actor.posY - viewY - 60 + 1, (actor.gauge * 40) / 20, 4);
                    }
                } else if ((actor.type == 11 && actor.action != 24 && actor.action != 21 && actor.action != 0 && actor.action != 139 && actor.action != 133
                        && actor.action != 134 && actor.action != 145 && actor.action != 135 && GameState.showsHealthBar(actor))
                        || (actor.type == 73 && GameState.showsHealthBar(actor))
                        || (actor.type == 17 && GameState.showsHealthBar(actor) && actor.action != 69)) {
                    graphics.setColor(16777215);
                    graphics.drawRect(actor.posX - 20 - viewX, actor.posY - viewY - 80, 41, 5);
                    int maxHp = GameState.maxHp[difficulty];
                    if (actor.type == 17) {
                        maxHp = GameState.bossMaxHp[difficulty];
                    }
                    // green above half health, blinking red below
                    graphics.setColor(actor.hp > maxHp >> 1 ? 65280 : ((animTick % 2 == 0) ? 16711680 : 16777215));
                    // Actors whose params[0] is 1 or 2, and type 73, get a bar half as wide: hp *
                    // 20 / maxHp. At hp equal to maxHp that is 20 px instead of 40.
                    if (actor.params[0] == 2 || actor.params[0] == 1 || actor.type == 73) {
                        graphics.fillRect(actor.posX - 20 - viewX + 1, actor.posY - viewY + 1 - 80, (actor.hp * 20) / maxHp, 4);
                    } else {
                        graphics.fillRect(actor.posX - 20 - viewX + 1, actor.posY - viewY + 1 - 80, (actor.hp * 40) / maxHp, 4);
                    }
                } else if (actor.type == 10 && actor.action == 32) {
                    // ty is the vertical midpoint of bounds. Its lines run to the player when the
                    // player is linked to this actor, and otherwise run straight across the
                    // bounds.
                    int ty = actor.bounds[1] + actor.bounds[3] >> 1;
                    if (player.linked == actor) {
                        int tx = player.posX;
                        int y = player.posY;
                        graphics.setColor(-3584205);
                        graphics.drawLine(actor.bounds[0] - viewX, ty - viewY, tx - viewX, y - viewY);
                        graphics.drawLine(actor.bounds[2] - viewX, ty - viewY, tx - viewX, y - viewY);
                        graphics.setColor(-3584205);
                        graphics.drawLine(actor.bounds[0] - viewX, ty - viewY + 1, tx - viewX, y - viewY + 1);
                        graphics.drawLine(actor.bounds[2] - viewX, ty - viewY + 1, tx - viewX, y - viewY + 1);
                    } else {
                        graphics.setColor(-3584205);
                        graphics.drawLine(actor.bounds[0] - viewX, ty - viewY, actor.bounds[2] - viewX, ty - viewY);
                        graphics.setColor(-3584205);
                        graphics.drawLine(actor.bounds[0] - viewX, ty - viewY + 1, actor.bounds[2] - viewX, ty - viewY + 1);
                    }
                } else if (actor.type == 0) {
                    if (scriptRunner != null && scriptRunner.isRunning() && scriptRunner.flags[9]) {
                        if (scriptRunner.flags != null && scriptRunner.effectArgs != null) {
                            GameConstants.playEffect(scriptRunner.effectArgs[0], scriptRunner.effectArgs[1], scriptRunner.effectArgs[2], scriptRunner.effectArgs[3], scriptRunner.effectArgs[4]);
                        }
                    } else if ((actor.action >= 272 && actor.action <= 277) || actor.action == 293 || actor.action == 298) {
                        player.drawComboEffect();
                    } else if (actor.action == 278) {
                        player.drawBurstEffect();
                    } else if (actor.action == 317 && sprites[4] != null) {
                        sprites[4].drawFrame(graphics, 33, 0, actor.posX - viewX, actor.posY - viewY, actor.stateFlags, 0, 0);
                    }
                }
            }
            // debug overlay: bounding boxes, ids and positions
            if ( !showBounds || actor.bounds == null || actor.hitBox == null) {
            	continue;
            }
            int[] bounds = actor.bounds;
            int[] hitBox = actor.hitBox;
            if (bounds[0] != 0 || bounds[1] != 0 || bounds[2] != 0 || bounds[3] != 0) {
                graphics.setColor(16777215);
                graphics.drawRect(bounds[0] - viewX, bounds[1] - viewY, bounds[2] - bounds[0], bounds[3] - bounds[1]);
            }
            graphics.setColor(0);
            if (stageModes[levelIndex] == 3 && actor.type == 25) {
                graphics.fillRect(bounds[0] - viewX, bounds[1] - viewY, 30, 20);
                graphics.setColor(16711680);
                graphics.drawString(actor.posX + "", bounds[0] - viewX + 2, bounds[1] - viewY, 0);
                graphics.drawString(actor.posY + "", bounds[0] - viewX + 2, bounds[1] - viewY + 10, 0);
            } else {
                graphics.fillRect(bounds[0] - viewX, bounds[1] - viewY, 20, 12);
                graphics.setColor(16777215);
                graphics.drawString(actor.id + "", bounds[0] - viewX + 2, bounds[1] - viewY, 0);

                graphics.setColor(16711680);
                // blockIndex is range-checked against blockIds before it is read.
                if (actor.hasBlock() && actor.blockIndex >= 0 && actor.blockIndex < blockIds.length) {
                    graphics.drawString(blockIds[actor.blockIndex] + "", bounds[0] - viewX + 20, bounds[1] - viewY, 0);
                    graphics.drawString(actor.posX + "", bounds[0] - viewX + 2, bounds[1] - viewY + 10, 0);
                    graphics.drawString(actor.posY + "", bounds[0] - viewX + 2, bounds[1] - viewY + 20, 0);//显示actor x y
                }
            }
            if (actor.companion != null) {
                int[] companionBounds = actor.companion.bounds;
                graphics.setColor(16777215);
                graphics.drawRect(companionBounds[0] - viewX, companionBounds[1] - viewY, companionBounds[2] - companionBounds[0], companionBounds[3] - companionBounds[1]);
            }

            if (hitBox[0] != 0 || hitBox[1] != 0 || hitBox[2] != 0 || hitBox[3] != 0) {
                graphics.setColor(16711680);
                graphics.drawRect(hitBox[0] - viewX, hitBox[1] - viewY, hitBox[2] - hitBox[0], hitBox[3] - hitBox[1]);
            }
            if (actor.type == 11 && actor.params != null) {
                graphics.setColor(16711935);
                graphics.drawRect(actor.params[9] - viewX, actor.params[11] - viewY, actor.params[10] - actor.params[9], actor.params[12] - actor.params[11]);
            }
            if ((actor.type == 54 || actor.type == 30) && actor.currentNode != null && actor.isOnScreen()) {
                for (int j = 0; j < 4; j++) {
                    Node node;
                    if ((node = Node.byId(actor.params[j + 1])) == actor.currentNode) {
                        graphics.setColor(16711680);
                    } else {
                        graphics.setColor(65280);
                    }
                    if (node != null) {
                        int nX = actor.pathX - viewX;
                        int nY = actor.pathY - viewY;
                        int xpos = node.x - viewX;
                        int ypos = node.y - viewY;
                        graphics.drawLine(nX, nY, xpos, ypos);
                        graphics.drawArc(xpos - 5, ypos - 5, 10, 10, 0, 360);
                    }
                }
            }
            if (actor.type == 0 && actor.linked != null) {
                int nX = actor.posX - viewX;
                int nY = actor.posY - viewY;
                int xpos = actor.linked.posX - viewX;
                int ypos = actor.linked.posY - viewY;
                graphics.setColor(65280);
                graphics.drawLine(nX, nY, xpos, ypos);
            }

            if (actor.type == 0 && GameConstants.lockedTarget != null) {
                int nX = actor.posX - viewX;
                int nY = actor.posY - viewY;
                int xpos = GameConstants.lockedTarget.posX - viewX;
                int ypos = GameConstants.lockedTarget.posY - viewY;
                graphics.setColor(255);
                graphics.drawLine(nX, nY, xpos, ypos);
            }
        }
    }

    // inserts sorted by layer, then by y within the same layer
    private static void addToDrawOrder(GameState actor) {
        int i;
        for (i = 0; i < drawCount; i++) {
            if (drawOrder[i].layer >= actor.layer) {
                break;
            }
        }
        // Among entries with equal layer, an entry with equal y stays ahead of the new one. Ties
        // therefore draw in insertion order.
        while (i < drawCount && drawOrder[i].layer == actor.layer) {
            if (actor.posY < drawOrder[i].posY) {
                break;
            }

            i++;
        }
        // Shifts the tail right by one to open slot i. drawOrder holds maxEntities entries and
        // nothing here checks drawCount against that length, so adding more than maxEntities
        // entries in one frame overruns the array.
        for (int j = drawCount; j > i; j--) {
            drawOrder[j] = drawOrder[j - 1];
        }

        drawOrder[i] = actor;
        drawCount++;
    }


    private static void updateSpecialUnits() {
        for (int i = 0; i < entityCount; i++) {
            GameState actor;
            if ((actor = actors[i]) != null && actor.type == 24 && (actor.action == 9 || actor.action == 10 || actor.action == 8)) {
                actor.update();
            }
        }
    }

    private static void updateGame() {
        bossActor = null;
        // The fade is drawn first, so the world drawn afterwards by drawWorld covers it.
        if (flashing || fadingOut) {
            endFlash(animTick);
        }

        if (flashTimer > 0) {
            flashTimer--;
            // The flash color scales down linearly as the timer counts toward 0. With flashR at
            // 200 and the timer at 4 after the decrement, red is 200 * 4 / 8 = 100. flashing stays
            // set after the timer runs out.
            int red = flashR * flashTimer / 8;
            int green = flashG * flashTimer / 8;
            int blue = flashB * flashTimer / 8;

            flashColor = (flashAlpha << 24 & 0xff000000) | (red << 16 & 0x00ff0000) | (green << 8 & 0x0000ff00) | (blue & 0x000000ff);
            flashing = true;
            
        }

        GameState.frameFlag = false;
        int nLeft;
        // In stage mode 3, actors advance in groups. The first eligible actor with cullLevel below
        // 1 and a positive group makes that group active (activeGroup). Its members are then marked
        // with group -1, and nLeft counts how many of them still updated this frame.
        if (stageModes[levelIndex] == 3) {

            nLeft = 0;
            for (int i = 0; i < entityCount; i++) {
                if (actors[i] != null) {
                	actors[i].preUpdate();
                }
                if (actors[i] != null && (actors[i].stateFlags & 256) == 0
                        && (actors[i].cullLevel < 2 && (actors[i].stateFlags & 32) == 0 || (actors[i].stateFlags & 16) != 0)) {
                        if (activeGroup == 0 && actors[i].cullLevel < 1 && actors[i].group > 0) {
                            activeGroup = actors[i].group;

                            for (int k = 0; k < entityCount; k++) {
                                if (actors[k] != null && actors[k].group == activeGroup) {
                                    groupBand = actors[k].slot;

                                    actors[k].isOnScreen();
                                }
                            }
                        }

                        // activeGroup is the id of the active group. A value of 0 means no group
                        // is active.
                        if (actors[i].group == activeGroup) {
                            actors[i].group = -1;
                            
                        }
                        if (actors[i].group == -1) {
                            nLeft++;
                           
                            actors[i].update();

                            // actors[i] is checked again because update() can null its own slot.
                            // The linked actor of type 10 is skipped in this mode.
                            if (actors[i] != null && actors[i].linked != null && actors[i].linked.type != 10) {
                                actors[i].linked.update();
                               
                            }
                        }
                }
            }

            // current group cleared: scroll down to the next section
            if (nLeft == 0 && pendingBands != 0) {
                int deltaSum;
                // Each pending scroll step moves the camera, the player and bandTop together.
                // For example, pendingBands 1 adds 400 to targetY, 400 to player.y and 20 to
                // bandTop.
                targetY += (deltaSum = pendingBands * 400);
                viewY = targetY;
                player.posY += deltaSum;
                player.refreshPosition(true);
                bandTop += pendingBands * 20;
                pendingBands = 0;
                groupBand = -1;
                activeGroup = 0;
            }
        } else {
            for (int i = 0; i < entityCount; i++) {
                if (actors[i] != null) {
                	actors[i].preUpdate();
                }
                if (actors[i] != null && (actors[i].stateFlags & 256) == 0
                        && (actors[i].cullLevel < 2 && (actors[i].stateFlags & 32) == 0 || (actors[i].stateFlags & 16) != 0)
                        && actors[i].type != 71) {
                        if (actors[i] != null && actors[i].hasEffect()) {
                            actors[i].updateEffect();
                        }
                        actors[i].update();
                      
                        if (actors[i] != null && actors[i].linked != null) {
                            actors[i].linked.update();
                           
                        }
                }
            }
        }
        player.update();
       
        if (player.linked != null) {
            player.linked.update();
           
        }
        if (player.companion != null && player.companion.type == -999) {
            player.companion.update();
           
        }


        if (stageModes[levelIndex] == 3) {
                updateClimbCamera();
        } else {
                updateCamera(easeMask);

                switch (pickerState) {
                    case 0:

                        break;
                    case 1:
                        nLeft = 0;
                        // Slot 0 is never animated. nLeft is reset on every pass, so only the last
                        // slot decides whether the slide finished. State 1 slides the slots up by
                        // 25 px per frame to their offsets, then enters selection state 3 with a
                        // 25 frame timer.
                        for (int i = 1; i < slotCount; i++) {
                            nLeft = 0;
							slotPos[i] -= 25;
                            if (slotPos[i] <= slotOffsets[i]) {
                                nLeft = 1;
								slotPos[i] = slotOffsets[i];
                            }
                        }

                        if (nLeft != 0) {
                            pickerState = 3;
                            pickerTimer = 25;
                        }
                        break;
                    case 2:
                        nLeft = 0;
                        for (int i = 1; i < slotCount; i++) {
                            nLeft = 0;
							// State 2 slides the slots down by 25 px per frame until they reach
							// 295, then returns to idle state 0.
							slotPos[i] += 25;
                            if (slotPos[i] >= 295) {
                                nLeft = 1;
								slotPos[i] = 295;
                            }
                        }
                        if (nLeft != 0) {
                            pickerState = 0;
                           
                        }
                        break;
                    case 3:

                        // pickerTimer counts down to an automatic confirm. Cycling resets it to
                        // 25 and confirming jumps it to 8. Input is taken only while pickerTimer
                        // is above 8. When it reaches 0, the character stored in slotIds for the
                        // chosen slot is applied.
                        pickerTimer--;
                        if (isKeyPressed(33024) && pickerTimer > 8) {
                            // The selection wraps in both directions across 0 to slotCount - 1.
                            if (--selectedSlot < 0) {
                                selectedSlot = slotCount - 1;
                               
                            }
                            pickerTimer = 25;
                        }
                        if (isKeyPressed(16388) && pickerTimer > 8) {
                            if (++selectedSlot >= slotCount) {
                                selectedSlot = 0;
                               
                            }
                            pickerTimer = 25;
                        }
                        if (isKeyPressed(65568) && pickerTimer > 8) {
                            pickerTimer = 8;
                        }

                        if (pickerTimer <= 0) {
                            pickerState = 2;
                            pickerTimer = 0;
                            player.switchCharacter(slotIds[selectedSlot]);
                           
                        }

                        break;
                }
        }
        if (dialogUnit != null && dialogUnit.params[0] == 1 && (screenId != 13) && dialogUnit.action != 4 && dialogUnit.action != 5) {
            switch (dialogUnit.pollDialog()) {
                case 0:
                    break;
                case 1:
                    if (animTick % 2 == 0) {
                    	sprites[10].drawFrame(graphics, 38, 0, 200, 148, 0, 0, 0);
                    }
                    break;
                case 2:
                    changeState(13);
                    selectedIndex = 0;
                    break;

                default:
                    break;
            }
        }
        if (scriptRunner != null && scriptRunner.flags[2] && scriptRunner.flags[1]) {
            // This runs scriptRunner to completion within one frame, provided its flags 2 and 1 are
            // both set.
            while (scriptRunner != null && scriptRunner.isRunning()) {
                scriptRunner.step();
                
            }
            
            // After the run, stage mode 3 syncs the banner fields with the camera.
            if (stageModes[levelIndex] == 3) {
            	targetX = viewX;
            	targetY = viewY;
            }
        }
        drawWorld(false);
        if (canPause()) {
            sprites[13].drawFrame(graphics, 41, 0, 10, 286, 0, 0, 0);
            if (isKeyPressed(262144)) {
                if (scriptRunner != null) {
                	scriptRunner.finish();
                	
                }
                selectedIndex = 0;
                changeState(14);
               
            }

        }
    }

    public static void beginFade() {
        fadeStarted = true;
        flashPending = false;
    }

    /**
     * Safe to call repeatedly: the overlay layer is hidden and released only if a fade was
     * started.
     */
    public static void endFade() {
        if (fadeStarted) {
            fadeStarted = false;
            flashPending = false;
            GameBase.hideLayer(0, false);
            GameBase.releaseLayer(0);
        }
    }

    /**
     * When force is false, states 12 and 13 skip world drawing entirely. Any exception is
     * swallowed, so a failure drops the rest of the frame without stopping the loop.
     */
    private static void drawWorld(boolean force) {
        try {
            if (!force && (GameBase.screenId == 12 || GameBase.screenId == 13)) return;
            if (fadeStarted && !flashPending) {
                flashPending = true;
                GameBase.setOverlayArea(0, 0, WIDTH, HEIGHT);
                GameBase.setOverlayFade(0, 100, 1);
                graphics.setClip(-1, -1, 1, 1);
                GameBase.showLayer(0, false);
            }
            // Scales the camera from world coordinates to top-map coordinates, so the top map
            // scrolls at its own rate. With mapWidth 13, this divides by zero; the exception is
            // swallowed by the catch below and the whole frame is skipped.
            int camMapX = viewX * (topMapWidth - 13) / (mapWidth - 13);
            int camMapY = viewY * (topMapHeight - 16) / (mapHeight - 16);
            // Integer division truncates toward zero, so a negative y is shifted down one tile
            // before dividing. Otherwise -5/20 would give tile 0 instead of -1. The shift is
            // undone after the tile bounds are taken.
            if (camMapY < 0) {
                camMapY -= 20;
            }
            int tileMinX = camMapX / 20;
            int drawMinX = tileMinX;
            int tileMaxX = (camMapX + WIDTH - 1) / 20;
            int drawMaxX = tileMaxX;
            int tileMinY = camMapY / 20;
            int tileMaxY = (camMapY + HEIGHT - 1) / 20;
            if (camMapY < 0) camMapY += 20;
            if (tileMinX < 0) { tileMinX = 0; drawMinX = 0; }
            else if (tileMinX > topMapWidth - 1) tileMinX = topMapWidth - 1;
            // Stages with mode 3 keep a negative top row so the map can be drawn above the origin.
            // All other modes clamp it to 0.
            if (tileMinY < 0 && stageModes[levelIndex] != 3) tileMinY = 0;
            else if (tileMinY > topMapHeight - 1) tileMinY = topMapHeight - 1;
            // Redraw only the strips of the top map that scrolled into view
            if (!fullRedraw && (tileMinX != gridLeft || tileMaxX != gridRight)) {
                if (tileMaxX < gridLeft || tileMinX > gridRight) {
                    fullRedraw = true;
                } else {
                    if (tileMinX < gridLeft) { drawMinX = gridLeft; drawTopMap(tileMinX, tileMinY, gridLeft - 1, tileMaxY); }
                    else if (tileMaxX > gridRight) { drawMaxX = gridRight; drawTopMap(gridRight + 1, tileMinY, tileMaxX, tileMaxY); }
                }
            }
            if (!fullRedraw && (tileMinY != gridTop || tileMaxY != gridBottom)) {
                if (tileMaxY < gridTop || tileMinY > gridBottom) {
                    fullRedraw = true;
                } else {
                    if (tileMinY < gridTop) drawTopMap(drawMinX, tileMinY, drawMaxX, gridTop - 1);
                    else if (tileMaxY > gridBottom) drawTopMap(drawMinX, gridBottom + 1, drawMaxX, tileMaxY);
                }
            }
            if (fullRedraw) { fullRedraw = false; drawTopMap(tileMinX, tileMinY, tileMaxX, tileMaxY); }
            // Remembers what the buffer holds so the next frame can do an incremental redraw. This
            // must run after every branch above, including the full redraw.
            gridLeft = tileMinX; gridTop = tileMinY; gridRight = tileMaxX; gridBottom = tileMaxY;
            // Copy the wrapped 260x320 tile buffer onto the screen
            if (camMapY < 0) camMapY = ((camMapY % 320) + 320);
            int srcX = camMapX % 260;
            int srcY = camMapY % 320;
            int endX = (camMapX + WIDTH) % 260;
            int endY = (camMapY + HEIGHT) % 320;
            if (endX > srcX) {
                if (endY > srcY) drawTileImage(srcX, srcY, WIDTH, HEIGHT, 0, 0);
                else { drawTileImage(srcX, srcY, WIDTH, HEIGHT - endY, 0, 0); drawTileImage(srcX, 0, WIDTH, endY, 0, HEIGHT - endY); }
            } else {
                if (endY > srcY) { drawTileImage(srcX, srcY, WIDTH - endX, HEIGHT, 0, 0); drawTileImage(0, srcY, endX, HEIGHT, WIDTH - endX, 0); }
                else { drawTileImage(srcX, srcY, WIDTH - endX, HEIGHT - endY, 0, 0); drawTileImage(srcX, 0, WIDTH - endX, endY, 0, HEIGHT - endY); drawTileImage(0, srcY, endX, HEIGHT - endY, WIDTH - endX, 0); drawTileImage(0, 0, endX, endY, WIDTH - endX, HEIGHT - endY); }
            }
            if (stageModes[levelIndex] == 4) {
                drawMap(graphics, viewX, viewY);
                int startX = viewX;
                int startY = viewY;
                if (startY < 0) startY -= 20;
                int startTX = startX / 20;
                int startTY = startY / 20;
                int endTX = (startX + WIDTH - 1) / 20;
                int endTY = (startY + HEIGHT - 1) / 20;
                graphics.setClip(0, 0, WIDTH, HEIGHT);
                if (startY < 0) startY += 20;
                int xPos = startTX * 20 - startX;
                for (int x1 = startTX; x1 <= endTX; x1++) {
                    int yPos = startTY * 20 - startY;
                    for (int y1 = startTY; y1 <= endTY; y1++) {
                        int mapIndex = x1 + y1 * frontMapWidth;
                        if (mapIndex >= 0 && mapIndex < frontMapTiles.length) {
                            if ((frontMapTiles[mapIndex] & 0xFF) != 255) {
                                curTileId = frontMapTiles[mapIndex] & 0xFF;
                                // Two flip bits per tile, four tiles per byte
                                curTileFlags = ((frontMapFlags[mapIndex >> 2] & 0xFF) >> ((3 - (mapIndex & 3)) << 1)) & 0x03;
                                if (altTileSet != null) {
                                    curTileFrame = altTileSet.frameCount(curTileId);
                                } else {
                                    curTileFrame = bottomTileset.frameCount(curTileId);
                                }
                                // A positive frame index found for the tile collapses to frame 0,
                                // and anything else is decremented. The result goes straight into
                                // draw as the frame argument.
                                if (curTileFrame > 0) {
                                    curTileFrame = 0;
                                } else {
                                    curTileFrame--;
                                }
                                flipOffsetX = 0;
                                flipOffsetY = 0;
                                if ((curTileFlags & 0x1) != 0) flipOffsetX = 20;
                                if ((curTileFlags & 0x2) != 0) flipOffsetY = 20;
                                if (altTileSet != null) {
                                    altTileSet.drawFrame(graphics, curTileId, curTileFrame, xPos + flipOffsetX, yPos + flipOffsetY, curTileFlags, 0, 0);
                                } else {
                                    bottomTileset.drawFrame(graphics, curTileId, curTileFrame, xPos + flipOffsetX, yPos + flipOffsetY, curTileFlags, 0, 0);
                                }
                            }
                        }
                        yPos += 20;
                    }
                    xPos += 20;
                }
            } else if (stageModes[levelIndex] != 3) {
                drawMap(graphics, viewX, viewY);
            }
            if (fadeStarted) {
                graphics.setClip(0, 0, WIDTH, HEIGHT);
                GameBase.drawOverlay(graphics);
            }
            if (showGrid) drawMapGrid(viewX, viewY);
            if (GameState.flashTicks > 0) {
                if (GameState.flashTicks % 4 <= 2) graphics.setColor(0xFFFFFFFF);
                else graphics.setColor(0xFFFF0000);
                graphics.fillRect(0, 0, WIDTH, HEIGHT);
                GameState.flashTicks--;
            } else if (GameState.screenFlash) {
                graphics.setColor(0xFFFFFFFF);
                graphics.fillRect(0, 0, WIDTH, HEIGHT);
            }
            drawActors(force);
            if (flashTimer > 0 && flashing) {
                graphics.setClip(0, 0, WIDTH, HEIGHT);
                GameBase.drawFlashOverlay(graphics, flashColor);
            }
            if (scriptRunner != null && scriptRunner.isActive()) {
                if (scriptRunner.flags[6]) {
                    graphics.setColor(0x000000);
                    graphics.fillRect(0, 0, WIDTH, 35);
                    graphics.fillRect(0, 262, WIDTH, 35);
                }
                if (scriptRunner.counters != null && (scriptRunner.counters[1] == 0 || scriptRunner.counters[1] == 2) && GameState.uiSprites[0] != null) {
                    GameState.uiSprites[0].posX = 120;
                    GameState.uiSprites[0].posY = 237;
                    GameState.uiSprites[0].setFrame(GameBase.animTick);
                    GameState.uiSprites[0].update();
                }
                if (scriptRunner.flags[8] && scriptRunner.counters[3] > 0) {
                    textFont.setMode(3);
                    scriptRunner.counters[3]--;
                    if (scriptRunner.counters[3] <= 0) scriptRunner.counters[3] = 0;
                    // While the counter is above 15 the text is drawn with a size or alpha value
                    // that eases from 180 at 16 down toward 100. For example, at 20 it is
                    // 100+80*5/5 = 180. After that it is drawn normally.
                    if (scriptRunner.counters[3] > 15) textFont.drawTextAlpha(graphics, getText(0, 1089), 120, 148, Graphics.HCENTER | Graphics.VCENTER, 100 + 80 * (scriptRunner.counters[3] - 15) / 5);
                    else textFont.drawText(graphics, getText(0, 1089), 120, 148, Graphics.HCENTER | Graphics.VCENTER, true);
                }
            }
            // The HUD is hidden only while an active scriptRunner has flag 6 set, the same state in
            // which the black cinematic bars above are drawn.
            if ((scriptRunner != null && (!scriptRunner.flags[6] || !scriptRunner.isActive())) || scriptRunner == null) {
                drawHud(force);
                if (!Platform.isDemoMode() && bossActor != null && bossActor.values != null && bossActor.type == 5 && bossActor.values[1] > 0) {
                    sprites[13].drawFrame(graphics, 49, 0, 40, 257, 0, 0, 0);
                    int hpColor = 0x00FF00;
                    // The boss bar turns red once damage (values[2]) exceeds 80% of max HP
                    // (values[1]). Its width is the remaining HP scaled to 148 px. values[1] > 0
                    // is checked first, so the division is safe.
                    if (bossActor.values[2] > (bossActor.values[1] * 80 / 100)) hpColor = 0xFF0000;
                    int barWidth = bossActor.values[1] - bossActor.values[2];
                    graphics.setColor(0xFFFFFF);
                    graphics.drawRect(45, 247, 150, 10);
                    graphics.setColor(hpColor);
                    graphics.fillRect(46, 248, barWidth * 148 / bossActor.values[1], 9);
                }
            }
            if (!force && scriptRunner != null && scriptRunner.isActive() && scriptRunner.flags[2]) drawSoftKeyLabels("", getText(0, 1018));
            if (fadingIn) {
                if (fadeLevel < 0) fadeLevel = 0;
                // Steps fadeLevel toward 255. The last step that would overshoot instead paints
                // the screen black and ends the fade, so fadeLevel never exceeds 255 here.
                if (fadeLevel <= 255 - fadeStep) fadeLevel += fadeStep;
                else { graphics.setColor(0x000000); graphics.fillRect(0, 0, WIDTH, HEIGHT); fadingIn = false; }
            }
            if (fadeOutRunning) {
                if (fadeLevel > 255) fadeLevel = 255;
                if (fadeLevel >= fadeStep) fadeLevel -= fadeStep;
                else fadeOutRunning = false;
            }
            if (GameState.shakeTicks > 0 && GameBase.screenId == 8) {
                int shakeRGB = 0xFF0000;
                borderAlpha -= 10;
                if (borderAlpha <= 0) borderAlpha = 80;
                // borderAlpha cycles 80, 70 and so on down to 10, then back to 80, making the red
                // border pulse. It is converted from a percentage to an ARGB alpha byte; for
                // example, 80 gives 204 in the top byte.
                int alpha = (255 * borderAlpha / 100) << 24;
                GameBase.setTranslucentColor(alpha | shakeRGB);
                GameBase.fillTranslucentRect(graphics, 5, 0, 230, 5);
                GameBase.fillTranslucentRect(graphics, 5, 292, 230, 5);
                GameBase.fillTranslucentRect(graphics, 0, 0, 5, HEIGHT);
                GameBase.fillTranslucentRect(graphics, 235, 0, 5, HEIGHT);
            }

            if (GameBase.screenId != 14) {
                if (letterboxTarget != letterbox) {
                    int moveDelta = letterboxTarget - letterbox;
                    // The letterbox moves 20 px per frame and snaps to the target once within 20,
                    // so it never overshoots.
                    if (moveDelta > -20 && moveDelta < 20) letterbox = letterboxTarget;
                    else if (moveDelta > 0) letterbox += 20;
                    else letterbox -= 20;
                }
                graphics.setClip(0, 0, WIDTH, HEIGHT);
                if (letterbox > 0) {
                    graphics.setColor(0x000000);
                    graphics.fillRect(0, 0, WIDTH, letterbox);
                    graphics.fillRect(0, HEIGHT - letterbox, WIDTH, letterbox);
                }
            }
            if (GameState.bannerState > 0) {
                if (GameState.bannerState == GameState.bannerShown) {
                    GameState.bannerTimer += GameState.bannerStep;
                    if (GameState.bannerTimer >= GameState.bannerLimit) GameState.bannerState = GameState.bannerHidden;
                } else if (GameState.bannerState == GameState.bannerHidden) {
                    GameState.bannerTimer -= GameState.bannerStep;
                    // Returning here skips the bar, HUD and banner text for this frame once the
                    // banner has fully retracted.
                    if (GameState.bannerTimer <= 20) { GameState.bannerState = 0; return; }
                }
                dialogFont.setMode(0);
                short[] bannerLines = dialogFont.wrapText(GameState.bannerText, 192);
                dialogFont.drawLines(graphics, GameState.bannerText, bannerLines, 120, 50, 0, 4, 17, -1);
            }
        } catch (Exception e) {}
    }

    public static void countStat(int index) {
        stats[index]++;
    }

    private static void resetStats() {
        levelTicks = 0L;
        for (int i = 0; i < 6; i++) stats[i] = 0;
        collected = 0;
    }

    private static void drawScoreScreen() {
        if (GameBase.tick == 1) {
            freeLevelMemory();
            resetTiles();
            // The best value for each level is stored as a short at 51 + 2*levelIndex in saveData.
            // It is updated only once the panel has opened (tick 1), before the rows
            // start counting.
            short savedBest = readShort(saveData, 51 + (levelIndex << 1));
            if (stats[5] > savedBest) {
                putShort(saveData, 51 + (levelIndex << 1), (short) stats[5]);
            }
        }

        backdropDirty = true;
        drawBackdrop();

        // The panel is centred in the 185 px region below y 90, and frameHeight grows with
        // panelHeight so the panel opens downward.
        int panelY = 90 + (185 - frameHeight) / 2;
        int clipY = panelY - 6;
        graphics.setClip(4, clipY, 232, frameHeight);
        drawFrame(4, clipY, 232, frameHeight);

        graphics.setColor(0x8F8F8F);
        graphics.fillRect(10, panelY + 25, 220, panelHeight);

        uiBank[2].paintFrame(graphics, 38, 120, panelY, 0, 0, 0);
        textFont.setMode(0);
        textFont.drawText(
            graphics,
            getText(0, 1058),
            120,
            panelY + 6,
            Graphics.HCENTER | Graphics.TOP,
            true
        );

        // The panel first grows open, then the rows appear one by one
        if (panelHeight < 148) {
            panelHeight += 10;
            frameHeight = 37 + panelHeight;
            if (panelHeight >= 148) {
                panelHeight = 148;
                frameHeight = 37 + panelHeight;
                GameBase.tick = 1;
            }
            return;
        }
        textFont.setMode(1);
        for (int i = 0; i < 5; i++) {
            // tick reveals one row per two steps. Row i appears once progress is above
            // 2*i, and its value is added to the subtotal at the same step, so a partly revealed
            // screen shows a partial total.
            if (GameBase.tick > i * 2) {
                textFont.drawText(
                    graphics,
                    getText(0, i + 1038),
                    15,
                    122 + i * 20,
                    Graphics.LEFT | Graphics.TOP,
                    true
                );
            }
        }

        int subtotal = 0;
        int killCount = stats[0];
        if (levelIndex == 7) {
            subtotal = 3000;
        } else if (levelIndex >= 8) {
            subtotal = 5000;
        }

        if (GameBase.tick > 0) {
            textFont.drawText(
                graphics,
                new StringBuffer().append("").append(killCount).toString(),
                225,
                122,
                Graphics.RIGHT | Graphics.TOP,
                true
            );
            // Points per kill and per item depend on difficulty, so difficulty must stay within 0
            // to 2.
            subtotal += killCount * killPoints[difficulty];
        }
        if (GameBase.tick > 2) {
            int itemCount = stats[3];
            textFont.drawText(
                graphics,
                new StringBuffer().append("").append(itemCount).toString(),
                225,
                142,
                Graphics.RIGHT | Graphics.TOP,
                true
            );
            subtotal += itemCount * itemPoints[difficulty];
        }
        if (GameBase.tick > 4) {
            int retryCount = stats[1];
            textFont.drawText(
                graphics,
                new StringBuffer().append("").append(retryCount).toString(),
                225,
                162,
                Graphics.RIGHT | Graphics.TOP,
                true
            );
            // At most four penalties count, so this row costs at most 1200 points.
            if (retryCount > 4) retryCount = 4;
            subtotal -= retryCount * 300;
        }
        if (GameBase.tick > 6) {
            int resultMetricValue;
            if (stageModes[levelIndex] == 3) {
                if (stats[4] < 0) {
                    stats[4] = 0;
                }
                resultMetricValue = stats[4];
            } else {
                if (stats[5] < 0) {
                    stats[5] = 0;
                }
                resultMetricValue = stats[5];
            }
            textFont.drawText(
                graphics,
                formatThousands(resultMetricValue),
                225,
                182,
                Graphics.RIGHT | Graphics.TOP,
                true
            );
            subtotal += resultMetricValue * 30;
        }
        if (GameBase.tick > 8) {
            // The clock runs at 16 ticks per second. For example, 3200 ticks is 200 s, shown as
            // 3:20, which is 20 s over the limit and costs 40 points.
            int elapsedSeconds = (int) (levelTicks / 16);

            String clearTimeText = new StringBuffer().append(elapsedSeconds / 60).append(":").toString();
            int secondsRemainder = elapsedSeconds % 60;
            if (secondsRemainder < 0) secondsRemainder = -secondsRemainder;
            if (secondsRemainder < 10) clearTimeText = new StringBuffer().append(clearTimeText).append("0").toString();
            textFont.drawText(graphics, new StringBuffer().append(clearTimeText).append(secondsRemainder).toString(), 226, 202, Graphics.RIGHT | Graphics.TOP, true);

            // Time over three minutes costs points, capped at 1000
            if (elapsedSeconds > 180) {
                int overBySeconds = elapsedSeconds - 180;
                int overPenalty = overBySeconds << 1;
                if (overPenalty > 1000) overPenalty = 1000;
                subtotal -= overPenalty;
            }
        }
        // The total is floored at zero before it is shown or saved.
        if (subtotal < 0) {
            subtotal = 0;
        }
        if (GameBase.tick > 10) {
            textFont.drawText(
                graphics,
                getText(0, 1043),
                15,
                242,
                Graphics.LEFT | Graphics.TOP,
                true
            );
            textFont.drawText(
                graphics,
                formatThousands(subtotal),
                225,
                242,
                Graphics.RIGHT | Graphics.TOP,
                true
            );
        }

        if (levelIndex < 8) {
            drawSoftKeyLabels(getText(0, 1016), getText(0, 1060));
        } else {
            drawSoftKeyLabels(getText(0, 1016), "");
        }
        if (isKeyPressed(458784)) {
            playTrack(25, 1);
            // The first confirm press only skips the animation to the last row. A second press
            // saves the result and leaves the screen.
            if (GameBase.tick <= 10) {
                GameBase.tick = 10;
                return;
            }
            // High scores are stored per difficulty in 18-byte blocks of shorts, one short per
            // level, starting at offset 81. A subtotal above 32767 wraps when cast to short.
            if (subtotal > readShort(saveData, 81 + difficulty * 18 + (levelIndex << 1))) {
                putShort(saveData, 81 + difficulty * 18 + (levelIndex << 1), (short) subtotal);
            }
            savedMaxHealth = maxHealth;
            savedEarnedHealth = earnedHealth;
            savedGold = gold;
            savedCollected = collected;
            putShort(saveData, 31, (short) collected);
            putByte(saveData, 8, difficulty);
            putShort(saveData, 43, maxHealth);
            putShort(saveData, 45, earnedHealth);
            putShort(saveData, 47, (short) gold);
            putShort(saveData, 35, (short) 0);

            if (isKeyPressed(327712)) {
                if (levelIndex < 8) {
                    levelIndex++;
                    // Byte 14 records the furthest level reached, and it only ever rises here.
                    // Finishing the last level resets it to 0.
                    if (saveData[14] < levelIndex) {
                        putByte(saveData, 14, levelIndex);
                    }
                    if (levelUnlocked[levelIndex]) changeState(9);
                    else changeState(2);
                } else {
                    levelIndex = 0;
                    putByte(saveData, 14, levelIndex);
                    selectedIndex = 0;
                    freeLevelMemory();
                    letterbox = 0;
                    changeState(24);
                }
            } else if (isKeyPressed(131072) && levelIndex < 8) {
                levelIndex++;
                if (saveData[14] < levelIndex) {
                    putByte(saveData, 14, levelIndex);
                }
                changeState(2);
            }

            persistState(true);
            if (GameBase.screenId == 2) initMenu(0);
        }
    }

    private static String formatThousands(int value) {
        StringBuffer buffer = new StringBuffer(Integer.toString(value));
        int pos = buffer.length() - 3;
        // Separates thousands with spaces, for example 1234567 becomes "1 234 567". Four-digit
        // numbers are left unspaced, so 1234 stays "1234". A minus sign counts as a digit when
        // positions are counted.
        while (pos > 0 && buffer.length() != 4) {
            buffer.insert(pos, ' ');
            pos -= 3;
        }
        return new String(buffer);
    }

    private static boolean canPause() {
        boolean cinematic = scriptRunner != null && scriptRunner.flags != null && scriptRunner.flags[6];
        // The field is clear only when no active boss or cinematic flag is set on the player and
        // the letterbox is fully retracted.
        return (cinematic || letterbox != 0) ? false : true;
    }

    private static void drawHud(boolean skipSlotPicker) {
        graphics.setClip(0, 0, WIDTH, 40);
        sprites[13].drawFrame(graphics, 43, 0, 0, 0, 0, 0, 0);
        if (maxHealth == 0) {
            maxHealth = 40;
        }

        if (levelIndex == 8) {
            maxHealth = 100;
        }

        if (checkpoint.action == 14) {
            checkpoint.animate();
            if (checkpoint.frameIndex == 1 && checkpoint.frameTick == 0) {
                playTrack(28, 1);
            }

            if (checkpoint.isAnimationDone()) {
                // Each finished checkpoint animation raises max health by 20, capped at 100.
                // earnedHealth only grows while below the cap.
                maxHealth += 20;
                if (maxHealth > 100) {
                    maxHealth = 100;
                } else {
                    earnedHealth += 20;
                }

                GameConstants.setMaxHealth(maxHealth);
                checkpoint.setAction(13);
            }
        }

        GameConstants.clampHealth(maxHealth);
        sprites[13].drawFrame(graphics, 12, 0, 2, 2, 0, 0, 0);
        int heartX = 33;
        graphics.setColor(16777215);

        // One heart per 20 points of max health. The part-filled heart's bar is scaled to 18
        // pixels, so 10 points left in a heart draws 9 pixels.
        for (int hp = 0; hp < maxHealth; hp += 20) {
            sprites[13].drawFrame(graphics, 13, 0, heartX, 2, 0, 0, 0);
            if (GameConstants.vitals[1] > hp) {
                if (GameConstants.vitals[1] - hp < 20) {
                    graphics.fillRect(heartX, 14, (18 * (GameConstants.vitals[1] - hp)) / 20, 3);
                } else {
                    graphics.fillRect(heartX, 14, 18, 3);
                }
            }

            heartX += 21;
        }

        graphics.setClip(0, 0, WIDTH, HEIGHT);
        if (stageModes[levelIndex] == 3 && bonusMeter > 0) {
            if (bonusTimer > 30) {
                --bonusTimer;
            } else if (bonusTimer >= 0 && --bonusTimer < 0) {
                bonusMeter = bonusTimer;
                bonusTimer = 0;
                return;
            }

            // Pending bonus is added at most 3 points per frame, so the meter rises gradually.
            if (bonusAdd > 0) {
                if (bonusAdd < 3) {
                    bonusMeter += bonusAdd;
                    bonusAdd = 0;
                } else {
                    bonusMeter += 3;
                    bonusAdd -= 3;
                }
            }

            int slide = 0;
            if (bonusTimer >= 0 && bonusTimer <= 30) {
                slide = 30 - bonusTimer;
            }

            sprites[17].drawFrame(graphics, 8, GameBase.animTick % sprites[17].frameCount(8), 180, 15, 0, 0, 0);
            dialogFont.setMode(0);
            if (stats[4] < 0) {
                stats[4] = 0;
            }

            dialogFont.drawText(graphics, "" + stats[4] + "/" + maxScore, 192, 5, 20, true);
            int meter = bonusMeter;
            if (bonusMeter >= 100) {
                meter = 100;
            }

            if (bonusMeter < 25) {
                sprites[13].drawFrame(graphics, 48, GameBase.animTick % sprites[13].frameCount(48), 20 - slide, 220, 0, 0, 0);
            } else {
                sprites[13].drawFrame(graphics, 44, 0, 20 - slide, 220, 0, 0, 0);
            }

            // The marker slides from y 220 at an empty meter to y 104 at 100. For example, a meter
            // of 50 gives y 162. The meter is capped at 100 for this purpose.
            sprites[13].drawFrame(graphics, 45, 0, 10 - slide, 104 + 116 * (100 - meter) / 100, 0, 0, 0);
        } else if (GameBase.screenId == 8 && focusActor != null && focusActor.status != 9) {
            graphics.setColor(-1);
            graphics.drawRect(40, 277, 140, 5);
            if (focusActor.meter < 100) {
                graphics.setColor(GameBase.animTick % 2 == 0 ? 16711680 : 16777215);
                // The meter is on a 0..1000 scale mapped to 139 pixels. Below 100 it flashes red,
                // below 500 it is yellow, and otherwise green.
                graphics.fillRect(41, 278, (focusActor.meter * 139) / 1000, 4);
            } else if (focusActor.meter < 500) {
                graphics.setColor(16776960);
                graphics.fillRect(41, 278, (focusActor.meter * 139) / 1000, 4);
            } else {
                graphics.setColor(65280);
                graphics.fillRect(41, 278, (focusActor.meter * 139) / 1000, 4);
            }
        } else if (stageModes[levelIndex] != 3 && sprites[56] != null && levelIndex < 8) {
            if (collected < 0) {
                collected = 0;
            }

            if (collected > 32767) {
                collected = 32767;
            }

            dialogFont.setMode(0);
            int level = 0;
            // Idle thresholds 200/500/900 set max health to 60/80/100. Below the first threshold
            // it drops back to 40. Each change waits for the checkpoint animation to finish.
            if (collected >= collectThresholds[2]) {
                level = 3;
                if (maxHealth != 100 && checkpoint.isAnimationDone()) {
                    maxHealth = 100;
                    GameConstants.setMaxHealth(100);
                }
            } else if (collected >= collectThresholds[1]) {
                level = 2;
                if (maxHealth != 80 && checkpoint.isAnimationDone()) {
                    maxHealth = 80;
                    GameConstants.setMaxHealth(80);
                }
            } else if (collected >= collectThresholds[0]) {
                level = 1;
                if (maxHealth != 60 && checkpoint.isAnimationDone()) {
                    maxHealth = 60;
                    GameConstants.setMaxHealth(60);
                }
            } else if (maxHealth > 40) {
                maxHealth = 40;
                GameConstants.setMaxHealth(40);
            }

            String label;
            switch (level) {
                case 0:
                    // Each case forces collected back into its level's range, then shows progress
                    // within that range. For example, 650 at level 2 reads "150/400".
                    if (collected >= collectThresholds[0] || collected < 0) {
                        collected = 0;
                    }

                    label = "" + collected + "/" + collectThresholds[0];
                    break;
                case 1:
                    if (collected < collectThresholds[0]) {
                        collected = collectThresholds[0];
                    } else if (collected >= collectThresholds[1]) {
                        collected = collectThresholds[0];
                    }

                    label = "" + (collected - collectThresholds[0]) + "/" + (collectThresholds[1] - collectThresholds[0]);
                    break;
                case 2:
                    if (collected < collectThresholds[1]) {
                        collected = collectThresholds[1];
                    } else if (collected >= collectThresholds[2]) {
                        collected = collectThresholds[1];
                    }

                    label = "" + (collected - collectThresholds[1]) + "/" + (collectThresholds[2] - collectThresholds[1]);
                    break;
                default:
                    if (collected < collectThresholds[2]) {
                        collected = collectThresholds[2];
                    }

                    label = "" + (collected - collectThresholds[2]);
            }

            dialogFont.drawText(graphics, label, 238, 4, 24, true);
            sprites[56].drawFrame(graphics, 0, GameBase.animTick % sprites[56].frameCount(0), 238 - Sprite.textWidth - 10, 10, 0, 0, 0);
        }

        if (!player.isBusy() && GameState.trackedEnemy != null && GameState.trackedEnemy.hp > 0) {
            int enemyMaxHealth = 20;
            // Enemy kinds 73 and 11 use an 80-point bar, and all others use 20. The bar is 40
            // pixels wide and sits 60 pixels above the enemy.
            if (GameState.trackedEnemy.type == 73) {
                enemyMaxHealth = 80;
            } else if (GameState.trackedEnemy.type == 11) {
                enemyMaxHealth = 80;
            }

            graphics.setColor(16777215);
            graphics.drawRect(GameState.trackedEnemy.posX - viewX, GameState.trackedEnemy.posY - viewY - 60, 42, 5);
            graphics.setColor(16711680);
            graphics.fillRect(GameState.trackedEnemy.posX - viewX + 1, GameState.trackedEnemy.posY - viewY - 60 + 1, (GameState.trackedEnemy.hp * 40) / enemyMaxHealth, 4);
        }

        if (!skipSlotPicker && stageModes[levelIndex] != 3 && (scriptRunner == null || scriptRunner != null && (player.stateFlags & 512) != 0) && (GameBase.screenId == 21 && dialogMode == 8 || GameBase.screenId == 8) && slotCount > 1) {
            drawSlotPicker();
        }

        int time = 0;
        // timerPanel states: 1 slides the panel in by 10 per frame up to x 20, 2 holds it, 3
        // slides it out by 20 per frame to x -40, then the timer is reset to 0. countdownElapsed is
        // reset at both ends.
        if (timerPanel == 1) {
            timerPanelX += 10;
            if (timerPanelX > 20) {
                timerPanelX = 20;
                timerPanel = 2;
                countdownElapsed = 0;
            }

            // The countdown starts from countdownSeconds seconds, expressed in milliseconds.
            time = countdownSeconds * 1000;
        } else if (timerPanel == 3) {
            timerPanelX -= 20;
            if (timerPanelX < -40) {
                timerPanelX = -40;
                timerPanel = 0;
                countdownElapsed = 0;
            }

            time = countdownSeconds * 1000 - countdownElapsed;
            if (time < 0) {
                time = 0;
            }
        } else if (timerPanel == 2) {
            time = countdownSeconds * 1000 - countdownElapsed;
            if (time < 0) {
                time = 0;
            }
        }

        if (timerPanel >= 1) {
            int millis = time % 1000;
            int totalSeconds = time / 1000;
            int minutes = totalSeconds / 60;
            int seconds = totalSeconds % 60;
            // Hundredths are shown by dividing milliseconds by 10. For example, 75 340 ms shows
            // 01:15:34.
            String clock = "" + pad2(minutes) + ":" + pad2(seconds) + ":" + pad2(millis / 10);
            dialogFont.setMode(0);
            dialogFont.drawText(graphics, getText(0, 1076), timerPanelX, 30, 0, true);
            dialogFont.drawText(graphics, clock, timerPanelX, 50, 0, true);
        }

        if (levelName != null && messageTimer != 0) {
            graphics.setColor(0);
            graphics.fillRect(0, 257, WIDTH, 40);
            drawWrappedText(textFont, 0, levelName, 120, 259, WIDTH, HEIGHT, 0, 17);
            if (messageTimer > 0) {
                --messageTimer;
            }

            // A negative messageTimer is never decremented, so the banner stays until levelName is
            // cleared elsewhere.
            if (messageTimer == 0) {
                levelName = null;
            }
        }

        if (GameConstants.attachedObject != null && (player.action == 303 || player.action == 295) && sprites[11] != null) {
            if (player.action == 295) {
                sprites[11].drawFrame(graphics, 29, player.effectFrame, player.effectX - viewX, player.effectY - viewY, 0, 0, 0);
            } else {
                sprites[11].drawFrame(graphics, 41, player.effectFrame, player.effectX - viewX, player.effectY - viewY, 0, 0, 0);
            }
        }
    }

    private static String pad2(int value) {
        String text = Integer.toString(value);
        // Pads single digits only. Negative values also get a leading zero.
        if (value < 10) {
            text = "0" + text;
        }

        return text;
    }


    private static void drawTopMap(int startCol, int startRow, int endCol, int endRow) {
        int cellX;
        for (int row = startRow; row <= endRow; ++row) {
            int cellY = row % 16;
            int mapRow;
            // Mode 3 starts at currentBand -1 (resetCamera); its first drawn row enters band 0.
            if (stageModes[levelIndex] != 3) {
                mapRow = row;
            } else {
                // Crossing above the current band advances to the next band, or jumps back to
                // groupBand. In that case pendingBands counts how many bands were skipped over.
                if (row < bandTop) {
                    lastBand = currentBand;
                    if (groupBand >= 0 && groupBand <= currentBand) {
                        pendingBands += currentBand - groupBand + 1;
                        currentBand = groupBand;
                    } else {
                        ++currentBand;
                    }

                    bandTop -= 20;
                }

                if (row >= bandTop && row < bandTop + 20) {
                    // Rows are taken from 20-row bands counted up from the bottom of the map. With
                    // topMapHeight 100 and currentBand 1, band rows come from map rows 60..79. Rows
                    // outside the current band use the previous one, lastBand.
                    mapRow = row % 20 + (topMapHeight / 20 - 1 - currentBand) * 20;
                } else {
                    mapRow = row % 20 + (topMapHeight / 20 - 1 - lastBand) * 20;
                }

                // Keep the source row inside the first band when the band index runs past the top
                // of the map.
                if (mapRow < 0 && (mapRow %= 20) < 0) {
                    mapRow += 20;
                }
            }

            for (int col = startCol; col <= endCol; ++col) {
                cellX = col % 13;
                if (stageModes[levelIndex] == 3) {
                    if (cellY < 0) {
                        cellY += 16;
                    }

                    // In mode-3 stages the screen grid is a 13x16 ring buffer of map indices.
                    // drawMap reads it back instead of computing map indices from the scroll
                    // position.
                    gridCells[cellX][cellY] = col + mapRow * topMapWidth;
                }

                int tile = col + mapRow * topMapWidth;
                int pixelY = cellY * 20;
                int pixelX = cellX * 20;

                if ((topMapTiles[tile] & 255) != 255) {
                    curTileId = topMapTiles[tile] & 255;
                    // two flip bits per tile, four tiles packed in a byte
                    curTileFlags = topMapFlags[tile >> 2] & 255;
                    // The first tile in a byte sits in the top two bits. For tile & 3 == 0 the
                    // shift is 6, and for 3 it is 0. Example: tile 5 reads byte 1 shifted right by
                    // 4.
                    curTileFlags >>= 3 - (tile & 3) << 1;
                    curTileFlags &= 3;


                    curTileFrame = topTileset.frameCount(curTileId);
                    // A sheet that reports frames draws frame 0. A zero or negative count is
                    // stepped one further down and passed on as the frame index.
                    if (curTileFrame > 0) {
                        curTileFrame = 0;
                    } else {
                        --curTileFrame;
                    }


                    flipOffsetX = 0;
                    flipOffsetY = 0;
                    if ((curTileFlags & 1) != 0) {
                        // A flipped frame is drawn from its far edge, so the anchor moves by one
                        // 20-pixel cell to keep the tile inside its grid square.
                        flipOffsetX = 20;
                    }

                    if ((curTileFlags & 2) != 0) {
                        flipOffsetY = 20;
                    }

                    topTileset.drawFrame(backGraphics, curTileId, curTileFrame, pixelX + flipOffsetX, pixelY + flipOffsetY, curTileFlags, 0, 0);
                }
            }
        }

    }

    private static void drawMap(Graphics target, int scrollX, int scrollY) {
        // Integer division truncates toward zero, so a negative scroll is pushed one more tile
        // down before dividing to get the correct first row. It is restored afterwards for the
        // pixel offsets.
        if (scrollY < 0) {
            scrollY -= 20;
        }

        int firstCol = scrollX / 20;
        int firstRow = scrollY / 20;
        int lastCol = (scrollX + WIDTH - 1) / 20;
        int lastRow = (scrollY + HEIGHT - 1) / 20;
        target.setClip(0, 0, WIDTH, HEIGHT);
        if (scrollY < 0) {
            scrollY += 20;
        }

        int x = firstCol * 20 - scrollX;
        for (int col = firstCol; col <= lastCol; ++col) {
            int y = firstRow * 20 - scrollY;

            for (int row = firstRow; row <= lastRow; ++row) {
                if (stageModes[levelIndex] == 3) {
                    int cellY = row % 16;
                    // Java's % keeps the sign of a negative row, so it is wrapped back into 0..15.
                    if (cellY < 0) {
                        cellY += 16;
                    }

                    drawBottomTile(target, x, y, gridCells[col % 13][cellY]);
                } else if (stageModes[levelIndex] != 2) {
                    drawBottomTile(target, x, y, col + row * mapWidth);
                }

                y += 20;
            }

            x += 20;
        }

    }

    private static void drawMapGrid(int scrollX, int scrollY) {
        int firstCol = scrollX / 20;
        int firstRow = scrollY / 20;
        int lastCol = (scrollX + WIDTH - 1) / 20;
        int lastRow = (scrollY + HEIGHT - 1) / 20;
        setClipRect(0, 0, WIDTH, HEIGHT);

        int col;
        int y;
        for (col = firstCol; col <= lastCol; ++col) {
            y = firstRow * 20 - scrollY;

            for (int row = firstRow; row <= lastRow; ++row) {
                // Cells past the end of the colour map are skipped. The row step y is then not
                // advanced, so remaining cells of that column are not drawn.
                if (col + row * mapWidth < collisionMap.length) {
                    byte colorIndex;
                    if ((colorIndex = collisionMap[col + row * mapWidth]) != 0) {
                        graphics.setColor(paletteColors[colorIndex]);
                        graphics.drawRect(col * 20 - scrollX, y, 19, 19);
                    }

                    y += 20;
                }
            }
        }

    }

    private static void drawTileImage(int srcX, int srcY, int width, int height, int destX, int destY) {
        // The clip limits the full back buffer draw to the width × height rectangle at the
        // destination, copying the region that starts at srcX, srcY.
        setClipRect(destX, destY, width, height);
        graphics.drawImage(backBuffer, destX - srcX, destY - srcY, 0);
    }

    private static void drawBottomTile(Graphics target, int x, int y, int tile) {

        if (tile >= 0 && tile < bottomMapTiles.length) {

            if ((bottomMapTiles[tile] & 255) != 255) {
                curTileId = bottomMapTiles[tile] & 255;
                // two flip bits per tile, four tiles packed in a byte
                curTileFlags = bottomMapFlags[tile >> 2] & 255;
                // Same packing as the top map: shift is (3 - tile%4)*2, so the first of four tiles
                // occupies bits 7..6 of bottomMapFlags[tile >> 2].
                curTileFlags >>= 3 - (tile & 3) << 1;
                curTileFlags &= 3;
                curTileFrame = bottomTileset.frameCount(curTileId);
                if (curTileFrame > 0) {
                    curTileFrame = 0;
                } else {
                    --curTileFrame;
                }

                flipOffsetX = 0;
                flipOffsetY = 0;
                if ((curTileFlags & 1) != 0) {
                    flipOffsetX = 20;
                }

                if ((curTileFlags & 2) != 0) {
                    flipOffsetY = 20;
                }

                bottomTileset.drawFrame(target, curTileId, curTileFrame, x + flipOffsetX, y + flipOffsetY, curTileFlags, 0, 0);
            }
        }
    }

    public static void addActor(GameState actor) {
        actor.slot = -98;
        if (freeCount > 0) {
            // Reuse a freed slot before growing the list. entityCount never shrinks, so holes left
            // by removeActor are refilled first.
            actors[freeSlots[--freeCount]] = actor;
        } else {
            // Once all maxEntities slots are in use and none are free, the actor is silently not
            // added.
            if (entityCount >= maxEntities) {
                return;
            }

            actors[entityCount++] = actor;
        }

    }

    public static void removeActor(GameState actor) {
        if (actor == null) {
            return;
        }

        if (boundsActor == actor) {
            GameScreen.clearBounds();
        }

        // Only the first matching entry is removed. An actor added twice leaves its second entry
        // in place.
        for (int index = 0; index < entityCount; ++index) {
            if (actors[index] == actor) {
                // Actors added through addActor carry -98, so they have no actorSlots entry to
                // mark.
                if (actor.slot != -98) {
                    actorSlots[actor.slot] = -99;
                }

                actors[index].release();
                actors[index] = null;
                // Push the vacated index so addActor refills it. Nulling the entry first keeps
                // scans over entityCount from seeing a released actor.
                freeSlots[freeCount++] = index;
                return;
            }
        }

    }

    public static GameState findActorById(int id) {
        if (player != null && player.id == id) {
            return player;
        } else {
            for (int index = 0; index < entityCount; ++index) {
                if (actors[index] != null && actors[index].id == id) {
                    return actors[index];
                }
            }

            return null;
        }
    }

    // 21 bytes per saved actor
    public static void saveActor(GameState actor, int slot) {
        putShort(entityData, slot * 21, (short) actor.action);
        // Layout of the 21-byte record: 0 action, 2 frameIndex, 4 posX, 6 posY (each a short), 8
        // stateData, 12 flags, 16 enabled, 17 extraData. Slot n starts at n*21, so slot 3 spans
        // bytes 63..83. The short casts truncate values beyond 16 bits.
        putShort(entityData, slot * 21 + 2, (short) actor.frameIndex);
        putShort(entityData, slot * 21 + 4, (short) actor.posX);
        putShort(entityData, slot * 21 + 6, (short) actor.posY);
        putInt(entityData, slot * 21 + 8, actor.stateData);
        putInt(entityData, slot * 21 + 12, actor.stateFlags);
        putByte(entityData, slot * 21 + 16, actor.enabled ? 1 : 0);
        putInt(entityData, slot * 21 + 17, actor.extraData);
    }

    /**
     * Builds every entity from levelScript, a sequence of records each holding a slot count and
     * then that many 16-bit slots. With restore set, each persistable entity's fields are
     * overwritten from entityData; otherwise its initial state is written there.
     */
    private static void parseEntities(boolean restore) {
        try {
            short[] slots = new short[25];
            int scriptPos = 0;
            // The registry is rebuilt at the end of parsing, so lookups made during parsing must
            // not depend on it.
            GameState.clearRegistry();

            if (!restore) {
                for (int i = 0; i < maxEntities; i++) {
                    actorSlots[i] = 0;
                }
            }

            int entityCnt = 0;
            while (scriptPos < levelScript.length) {
                int slotNum = levelScript[scriptPos++];
                for (int i = 0; i < slotNum; i++) {
                    // Each slot is a 16-bit little-endian value: the low byte is masked to 0..255,
                    // the high byte keeps its sign, so for example bytes 0x34, 0xFF give 0xFF34
                    // read as -204. At most 25 slots fit, so a record with a count above 25 throws
                    // and ends parsing.
                    slots[i] = (short) ((levelScript[scriptPos++] & 0xFF) + (levelScript[scriptPos++] << 8));
                }
                GameState entity;
                // Slot 0 holds the record type. Types 0 and 25 build the player class, and type 55
                // is an event that goes to EventTable and never becomes an actor.
                if (slots[0] == 0 || slots[0] == 25) {
                    entity = new GameConstants(slots);
                } else if (slots[0] == 55) {
                    EventTable.add(slots);
                    continue;
                } else {
                    entity = new GameState(slots);
                }
                // Types 0, 25 and 70 take no save record, so entityCnt counts only the persistable
                // entities. Changing this set shifts every record offset in entityData.
                if (entity.type != 0 && entity.type != 25 && entity.type != 70) {
                    entity.index = entityCnt++;

                    // The 21-byte record layout: state (0), frameIndex (2), x (4), y (6), flags
                    // (8), stateFlags (12), active byte (16), counter (17). The write in
                    // saveActor and the reads here must agree on it.
                    if (restore) {
                        // A saved record whose first byte is -99 marks an entity that is not
                        // restored. The entity is skipped entirely, so it is never initialised or
                        // added to the actor list.
                        if (entityData[(entityCnt - 1) * 21] == -99) {
                            continue;
                        }
                        // Type 60 with params[4] equal to 2 keeps the values from the script
                        // instead of the saved ones. It still counts toward the index, so later
                        // records stay aligned.
                        if (entity.type != 60 || entity.params[4] != 2) {
                            int readIdx = entityCnt - 1;
                            entity.action = readShort(entityData, readIdx * 21);

                            if(entity.type == 27 && entity.action == 5){
                                entity.action=4;
                            }

                            entity.frameIndex = readShort(entityData, readIdx * 21 + 2);
                            entity.posX = readShort(entityData, readIdx * 21 + 4);
                            entity.posY = readShort(entityData, readIdx * 21 + 6);
                            entity.stateData = readInt(entityData, readIdx * 21 + 8);
                            entity.stateFlags = readInt(entityData, readIdx * 21 + 12);
                            entity.enabled = entityData[readIdx * 21 + 16] == 1;
                            entity.extraData = readInt(entityData, readIdx * 21 + 17);
                            if (entity.type == 11 && (entity.stateFlags & 0x20) == 0 && entity.params != null && (entity.params[5] > 0 || entity.params[6] > 0)) {
                                entity.action = 3;
                                entity.frameIndex = 0;
                            }
                            if (entity.type == 69 || entity.type == 11 || entity.type == 73) {
                                entity.restoreState();
                            }
                        }
                    } else {
                        saveActor(entity, entityCnt - 1);
                    }
                }
                entity.init(slots);
                if (entity.type != 0 && entity.type != 25) {
                    addActor(entity);
                    // addActor appends at entityCount - 1. The actor's index is reset to its
                    // save-record number, so the two numberings stay linked.
                    actors[entityCount - 1].index = entityCnt - 1;
                } else if (player == null) {
                    player = (GameConstants) entity;
                }
            }
            clearInputState();
            GameState.buildRegistry();
        } catch (Exception ex) {}
    }

    // ═══════════════════════════════════════════
    // Level Unloading
    // ═══════════════════════════════════════════

    private static void unloadLevel() {
        for (int i = 0; i < entityCount; i++) {
            if (actors[i] != null) {
                actors[i].release();
                actors[i] = null;
            }
        }
        entityCount = 0;
        freeCount = 0;
        player = null;
        clearBounds();
        levelName = null;
    }

    // ═══════════════════════════════════════════
    // Progressive Level Loading
    // ═══════════════════════════════════════════

    private static boolean buildLoadStep(int step) {
        try {
            GameState.dirty = true;
            sprites[18] = null;
            sprites[19] = null;
            sprites[20] = null;
            if (uiBank[0] != null) {
                uiBank[0] = null;
            }
            switch (step) {
            case 1:
                savedCollected = readShort(saveData, 31);
                savedMaxHealth = (byte) readShort(saveData, 43);
                if (savedMaxHealth <= 0) {
                    savedMaxHealth = 40;
                }
                collected = savedCollected;
                maxHealth = savedMaxHealth;
                if (previousState != 19) {
                    loadStringTables(1 + levelIndex);
                }
                return false;
            case 2:
                if (backBuffer == null) {
                    backBuffer = Image.createImage(260, 320);
                    if (stageModes[levelIndex] == 3) {
                        gridCells = new int[13][16];
                    }
                }
                if (backGraphics == null) {
                    backGraphics = backBuffer.getGraphics();
                }
                fullRedraw = true;
                return false;
            case 3:
                loadLevelAssets(levelIndex);
                return false;
            default:
                // Steps 4 to 7 load and prepare the tilesets. The pack "/14" opened in sub-step 0
                // is closed in sub-step 1, so these steps must run in order.
                if (step < 8) {
                    int sub = step - 4;
                    if (stageModes[levelIndex] == 2) {
                        switch (sub) {
                        case 0:
                            GameBase.openPack("/14");
                            bottomTileset = loadSprite(levelTilesets[levelIndex << 2]);
                            topTileset = loadSprite(levelTilesets[(levelIndex << 2) + 1]);
                            fullRedraw = true;
                            GameBase.closePack();
                            bottomTileset.setFrame(0);
                            bottomTileset.prepareRegion(0, 0, -1, -1);
                            topTileset.setFrame(0);
                            topTileset.prepareRegion(0, 0, -1, -1);
                            topTileset.commit();
                            break;
                        default:
                            break;
                        }
                    } else {
                        switch (sub) {
                        case 0:
                            GameBase.openPack("/14");
                            // Mode 3 returns here with the pack still open. Sub-step 1 then loads
                            // topTileset and closes it.
                            if (stageModes[levelIndex] == 3) {
                                return false;
                            }
                            bottomTileset = loadSprite(levelTilesets[levelIndex << 2]);
                            if (stageModes[levelIndex] == 4) {
                                // Tile code entries come in groups of 4 per level: base,
                                // topTileset, alternate. An alternate code equal to the base code
                                // means no separate alternate set is loaded.
                                if (levelTilesets[(levelIndex << 2) + 2] != levelTilesets[levelIndex << 2]) {
                                    altTileSet = loadSprite(levelTilesets[(levelIndex << 2) + 2]);
                                } else {
                                    altTileSet = null;
                                }
                            }
                            break;
                        case 1:
                            topTileset = loadSprite(levelTilesets[(levelIndex << 2) + 1]);
                            fullRedraw = true;
                            GameBase.closePack();
                            break;
                        case 2:
                            if (stageModes[levelIndex] == 3) {
                                return false;
                            }
                            bottomTileset.setFrame(0);
                            bottomTileset.prepareRegion(0, 0, -1, -1);
                            bottomTileset.commit();
                            if (stageModes[levelIndex] == 4 && altTileSet != null) {
                                altTileSet.setFrame(0);
                                altTileSet.prepareRegion(0, 0, -1, -1);
                                altTileSet.commit();
                            }
                            break;
                        case 3:
                            topTileset.setFrame(0);
                            topTileset.prepareRegion(0, 0, -1, -1);
                            topTileset.commit();
                            break;
                        }
                    }
                    System.gc();
                    return false;
                } else if (step == 8)
                {
                    GameBase.setViewArea(0, 0, WIDTH, HEIGHT);
                    graphics.setClip(-1, -1, 1, 1);

                    GameBase.loadResourceGroup(4, false);

                    GameBase.openPack(mapPaths[levelIndex]);

                    byte[] data = GameBase.readEntry(0);
                    byte[] blockData = GameBase.readEntry(7);
                    GameBase.closePack();

                    levelScript = data;

                    // Byte 0 of entry 7 is the library count, so reading begins at offset 1. Each
                    // library has a 2-byte id, a 1-byte block count and 2 skipped bytes, then its
                    // blocks.
                    int readPos = 0;
                    readPos++;
                    int libCount = blockData[0];
                    levelTiles = new byte[libCount][][];
                    blockIds = new short[libCount];
                    blockOffsets = new int[libCount][];
                    for (int j = 0; j < libCount; j++) {
                        int libId = (blockData[readPos] & 0xFF)
                                | ((blockData[readPos + 1] & 0xFF) << 8);
                        blockIds[j] = (short) libId;
                        readPos += 2;
                        byte blockCount = blockData[readPos++];

                        readPos += 2;
                        levelTiles[j] = new byte[blockCount][];
                        blockOffsets[j] = new int[blockCount];
                        for (int k = 0; k < blockCount; k++) {
                            // Skip over the block's commands to find its length
                            int blockStart = readPos;
                            int blockId = blockData[readPos++] & 0xFF;
                            readPos++;

                            switch (blockId) {
                            default:
                                break;
                            case 2:
                                readPos += 2;
                                break;
                            case 3:
                                readPos += 2;
                                break;
                            }
                            int rectGroupCount = (short) ((blockData[readPos] & 0xFF)
                                    | ((blockData[readPos + 1] & 0xFF) << 8));
                            readPos += 2;
                            int groupsStart = readPos;
                            for (int m = 0; m < rectGroupCount; m++) {
                                readPos += 2;
                                int bodyLen = blockData[readPos++];
                                for (int bp = 0; bp < bodyLen; bp++) {
                                    byte cmd = blockData[readPos++];
                                    if (cmd >= 100) {
                                        readPos += GameScreen.commandLength(cmd);
                                    } else
                                        switch (cmd) {
                                        case 21:
                                        case 25:
                                        case 41:
                                            readPos += 4;
                                            break;
                                        case 34:
                                        case 35:
                                        case 36:
                                            // Codes 34 to 36 carry a 2-byte header plus 1 to 3
                                            // words; for example, 36 gives (36-34)%3+1 = 3 words,
                                            // which is 2+6 bytes. Codes 37 to 39 carry only the 1
                                            // to 3 words.
                                            int words = (cmd - 34) % 3 + 1;
                                            readPos += 2;
                                            readPos += words << 1;
                                            break;
                                        case 37:
                                        case 38:
                                        case 39:
                                            readPos += (cmd - 34) % 3 + 1 << 1;
                                            break;
                                        case 22:
                                        case 42:
                                        case 32:
                                            readPos += 2;
                                            break;
                                        case 11:
                                        case 12:
                                        case 31:
                                            readPos += 4;
                                            break;
                                        case 23:
                                        case 24:
                                        case 43:
                                        case 44:
                                            readPos += 4;
                                            break;
                                        case 13:
                                            readPos += 5;
                                            break;
                                        }
                                }
                            }
                            int blockBytes = readPos - blockStart;
                            // Each block is stored with two extra trailing bytes. They hold the
                            // little-endian offset from the block start to its first rectangle
                            // group.
                            levelTiles[j][k] = new byte[blockBytes + 2];
                            blockOffsets[j][k] = groupsStart - blockStart;
                            System.arraycopy(blockData, blockStart, levelTiles[j][k], 0, blockBytes);
                            levelTiles[j][k][blockBytes] = (byte) blockOffsets[j][k];
                            levelTiles[j][k][blockBytes + 1] = (byte) (blockOffsets[j][k] >> 8);
                        }
                    }
                    return false;
                } else if (step == 9) {
                    GameBase.openPack("/3");
                    // Step 9 marks which of the 65 sprite banks this level uses. Steps 10 to 74
                    // then load bank step-10, so bank ids and step numbers are tied.
                    for (int i = 0; i < 65; i++) {
                        neededSprites[i] = 0;
                    }
                    short[] slots = new short[25];

                    for (int scriptPos = 0; scriptPos < levelScript.length;) {
                        byte slotNum = levelScript[scriptPos++];
                        for (int i = 0; i < slotNum; i++) {
                            slots[i] = (short) ((levelScript[scriptPos++] & 0xFF) + (levelScript[scriptPos++] << 8));
                        }

                        // Type 0x43 chooses its sprite through variantBanks indexed by slot 7;
                        // other types map through typeBanks, where -1 means no sprite.
                        if (slots[0] == 0x43) {
                            neededSprites[variantBanks[slots[7]]] = 1;
                        } else if (slots[0] < typeBanks.length && typeBanks[slots[0]] != -1) {
                            neededSprites[typeBanks[slots[0]]] = 1;
                        }
                    }
                    neededSprites[62] = 1;
                    neededSprites[64] = 1;
                    neededSprites[6] = 1;
                    neededSprites[11] = 1;
                    if (stageModes[levelIndex] == 3) {
                        neededSprites[15] = 1;
                        neededSprites[29] = 1;
                        neededSprites[43] = 1;
                        neededSprites[17] = 1;
                    }
                    neededSprites[56] = 1;

                    neededSprites[45] = 1;
                    neededSprites[49] = 1;
                    neededSprites[52] = 1;
                    // Bank 46 is always excluded, even if a script record requested it.
                    neededSprites[46] = 0;
                    return false;
                } else if (step < 75) {
                    int id = step - 10;
                    if (neededSprites[id] == 1) {
                        sprites[id] = loadSprite(id);
                        sprites[id].setCachePool(GameScreen.imagePool);
                    }
                    return false;
                } else if (step == 75) {

                    if (stageModes[levelIndex] != 3) {
                        if (sprites[6] == null) {
                            sprites[6] = loadSprite(6);
                        }

                        sprites[6].setCachePool(GameScreen.imagePool);

                        if (sprites[11] == null) {
                            sprites[11] = loadSprite(11);
                        }
                        sprites[11].setCachePool(GameScreen.imagePool);
                    }

                    if (sprites[10] == null) {
                        sprites[10] = loadSprite(10);
                    }
                    if (sprites[42] == null) {
                        sprites[42] = loadSprite(42);
                        // sprites[42] is kept across levels by freeLevelMemory, so it is loaded
                        // and interpolated only once.
                        sprites[42] = applyAlpha(sprites[42], 1, 80, false);
                        sprites[42].setCachePool(GameScreen.imagePool);
                    }

                    if (stageModes[levelIndex] == 3) {
                        if (sprites[15] == null) {
                            sprites[15] = loadSprite(15);
                        }
                        sprites[15].setCachePool(GameScreen.imagePool);

                        if (sprites[29] == null) {
                            sprites[29] = loadSprite(29);
                        }
                        sprites[29].setCachePool(GameScreen.imagePool);

                        if (sprites[43] == null) {
                            sprites[43] = loadSprite(43);
                        }
                        sprites[43].setCachePool(GameScreen.imagePool);

                        if (sprites[17] == null) {
                            sprites[17] = loadSprite(17);
                            sprites[17].setCachePool(GameScreen.imagePool);
                        }
                    }
                    return false;
                } else if (step == 76) {
                    if (sprites[3] == null) {
                        sprites[3] = loadSprite(3);
                    }

                    sprites[3].setCachePool(imagePool);
                    return false;
                } else if (step == 77) {
                    if (sprites[14] != null) {
                        sprites[14].setCachePool(GameScreen.imagePool);
                    }
                    return false;
                }
                else if (step == 78) {

                    if (sprites[45] == null) {
                        sprites[45] = loadSprite(45);
                        applyAlpha(sprites[45], 0, 55, false);
                        sprites[45].setCachePool(GameScreen.imagePool);
                    }
                    if (sprites[49] != null) {
                        sprites[49].setFlip(0, 1);
                        applyAlpha(sprites[49], 0, 80, true);
                    }
                    if (sprites[52] != null) {
                        sprites[52].setFlip(0, 0);
                        applyAlpha(sprites[52], 0, 90, true);
                    }

                    if (sprites[40] != null) {
                        applyAlpha(sprites[40], 0, 55, false);
                        sprites[40].setCachePool(GameScreen.imagePool);
                    }

                    GameBase.closePack();

                    System.gc();

                    return false;
                }
                else if (step == 79) {
                    System.gc();
                    return false;
                } else if (step == 80) {
                    return false;
                } else if (step == 81) {
                    parseEntities(false);
                    return false;
                } else if (step > 81) {
                    return true;
                } else {
                    return false;
                }
            }
        } catch (Exception ex) {
        }
        return false;
    }

    // ═══════════════════════════════════════════
    // Level Memory
    // ═══════════════════════════════════════════

    private static void freeLevelMemory() {
        unloadLevel();
        levelScript = null;
        focusActor = null;
        backBuffer = null;
        backGraphics = null;
        GameState.clearRegistry();
        levelTiles = null;
        blockIds = null;
        blockOffsets = null;
        System.gc();
        clearTileBuffers();
        bottomTileset = null;
        topTileset = null;
        altTileSet = null;

        if (checkpoint != null) {
            checkpoint.linked = null;
            checkpoint = null;
        }

        // Banks 12, 13, 18, 19, 20, 42 and 56 survive unloading; every other bank is dropped. The
        // `&` here is a non-short-circuit AND on booleans, which gives the same result.
        for (int i = 0; i < 65; i++) {
            if(sprites[i] != null &&
                    (i != 13 & i != 12 & i != 56 & i != 42 & i != 18 & i != 19 & i != 20)) {
                sprites[i] = null;
            }

        }
        for (int i = 0; i < maxEntities; i++) {
            if (drawOrder[i] != null) {
                drawOrder[i].linked = null;
                drawOrder[i] = null;
            }
        }
        if (cameraTarget != null) {
            cameraTarget.linked = null;
        }
        cameraTarget = null;

        GameBase.releaseResourceGroup(4, false);
        System.gc();
        try {
            Thread.sleep(20L);
        } catch (Exception ex) {}
    }

    // ═══════════════════════════════════════════
    // Level Entry
    // ═══════════════════════════════════════════

    public static void enterLevel(boolean restore) {
        // The player's flags are read before unloadLevel clears the player, so restore needs a
        // player to already exist.
        int flags = 0;
        if (restore) {
            flags = player.stateFlags;
        }
        stopAllTracks();

        unloadLevel();
        parseEntities(restore);

        // Restoring while flag 256 or flag 16 was set leaves the new player with flag 256.
        if (restore && ((flags & 256) != 0 || (flags & 16) != 0)) {
            player.stateFlags |= 256;
        }
        GameConstants.grabTarget = null;
        GameConstants.carriedObject = null;
        GameConstants.standingOn = null;
        GameConstants.hookTarget = null;
        GameConstants.lastHit = null;
        GameConstants.linkedTarget = null;
        GameConstants.holding = false;
        scriptRunner = null;
        cursorEntity = null;
        activeObject = null;
        if (!restore) {
            clearTileBuffers();
            System.gc();
            try {
                loadLevelAssets(levelIndex);
            } catch (Exception ex) {
                ;
            }
        }
        GameState.dirty = true;
        if (restore) {
            countStat(1);
            // A zero at saveData offset 15 means no mid-level save, so the level starts fresh. A
            // new start writes that zero back.
            if (readShort(saveData, 15) == 0) {

                // The stats start over, but the retry just counted stays.
                int retries = stats[1];
                resetStats();
                stats[1] = retries;
                setupLevel(levelIndex);
                collected = 0;
                maxHealth = savedMaxHealth;
                collected = savedCollected;
                earnedHealth = savedEarnedHealth;
                gold = savedGold;

            } else {
                player.posX = readShort(saveData, 17);
                player.posY = readShort(saveData, 19);
                player.flipped = readShort(saveData, 21) == 1;
                GameConstants.vitals[1] = readShort(saveData, 23);
                GameConstants.armor = readShort(saveData, 25);
                initSlots();

                stats[0] = readShort(saveData, 35);
                stats[3] = readShort(saveData, 37);
                // Stat 2 is saved divided by 16 and scaled back up here; for example, a stored 3
                // gives 48.
                stats[2] = readShort(saveData, 39) << 4;
                stats[4] = readShort(saveData, 41);
                // Stat 5 is saved per level as 2 bytes at 51 + 2*level, for example offset 55 for
                // level 2.
                stats[5] = readShort(saveData, 51 + (levelIndex << 1));
                maxHealth = (byte) readShort(saveData, 27);
                earnedHealth = (byte) readShort(saveData, 29);
                collected = readShort(saveData, 31);
                gold = readShort(saveData, 33);
                countdownSeconds = readShort(saveData, 49);

                hardMode = saveData[69] != 0;
                GameState.globalSwitch = saveData[80] != 0;
                for (int i = 0; i < GameState.usedPropBuffer.length; i++) {
                    GameState.usedPropBuffer[i] = saveData[i + 77] != 0;
                }

                if (focusActor != null) {
                    focusActor.meter = readShort(saveData, 71);
                    focusActor.params[0] = readShort(saveData, 73);
                    focusActor.params[1] = readShort(saveData, 75);
                }

                // A saved exit index other than -1 resumes an exit transition right away.
                if (countdownSeconds != -1) {
                    timerPanel = 1;
                    timerPanelX = -40;
                }
            }

        } else {
            resetStats();
            setupLevel(levelIndex);

            putShort(saveData, 15, (short) 0);
            collected = 0;
            maxHealth = savedMaxHealth;
            earnedHealth = savedEarnedHealth;
            collected = savedCollected;
            gold = savedGold;

        }
        GameConstants.setMaxHealth(maxHealth);

        resetCamera();
        createCheckpoint();
        changeState(8);
        if (resumeTrack >= 0) {
            playLevelTrack();
        }
    }

    private static byte[] readMapSection(int section) {
        byte[] data = GameBase.readEntry(section);
        byte[] header = GameBase.readEntry(section + 1);
        // Section headers give width and height as little-endian 16-bit values; bytes 0x28, 0x01
        // give 296.
        mapWidth = (header[0] & 0xFF) + ((header[1] & 0xFF) << 8);
        mapHeight = (header[2] & 0xFF) + ((header[3] & 0xFF) << 8);
        return data;
    }

    private static void loadLevelAssets(int level) {
        GameBase.openPack(resourcePathsB[level]);
        if (stageModes[level] != 2) {
            topMapTiles = readMapSection(8);
            topMapFlags = GameBase.readEntry(10);
        }

        // mapWidth and mapHeight still hold the values from the last readMapSection call, which in
        // mode 2 is from a previous level.
        topMapWidth = mapWidth;
        topMapHeight = mapHeight;
        GameBase.closePack();

        GameBase.openPack(mapPaths[level]);

        collisionMap = readMapSection(1);

        if (stageModes[levelIndex] != 3) {
            bottomMapTiles = readMapSection(4);
            bottomMapFlags = GameBase.readEntry(6);
        }

        if (stageModes[level] == 4) {
            frontMapTiles = readMapSection(11);
            frontMapFlags = GameBase.readEntry(13);
            frontMapWidth = mapWidth;
        }
        // Tiles are 20 pixels, so a 296-tile-wide map gives worldWidth 5920.
        worldWidth = mapWidth * 20;
        worldHeight = mapHeight * 20;

        GameBase.closePack();
        for (int i = 0; i < collisionMap.length; i++) {
            // A byte of -1 (255) in the color index is treated as tile 0.
            if (collisionMap[i] == -1) {
                collisionMap[i] = 0;
            }
        }
    }

    private static void clearTileBuffers() {
        bottomMapTiles = null;
        bottomMapFlags = null;
        frontMapTiles = null;
        frontMapFlags = null;
        collisionMap = null;
        topMapTiles = null;
        topMapFlags = null;
    }

    // ═══════════════════════════════════════════
    // Utility
    // ═══════════════════════════════════════════

    public static int getTile(int x, int y) {
        // Positions left of, right of or below the map return tile 20. Above the map, mode 3
        // returns 0 and other modes return 20.
        if (x < 0 || x >= mapWidth || y >= mapHeight) {
            return 20;
        }

        if (stageModes[levelIndex] == 3) {
            if (y < 0) return 0;
            // Until the ring grid is first drawn, world rows are still map rows.
            if (fullRedraw) return collisionMap[x + (y * mapWidth)];
        } else {
            if (y < 0) return 20;
        }

        if (stageModes[levelIndex] == 3) {
            // Mode 3 wraps coordinates into the 13x16 grid built in load step 2, so gridCells must
            // exist before this is called.
            int cellX = x % 13;
            int cellY = y % 16;

            return collisionMap[gridCells[cellX][cellY]];
        } else {
            return collisionMap[x + (y * mapWidth)];
        }
    }

    // Octagonal approximation of the Euclidean length of (x, y)
    public static int distance(int x, int y) {
        if (x == 0 && y == 0) return 0;
        if (x < 0) x = -x;
        if (y < 0) y = -y;
        int tmp = (x > y) ? y : x;
        // Uses max + min*(1 - 1/2 - 1/4 + 1/8), roughly max + 0.375*min. For (3, 4) this gives 7 -
        // 1 - 0 + 0 = 6, against a true length of 5.
        return x + y - (tmp >> 1) - (tmp >> 2) + (tmp >> 3);
    }

  private static Sprite loadSprite(int id) {
    Sprite sprite = new Sprite();
    byte[] data;
    // An empty resource yields null rather than a half-loaded sprite.
    if ((data = readEntry(id)).length == 0) {
      return null;
    } else {
      sprite.load(data, 0);
      // Ids 15, 29 and 43 get palette 1 copied into slot 2; id 56 gets palette 0 copied into slot
      // 1.
      if (id != 15 && id != 29 && id != 43) {
        if (id == 56) {
          sprite.copyPalette(0, 1);
        }
      } else {
        sprite.copyPalette(1, 2);
      }

      return sprite;
    }
  }

  public static Sprite getSprite(int id) {
    // Valid ids are 0 to 64; anything else returns null.
    if (id >= 65 || id < 0) {
      return null;
    } else {
      return sprites[id];
    }
  }

  private static void loadStringTables(int tableIndex) {
    try {
      openPack("/13");
      levelTexts = null;
      // The level text table is replaced only on success; levelTexts is cleared first so a failed
      // read leaves null, not stale text.
      levelTexts = readStringArray(readEntry(tableIndex));
      closePack();
    } catch (Exception ignored) {
    }

  }

  // Format: little-endian 16-bit count followed by that many UTF strings.
  private static String[] readStringArray(byte[] byteData) {
    // Returns null for null input or when the count cannot be read; otherwise an array that may be
    // only partly filled.
    String[] strings = null;
    if (byteData == null) {
      return null;
    } else {
      try {
        InputStream stream = new ByteArrayInputStream(byteData);
        DataInputStream dataInputStream;
        // The count is two bytes, low byte first, so bytes 0x03 0x00 give three strings. Any read
        // error is swallowed, leaving later slots null.
        int length = ((dataInputStream = new DataInputStream(stream)).read() & 255) + (dataInputStream.read() << 8);
        strings = new String[length];

        for (int i = 0; i < length; i++) {
          strings[i] = dataInputStream.readUTF();
        }

        dataInputStream.close();
        stream.close();
      } catch (Exception ignored) {
      }

      return strings;
    }
  }

  // Table 0 is addressed with ids starting at 1000.
  static String getText(int tableIndex, int stringIndex) {
    if (tableIndex == 0) {
      return stringIndex >= 1000 ? uiTexts[stringIndex - 1000] : uiTexts[stringIndex];
    } else {
      return levelTexts[stringIndex];
    }
  }

  private static int putByte(byte[] out, int off, int value) {
    out[off++] = (byte) value;
    return off;
  }

  /**
   * Writes low byte first and returns the next free offset, so calls can be chained.
   */
  static int putShort(byte[] out, int off, short value) {
    out[off++] = (byte) value;
    out[off++] = (byte) (value >>> 8);
    return off;
  }

  /**
   * Little-endian like putShort; returns off + 4.
   */
  private static int putInt(byte[] out, int off, int value) {
    out[off++] = (byte) value;
    out[off++] = (byte) (value >>> 8);
    out[off++] = (byte) (value >>> 16);
    out[off++] = (byte) (value >>> 24);
    return off;
  }

  /**
   * The cast keeps the sign, so stored values of 32768 and above read back negative.
   */
  static short readShort(byte[] data, int off) {
    return (short) ((data[off++] & 255) | ((data[off] & 255) << 8));
  }

  private static int readInt(byte[] data, int off) {
    return (data[off++] & 255) | ((data[off++] & 255) << 8) | ((data[off++] & 255) << 16) | ((data[off] & 255) << 24);
  }

  private static void initMenu(int menuType) {
    selectedIndex = 0;
    currentMenu = menuType;
    // Starts from the full entry count; the cases below subtract entries that are hidden.
    menuRows = menuEntries[menuType].length;
    menuTextHeight = 0;
    resetMenuState();
    switch (menuType) {
      case 0:
        menuTitle = 1000;
        if (!hasProgress()) {
          --menuRows;
        }

        // Besides testing, this writes the variant's text id into main menu slot 3.
        if (!setPortalEntry()) {
          --menuRows;
        }
        break;
      case 1:
        menuTitle = 1070;
        break;
      case 2:
        menuTitle = 1069;
        selectedIndex = 1;
        if (saveData[70] == 0) {
          --menuRows;
        }
        break;
      case 3:
        menuTitle = -1;
        if (questionText != -1) {
          // Body text wraps to 155 pixels; its height plus padding is added to the panel height
          // below.
          short lines = dialogFont.wrapText(getText(0, questionText), 155)[0];
          menuTextHeight = dialogFont.linesHeight(lines) + 8;
        }

        if (noteText != -1) {
          short lines = dialogFont.wrapText(getText(0, noteText), 155)[0];
          menuTextHeight += dialogFont.linesHeight(lines) + 4;
        }
        break;
      case 4:
        menuTitle = 1004;
        if (screenId == 14) {
          menuRows -= 2;
        } else if (!hasProgressToErase()) {
          --menuRows;
        }
    }

    if (currentMenu == 0) {
      panelHeight = 150;
    } else {
      // Rows are 20 pixels in state 1 and 21 elsewhere, plus 4, e.g. 5 rows in state 1 give 104.
      // The main menu has a fixed 150 because it scrolls.
      panelHeight = currentMenu == 1 ? menuRows * 20 + 4 : menuRows * 21 + 4;
    }

    panelHeight += menuTextHeight;
    // The outer frame adds 37 pixels for the title bar and borders.
    frameHeight = 37 + panelHeight;
  }

  private static boolean hasProgress() {
    return saveData[14] > 0;
  }

  private static boolean hasProgressToErase() {
    return saveData[14] > 0 || readShort(saveData, 31) > 0;
  }

  /**
   * Returns false for any variant other than 0 to 2, which hides main menu entry 3.
   */
  private static boolean setPortalEntry() {
    switch (ScreenUtil.getVariant()) {
      case 0:
        menuEntries[0][3] = 1032;
        break;
      case 1:
        menuEntries[0][3] = 1033;
        break;
      case 2:
        menuEntries[0][3] = 1034;
        break;
      default:
        return false;
    }

    return true;
  }

  // Maps a visible row of the main menu to its entry, skipping hidden entries.
  private static int adjustIndex(int menuType, int index) {
    if (menuType != 0) {
      return index;
    } else {
      if (index >= 0 && !hasProgress()) {
        ++index;
      }

      if (index >= 3 && !setPortalEntry()) {
        ++index;
      }

      return index;
    }
  }

  private static void drawBackdrop() {
    if (backdropDirty) {
      graphics.setClip(0, 0, WIDTH, HEIGHT);
      graphics.setColor(16777215);
      graphics.fillRect(0, 0, WIDTH, HEIGHT);
      if (uiBank[1] != null) {
        uiBank[1].drawFrame(graphics, 0, 0, 0, 0, 0, 0, 0);
      }

      backdropDirty = false;
    }

  }

  private static void drawFramedPanel(int centerX, int y) {
    int x;
    // The frame is centred on centerX: inner width 163 plus two 6-pixel borders gives the 175 clip
    // width.
    int frameLeft = (x = centerX - 81) - 6;
    int frameTop = y - 6;
    graphics.setClip(frameLeft, frameTop, 175, frameHeight);
    // Corners are drawn from sprite frames 5 to 8, so the edge strips stop 6 pixels short of each
    // end.
    setTranslucentColor(-1879048193);
    fillTranslucentRect(graphics, x, frameTop, 163, 6);
    fillTranslucentRect(graphics, x, frameTop + frameHeight - 6, 163, 6);
    fillTranslucentRect(graphics, frameLeft, y, 6, frameHeight - 12);
    fillTranslucentRect(graphics, x + 163, y, 6, frameHeight - 12);
    graphics.setColor(9408399);
    graphics.drawLine(x, frameTop, x + 163, frameTop);
    graphics.drawLine(x, frameTop + frameHeight - 1, x + 163, frameTop + frameHeight - 1);
    graphics.drawLine(frameLeft, y, frameLeft, frameTop + frameHeight - 6);
    graphics.drawLine(frameLeft + 175 - 1, y, frameLeft + 175 - 1, frameTop + frameHeight - 6);
    graphics.fillRect(x, y + 25, 163, panelHeight);
    uiBank[2].paintFrame(graphics, 5, frameLeft, frameTop, 0, 0, 0);
    uiBank[2].paintFrame(graphics, 7, frameLeft, frameTop + frameHeight - 6, 0, 0, 0);
    uiBank[2].paintFrame(graphics, 6, x + 163, frameTop, 0, 0, 0);
    uiBank[2].paintFrame(graphics, 8, x + 163, frameTop + frameHeight - 6, 0, 0, 0);
    graphics.setClip(0, 0, WIDTH, HEIGHT);
  }

  public static void drawFrame(int x, int y, int width, int height) {
    setTranslucentColor(-1879048193);
    fillTranslucentRect(graphics, x + 6, y, width - 12, height);
    fillTranslucentRect(graphics, x, y + 6, 6, height - 12);
    fillTranslucentRect(graphics, x + width - 6, y + 6, 6, height - 12);
    graphics.setColor(9408399);
    graphics.drawLine(x + 6, y, x + width - 6, y);
    graphics.drawLine(x + 6, y + height - 1, x + width - 6, y + height - 1);
    graphics.drawLine(x, y + 6, x, y + height - 6);
    graphics.drawLine(x + width - 1, y + 6, x + width - 1, y + height - 6);
    uiBank[2].paintFrame(graphics, 5, x, y, 0, 0, 0);
    uiBank[2].paintFrame(graphics, 7, x, y + height - 6, 0, 0, 0);
    uiBank[2].paintFrame(graphics, 6, x + width - 6, y, 0, 0, 0);
    uiBank[2].paintFrame(graphics, 8, x + width - 6, y + height - 6, 0, 0, 0);
  }

  private static void drawMenu(int centerX, int startY) {
    // Setting backdropDirty makes the next drawBackdrop call repaint the full screen behind the
    // menu.
    backdropDirty = true;
    drawFramedPanel(120, startY);
    uiBank[2].paintFrame(graphics, 0, 120, startY, 0, 0, 0);
    if (menuTitle != -1) {
      String title = getText(0, menuTitle);
      textFont.setMode(0);
      textFont.drawText(graphics, title, 125, startY + 6, 17, true);
      uiBank[2].paintFrame(graphics, 1, 120 - (Sprite.textWidth >> 1) - 5, startY + 6, 0, 0, 0);
    }

    startY += 27;
    if (currentMenu == 3) {
      String entry;
      if (noteText != -1) {
        startY += 4;
        entry = getText(0, noteText);
        drawWrappedText(dialogFont, 1, entry, 120, startY, 163, menuTextHeight, 0, 17);
        // wrapInfo[0] holds the line count of the last wrap, so this advances past every wrapped
        // line.
        startY += Sprite.wrapInfo[0] * (Sprite.lineHeight + 1);
      }

      if (questionText != -1) {
        startY += 4;
        entry = getText(0, questionText);
        drawWrappedText(dialogFont, 1, entry, 120, startY, 163, menuTextHeight, 0, 17);
        startY += Sprite.wrapInfo[0] * (Sprite.lineHeight + 1);
        startY += 4;
      }
    }

    int iconId;
    if (currentMenu == 0) {
      startY += 10;
      sprites[13].drawFrame(graphics, 40, animTick % sprites[13].frameCount(40), 120, startY - 3, 0, 0, 0);
      sprites[13].drawFrame(graphics, 41, animTick % sprites[13].frameCount(41), 120, startY + 126 + 3, 0, 0, 0);
    }

    int entriesToShow;
    // The main menu shows a window of 6 rows starting at firstVisible; other menus show every row
    // from the top.
    if (currentMenu == 0) {
      entriesToShow = 6;
    } else {
      entriesToShow = menuRows;
      firstVisible = 0;
    }

    for (int i = firstVisible; i < firstVisible + entriesToShow; ++i) {
      if (selectedIndex != i || !buttons[1].isAnimationDone()) {
        uiBank[2].paintFrame(graphics, 3, 120, startY, 0, 0, 0);
      }

      if (selectedIndex == i) {
        if (buttons[1].isAnimationDone()) {
          buttons[1].stateFlags |= 64;
        }

        buttons[1].posX = 120;
        buttons[1].posY = startY;
        buttons[1].update(0, 0);
        buttons[1].draw();
        if (buttons[0].isAnimationDone()) {
          buttons[0].stateFlags |= 64;
        }

        buttons[0].posX = 40;
        buttons[0].posY = startY + 5;
        buttons[0].update(0, 0);
        buttons[0].draw();
      }

      iconId = adjustIndex(currentMenu, i);
      int spriteIndex;
      // Selected rows use icon frames 18 rows further on, unselected ones 9; the main menu and the
      // last entry of state 1 override this.
      if (selectedIndex == i) {
        spriteIndex = i + 18;
      } else {
        spriteIndex = i + 9;
      }

      if (currentMenu == 0) {
        spriteIndex = selectedIndex == i ? menuIcons[iconId] : menuIcons[iconId] - 9;
      } else if (currentMenu == 1 && i == menuEntries[1].length - 1) {
        spriteIndex = selectedIndex == i ? 24 : 15;
      }

      textFont.setMode(selectedIndex == i ? 1 : 2);
      String content = getText(0, menuEntries[currentMenu][iconId]);
      String separator = ": ";
      switch (menuEntries[currentMenu][iconId]) {
        case 1032:
        case 1033:
        case 1034:
          // Variant entries blink a marker on odd frame ranges while no save slot is present.
          if (!portalVisited && animTick % 10 > 5) {
            graphics.setClip(0, 0, WIDTH, HEIGHT);
            sprites[13].drawFrame(graphics, 34, 0, 208, startY, 0, 0, 0);
          }
          // falls through to use the same text palette
        case 1101:
          textFont.setMode(3);
          break;
        case 1081:
          content = new StringBuffer().append(content).append(separator).append(getText(0, musicOn ? musicTexts[1] : musicTexts[0])).toString();
          break;
        case 1082:
          content = new StringBuffer().append(content).append(separator).append(getText(0, soundOn ? soundTexts[1] : soundTexts[0])).toString();
          break;
        case 1095:
          content = new StringBuffer().append(content).append(separator).append(getText(0, 1035 + difficulty)).toString();
      }

      textFont.measureText(content, null);
      // Long entries scroll while selected and are cut short with "..." otherwise.
      if (selectedIndex == i) {
        if (Sprite.textWidth > 121) {
          // entryScroll moves the text one pixel left per frame; after the whole width has passed
          // it restarts at -121 so the text slides back in from the right.
          if (++entryScroll > Sprite.textWidth) {
            entryScroll = -121;
          }
        } else {
          entryScroll = 0;
        }
      } else if (Sprite.textWidth > 121) {
        // The cut falls at the last space before index 10; with no space at all it is 10
        // characters, e.g. "Very long option" becomes "Very long...".
        int cutIndex = content.indexOf(32);
        iconId = content.indexOf(32);
        int sliceEnd = cutIndex;
        if (cutIndex < 0) {
          sliceEnd = 10;
        }

        for (; iconId != -1 && iconId < 10; iconId = content.indexOf(32, iconId + 1)) {
          sliceEnd = iconId;
        }

        content = new StringBuffer().append(content.substring(0, sliceEnd)).append("...").toString();
      }

      uiBank[2].paintFrame(graphics, spriteIndex, 66, startY + 2, 0, 0, 0);
      // The clip confines text to the 121-pixel column, which hides the scrolled overflow.
      graphics.setClip(80, startY, 121, 20);
      if (currentMenu == 3) {
        textFont.drawText(graphics, content, 120, startY + 3, 17, true);
      } else {
        if (selectedIndex == i) {
          iconId = entryScroll;
        } else {
          iconId = 0;
        }

        textFont.drawText(graphics, content, 80 - iconId, startY + 3, 0, true);
      }

      graphics.setClip(0, 0, WIDTH, HEIGHT);
      startY += 21;
    }

    String subtitle = currentMenu == 2 ? getText(0, 1016) : getText(0, 1077);
    String details = currentMenu != 0 && currentMenu != 3 ? getText(0, 1017) : "";
    drawSoftKeyLabels(subtitle, details);
  }

  private static void navigateMenu(int itemCount) {
    if (itemCount > 0) {
      if (isKeyPressed(16388)) {
        // Adding itemCount - 1 steps back one with wraparound, e.g. index 0 of 5 goes to 4.
        selectedIndex = (selectedIndex += itemCount - 1) % itemCount;
        resetMenuState();
        if (!isTrackActive()) {
          playTrack(24, 1);
        }
      } else if (isKeyPressed(33024)) {
        selectedIndex = ++selectedIndex % itemCount;
        resetMenuState();
        if (!isTrackActive()) {
          playTrack(24, 1);
        }
      }

      // Keeps the selection inside the 6-row window; jumps cover wraparound to first or last
      // entry.
      if (currentMenu == 0) {
        if (selectedIndex == 0) {
          firstVisible = 0;
        } else if (selectedIndex == itemCount - 1) {
          firstVisible = selectedIndex - 6 + 1;
        }

        if (selectedIndex > firstVisible + 6 - 1) {
          ++firstVisible;
        }

        if (selectedIndex < firstVisible && selectedIndex > -1) {
          --firstVisible;
        }
      }

    }
  }

  private static void resetMenuState() {
    buttons[1].reset();
    buttons[0].reset();
    entryScroll = 0;
  }

  // Scales the alpha of every palette colour except the magenta key colour.
  private static Sprite applyAlpha(Sprite sprite, int frameIndex, int alphaPercent, boolean preserveAlpha) {
    if (frameIndex >= 0 && frameIndex <= sprite.lastPalette) {
      for (int i = 0; i < sprite.palettes[frameIndex].length; ++i) {
        if ((sprite.palettes[frameIndex][i] & 16777215) != 16711935) {
          int alpha = 255;
          if (preserveAlpha) {
            // The shift sign-extends, which is why the value is masked to 8 bits next.
            alpha = sprite.palettes[frameIndex][i] >> 24;
          }

          // Example: full alpha at 50 percent gives 255 * 50 / 100 = 127.
          alpha = (alpha & 255) * alphaPercent / 100;
          sprite.palettes[frameIndex][i] &= 16777215;
          sprite.palettes[frameIndex][i] |= (alpha & 255) << 24;
        }
      }

      return sprite;
    } else {
      return sprite;
    }
  }

  public static int indexOfBlock(int blockId) {
    for (int i = 0; i < blockIds.length; ++i) {
      if (blockIds[i] == blockId) {
        return i;
      }
    }

    // Returns -1 when the code is not in blockIds.
    return -1;
  }

  static int commandLength(int index) {
    // Indices start at 100, so 100 reads entry 0.
    return commandLengths[index - 100];
  }

  // Saves or loads the 512-byte save block kept in record 1.
  private static void persistState(boolean write) {
    try {
      RecordStore rs;
      if ((rs = RecordStore.openRecordStore("/ASC2", true)).getNumRecords() <= 0) {
        if (!write) {
          rs.closeRecordStore();
          return;
        }

        rs.addRecord(saveData, 0, 512);
      } else if (write) {
        rs.setRecord(1, saveData, 0, 512);
      } else {
        rs.getRecord(1, saveData, 0);
      }

      rs.closeRecordStore();
    } catch (Exception ignored) {
    }
  }

  // Maps a device key code to its bit in the key masks.
  private static int keyToFlag(int keyCode) {
    switch (keyCode) {
      case -7:
        return 131072;
      case -6:
        return 262144;
      case -5:
        return 65536;
      case -4:
        return 8192;
      case -3:
        return 4096;
      case -2:
        return 32768;
      case -1:
        return 16384;
      case 35:
        return 1024;
      case 42:
        return 2048;
      case 48:
        return 1;
      case 49:
        return 2;
      case 50:
        return 4;
      case 51:
        return 8;
      case 52:
        return 16;
      case 53:
        return 32;
      case 54:
        return 64;
      case 55:
        return 128;
      case 56:
        return 256;
      case 57:
        return 512;
      default:
        return 0;
    }
  }

  protected final void keyPressed(int keyCode) {
    // framePressed accumulates this frame's presses; only this key is ORed into both masks.
    framePressed |= keyToFlag(keyCode);
    keysHeld |= keyToFlag(keyCode);
    frameHeld |= keyToFlag(keyCode);
  }

  protected final void keyReleased(int keyCode) {
    // Releases accumulate too; each one clears only its own bit from frameHeld.
    frameReleased |= keyToFlag(keyCode);
    frameHeld &= ~keyToFlag(keyCode);
  }

  public static boolean isKeyHeld(int keyFlag) {
    return (keysHeld & keyFlag) != 0;
  }

  public static boolean isSoleKeyHeld(int keyFlag) {
    // Ignores its argument: true only when bit 1 is the only held bit.
    return (keysHeld & 1) != 0 && (keysHeld & ~1) == 0;
  }

  public static boolean isKeyPressed(int keyFlag) {
    return (keysPressed & keyFlag) != 0;
  }

  public static boolean isKeyReleasedAny(int keyFlag) {
    return (keysReleased & keyFlag) != 0;
  }

  public static boolean isKeyTapped(int keyFlag) {
    // A tap needs the key in this frame's mask, the mask equal to lastPressMask and fewer than 5
    // hold ticks.
    return (keysPressed & keyFlag) != 0 && keysPressed == lastPressMask && ticksSincePress < 5;
  }

  public static boolean hasAnyKey() {
    return keysPressed != 0;
  }

    public static boolean isIdle() {
        return keysPressed != 0
                && (keysPressed & 0x20000) == 0 && (keysPressed & 0x40000) == 0;
    }

    public static void clearInputState() {
        keysHeld = frameHeld = 0;
        keysReleased = keysPressed = 0;
        frameReleased = framePressed = 0;
    }

    public static void releaseKeys(int keyMask) {
        keysHeld &= ~keyMask;
        keysPressed &= ~keyMask;
    }

    private static void drawTextSimple(Sprite sprite, int index, String text, int x, int clipTop, int width,
            int clipHeight, int pad, int gap) {
        // Always passes x=120, pad 0, gap 1 and wrapped=true to drawScrollingText; the x, pad and
        // gap arguments given here are not used.
        drawScrollingText(sprite, index, text, 120, clipTop, width, clipHeight, 0, 1, true);
    }

    private static void drawScrollingText(Sprite sprite, int index, String text, int x, int clipTop,
            int width, int clipHeight, int pad, int gap,
            boolean wrapped) {
        int textHeight;
        short[] lineBreaks = null;
        // Keys in mask 33024 step the scroll speed down toward -5 (upward scroll); keys in 16388
        // step it up, skipping 0 so the text never stalls.
        if (isKeyPressed(33024)) {
            if (--scrollSpeed < -5) {
                scrollSpeed = -5;
            }
        } else if (isKeyPressed(16388)) {
            if (++scrollSpeed == 0) {
                ++scrollSpeed;
            }
            // Forward scrolling is capped at 2 only outside the ending and off screen 24;
            // otherwise the speed is held at -1 or lower.
            if (!aboutAsEnding && GameBase.screenId != 24) {
                if (scrollSpeed > 2) {
                    scrollSpeed = 2;
                }
            } else if (scrollSpeed > -1) {
                scrollSpeed = -1;
            }
        }
        // A zero speed would freeze textScrollY, so it is forced back to the default upward scroll
        // of -1.
        if (scrollSpeed == 0) {
            scrollSpeed = -1;
        }
        // With wrapping, textHeight is the height of the laid-out block from its first layout
        // entry; without it, the single-line width left in Sprite.textHeight.
        if (wrapped) {
            textHeight = sprite.linesHeight((lineBreaks = sprite.wrapText(text, width))[0]);
        } else {
            sprite.measureText(text, null);
            textHeight = Sprite.textHeight;
        }
        if (GameBase.screenId == 24) {
            // On screen 24 scrolling stops once the text's bottom reaches y=198 (textScrollY < 198
            // - textHeight); creditsStep is then raised to at least 30.
            if (creditsStep < 30 && textScrollY < -textHeight + 198) {
                creditsStep = 30;
            }
        } else if (textScrollY < clipTop - textHeight) {
            // the text has scrolled out of view
            if (aboutAsEnding) {
                // Byte 70 of saveData marks that this text was seen once: the first time it is
                // set, saved and state 1 follows; later passes go to state 25.
                if (saveData[70] != 0) {
                    GameScreen.changeState(25);
                } else {
                    GameScreen.putByte(saveData, 70, 1);
                    GameScreen.persistState(true);
                    GameScreen.changeState(1);
                }
                // Returning here skips drawing on the frame the state changes.
                creditsStep = 255;
                return;
            }
            // Restarts the scroll just below the 297 start line so the text loops outside the
            // ending.
            textScrollY = HEIGHT;
        } else if (scrollSpeed > 0 && textScrollY >= clipHeight) {
            scrollSpeed = -1;
        }
        // On screen 24 textScrollY is frozen once the stop position is reached.
        if (GameBase.screenId != 24 || textScrollY >= -textHeight + 198) {
            textScrollY += scrollSpeed;
        }
        // The clip rectangle keeps lines outside clipTop..clipTop+clipHeight on the 240-wide
        // screen from drawing.
        graphics.setClip(0, clipTop, WIDTH, clipHeight);
        sprite.setMode(index);
        if (wrapped && lineBreaks != null) {
            sprite.drawLines(graphics, text, lineBreaks, x, textScrollY, pad, 200, gap, -1);
            return;
        }
        sprite.drawText(graphics, text, x, textScrollY, gap, true);
    }

    private static void loadSounds() {
        try {
            GameBase.loadPack("/0");
            SoundManager.init(29);
            GameBase.openPack("/16");
            soundActive = null;
            // One flag per sound slot; an empty archive entry leaves its slot false so playTrack
            // skips it.
            soundActive = new boolean[29];
            for (int i = 0; i < 29; ++i) {
                byte[] data;
                if ((data = GameBase.readEntry(i)).length <= 0) {
                    soundActive[i] = false;
                    continue;
                }
                soundActive[i] = true;
                SoundManager.load(data, GameBase.soundKinds, i, true);
            }
            GameBase.closePack();
            return;
        } catch (Exception exception) {
            return;
        }
    }

    public static void playTrack(int trackId, int volume) {
        int track;
        // Some ids share audio: 13 plays 11, 1 and 9 play 2, 21 and 22 play 26.
        switch (track = trackId) {
            case 13: {
                track = 11;
                break;
            }
            case 1:
            case 9: {
                track = 2;
                break;
            }
            case 21:
            case 22: {
                track = 26;
            }
        }
        // Ids outside 0..28 are dropped before indexing soundActive.
        if (track < 0 || track >= 29) return;
        {
            if (!soundActive[track]) return;
            // Tracks below 10 need musicOn and tracks 10 and above need soundOn; each flag
            // gates one group.
            if (!musicOn && track < 10) {
                return;
            }
            if (!soundOn && track >= 10) {
                return;
            }
            // A low track replaces a playing high track on channel 0 by stopping all sound first.
            if (currentTrack >= 10 && track < 10 && hasActiveTrack(0)) {
                SoundManager.stopAll();
            }
            // A high track does not cut in over a playing low track; only low tracks are kept in
            // lastTrack for resume.
            if (currentTrack >= 10 || track < 10 || !hasActiveTrack(0)) {
                int mode;
                if (track < 10) {
                    lastTrack = track;
                }
                currentTrack = track;
                mode = 0;
                // Mode 1 is passed for tracks 10 and above, mode 0 below.
                if (track >= 10) {
                    mode = 1;
                }
                SoundManager.play(0, track, volume, 100, mode);
                return;
            }
        }
    }

    public static void playTrackNow(int trackId) {
        GameScreen.playTrack(trackId, 1);
    }

    private static void stopTrack(int trackId) {
        lastTrack = -1;
        currentTrack = -1;
        SoundManager.stop(0);
    }

    public static void stopAllTracks() {
        lastTrack = -1;
        currentTrack = -1;
        SoundManager.stopAll();
    }

    static boolean hasActiveTrack(int channel) {
        if (!soundOn) {
            return GameScreen.isTrackActive();
        }
        if (!musicOn) {
            return GameScreen.isTrackActive();
        }
        return GameScreen.isTrackActive();
    }

    private static boolean isTrackActive() {
        try {
            return SoundManager.isPlaying(0);
        } catch (Exception exception) {
            return false;
        }
    }

    public static boolean openDialog(int mode, int textId, int first, int last) {
        int lastLine;
        if (first == -1) {
            return false;
        }
        dialogMode = mode;
        // Modes 0, 4, 5 and 7 split one text; the others split each text from first to last, with
        // dialogPageCount growing by the extra pages.
        if (mode == 0 || mode == 4 || mode == 5 || mode == 7) {
            dialogPageCount = GameScreen.splitPages(GameScreen.getText(textId, first), 0, false, mode) + 1;
        } else {
            if (last < first) {
                last = first;
            }
            dialogPageCount = last - first + 1;
            int line = 0;
            int text = first;
            while (line < dialogPageCount) {
                lastLine = GameScreen.splitPages(GameScreen.getText(textId, text++), line, mode != 6, mode);
                dialogPageCount += lastLine - line;
                line = lastLine + 1;
            }
            dialogPage = 0;
        }
        return true;
    }

    private static int splitPages(String text, int index, boolean readSpeaker, int mode) {
        int maxWidth = 230;
        int lineCount = 0;
        short start = 0;
        if (readSpeaker) {
            if (mode != 9) {
                // The first character is a digit read as the page's speaker and dropped from the
                // text; values 1..3 narrow the wrap width from 230 to 135.
                pageSpeakers[index] = text.charAt(0) - 48;
                text = text.substring(1);
            }
            if (pageSpeakers[index] >= 1 && pageSpeakers[index] <= 3) {
                maxWidth = 135;
            }
        }
        short[] offsets = dialogFont.wrapText(text, maxWidth);
        int remaining = offsets[0];
        // Layout data holds three shorts per line after a leading count, so each step past 3 is
        // one more break; end is read from that line's triple.
        while (remaining > 3) {
            ++lineCount;
            short end = offsets[-1 + (lineCount << 1) * 3];
            dialogPages[index + lineCount - 1] = text.substring(start, end);
            if (readSpeaker && lineCount > 1) {
                // Continuation pages inherit the speaker of the text's first page.
                pageSpeakers[index + lineCount - 1] = pageSpeakers[index];
            }
            start = end;
            remaining -= 3;
        }
        dialogPages[index + lineCount] = text.substring(start);
        if (readSpeaker && lineCount > 0) {
            pageSpeakers[index + lineCount] = pageSpeakers[index];
        }
        // Returns the index of the last line written, so callers continue at the next slot.
        return index + lineCount;
    }

    public static boolean showMessage(int speaker, int line, int placement) {
        messagePlacement = placement;
        if (speaker > 0) {
            // A non-positive speaker is stored as -1; mode 9 keeps this value instead of reading a
            // digit.
            pageSpeakers[0] = speaker;
        } else {
            pageSpeakers[0] = -1;
        }
        if (!openDialog(9, 1 + levelIndex, line, line)) {
            return false;
        }
        return true;
    }

    private static void drawDialogBox(int frame, int y) {
        GameScreen.sprites[42].drawFrame(graphics, 0, 0, 0, y, 0, 0, 0);
        GameScreen.sprites[42].drawFrame(graphics, 1, 0, 0, y, 0, 0, 0);
        if (dialogMode != 8) {
            GameScreen.sprites[13].drawFrame(graphics, 41,
                    animTick % GameScreen.sprites[13].frameCount(41), 230,
                    y + 62 - 10, 0, 0, 0);
        }
    }


    public static void fadeIn(int unused) {
        fadingIn = true;
        fadeOutRunning = false;
        fadeLevel = 0;
        fadeStep = 16;
    }


    public static void fadeOut(int unused) {
        fadeOutRunning = true;
        fadingIn = false;
        fadeLevel = 255;
        fadeStep = 16;
    }

    protected final void onResume() {
        if (isPaused) {
            try {
                isPaused = false;
                // After a pause in state 3 the selection is reset per questionText, giving 0 only
                // on screens 12 and 13 for 1025.
                if (currentMenu == 3) {
                    switch (questionText) {
                        case 1025: {
                            if (GameBase.screenId == 12
                                    || GameBase.screenId == 13) {
                                selectedIndex = 0;
                                break;
                            }
                            selectedIndex = 1;
                            break;
                        }
                        case 1013:
                        case 1019:
                        case 1067:
                        case 1071: {
                            selectedIndex = 1;
                            break;
                        }
                    }
                } else if (GameBase.screenId == 8) {
                    if (scriptRunner != null && scriptRunner.flags != null
                            && scriptRunner.flags[6]) {
                        scriptRunner.resume();
                    } else if (GameScreen.canPause()) {
                        GameScreen.changeState(14);
                    }
                } else if (GameBase.screenId == 14) {
                    selectedIndex = 0;
                } else if (GameBase.screenId == 21 && dialogMode == 8) {
                    GameScreen.changeState(14);
                }
                // restart the music that was playing when the game was paused
                if (GameBase.screenId != 14) {
                    // Track 1 is resumed with volume 0 and all others with 1; -1 means nothing to
                    // resume.
                    if (resumeTrack == 1) {
                        GameScreen.playTrack(resumeTrack, 0);
                    } else if (resumeTrack != -1) {
                        GameScreen.playTrack(resumeTrack, 1);
                    }
                } else if (resumeTrack != -1) {
                    // On screen 14 the track is kept in pendingTrack rather than restarted at once.
                    pendingTrack = resumeTrack;
                }
                backdropDirty = true;
            } catch (Exception exception) {
            }
            // Keys held across the pause are dropped so they do not fire on resume.
            GameScreen.clearInputState();
        }
        super.onResume();
    }

    protected final void onPause() {
        if (!isPaused) {
            isPaused = true;
            GameScreen.clearInputState();
            if (GameBase.screenId == 8 && scriptRunner != null
                    && scriptRunner.flags != null && scriptRunner.flags[6]) {
                scriptRunner.pause();
            }
            // Only a playing low track is remembered for resume, taken from lastTrack.
            if (GameScreen.isTrackActive() && currentTrack < 10) {
                resumeTrack = lastTrack;
            } else {
                resumeTrack = -1;
            }
            GameScreen.stopAllTracks();
        }
        super.onPause();
    }

    private static void initImageCache() {
        cachePools = 0;
        fontPool = 0;
        // Cache slots are numbered in order: fontPool 0 gets limit 100, imagePool 1 gets limit
        // 500.
        imagePool = ++cachePools;
        Sprite.initCache(++cachePools);
        Sprite.setCacheLimit(fontPool, 100);
        Sprite.setCacheLimit(imagePool, 500);
    }

	/** State 0: one load step a frame, then the wipe. */
	private static void updateLoading() {
		switch (tick) {
		case 0:
			sprites = new Sprite[65];
			textFont = new Sprite(javax.microedition.lcdui.Font.getFont(javax.microedition.lcdui.Font.FACE_PROPORTIONAL,
					javax.microedition.lcdui.Font.STYLE_BOLD, javax.microedition.lcdui.Font.SIZE_SMALL));
			dialogFont = new Sprite(javax.microedition.lcdui.Font.getFont(javax.microedition.lcdui.Font.FACE_PROPORTIONAL,
					javax.microedition.lcdui.Font.STYLE_PLAIN, javax.microedition.lcdui.Font.SIZE_SMALL));
			loadSounds();
			break;
		case 1:
			loadImages();
			break;
		case 2:
			openPack("/13");
			uiTexts = readStringArray(readEntry(0));
			closePack();
			break;
		case 3:
			openPack("/3");
			sprites[12] = loadSprite(12);
			sprites[56] = loadSprite(56);
			closePack();
			break;
		case 4:
			persistState(false);
			portalVisited = saveData[10] != 0;
			difficulty = saveData[8] < 0 || saveData[8] > 2 ? 0 : saveData[8];
			savedCollected = readShort(saveData, 31);
			if (readShort(saveData, 43) > 0) {
				savedMaxHealth = (byte) readShort(saveData, 43);
			}
			if (readShort(saveData, 45) > 0) {
				savedEarnedHealth = (byte) readShort(saveData, 45);
			}
			savedGold = readShort(saveData, 47);
			break;
		default:
			changeState(1);
			return;
		}
		graphics.setClip(0, 0, WIDTH, HEIGHT);
		graphics.setColor(0);
		graphics.fillRect(0, 0, WIDTH, HEIGHT);
		graphics.setColor(0xFFFFFF);
		graphics.drawRect(40, 144, 160, 8);
		graphics.fillRect(42, 146, 156 * (tick + 1) / 5, 5);
	}

	/** State 1: a radial wipe over pathSegments, then the sound question, or the prompt after the ending. */
	private static void drawWipe() {
		graphics.setClip(0, 0, WIDTH, HEIGHT);
		graphics.setColor(0);
		for (int i = 0; i < pathSegments.length && i <= tick; i++) {
			int[] row = pathSegments[i];
			graphics.fillTriangle(row[0], row[1], row[2], row[3], row[4], row[5]);
		}
		if (tick >= pathSegments.length) {
			changeState(previousState == 6 ? 25 : 23);
		}
	}

	/** Wraps text to the width, draws it with the anchor and returns its line count. */
	private static int drawWrappedText(Sprite font, int palette, String text, int x, int y, int width, int height, int first, int anchor) {
		font.setMode(palette);
		short[] lines = font.wrapText(text, width);
		font.drawLines(graphics, text, lines, x, y, first, lines[0], anchor, -1);
		return lines[0];
	}

	/** The "more games" prompt is there while the portal has a variant. */
	private static boolean hasPortalEntry() {
		return setPortalEntry();
	}

	/** Runs before the world is drawn, which covers the screen: only ends a flash whose timer ran out. */
	private static void endFlash(int frame) {
		if (flashTimer <= 0) {
			flashing = false;
		}
	}

	/** The HUD's checkpoint marker for the level. */
	private static void createCheckpoint() {
		checkpoint = new GameState();
		checkpoint.type = -1;
		checkpoint.sprite = sprites[13];
		checkpoint.setAction(13);
	}

	/** The slot picker's list: the ids of the level's slot mask, slot 0 lowest. */
	private static void initSlots() {
		slotCount = 0;
		selectedSlot = 0;
		for (int id = 0; id < 6; id++) {
			if ((slotMasks[levelIndex] & (1 << id)) != 0) {
				if (id == GameConstants.equippedId) {
					selectedSlot = slotCount;
				}
				slotIds[slotCount] = id;
				slotOffsets[slotCount] = 275 - slotCount * 25;
				slotPos[slotCount] = slotCount == 0 ? slotOffsets[0] : 295;
				slotCount++;
			}
		}
		pickerState = 0;
		pickerTimer = 0;
	}

	/** The slot picker over the HUD: slot 0 stays, the others slide in; the chosen one is marked while picking. */
	private static void drawSlotPicker() {
		for (int i = 0; i < slotCount; i++) {
			if (i == 0 || slotPos[i] < 295) {
				graphics.setColor(pickerState == 3 && i == selectedSlot ? 0xFFFF00 : 0xFFFFFF);
				graphics.drawRect(4, slotPos[i] - 20, 20, 20);
				dialogFont.setMode(pickerState == 3 && i == selectedSlot ? 1 : 0);
				dialogFont.drawText(graphics, "" + (slotIds[i] + 1), 14, slotPos[i] - 10, 3, true);
			}
		}
	}

	/** Level-start defaults for what a checkpoint restore would set. */
	private static void setupLevel(int level) {
		countdownSeconds = -1;
		timerPanel = 0;
		timerPanelX = -40;
		hardMode = false;
		GameState.globalSwitch = false;
		for (int i = 0; i < GameState.usedPropBuffer.length; i++) {
			GameState.usedPropBuffer[i] = false;
		}
		GameConstants.vitals[1] = savedMaxHealth;
		bonusMeter = bonusAdd = bonusTimer = 0;
		activeGroup = 0;
		pendingBands = 0;
		maxScore = 0;
		for (int i = 0; i < entityCount; i++) {
			if (actors[i] != null && actors[i].type == 1) {
				maxScore++;
			}
		}
		initSlots();
	}

	/** Back to a new game after the last level's closing dialog. */
	private static void resetGame() {
		putByte(saveData, 14, 0);
		selectedIndex = 0;
		freeLevelMemory();
		letterbox = 0;
		resetCarried();
		putShort(saveData, 15, (short) 0);
		persistState(true);
	}

	/** The tile window is drawn anew after the level is freed. */
	private static void resetTiles() {
		fullRedraw = true;
		gridLeft = gridTop = gridRight = gridBottom = 0;
	}

	/** Into the "more games" portal; the first visit ends the menu row's "new" marker. */
	private static void enterPortal() {
		ScreenUtil.writeSave(getText(0, 1024), 0);
		GameScreen.changeState(28);
		if (!portalVisited) {
			portalVisited = true;
			putByte(saveData, 10, 1);
			persistState(true);
		}
	}

	/** New-game values carried between levels (maximum health, earned health, gold, collected count), also in the save. */
	private static void resetCarried() {
		savedMaxHealth = savedEarnedHealth = 40;
		savedGold = savedCollected = collected = 0;
		putShort(saveData, 31, (short) 0);
		putShort(saveData, 43, (short) 40);
		putShort(saveData, 45, (short) 40);
		putShort(saveData, 47, (short) 0);
	}

	/** Confirm and back for the menus of initMenu: 0 main, 1 pause, 2 difficulty, 3 yes/no, 4 options. */
	private static void handleKeyInput() {
		boolean confirm = isKeyPressed(327712);
		if (!confirm && !isKeyPressed(131072)) {
			return;
		}
		int id = menuEntries[currentMenu][adjustIndex(currentMenu, selectedIndex)];
		if (!confirm) {
			if (currentMenu == 2) {
				id = -2;
			} else if (currentMenu == 4) {
				id = -4;
			} else if (currentMenu == 1) {
				id = 1011;
			} else {
				return;
			}
		}
		playTrack(25, 1);
		switch (id) {
		case 1002:
			levelIndex = saveData[14];
			changeState(9);
			break;
		case 1001:
			initMenu(2);
			break;
		case 1035:
		case 1036:
		case 1037:
			difficulty = selectedIndex;
			putByte(saveData, 8, difficulty);
			levelIndex = 0;
			putByte(saveData, 14, 0);
			resetCarried();
			changeState(20);
			break;
		case 1003:
			selectedIndex = 0;
			levelCount = saveData[14] + 1 > 9 ? 9 : saveData[14] + 1;
			changeState(19);
			break;
		case 1032:
		case 1033:
		case 1034:
			enterPortal();
			break;
		case 1004:
			initMenu(4);
			break;
		case 1005:
			selectedIndex = 0;
			scoreDifficulty = difficulty;
			changeState(4);
			break;
		case 1006:
			selectedIndex = 0;
			changeState(5);
			break;
		case 1007:
			changeState(6);
			break;
		case 1008:
			changeState(11);
			break;
		case 1011:
			changeState(8);
			playLevelTrack();
			break;
		case 1012:
			freeLevelMemory();
			changeState(9);
			break;
		case 1000:
			freeLevelMemory();
			changeState(2);
			break;
		case 1081:
			musicOn = !musicOn;
			if (musicOn && screenId == 2) {
				playTrack(0, 1);
			} else if (!musicOn) {
				stopTrack(0);
			}
			break;
		case 1082:
			soundOn = !soundOn;
			break;
		case 1095:
			difficulty = (difficulty + 1) % (saveData[70] != 0 ? 3 : 2);
			putByte(saveData, 8, difficulty);
			persistState(true);
			break;
		case 1085:
			// Erases the progress: furthest level, checkpoint and carried values.
			for (int i = 14; i < 51; i++) {
				saveData[i] = 0;
			}
			savedMaxHealth = savedEarnedHealth = 40;
			savedGold = savedCollected = 0;
			persistState(true);
			initMenu(0);
			break;
		case 1014:
		case 1015:
			if (questionText == 1025) {
				questionText = -1;
				noteText = -1;
				if (id == 1014) {
					enterLevel(true);
				} else {
					openDialog(7, 0, 1059, 1059);
					changeState(21);
				}
			}
			break;
		case -2:
			initMenu(0);
			break;
		case -4:
			initMenu(screenId == 14 ? 1 : 0);
			break;
		}
	}
}
