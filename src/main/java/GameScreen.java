import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameScreen extends GameBase implements Runnable {
	private static Sprite textFont;
	static Sprite dialogFont;
	private static Sprite gamePanel;
	private static Sprite bottomTileset;
	private static Sprite bottomSprite;
	private static Sprite altTileSet;
	public static Sprite[] sprites;
	public static Sprite[] altSpriteBank;

	private static GameState[] buttons = new GameState[2];
	private static int[][] buttonLayout = { { 2, 0 }, { 2, 1 } };
	private static boolean inMenu = false;
	private static Graphics graphics;
	public static GameState player2;
	public static GameState cursorEntity;
	public static GameState hud;
	public static GameState nearbyTarget;
	private static int frameCounter = 0;
	private static long lastFrameTime = 0L;
	private static int pageIndex;
	private static boolean dirtyFlag = false;
	public static int cameraX2;
	public static int cameraY3;
	private static int bannerState;
	private static int bannerMode;
	private static int bannerTimer;
	private static int bannerStep;
	private static int bannerLimit;
	private static int flashCounter;
	public static int cameraY4;
	public static int cameraZ;
	public static int scrollX;
	public static int scrollY;
	public static int enemyCount;
	public static int cameraX;
	public static int cameraY;
	public static int cameraSpeed;
	public static int cameraSpeedFixed;
	private static int lastFocusState;
	public static boolean flagH;
	public static boolean flagI;
	public static boolean flagJ;
	public static int[] flags = new int[4];
	private static int speedScale = 1;
	public static int difficulty = 2;
	private static int keepMask = 4;
	private static boolean debugMode = false;
	public static GameState boss;
	public static int kills = 0;
	public static int cursorX = 0;
	private static int followDistance = 120;
	private static int focusX;
	public static int cursorY = 77;
	public static int cursorZ = 287;
	public static GameState reserveActor;
	public static boolean paused = false;
	private static int actionState;
	private static boolean gameOver;
	private static boolean soundDisabled = false;
	private static int fadeAlpha;
	private static int hintIndex = 0;
	private static String[] labels = new String[3];
	private static int hintWidth;
	private static int cursorBaseY = 186;
	private static int cursorMidY = 145;
	private static int cursorLowY = 204;
	private static int gaugePadding = 8;
	public static int fontHeight;
	private static int levelCount;
	public static int hasHint;
	private static boolean showBounds = false;
	public static boolean fadingOut;
	private static boolean fullscreen = false;
	public static boolean fadingIn = false;
	private static boolean fadeStarted = false;
	public static boolean autoRepeat = false;
	private static boolean flashing = false;
	private static boolean flashPending = false;
	private static int flashColor = -1;
	private static long elapsedTicks2 = 0L;
	public static int[] stats = new int[6];
	public static int maxScore = 0;
	private static final int[] bonusThresholds = { 100, 200, 300 };
	private static final int[] enemyWeights = { 100, 200, 300 };
	private static int bestScore = 0;
	private static int combo = 0;
	private static int[] savedIds = new int[6];
	public static int pendingCount = 0;
	public static int pendingCount2 = 0;
	private static int[] slotPos = new int[6];
	private static int[] slotOffsets = new int[6];
	public static int currentStage;
	public static int hitCount = 0;
	/**
	 * The codes run from 53 to 64, twelve entries in all, each occurring once.
	 */
	private static int[] keyCodes = { 54, 58, 55, 57, 56, 53, 60, 64, 61, 63, 62, 59 };
	private static int[] levelIds = { 5, 1, 1, 17, 1, 1, 13, 13, 5 };
	public static int difficulty2 = 0;
	private static int[] enemyX = new int[8];
	private static int[] enemyY = new int[8];
	private static int[] enemyType = new int[8];
	private static int focusIndex = -1;
	private static boolean cheatToggle = false;
	private static long deadlineTime = 0L;
	private static int scrollOffset = 0;
	private static boolean confirmed = false;
	private static String creditsText = null;
	/**
	 * Each row holds a start point, an end point and a shared center of 120,148. The segments join
	 * end to start and walk the outline of a 240 by 297 area, beginning from the left edge and
	 * going clockwise.
	 */
	private static int[][] pathSegments = { { 0, 0, 0, 74, 120, 148 }, { 0, 0, 60, 0, 120, 148 },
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
	public static int cursorY2;
	private static int columnCount;
	private static GameState checkpoint;
	public static byte baseAlpha = 40;
	public static byte hudBottom = 40;
	private static byte baseSpeed = 40;
	private static byte baseDelay = 40;
	private static int savedIndex = 0;
	public static int idleTicks = 0;
	private static int[] idleThresholds = { 200, 500, 900 };
	public static int menuIndex;
	public static String levelName;
	public static int messageTimer;
	public static GameState activeObject;
	public static int bonusMeter = 0;
	public static int bonusAdd = 0;
	public static int phase = 0;
	public static int bonusTimer = 0;
	public static int remaining = 0;
	public static GameState focusEntity2 = null;
	public static int flashTimer = 0;
	public static int nextState;
	public static int exitIndex = -1;
	public static int elapsedTicks = -1;
	public static int gold;
	private static int repaintFlags;
	private static Image backBuffer;
	private static Graphics backGraphics;
	private static int[][] gridCells;
	private static boolean backReady;
	private static int gridLeft;
	private static int gridTop;
	private static int gridRight;
	private static int gridBottom;
	private static int hoverIndex = -1;
	public static int activeIndex = -1;
	private static int lastIndex = -1;
	private static int anchorIndex = -1;
	private static int animFrame;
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
	private static int curTileIndex;
	private static int flipOffsetX;
	private static int flipOffsetY;
	public static Player player;
	public static boolean musicPlaying;
	public static GameState focusActor;
	public static GameState spriteEnemy;
	public static GameState dialogUnit;
	public static int poolSize = 50;
	/**
	 * The array length is written out as a literal, so if poolSize changes this size has to change
	 * with it.
	 */
	public static GameState[] spritePool = new GameState[50];
	public static GameState[] spriteFrames = new GameState[3];
	public static boolean hardMode;
	public static int maxEntities;
	public static GameState[] actors;
	public static int entityCount;
	public static GameState[] drawOrder;
	public static int drawCount;
	private static int[] entityFlags;
	private static int entityVersion;
	public static byte[] entityData;
	public static byte[] actorSlots;
	private static String[] mapPaths;
	private static String[] resourcePathsB;
	private static int[] frameSpans;
	static final int[] stageModes;
	private static boolean[] levelUnlocked;
	public static final int[] keyMap;
	public static final int[] modeFlags;
	private static byte[] tileCodes;
	private static byte[] levelScript;
	private static int[] neededSprites;
	public static int mapWidth;
	public static int cameraY2;
	public static int cameraWidth;
	public static int cameraHeight;
	private static byte[] bottomMapTiles;
	private static byte[] bottomMapFlags;
	private static byte[] layer2;
	private static byte[] layer3;
	private static byte[] mapColorIndex;
	private static byte[] mapSeeds;
	private static byte[] mapExtras;
	private static int mapWidth2;
	public static int mapHeight;
	private static int layerWidth;
	private static String[] levelNames;
	private static String[] hints;
	public static int currentState;
	public static int selectedIndex;
	private static int dialogOffset;
	private static int fadeTarget;
	private static final int[][] enemySpawnTable;
	private static int[] enemyTypes;
	private static int lastEnemy;
	private static int keyCode;
	public static int focusEntity;
	private static int bulletCount;
	private static int panelHeight;
	private static int hintHeight;
	private static int firstVisible;
	public static byte[][][] levelTiles;
	private static short[] blockIds;
	public static int[][] blockOffsets;
	private static int[] animLengths;
	static byte[] saveData;
	private static boolean hasSaveSlot;
	static int savePosition;
	private static int saveRecordId;
	private static int saveRecordSize;
	static int savedLevel;
	static int savedScore;
	private static int loadStep;
	private static int loadTotal;
	private static int loadProgress;
	private static int loadState;
	private static int cheatStep;
	private static boolean cheatActive;
	private static int cheatIndex;

	private static int[][] cheatCodes;
	private static boolean menuOpen;
	private static boolean menuClosing;

	private static int[] menuLevels;
	private static int menuSelection;
	private static int menuOffset;
	private static int menuScroll;

	private static StringBuffer logBuffer;
	private static String logLine;

	private static int charPos;
	private static int charTimer;
	private static int fadeCounter;

	private static int[] choiceA;
	private static int[] choiceB;
	private static boolean choiceAFlag;
	private static boolean choiceBFlag;

	private static int pendingTrack;
	static int idleCounter;
	static int lastTrack;
	private static int currentTrack;
	private static boolean[] soundActive;

	public static int combatMode;
	public static int hudTop;
	public static int hudRight;
	public static int confirmKeyMask;

	private static String[] hintTexts;
	private static int[] hintTimers;
	private static int hintCount;

	private static int hintShown;
	public static int hintX;
	private static int hintY;
	public static int fadeLevel;
	private static int fadeStep;
	private static int flashTimer2;
	private static int alphaLevel;
	private static int flashR;
	private static int flashG;
	private static int flashB;

	private static int pulseValue;
	public static boolean autoSave;

	public static boolean vibrateOn;

	private static boolean isPaused;
	private static int fontIndex;
	private static int imageQuality;
	private static int counter;


	static {
		// Must be assigned before the arrays below, since every entity array is sized from it
		// during class initialization.
		maxEntities = 1000;
		// actors, drawOrder, entityFlags and actorSlots all hold one slot per entity, so changing
		// maxEntities after this block leaves them at their first size; set it before the arrays
		// are built.
		actors = new GameState[maxEntities];
		// maxEntities is static, so this call through a null reference of the class type reads the
		// field without dereferencing anything and cannot throw; it gives the same 1000 as the
		// line above.
		drawOrder = new GameState[ ((GameScreen) null).maxEntities];
		entityFlags = new int[((GameScreen) null).maxEntities];
		entityVersion = 0;
		// Each entity owns a fixed record of 21 bytes here, so entity i's data starts at i * 21;
		// with 1000 entities the array holds 21000 bytes.
		entityData = new byte[((GameScreen) null).maxEntities * 21];
		actorSlots = new byte[((GameScreen) null).maxEntities];
		// Resource paths are indexed by level; this array, resourcePathsB, frameSpans, stageModes,
		// levelUnlocked, menuLevels, cheatCodes and levelIds each hold nine entries, so adding a
		// level means extending all of them together.
		mapPaths = new String[] { "/4", "/5", "/6", "/7", "/8", "/9", "/10", "/11", "/12" };
		resourcePathsB = new String[] { "/4", "/5", "/6", "/7", "/8", "/9", "/10", "/11", "/12" };
		// frameSpans and stageModes line up entry by entry here: a value of 2 in one pairs with 3
		// in the other at indexes 1 and 5, and 4 pairs with 4 everywhere else.
		frameSpans = new int[] { 4, 2, 4, 4, 4, 2, 4, 4, 4 };
		stageModes = new int[] { 4, 3, 4, 4, 4, 3, 4, 4, 4 };
		// These three tables are locals of the static block, so nothing outside it can read them
		// once initialization finishes.
		boolean[] flagsA = new boolean[] { true, false, false, false, true, false, false, false, false };
		boolean[] flagsB = new boolean[] { false, false, false, false, false, false, true, true, true };
		boolean[] flagsC = new boolean[] { true, false, false, false, true, false, false, false, false };
		levelUnlocked = new boolean[] { true, true, true, true, true, true, true, true, true };
		// Entries of -1 mark codes with no mapping; callers indexing through this table have to
		// test for -1 before using the result as an index.
		keyMap = new int[] { 0, 1, 2, 3, 4, 2, 5, 63, 6, 50, 7, 8, 9, -1, 10, 28, 11,
				8, -1, 12, -1, -1, 14, 8, 43, 16, 15, 51,
				17, -1, 39, 47, 39, 54, 45, -1, 61, -1, -1, -1,
				48, 33, -1, 34, 35, 36, 32, 8, -1, -1, 8, 31,
				-1, -1, 22, -1, -1, -1, 23, -1, 24, 60, -1,
				-1, 25, -1, 26, -1, 29, 41, 46, -1, 53, 8,
				56, 57, 58, -1, -1 };
		modeFlags = new int[] { 27, 30, 30, 30, 37, 38, 40, 44, 59 };
		// Entries come in groups of four, and the same pattern repeats with small shifts in value,
		// so the table length must stay a multiple of four.
		tileCodes = new byte[] { 1, 0, 2, 0, 3, 3, 3, 3, 5, 4, 6, 4, 5, 4, 6, 4, 1, 0, 2, 0, 3, 3, 3, 3, 8, 7,
				9, 7, 8, 7, 9, 7, 8, 7, 9, 7 };
		// Sized to 65 entries; any value used as an index into it must stay within 0 to 64.
		neededSprites = new int[65];
		levelNames = (String[]) null;
		hints = (String[]) null;
		currentState = 0;
		fadeTarget = 0;

		// Rows have different lengths (9, 6, 3, 2 and 4), so code choosing an entry has to bound
		// its index by the row's own length and not by a shared constant.
		enemySpawnTable = new int[][] { { 1002, 1001, 1003, 1032, 1004, 1005, 1006, 1007, 1008 },
				{ 1011, 1012, 1004, 1006, 1000, 1008 }, { 1035, 1036, 1037 }, { 1014, 1015 },
				{ 1081, 1082, 1095, 1085 } };
		enemyTypes = new int[] { 25, 18, 19, 26, 20, 21, 22, 23, 24 };

		lastEnemy = -1;

		keyCode = -1;

		focusEntity = -1;
		bulletCount = 0;
		panelHeight = 0;
		hintHeight = 0;
		firstVisible = 0;
		animLengths = new int[] { 6, 2, 4, 2, 2, 4, 9, 2, 4, 8 };

		saveData = new byte[512];
		hasSaveSlot = false;
		cheatStep = 0;
		cheatActive = false;
		cheatIndex = 0;

		// Every code begins with 1024 and ends with 4, 8, 16; only the second value changes,
		// doubling from 2 up to 512, one code per level.
		cheatCodes = new int[][] { { 1024, 2, 4, 8, 16 }, { 1024, 4, 4, 8, 16 }, { 1024, 8, 4, 8, 16 },
				{ 1024, 16, 4, 8, 16 }, { 1024, 32, 4, 8, 16 }, { 1024, 64, 4, 8, 16 }, { 1024, 128, 4, 8, 16 },
				{ 1024, 256, 4, 8, 16 }, { 1024, 512, 4, 8, 16 } };
		menuOpen = false;
		menuClosing = false;

		menuLevels = new int[] { 0, 0, 1, 1, 0, 0, 2, 2, 2 };
		menuSelection = -1;
		menuOffset = 0;
		menuScroll = 0;

		charPos = 0;
		charTimer = 0;
		fadeCounter = 0;

		// choiceA and choiceB start out identical; they are separate arrays, so a change to one
		// leaves the other unchanged.
		choiceA = new int[] { 1021, 1020 };
		choiceB = new int[] { 1021, 1020 };
		choiceAFlag = false;
		choiceBFlag = false;

		// -1 means no track has been chosen yet, so the first request never matches a previous
		// track.
		idleCounter = -1;
		lastTrack = -1;
		currentTrack = -1;

		// Stays null until sounds are set up; it must be allocated before any read.
		soundActive = (boolean[]) null;

		musicPlaying = false;

		hintTexts = new String[15];
		hintTimers = new int[15];
		hintCount = 0;

		hintShown = 0;

		hintX = 0;
		hintY = 0;

		fadeLevel = 0;
		fadeStep = 4;

		flashTimer2 = 0;

		// Starts fully opaque at 255; the flash components share the mid value of 120 so the first
		// flash is a neutral grey.
		alphaLevel = 255;
		flashR = 120;
		flashG = 120;
		flashB = 120;

		pulseValue = 80;

		autoSave = false;

		vibrateOn = false;

		isPaused = false;
		fontIndex = 0;
		imageQuality = 0;
		counter = 0;
	}

	GameScreen(Object owner, Object context) {
		super(owner, context);
		// The random generator is seeded from the clock before initialization, so setup code that
		// draws random numbers sees a different sequence on each run.
		GameBase.setRandomSeed(System.currentTimeMillis());
		// Sounds are set up before initialize() runs.
		initSounds();
		this.initialize();
	}
}
