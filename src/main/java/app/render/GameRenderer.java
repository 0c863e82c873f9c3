package app.render;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import app.data.DownloadEntry;
import app.engine.AssetCache;
import app.engine.ButtonDef;
import app.engine.ImageTexture;
import app.engine.LanguageSelector;
import app.engine.SoundManager;
import app.engine.SpriteRenderer;
import app.engine.SpriteSlot;
import app.engine.TextRenderer;
import app.network.NetworkManager;
import app.scoring.ScoreBoard;
import app.system.Clock;
import app.ui.Popup;
import com.wagame.SpExSangoSPCN.SpExSangoSP;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Random;
import java.util.Timer;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;



public final class GameRenderer implements GLSurfaceView.Renderer {
	public static int cullLeft;
	public static int cullRight;
	public static boolean activityPaused;
	public static Context appContext;
	public static byte[] mapsData;
	public static byte[] aiData;
	public static GameData dataStore;
	public static int tickCount;

	public static LanguageSelector languageSelector = new LanguageSelector();
	public static Clock clock = new Clock();
	public static SoundManager soundManager = new SoundManager();
	public static AssetCache inputState = new AssetCache();
	public static SpriteRenderer canvas = new SpriteRenderer();

	static {
		new Clock();
	}

	public static ResourceManager resources = new ResourceManager();
	public static ScriptRunner animator = new ScriptRunner();
	public static TileMap backLayer = new TileMap();
	public static TileMap camera = new TileMap();
	public static TileMap overlayLayer = new TileMap();
	public static SceneTable screenTransition = new SceneTable();
	public static Random random = new Random();
	public static int maxLevel = 60;
	public static ParticleSystem skillParticles = new ParticleSystem();
	public static ParticleSystem stageParticles = new ParticleSystem();
	public static Sprite statusSprite = new Sprite();
	public static int[] counters = new int[10];
	public static int[] slideSpeeds = new int[10];
	public static int mainState = 0;
	public static byte[] configBytes = new byte[]{1, -1, 3};
	public static boolean dataLoaded = false;
	public static boolean soundEnabled = true;
	/**
	 * Single-bit masks for bits 0 to 7, used to test or set one flag bit inside a byte. With
	 * bitFlags at 32 bytes, that gives 256 addressable flags.
	 */
	public static final int[] bitMasks = new int[]{1, 2, 4, 8, 16, 32, 64, 128};
	public static byte[] bitFlags = new byte[32];
	public static byte[] header = new byte[16];
	public static int retreatDelay = 0;
	public static int blockerCount = 0;
	/**
	 * blockLeft, blockTop, blockRight and blockBottom are parallel arrays, each holding one edge
	 * of up to 8 rectangles. Only the first blockerCount entries are meaningful.
	 */
	public static int[] blockLeft = new int[8];
	public static int[] blockTop = new int[8];
	public static int[] blockRight = new int[8];
	public static int[] blockBottom = new int[8];
	public static Gfx messageBox = new Gfx();
	public static Gfx hud = new Gfx();
	public static int spriteCount = 0;
	/**
	 * sprites and drawQueue each hold 256 entries; spriteCount and drawCount must stay within that
	 * bound.
	 */
	public static UnitData[] sprites = new UnitData[256];
	public static int drawCount = 0;
	public static Sprite[] drawQueue = new Sprite[256];
	public static Sprite[] markerSprites = new Sprite[10];
	public static GameState player = new GameState();
	public static int effectCapacity = 128;
	public static int effectCount = 0;
	/**
	 * Capacity is 128, the same value as effectCapacity, which clearEffects relies on when it
	 * walks the array.
	 */
	public static Effect[] effects = new Effect[128];
	public static int currentStage = 0;
	public static final int messageTextColor = SpriteRenderer.packRgb(250, 216, 0);
	public static final int messageShadowColor = SpriteRenderer.packRgb(179, 44, 0);
	public static int menuEntryCount = 5;
	public static int menuCursor = 0;
	public static int menuBoxCols = 9;
	public static int menuBoxRows = 9;
	public static int exitZoneCount = 0;
	public static int[][] exitZones = new int[8][5];
	public static final byte[] knockbackX = new byte[]{0, -5, -15, -15};
	public static final byte[] knockbackY = new byte[]{15, -15, 20, -20};
	public static Sprite chainHeadSprite = new Sprite();
	public static Sprite chainBaseSprite = new Sprite();
	public static long lastOnlineTime = 0L;

	public int pageNumber;
	public SpExSangoSP game;
	public int alignMode;
	public int[][] stageList;
	public int targetX;
	public int targetY;
	public ProgressDialog loadingDialog;
	public AdManager adManager;
	public TextRenderer font;
	public TextRenderer captionFont;
	public int waitTicks;
	public String captionBody;
	public String captionTitle;
	public int levelFlags;
	public int lastCameraY;
	public int colorIndex;
	public int lastCameraX;
	public int[] listCursors = new int[4];
	public int[] listPages = new int[4];
	public int[] listSizes = new int[4];
	public int[] listItemIds = new int[99];
	public int[] listRecords = new int[99];
	public int[] listPrices = new int[99];
	public int listTotal;
	public boolean paused = false;
	public boolean scriptsEnabled = true;
	public boolean worldPaused = false;
	public boolean dirty2 = false;
	public boolean locked = false;
	public boolean hasStartOption = false;
	public int runState = 1;
	public boolean dirty3 = false;
	public final int boxTileSize = 18;
	public ColorFilter[] colorFilters = new ColorFilter[20];
	// Runs UI work (dialogs, loading progress) posted from the render thread
	public Handler uiHandler = new Handler() {
		@Override
		public final void handleMessage(Message message) {
			int what = message.what;
			if (what != 1) {
				if (what != 5) {
					if (what != 6) {
						switch (what) {
							case 8:
								{
									GameRenderer renderer = GameRenderer.this;
									renderer.loadingDialog = new ProgressDialog(renderer.game);
									// The dialog built on the line above is replaced by the one
									// returned from show(); only the shown dialog is kept, so case
									// 11 dismisses that one.
									renderer.loadingDialog = ProgressDialog.show(renderer.game, "", "Loading...", true);
									// Loading runs on its own thread so the dialog stays
									// responsive while assets load.
									new IdleThread().start();
									break;
								}
							case 9:
								GameRenderer.this.adManager.showBannerAsync();
								message.what = 10;
								break;
							case 10:
								GameRenderer.this.adManager.hideBannerAsync();
								message.what = 10;
								break;
							case 11:
								// loadingDialog is only assigned in case 8, so message 11 must
								// never arrive before message 8 or this dereferences null.
								GameRenderer.this.loadingDialog.dismiss();
								break;
							case 12:
								GameRenderer.this.setState(0);
								GameRenderer.this.showMessageDialog("\u4e0b\u8f09\u5b8c\u7562",
										"\u8acb\u91cd\u65b0\u57f7\u884c\u904a\u6232.");
								break;
							case 13:
								GameRenderer.this.setState(0);
								GameRenderer.this.showMessageDialog("\u4e0b\u8f09\u5931\u6557",
										"\u8acb\u6aa2\u67e5\u7db2\u8def\u6216\u4f3a\u670d\u5668\u4e0a\u6a94\u6848\u6e05\u55ae\u662f\u5426\u5b58\u5728.");
								break;
							case 14:
								{
									GameRenderer renderer = GameRenderer.this;
									// label and alertMessage must be assigned before message 14 is
									// sent; both start as null.
									new AlertDialog.Builder(GameRenderer.appContext).setTitle(renderer.label).setMessage(renderer.alertMessage)
											.setNeutralButton("\u78ba\u5b9a", new NoOpClickListener())
											.setOnCancelListener(new NoOpCancelListener()).show();
									break;
								}
							default:
								break;
						}
					} else {
						GameRenderer.this.setState(2);
					}
				} else {
					GameRenderer.this.setState(0);
					message.getData().getString("url");
				}
			} else {
				GameRenderer.this.setState(0);
				GameRenderer renderer = GameRenderer.this;
				// The exit dialog reads entries 7 to 10, so GameData.hints must hold at least 11
				// entries by the time message 1 is handled.
				String[] texts = GameData.hints;
				String title = texts[7];
				String text = texts[8];
				String positive = texts[9];
				String negative = texts[10];
				new AlertDialog.Builder(GameRenderer.appContext).setTitle(title).setMessage(text)
						.setPositiveButton(positive, new ExitClickListener(renderer))
						.setNegativeButton(negative, new DialogDismissListener(renderer))
						.setOnCancelListener(new DialogCancelListener(renderer)).show();
			}
			// Runs for every message code, including the ones handled above.
			super.handleMessage(message);
		}
	};
	public String label = null;
	public String alertMessage = null;
	public boolean refreshTimerStarted = false;
	/** The frame-request timer started at the first surface creation; the Activity cancels it when destroyed. */
	public Timer refreshTimer;
	public byte mode = 3;
	public int scrollX = 0;
	public int optionsStep = 0;
	public boolean savedSoundEnabled = false;
	public int savedLanguageId = 0;
	public int savedMusicId = 0;
	public float[] buttonScales = new float[]{1.0F, 1.0F};
	/**
	 * optionMarkerX and optionMarkerY pair up by index to form four positions: (156,71), (282,71),
	 * (156,155) and (282,155).
	 */
	public final int[] optionMarkerX = new int[]{156, 282, 156, 282};
	public final int[] optionMarkerY = new int[]{71, 71, 155, 155};
	public int helpState = 0;
	public int pageIndex = 0;
	public int pageCount = 0;
	public int dragStartX = 0;
	public int lastDragX = 0;
	public int flingDirection = 0;
	public int dragX = 0;
	public int dragReleased = 0;
	public int snapSpeed = 0;
	public boolean snapSoundPlayed = false;
	public boolean pageSettled = false;
	public float closeProgress = 1.0F;
	public float buttonScale = 1.0F;
	public int[] buttonIds = new int[]{184, 185, 186, 187, 188, 189};
	public int pageScrollX = 0;
	public boolean swiping = false;
	public boolean redrawNeeded = false;
	public boolean menuEntriesShown = false;
	public boolean overlayActive = false;
	public boolean projectilesActive = false;
	public int stageFlags = 0;
	public PathNode[] spriteCopies = new PathNode[128];
	/**
	 * xOffsets, anchorsX, anchorsY, animSteps and animIndex are all length 8 and are meant to be
	 * read with the same index.
	 */
	public final int[] xOffsets = new int[]{8, 2, 4, 6, 1, 5, 7, 3};
	public final int[] anchorsX = new int[]{0, 2097152, 4194304, 8388608, 0, 4194304, 8388608, 2097152};
	public final int[] anchorsY = new int[]{53, 53, 53, 53, 52, 52, 52, 52};
	public final int[] animSteps = new int[]{-1, 1, 1, -1, 0, 0, -1, 1};
	public final int[] animIndex = new int[]{-1, -1, 1, 1, -1, 1, 0, 0};
	public int countdown = 0;
	public int splashStep = 0;
	public SplashState splash = null;
	public int chargeFullFrame = 0;
	public int chargeFullAnim = 0;
	public UnitData cameraUnit = null;
	public int cameraMode = 0;
	public int cameraX = 0;
	public int cameraY = 0;
	public int cameraStepX = 0;
	public int cameraStepY = 0;
	public int cameraMoveFrames = 0;
	public int cameraSpeed = 0;
	public int stageIntroStep = 0;
	public UnitData[] talkingUnits = new UnitData[4];
	public byte[] talkData = null;
	public boolean messageSkippable = false;
	public int messageStep = -1;
	public int messageId = 0;
	public int messageFlags = 0;
	public final int messageBoxHeight = 108;
	public int battleResultStep = 0;
	public int dialogCode = 0;
	public int endingTextWidth = 0;
	public int endingStep = 0;
	public int endingScroll = 0;
	public int endingLineCount = 0;
	public int mainMenuStep = 0;
	public int hudVisible = 0;
	public int combo = 0;
	public boolean canContinue = true;
	public int zOrder = 0;
	public int backLayerId = 0;
	public int[] cacheIndices = new int[3];
	public int[] cellY = new int[3];
	public int[] cellBadges = new int[10];
	public GameState[] saveSlots = new GameState[10];
	public boolean titleMenu = true;
	public boolean gameOver = false;
	public boolean allowContinue = false;
	public int overlayStep = 0;
	public String playerName = null;
	public final int[] menuButtonImages = new int[]{81, 84, 83, 86, 89};
	public final int[][] buttonOffsets = new int[][]{{0, -9, -19, -23, -31}, {0, -9, -19, -23, -31}};
	public boolean buttonHighlighted = false;
	public final int[] skillSlotX = new int[]{140, 207, 140, 73};
	public final int[] skillSlotY = new int[]{102, 164, 218, 164};
	public int pauseMusicId = 0;
	public float highlightScale = 1.0F;
	public int actionState = 0;
	public int cellWidth = 0;
	public int cellHeight = 0;
	public int blockingCount = 0;
	public int bannerTime = 0;
	public int bannerScroll = 0;
	public int bannerOffset = 0;
	public final int[][] weatherPatternX = new int[][]{{0, -88, 21, 69, -58, 40}, {80, -18, 61, 9, -68, 20}, {30, -88, 21, 69, -58, 80}};
	public final int[][] weatherPatternY = new int[][]{{8, 57, 80, 108, 129, 169}, {4, 40, 80, 108, 129, 169}, {8, 57, 80, 108, 129, 169}};
	public boolean darkOverlay = false;
	public int[] weatherX = new int[12];
	public int[] weatherY = new int[12];
	public boolean worldVisible = true;
	public int bonusCount = 0;
	public int bonusIndex2 = 0;
	public int revealEdgeX = 0;
	public int revealWidth = 0;
	public int[] hitUnitIndices = new int[64];
	public int activeCount = 0;
	public int skillMenuStep = 0;
	public int animFrame = 30;
	public int skillSlotCount = 8;
	public int[] blockedFlags = new int[8];
	public int[] skillIds = new int[8];
	public int[] skillCosts = new int[8];
	public int[] coins = new int[40];
	public float selectedSkillScale = 1.0F;
	public int unitPanelState = 0;
	public int unitPanelY = -40;
	public int lastCounterShown = 0;
	public boolean unitPanelOpen = false;
	public boolean flipLocked = false;
	public int flipSpeed = 30;
	public int fxIndex = 0;
	public int fxTimer = 0;
	public int chestCount = 0;
	public int fxMode = 0;
	public int cursor = 0;
	public int fxLevel = 0;
	public boolean newGameStarting = false;
	public float choiceScale = 1.0F;
	public int[] cloudX = new int[4];
	public int[] cloudY = new int[4];
	public int[] cloudSpeeds = new int[4];
	public int chunkCount = 0;
	public int baseX = 0;
	public int selectedSlot = 0;
	public int itemTotal = 0;
	public int animStep = 0;
	public int captionWidth = 0;
	public int radius = 0;
	public int captionScroll = 0;
	public int captionScrollDelay = 15;
	public boolean allowAll = false;
	public final int[] categoryMasks = new int[]{1, 8, 2, 32};
	public int targetX2 = 0;
	public int targetY2 = 0;
	public int[] listFlags = new int[99];
	public int middleLayerId = 0;
	public int equipMenuStep = 0;
	public int listCategory = 0;
	public int dialogChoice = 0;
	/**
	 * Four point paths of 26 points each. frameSets and altFrameSets below also have 26 points per
	 * path, and every path ends at (36,85), so any set can be swapped in without changing the
	 * final resting point.
	 */
	public int[][][] keyFrames = new int[][][]{{{16, 4}, {21, 3}, {26, 3}, {31, 4}, {35, 7}, {38, 11}, {39, 16}, {37, 21}, {32, 26},
			{27, 30}, {22, 33}, {18, 37}, {15, 40}, {12, 44}, {10, 48}, {8, 51}, {6, 57}, {6, 63}, {7, 69},
			{10, 75}, {15, 78}, {19, 81}, {24, 83}, {29, 83}, {33, 84}, {36, 85}},
			{{17, 4}, {21, 3}, {26, 3}, {31, 4}, {36, 7}, {39, 11}, {39, 16}, {37, 22}, {32, 27}, {27, 31},
			{22, 34}, {18, 38}, {15, 41}, {12, 45}, {10, 48}, {8, 52}, {6, 58}, {6, 64}, {7, 70}, {10, 76},
			{15, 80}, {19, 82}, {24, 83}, {29, 83}, {33, 84}, {36, 85}},
			{{17, 5}, {21, 4}, {26, 4}, {31, 5}, {37, 8}, {40, 11}, {41, 16}, {38, 22}, {34, 27}, {28, 31},
			{23, 34}, {19, 38}, {15, 41}, {11, 45}, {9, 48}, {7, 52}, {5, 58}, {5, 64}, {6, 70}, {10, 76}, {15, 81},
			{19, 82}, {24, 83}, {29, 83}, {33, 84}, {36, 85}},
			{{17, 6}, {21, 5}, {26, 5}, {31, 6}, {38, 9}, {41, 11}, {42, 16}, {40, 22}, {36, 27}, {29, 31},
			{25, 34}, {19, 38}, {15, 41}, {11, 45}, {9, 48}, {6, 52}, {4, 58}, {4, 64}, {5, 70}, {9, 76}, {15, 82},
			{19, 83}, {24, 83}, {29, 83}, {33, 84}, {36, 85}}};
	public int[][][] frameSets = new int[][][]{{{47, -3}, {47, 3}, {50, 9}, {55, 13}, {60, 15}, {65, 18}, {67, 23}, {66, 29}, {62, 34},
			{56, 36}, {50, 37}, {43, 38}, {37, 39}, {31, 41}, {25, 44}, {19, 48}, {15, 52}, {12, 57}, {10, 62},
			{10, 66}, {12, 72}, {14, 75}, {19, 78}, {24, 81}, {30, 83}, {36, 85}}};
	public int[][][] altFrameSets = new int[][][]{{{-112, 104}, {-110, 104}, {-107, 104}, {-102, 104}, {-98, 104}, {-92, 103}, {-86, 103},
			{-80, 103}, {-73, 103}, {-66, 103}, {-59, 103}, {-52, 103}, {-42, 103}, {-34, 103}, {-36, 103},
			{-27, 103}, {-22, 102}, {-15, 100}, {-8, 97}, {-3, 95}, {2, 93}, {10, 90}, {17, 87}, {24, 86}, {30, 85},
			{36, 85}}};
	public int keyFrameStep = 0;
	public int keyFrameIndex = 0;
	public int keyFramePoints = 0;
	public boolean chainActive = false;
	public int chainPhase = 0;
	public int flashTimer = 0;
	public int phaseTimer = 0;
	public int key = 0;
	public int spawnTicks = 0;
	public int spawnsLeft = 0;
	public LineMover[] chainMovers = new LineMover[60];
	public ParticleSystem particleSystem = new ParticleSystem();
	/**
	 * The indices run 0, 1, 2, 3 and then back through 2 and 1, a ping-pong sequence over four
	 * frames.
	 */
	public final int[] keyFrameOrder = new int[]{0, 1, 2, 3, 2, 1};
	public int bounceFloor = 0;
	public int bounceStep = 0;
	public int headMode = 0;
	/**
	 * chainRest, chainTargets and chainPoints each have 60 rows of (x, y), matching the 60 slots in
	 * chainMovers.
	 */
	public int[][] chainRest = new int[60][2];
	public int[][] chainTargets = new int[60][2];
	public int[][] chainPoints = new int[60][2];
	public int chainLength = 0;
	public int anchorX = 140;
	public int anchorY = 100;
	public UnitData chainUnit = null;
	public int randomSeed = 0;
	public int comboTimer = 0;
	public int bannerHeight = 48;
    public int nextMenuState = 0;
    public boolean stageListOpen = false;
    public int itemCategory = 0;
    public int pageFlipMode = 0;
    public int online = 0;
    public int freezeTicks = 0;
	public boolean endingShown = false;
	public boolean endingUnlocked = false;
	public boolean inputEnabled = false;
	public boolean reverseScroll = false;
	public int weatherFlags = 0;
	public int gamePhase = 0;
	public boolean skipping = false;
	public int elapsedFrames = 0;
	public int waitState = 0;
    public int headX = 0;
    public int headY = 0;
	public int overlayMapId = 0;
	public int networkMode = 0;
	public boolean autoSave = false;
	public boolean titleDone = false;
	public boolean initialized = false;
	public int downloadStep = 0;
	public boolean resumed = false;
	public boolean ambientEvent = false;
	public int networkStep = 0;
	public boolean returnToTitle = false;
	public int exitDialogStep = 0;
	public int defaultCameraSpeed = 0;
	public boolean stageCleared = false;
	public int titleTimer = 0;
    public boolean cancelled = false;
    public int loadMenuStep = 0;
    public int returnScene = 0;
    public boolean isSaving = false;
    public int confirmChoice = 0;
    public int fadeTimer = 0;
    public int[] menuCursors = new int[3];
    public int[] menuScroll = new int[3];
    // One status per save slot: there are 10 slots and state 100 clears them all.
    public int[] slotStatus = new int[10];
    public boolean battleActive = false;
    public int messageTimer = 0;
	public boolean equipClosed = false;
	// Panel offsets per result member (there are 10 save slots).
	public int[] panelOffsetX = new int[10];
	public int[] panelOffsetY = new int[10];
    public boolean shaking = false;
    public int effectFlags = 0;
    public int transitionTimer = 0;
    public int transitionTarget = 0;
    public boolean transitionFlag = false;
    public int[] drawOrder = new int[200];
    public int transitionFrame = 0;
    public int transitionStep = 0;



    public int rowSpacing = 0;
    public int menuState = 0;
    public int listScroll = 0;
    public int listCount = 0;
    public int visibleRows = 0;
    public int itemMenuState = 0;
    public int itemCursor = 0;
    public int itemPage = 0;
    public int itemsPerPage = 0;
    public int itemTab = 0;


    public int levelRecord = 0;

	public int cutsceneTimer;
	public int cutsceneLevel;
	public int cutsceneScroll;
	public int carX;
	public int scrollOffset;
	public int clipTop;
	public int levelIndex;
	public int textBannerFrames;
	public int cursorMode;
   public boolean sceneReady;
    public int defaultAttackRange = 0;
    public int cutsceneType = 0;
    public int cutsceneArg = 0;
    public int packExactCells = 0;

	public GameRenderer(Context context) {
		// The context is static and shared, so the most recently constructed renderer replaces it
		// for every user. It is assigned before startApp() so that startApp can use it.
		GameRenderer.appContext = context;
		startApp();
	}

	/**
	 * Walks every slot from effectCapacity - 1 down to 0, so effectCapacity must not exceed
	 * effects.length (both are 128 at startup). The source and target links are cleared before the
	 * slot is emptied so the effect no longer references other objects, and effectCount is reset
	 * so the next effect is placed from slot 0 again.
	 */
	public static void clearEffects() {
		int index = effectCapacity;
		while (--index >= 0) {
			Effect[] list = effects;
			Effect effect = list[index];
			if (effect != null) {
				effect.source = null;
				effect.target = null;
			}
			list[index] = null;
		}

		effectCount = 0;
	}


    public static void updateEffects() {
        int i;

        if (effectCount <= 0) {
            return;
        }
        final Effect[] list = effects;

        // Walks from the end so each live effect is aged exactly once per call. Removal happens in
        // the second pass below.
        for (i = effectCount - 1; i >= 0; --i) {
            Effect effect = list[i];
            // Life drops by one each update. When it reaches zero, the effect moves to the
            // hide-timer branch.
            --effect.life;
            if (effect.life > 0) {
                final int flags = effect.flags;
                // Bit 0x20000 gives back the life just taken, so these effects never expire by
                // life. They leave this mode only when they land, because landing replaces the
                // flags with 16384.
                if ((0x20000 & flags) != 0x0) {
                    ++effect.life;
                    if (effect.velocityY > 0) {
                        if (effect.accelY > 48) {
                            effect.accelY = 48;
                        }
                        // Within 60 units above the origin, bit 0x2 is set. That bit is cleared
                        // again once life runs out.
                        if (effect.y > effect.originY - 60) {
                            effect.flags = (flags | 0x2);
                        }
                        // Landing point: snaps to the origin, stops all motion and drops 0x20000,
                        // so from then on life counts down normally.
                        if (effect.y > effect.originY) {
                            effect.sprite.sub = 2;
                            effect.y = effect.originY;
                            effect.accelY = 0;
                            effect.velocityY = 0;
                            effect.flags = 16384;
                        }
                    } else if (effect.y < effect.originY) {
                        effect.x = (effect.originX = player.activeUnit.posX);
                        effect.y = (effect.originY = player.activeUnit.posY) - 420;
                        effect.accelY = 8;
                        effect.velocityY = 184;
                        effect.sprite.sub = 1;
                    }
                }
                // Effects with 0x2000 or 0x8 do not move. Their velocity widens xMin leftward or
                // xMax rightward instead.
                if ((effect.flags & 0x2008) != 0x0) {
                    if (effect.velocityX < 0) {
                        effect.xMin += effect.velocityX >> 3;
                    }
                    else {
                        effect.xMax += effect.velocityX >> 3;
                    }
                }
                else if ((effect.flags & 0x10000) != 0x0) {
                    effect.velocityX += effect.accelX;
                    effect.velocityY += effect.accelY;
                    effect.originX += effect.velocityX >> 3;
                    if ((effect.originY += effect.velocityY >> 3) >= 0) {
                        effect.originY = 0;
                        effect.velocityY = -effect.velocityY / 2;
                        if (Math.abs(effect.velocityY >> 3) < 2) {
                            effect.life = 0;
                        }
                    }
                }
                else {
                    // Velocities are in eighths of a unit per update. A velocity of 16 moves 2
                    // units; anything from -8 to 7 rounds toward a step of 0 or -1.
                    effect.velocityX += effect.accelX;
                    effect.velocityY += effect.accelY;
                    effect.x += effect.velocityX >> 3;
                    effect.y += effect.velocityY >> 3;
                }
            }
            else {
                // Expired effects lose bit 0x2 and run down hideTimer before removal. Effects with
                // 0x2000 or 0x8 skip the hide delay.
                effect.flags &= 0xFFFFFFFD;
                --effect.hideTimer;
                if ((effect.flags & 0x2008) != 0x0) {
                    effect.hideTimer = 0;
                }
            }
        }
        // Second pass removes fully expired effects. Going backwards keeps the shift below from
        // skipping entries.
        for (i = effectCount - 1; i >= 0; --i) {
            Effect effect = list[i];
            if (effect.life <= 0 && effect.hideTimer <= 0) {
                final int flags = effect.flags;
                // Bit 0x400 keeps a dead effect in the list, so it is never removed here.
                if ((flags & 0x400) == 0x0) {
                    // Bit 0x4 spawns follow-up effects at the final position and depth of the
                    // dying one.
                    if ((flags & 0x4) != 0x0) {
                        spawnEffects(effect.target, effect.x, effect.y, effect.paletteIndex);
                    }
                    // Bit 0x80 chains the linked effect into the list. Bit 0x800 on the linked
                    // effect starts it where this one ended.
                    if ((effect.flags & 0x80) != 0x0 && effect.source != null) {
                        Effect next = effect.source;
                        if ((next.flags & 0x800) != 0x0) {
                            next.x = effect.x;
                            next.y = effect.y;
                        }
                        addEffect(next);
                    }
                    // References are cleared so a removed effect no longer holds its sprite or
                    // owner. The tail is then shifted down one slot, keeping the array packed and
                    // in order with no null gaps below effectCount.
                    Effect removed = effects[i];
                    removed.sprite = null;
                    removed.target = null;
                    removed.source = null;
                    effects[i] = null;
                    for (int j = i; j < -1 + effectCount; ++j) {
                        effects[j] = effects[j + 1];
                        effects[j + 1] = null;
                    }
                    --effectCount;
                }
            }
        }
    }

    /**
     * Draws a flattened shadow of a frame. Parents are drawn first, with offsets added along the
     * chain, so each frame lands on top of its parent.
     */
    public static void drawShadow(final Sprite sprite, final int x, final int y, final float scale, final int style) {
        if (sprite == null) {
            return;
        }
        int mirror = sprite.mask;

        // The mirror bit is inverted for every type except 95, because the shadow is rotated 180
        // degrees. Type 95 also keeps its anchor on the other side.
        if (sprite.index != 95) {
            if ((mirror & 1) != 0x0) {
                mirror &= 0xFFFFFFFE;
            }
            else {
                mirror |= 0x1;
            }
        }
        Sprite parent = sprite.child;
        if (parent != null) {
            drawShadow(parent, parent.linkX + x, parent.linkY + y, scale, style);
        }

        canvas.drawFlags = 0;

        // Style 0 gives a dark tinted shadow; any other style uses alpha 88.
        if (style == 0) {
            canvas.setColor(200, 0, 0, 0);
        }
        else {
            canvas.setAlpha(88);
        }

        int posX = x - sprite.offsetX;
        int posY = y + sprite.offsetY;
        int tileID = sprite.frameMode;
        if (sprite.index == 95) {
            posX = sprite.offsetX + x;
        }
        final float pivotX = (float)x;
        final float pivotY = (float)y;
        canvas.rotation = 180.0f;
        canvas.pivotX = pivotX;
        canvas.pivotY = pivotY;
        canvas.drawFlags |= 1048576;
        canvas.drawFlags |= 16384;
        // A vertical scale of 0.3 squashes the rotated frame into a flat shadow about the given
        // point.
        canvas.setScaleAndPivot(scale * 1.0f, scale * 0.3f, pivotX, pivotY);
        // Image ids 1001 to 2047 index the shared sprite sheet at 3 * frame + (id - 1000).
        // Example: frame 4, id 1002 gives sprite 14.
        if (sprite.imageId > 1000 && sprite.imageId < 2048) {
            ResourceManager.drawSpriteGroup(3 * tileID + (sprite.imageId - 1000), sprite.frame, posX, posY, mirror);
        }
        else {
            ImageTexture tex = ResourceManager.loadImage(sprite.imageId, true);
            ResourceManager.renderer.drawTexture(tex, sprite.frame, sprite.frameWidth, sprite.frameHeight, posX, posY, mirror, 0);
        }
        canvas.drawFlags = 0;
    }

    /** True once no effect of this type and variant is left: state 57 waits on it for the cast's effect to end. */
    public static boolean isEffectGone(final int index, final int sub) {
        for (int i = effectCount - 1; i >= 0; --i) {
            final Effect effect = effects[i];
            if (effect.sprite != null || (effect.life <= 0 && effect.hideTimer <= 0)) {
                if (effect.sprite.index == index && effect.sprite.sub == sub) {
                    return false;
                }
            }
        }
        return true;
    }
    
    public static void drawGoldIcon(final int x, final int y) {
        // Bits 1 and 2 of tickCount pick one of four images, 2294 to 2297. Each one stays for two
        // consecutive seed values.
        ImageTexture img = ResourceManager.loadImage(2294 + ((tickCount & 0x6) >> 1), true);
        canvas.drawImage(img, x, y);
    }

    /**
     * preset selects the motion; any value without a case adds nothing.
     * x and y are the position of the effect.
     */
    public static void spawnPresetEffect(final UnitData owner, final int index, final int sub, final int preset, final int x, final int y) {
        int dx = 0;
        final Effect effect = new Effect();
        final Sprite sprite = new Sprite();
        effect.sprite = sprite;
        effect.target = owner;

        switch (preset) {
        case 10:
            sprite.index = index;
            sprite.sub = sub;
            ScriptRunner.runScript(sprite, null);
            effect.x = x;
            effect.y = y;
            effect.velocityX = 0;
            effect.velocityY = 0;
            effect.life = 99;
            effect.flags = 16384;
            addEffect(effect);
            break;
        
        case 0:
            sprite.index = index;
            sprite.sub = sub;
            ScriptRunner.runScript(sprite, null);
            effect.x = x;
            effect.y = y;
            effect.velocityX = -14;
            effect.velocityY = -58;
            effect.life = 99;
            effect.flags = 16385;
            addEffect(effect);
            break;

        case 1:
            sprite.index = index;
            sprite.sub = sub;
            ScriptRunner.runScript(sprite, null);
            // randomBelow can be negative, from -59 to 59. The start is pushed at least 20 away on
            // each axis: 21 to 79, or -79 to -20 when the draw is 0 or below.
            final int rollX = randomBelow(60);
            final int rollY = randomBelow(60);
            int randX = 0;
            int randY = 0;
            if (rollX > 0) {
                randX = rollX + 20;
            }
            else {
                randX = rollX - 20;
            }
            if (rollY > 0) {
                randY = rollY + 20;
            }
            else {
                randY = rollY - 20;
            }
            effect.x = x + randX;
            effect.y = y + randY;
            // Life is 3 to 8 updates. The velocity is sized so the effect reaches the given point
            // as life runs out. Example: 40 units to the left with life 5 gives x velocity -64,
            // which moves 8 units per update.
            effect.life = randomBelowUnsigned(6) + 3;
            effect.velocityX = (x - effect.x) * 8 / effect.life;
            effect.velocityY = (y - effect.y) * 8 / effect.life;
            effect.flags = 0;
            addEffect(effect);
            break;

        case 2:
            sprite.index = index;
            sprite.sub = sub;
            ScriptRunner.runScript(sprite, null);
            effect.x = x;
            effect.y = y;
            effect.life = 9;
            effect.velocityX = 0;
            // Rises and speeds up, since acceleration is also upward, for 9 updates.
            effect.velocityY = -128;
            effect.accelY = -48;
            effect.flags = 0;
            addEffect(effect);
            break;

        case 11:
            sprite.index = index;
            // Bit 0 of the unit's facing picks the next variant, so the sprite matches the unit's
            // direction.
            sprite.sub = sub + (owner.facing & 0x1);
            ScriptRunner.runScript(sprite, null);
            effect.x = x;
            effect.y = y;
            effect.velocityX = 0;
            effect.velocityY = 0;
            effect.life = 99;
            effect.flags = 16384;
            addEffect(effect);
            break;

        case 12:
            sprite.index = index;
            sprite.sub = sub;
            ScriptRunner.runScript(sprite, null);
            effect.x = x;
            effect.y = y;
            if ((owner.facing & 0x1) == 0x0) {
                dx = 4;
            }
            else {
                dx = -4;
            }
            effect.velocityX = dx;
            effect.velocityY = 0;
            effect.life = 15;
            effect.flags = 1;
            addEffect(effect);
            break;

        case 13:
            effect.kind = index;
            effect.x = x;
            // Starts at the top of the unit's body. Flags 65537 include 0x10000, so it bounces on
            // the origin offset starting from 0.
            effect.y = y - owner.animFrame.frameHeight;
            effect.accelX = 0;
            effect.accelY = 24;
            effect.velocityX = 0;
            effect.velocityY = -96;
            effect.originX = 0;
            effect.originY = 0;
            effect.life = 99;
            effect.flags = 65537;
            addEffect(effect);
            break;

        case 14:
            sprite.index = index;
            sprite.sub = sub;
            effect.kind = index;
            effect.x = x;
            effect.y = y;
            effect.accelX = 0;
            effect.accelY = 0;
            effect.velocityX = 0;
            effect.velocityY = -176;
            effect.originX = 0;
            // Flags 132096 are 0x20000 plus 0x400. The effect ignores life, waits 120 units above
            // the given y and is never removed by updateEffects.
            effect.originY = y - 120;
            effect.life = 99;
            effect.flags = 132096;
            addEffect(effect);
            break;

        }
    }

    /**
     * Strict comparisons mean boxes that only touch edges do not intersect.
     */
    public static boolean intersectsView(final int left, final int top, final int right, final int bottom, final UnitData unitData) {
        final int unitLeft = unitData.posX + unitData.hitLeft;
        final int unitTop = unitData.posY + unitData.hitTop;
        final int unitRight = unitData.posX + unitData.hitRight;
        final int unitBottom = unitData.posY + unitData.hitBottom;
        return unitRight > left && unitBottom > top && unitLeft < right && unitTop < bottom;
    }

    public static boolean overlaps(final UnitData unit, final UnitData other) {
        // A unit never counts as overlapping itself.
        if (unit == other) {
            return false;
        }
        final int left = unit.posX + unit.hitLeft;
        final int top = unit.posY + unit.hitTop;
        final int right = unit.posX + unit.hitRight;
        final int bottom = unit.posY + unit.hitBottom;
        final int left2 = other.posX + other.hitLeft;
        final int top2 = other.posY + other.hitTop;
        final int right2 = other.posX + other.hitRight;
        final int bottom2 = other.posY + other.hitBottom;
        return right2 > left && bottom2 > top && left2 < right && top2 < bottom;
    }

    /**
     * Only the vertical row band is tested; x is ignored.
     */
    public static boolean overlapsRow(final int top, final int bottom, final UnitData unitData) {
        final int unitTop = unitData.posY + unitData.rowTop;
        final int unitBottom = unitData.posY + unitData.rowBottom;
        return unitBottom > top && unitTop < bottom;
    }

    public static void drawProgressBar(final int value, final int maxValue, final int x, final int y, final int color) {
        // bar width grows with the maximum but never exceeds 60
        int clamp = 60;
        final int grown = 60 + 2 * (maxValue / 100);
        if (grown < 60) {
            clamp = grown;
        }
        final int barY = y + 3;
        
        drawBar(x + 3, barY, clamp);
        
        // maxValue must not be 0, since integer division by zero throws. value above maxValue
        // overfills the bar.
        final int fillWidth = clamp * value / maxValue;
        
        canvas.fillRectIfVisible(x + 3, barY, fillWidth, 3, color);
        canvas.fillRectIfVisible(x + 3, barY + 3, fillWidth, 5, color);
        ImageTexture img = ResourceManager.loadImage(120, false);
        canvas.drawImage(img, x, y);
        img = ResourceManager.loadImage(121, false);
        // The middle is tiled in 14-wide pieces, with the remainder clipped. Example: width 60
        // gives 4 whole pieces and a 4-wide clip.
        final int segments = clamp / 14 - 1;
        int left = x + 10;
        canvas.drawImage(img, left, y);
        int j = 1;
        for (; j < segments; ++j) {
            canvas.drawImage(img, left + 14 * (j + 0), y);
        }
        final int rest = clamp % 14;
        if (rest > 0) {
            canvas.drawImageClip(img, 0, 0, rest, 14, left + 14 * (j + 0), y);
        }
        img = ResourceManager.loadImage(122, false);
        left = left + 14 * (j + 0) + rest;
        // The right cap is drawn from x 6 of its image, just after the last piece.
        canvas.drawImageClip(img, 6, 0, 14, 14, left, y);
    }

    /**
     * Leaves drawFlags at 0 so the alpha set here does not spill into later draws.
     */
    public static void drawBar(final int x, final int y, final int width) {
        canvas.setAlpha(80);
        final int black = SpriteRenderer.packRgb(0, 0, 0);
        canvas.fillRectIfVisible(x, y, width, 8, black);
        canvas.drawFlags = 0;
    }

    public static void drawGoldMark(int x, int y) {
        ResourceManager.drawSpriteGroup(2, 11, x, y, 0);
    }

    public static void triggerEvent(final int eventId) {
        if (eventId == 301) {
            setBit(213);
            setBit(214);
            setBit(215);
            setBit(218);
            setBit(219);
        }
        else if (eventId == 302) {
            setBit(212);
            setBit(216);
            setBit(217);
        }
        else if (eventId == 208) {
            GameRenderer.maxLevel = 100;
        }
    }

    public static void drawBackground() {
        canvas.fillRect(0, 0, SpriteRenderer.screenWidth, SpriteRenderer.screenHeight, SpriteRenderer.packRgb(223, 216, 188));
        final ImageTexture img = ResourceManager.loadImage(368, true);
        canvas.drawImage(img, 0, 0);
    }

    /**
     * draws a number with glyphs from one of the small glyphs images
     * displayFlags bit0:plus, bit1:rightAlign, bit2:digits2
     */
    public static void drawNumber(final int x, final int y, int value, final int fontId, final int displayFlags) {
        // Digits are stored least significant first. Up to 10 are kept, enough for any int.
        final int[] digits = new int[10];
        final int[] widths = {15, 9, 13, 12, 16, 16, 26, 15, 10, 10};
        final int[] heights = {20, 10, 15, 13, 20, 20, 26, 20, 14, 14};
        final int[] spacing = { 0, -2, 0, 0, 0, 0, 0, 0, 0, 0};
        int numDigits = 0;
        ImageTexture image;
        if (fontId == 7) {
            image = ResourceManager.loadImage(41, true);
        }
        else {
            image = ResourceManager.loadImage(fontId + 138, true);
        }
        final int width = widths[fontId];
        final int height = heights[fontId];
        // Exactly 4 means value is a glyph index and is drawn as is, with no digit split.
        if (displayFlags == 4) {
            final ImageTexture img = ResourceManager.loadImage(fontId + 138, true);
            canvas.drawImageRegion(img, value, width, height, x, y);
            return;
        }
        int sign = 0;
        if (value < 0) {
            value = -value;
            sign = -1;
        }
        for (int i = 0; i < 10; ++i) {
            digits[numDigits] = value % 10;
            // Bit 2 moves each digit to glyphs 10 to 19.
            if ((displayFlags & 0x4) != 0x0) {
                digits[numDigits] += 10;
            }
            value /= 10;
            ++numDigits;
            if (value == 0) {
                break;
            }
        }
        final int step = width + spacing[fontId];
        // Right alignment ends one step left of x and draws leftward, starting with the lowest
        // digit. The sign glyph, 11 for minus or 10 for plus, goes left of the digits.
        if ((displayFlags & 0x2) != 0x0) {
            int drawX = x - step;
            for (int i = 0; i < numDigits; ++i) {
                canvas.drawImageRegion(image, digits[i], width, height, drawX, y);
                drawX -= step;
            }
            if (sign < 0) {
                canvas.drawImageRegion(image, 11, width, height, drawX, y);
            }
            else if ((displayFlags & 0x1) != 0x0) {
                canvas.drawImageRegion(image, 10, width, height, drawX, y);
            }
        }
        else {
            // Left alignment puts the sign first and advances by the plain glyph width, without
            // spacing.
            int drawX = x;
            if (sign < 0) {
                canvas.drawImageRegion(image, 11, width, height, drawX, y);
                drawX += width;
            }
            else if ((displayFlags & 0x1) != 0x0) {
                canvas.drawImageRegion(image, 10, width, height, drawX, y);
                drawX += width;
            }
            for (int i = numDigits - 1, k = 0; i >= 0; --i, ++k) {
                canvas.drawImageRegion(image, digits[i], width, height, k * step + drawX, y);
            }
        }
    }

    /**
     * Also accepts fonts 10 and 11, and bit 3 centers the digits on x by half their total width.
     */
    public static void drawNumberAligned(final int x, final int y, int value, final int fontId, final int displayFlags) {
        final int[] digits = new int[11];
        final int[] spacing = {0, -2, 0, 0, 0, 0, 0, 0, 0, 0, 1, -4};
        final int imageId = new int[] {138, 139, 140, 141, 142, 143, 144, 145, 146, 147, 2262, 2292}[fontId];
        int drawn = 0;
        final ImageTexture img = ResourceManager.loadImage(imageId, false);
        final int width = new int[] {15, 9, 13, 12, 16, 16, 26, 15, 10, 10, 9, 13}[fontId];
        final int height = new int[] {20, 10, 15, 13, 20, 20, 26, 20, 14, 14, 11, 15}[fontId];
        if (displayFlags == 4) {
            canvas.drawImageRegion(img, value, width, height, x, y);
        }
        else {
            int sign = 0;
            if (value < 0) {
                value = -value;
                sign = -1;
            }
            int numDigits = 0;
            for (int i = 0; i < 10; ++i) {
                digits[numDigits] = value % 10;
                if ((displayFlags & 0x4) != 0x0) {
                    digits[numDigits] += 10;
                }
                value /= 10;
                ++numDigits;
                if (value == 0) {
                    break;
                }
            }
            int drawX = x;
            if ((displayFlags & 0x8) != 0x0) {
                drawX -= width * numDigits / 2;
            }
            final int step = spacing[fontId] + width;
            if ((displayFlags & 0x2) != 0x0) {
                while (true) {
                    // The step comes before the check, so after the loop drawX is one step past
                    // the last digit, where the sign glyph goes.
                    drawX -= step;
                    if (drawn >= numDigits) {
                        break;
                    }
                    canvas.drawImageRegion(img, digits[drawn], width, height, drawX, y);
                    drawn++;
                }
                if (sign < 0) {
                    canvas.drawImageRegion(img, 11, width, height, drawX, y);
                    return;
                }
                if ((displayFlags & 0x1) != 0x0) {
                    canvas.drawImageRegion(img, 10, width, height, drawX, y);
                }
                return;
            }
            if (sign < 0) {
                canvas.drawImageRegion(img, 11, width, height, drawX, y);
                drawX += width;
            }
            else if ((displayFlags & 0x1) != 0x0) {
                canvas.drawImageRegion(img, 10, width, height, drawX, y);
                drawX += width;
            }
            for (int k = numDigits - 1; k >= 0; --k) {
                canvas.drawImageRegion(img, digits[k], width, height, drawn * step + drawX, y);
                drawn++;
            }
        }
    }

    public static void resetState() {
        GameRenderer.player.score = 0;
        GameRenderer.player.kills = 0;
        GameRenderer.player.deaths = 0;
        GameRenderer.player.coins = 0;
        GameRenderer.player.gems = 0;
        GameRenderer.player.keys = 0;
        GameRenderer.player.stars = 0;
        GameRenderer.player.hits = 0;
        GameRenderer.player.misses = 0;
        GameRenderer.player.comboCount = 0;
        GameRenderer.player.bonus = 0;
        GameRenderer.player.timer = 0;
        GameRenderer.player.stage = 0;
        // A new game starts with 2 lives; every other counter returns to 0.
        GameRenderer.player.lives = 2;
        GameRenderer.player.jumps = 0;
        GameRenderer.player.shots = 0;
        GameRenderer.player.streak = 0;
        for (int i = 0; i < 4; ++i) {
            GameRenderer.player.itemCounts[i] = 0;
        }
        GameRenderer.player.wave = 0;
        GameRenderer.player.bombs = 0;
        GameRenderer.player.potions = 0;
        GameRenderer.player.shields = 0;
        GameRenderer.player.boosts = 0;
        GameRenderer.player.rescues = 0;
        GameRenderer.player.secrets = 0;
        GameRenderer.player.chests = 0;
        GameRenderer.player.retries = 0;
        GameRenderer.player.damage = 0;
    }

    public static int randomBelowUnsigned(final int bound) {
        // Clearing the sign bit gives 0 to bound-1. bound must be positive, since 0 throws.
        return (GameRenderer.random.nextInt() & Integer.MAX_VALUE) % bound;
    }

    public static int randomBelow(final int bound) {
        // Java's % keeps the sign of nextInt, so the result lies between -(bound-1) and bound-1.
        return GameRenderer.random.nextInt() % bound;
    }

    public static void drawInfoPanel(int x, boolean detailed) {
        int left;
        ImageTexture moneyImg = ResourceManager.loadImage(19, true);
        canvas.drawImage(moneyImg, x, 10);

        int languageId = LanguageSelector.languageId;
        // Language ids 0 and 4 share one panel layout; every other language uses the alternate
        // offsets.
        if (languageId == 0 || languageId == 4) {
            ResourceManager.drawSpriteGroup(2, 12, x + 20, 275, 0);
            drawNumberAligned(x + 70, 274, player.level, 8, 2);
            left = x + 49;
            drawGoldMark(left + 12, 299);
            drawNumberAligned(left + 8, 299, player.gold, 9, 2);
        } else {
            ResourceManager.drawSpriteGroup(2, 12, x + 49, 274, 0);
            drawNumberAligned(x + 39, 275, player.level, 0, 2);
            left = x + 49;
            drawGoldMark(left + 4, 299);
            drawNumberAligned(left, 299, player.gold, 9, 2);
        }

        if (detailed) {
            ImageTexture itemButton1 = ResourceManager.loadImage(115, true);
            left = x + 84;
            canvas.drawImage(itemButton1, left, 192);

            drawNumber(left + 28, 196, 12, 8, 4);
            drawNumber(left + 52, 195, player.shieldSlots, 8, 0);

            ImageTexture itemButton2 = ResourceManager.loadImage(116, true);
            canvas.drawImage(itemButton2, left, 235);

            drawNumber(left + 28, 239, 12, 8, 4);
            drawNumber(left + 52, 238, player.accessorySlots, 8, 0);

            for (int row = 0; row < 4; row++) {
                if (LanguageSelector.languageId == 0) {
                    ResourceManager.drawSpriteGroup(2, row + 7, x + 79, (row * 38) + 27, 0);
                } else {
                    ResourceManager.drawSpriteGroup(2, row + 7, x + 79, (row * 38) + 26, 0);
                }
            }

            int barX = x + 83 + 0;
            drawProgressBar(player.activeUnit.maxHealth, 500, barX, 44, SpriteRenderer.packRgb(255, 204, 0));
            drawProgressBar(player.activeUnit.chargeMax, 500, barX, 82, SpriteRenderer.packRgb(0, 199, 47));
            drawProgressBar(player.activeUnit.attack, 200, barX, 120, SpriteRenderer.packRgb(239, 0, 0));
            drawProgressBar(player.activeUnit.defense, 200, barX, 158, SpriteRenderer.packRgb(7, 76, 202));

            int valueX = x + 93 + 56 + 0;
            drawNumberAligned(valueX, 28, player.activeUnit.maxHealth, 8, 2);
            drawNumberAligned(valueX, 66, player.activeUnit.chargeMax, 8, 2);
            drawNumberAligned(valueX, 104, player.activeUnit.attack, 8, 2);
            drawNumberAligned(valueX, 142, player.activeUnit.defense, 8, 2);
        }
    }

    public static void playStepSound(int dx) {
        if (dx == 1 || dx == 3 || dx == 4) {
            // Bits of tickCount throttle playback: one sound every 4 frames for dx 1, 3 and 4,
            // and one every 8 frames for dx 2 and 5.
            if ((tickCount & 3) == 0) {
                soundManager.playSound(39, false);
            }
        } else if ((dx == 2 || dx == 5) && (tickCount & 7) == 0) {
            soundManager.playSound(57, false);
        }
    }

    public static int computeDamage(UnitData attacker, UnitData target) {
        int attack = attacker.attack + attacker.skillPowers[attacker.skillIndex];
        int level = attacker.level;
        // Levels from 3 upward add 10% per level on top of a 120% base
        int scaled = level >= 3 ? ((level - 3) * 10 + 120) * attack / 100 : attack;
        int rolled = randomBelowUnsigned(4) + scaled;
        // The type bonus applies only when bit 1 of flags and bit 0x10 of statusFlags are both set. heldItemSlot
        // then indexes heldItemStats starting at 1, so heldItemSlot must be at least 1 here.
        int damage = ((attacker.flags & 1) != 0 && (attacker.statusFlags & 0x10) != 0
                ? rolled * GameData.heldItemStats[attacker.heldItemSlot - 1][0] / 100
                : rolled) - target.defense;
        // The target's defense is subtracted after the roll. The result is floored at 1, so a hit
        // always does some damage even against high defence.
        return damage > 1 ? damage : 1;
    }

    public static void clearActiveUnits() {
        // Walks all 256 slots, not just the first spriteCount, so sprites must hold at least 256
        // entries.
        for (int i = 255; i >= 0; i--) {
            releaseUnit(sprites[i]);
        }
        spriteCount = 0;
    }

    public static void clearEffectsFor(UnitData unit, int imageId) {
        int effectIdx = effectCapacity;
        // Matching effects are not taken out of the array. They are zeroed in place: state, life
        // and phase are all set to 0.
        while (--effectIdx >= 0) {
            Effect effect = effects[effectIdx];
            if (effect != null && unit == effect.target && effect.sprite.imageId == imageId) {
                effect.flags = 0;
                effect.life = 0;
                effect.hideTimer = 0;
            }
        }
    }

    public static void removeActiveAt(int index) {
        // A negative index, such as the -1 returned by findBlockingUnit on no match, leaves the
        // list unchanged.
        if (index >= 0) {
            // Shifts every following slot down by one. It reads sprites[spriteCount], so the array
            // needs one slot beyond spriteCount. The unit released afterwards is the one now
            // sitting in the old last slot, not the unit that was removed.
            while (index < spriteCount) {
                sprites[index] = sprites[index + 1];
                index++;
            }
            int last = spriteCount - 1;
            spriteCount = last;
            releaseUnit(sprites[last]);
        }
    }

    public static void removeActiveUnit(UnitData unit) {
        for (int i = 0; i < spriteCount; i++) {
            if (unit == sprites[i]) {
                removeActiveAt(i);
                return;
            }
        }
    }

    public static long angleDegrees(int fromX, int fromY, int toX, int toY) {
        // Converts the direction from (fromX,fromY) to (toX,toY) into whole degrees in 0..359. Adding 90
        // makes a target straight up read 0 and a target to the right read 90. Example: a target
        // 10 px below gives atan2 = 90 degrees, and (90 + 450) % 360 = 180. The fractional degrees
        // are truncated before the offset is added.
        return ((((long) ((Math.atan2((double) (toY - fromY), (double) (toX - fromX)) / 3.141592653589793d) * 180.0d)) + 360 + 90) % 360);
    }

    public static void drawTiledBar(int x, int y, int segments) {
        ImageTexture barImage = ResourceManager.loadImage(62, true);
        canvas.drawImageClip(barImage, 0, 0, 12, 12, x, y);

        int segmentX = x + 12;
        for (int n = 0; n < segments; n++) {
            canvas.drawImageClip(barImage, 12, 0, 12, 12, segmentX, y);
            segmentX += 12;
        }
        canvas.drawImageClip(barImage, 24, 0, 12, 12, segmentX, y);
    }

    public static void saveHeader() {
        try {
            byte[] data = new byte[64];
            AssetCache.openSaveFile("end_61");
            int i = 0;
            for (int idx = 0; idx < header.length; idx++) {
                // Copies header into the front of a 64-byte buffer. The header must not exceed 64
                // bytes, and it is written only when it is shorter than 64.
                data[i++] = header[idx];
            }
            if (i < 64) {
                AssetCache.writeSaveFile(i, data);
            }
        } catch (Exception e) {
        }
    }

    // Shell sort by ascending depth
    public static void sortByDepth(Sprite[] list, int count) {
        // Gap sequence n/2, n/4, ... 1. Not stable: sprites with equal depth may swap order. Only
        // the first count elements are sorted.
        for (int gap = count >> 1; gap > 0; gap >>= 1) {
            for (int j = gap; j < count; j++) {
                for (int off = j - gap; off >= 0; off -= gap) {
                    if (list[off].posY <= list[off + gap].posY) {
                        break;
                    }
                    Sprite tmp = list[off];
                    list[off] = list[off + gap];
                    list[off + gap] = tmp;
                }
            }
        }
    }

    public static void applyItemEffect(int index) {
        GameState ps = player;
        UnitData unit = ps.activeUnit;
        if (unit == null) {
            return;
        }
        int id = GameData.items[index][7];
        short[] data = GameData.itemEffects[id];
        int effectId = data[0];
        int amount = data[1];
        if (effectId == 7) {
            unit.attack = (short) (unit.attack + amount);
        } else if (effectId == 8) {
            unit.defense = (short) (unit.defense + amount);
        } else if (effectId == 13) {
            unit.maxHealth += amount;
        } else if (effectId == 14) {
            unit.chargeMax += amount;
        } else if (effectId == 15) {
            ps.flagI = -1;
        } else if (effectId == 16) {
            unit.moveSpeed += amount;
        } else if (effectId == 17) {
            // Scales by 150%, and revertItemEffect divides by the same factor. Integer truncation
            // can leave the value 1 off after the pair: for example 7 becomes 10, then 6.
            unit.attack = (short) ((unit.attack * 150) / 100);
            unit.extraFlags |= 0x100000;
        } else if (effectId == 18) {
            unit.defense = (short) ((unit.defense * 150) / 100);
            unit.extraFlags |= 0x200000;
        } else if (effectId == 19) {
            unit.moveSpeed = (byte) ((unit.moveSpeed * 150) / 100);
            unit.extraFlags |= 0x400000;
        } else if (effectId == 20) {
            unit.extraFlags |= 0x10000;
        } else if (effectId == 21) {
            unit.extraFlags |= 0x4000000;
        } else if (effectId == 22) {
            unit.extraFlags |= 0x8000000;
        } else if (effectId == 27) {
            unit.attack = (short) (unit.attack + amount);
            unit.extraFlags |= 0x100000;
        }
    }

    // Shell sort of keys ascending, moving values along with it
    public static void sortPairs(int[] values, int[] keys, int count) {
        // Every swap in keys is mirrored in values, so pairs stay aligned. Both arrays need at
        // least count elements.
        for (int gap = count >> 1; gap > 0; gap >>= 1) {
            for (int j = gap; j < count; j++) {
                for (int off = j - gap; off >= 0; off -= gap) {
                    if (keys[off] <= keys[off + gap]) {
                        break;
                    }
                    int tmpB = keys[off];
                    keys[off] = keys[off + gap];
                    keys[off + gap] = tmpB;
                    int tmpA = values[off];
                    values[off] = values[off + gap];
                    values[off + gap] = tmpA;
                }
            }
        }
    }

    public static void addEffect(Effect effect) {
        if (effect == null) {
            return;
        }
        int idx = effectCount;
        // When the effects array is full, the new effect is dropped silently. No existing entry is
        // overwritten.
        if (idx >= effects.length) {
            return;
        }
        effects[idx] = effect;
        effectCount = idx + 1;
    }

    public static void spawnEffects(UnitData p, int x, int y, int paletteIndex) {
        Effect effect;
        soundManager.playSound(27, false);

        for (int i = 0; i < 3; i++) {
            effect = new Effect();
            effect.sprite = new Sprite();
            effect.sprite.index = 148;
            effect.sprite.sub = 0;
            animator.runScript(effect.sprite, null);

            effect.x = randomBelow(10) + x;
            effect.y = randomBelow(10) + y;
            effect.velocityY = -16;
            // The horizontal drift is cast through byte, keeping it within -128..127.
            effect.velocityX = (short) ((byte) randomBelow(8));
            effect.accelY = (short) ((byte) (randomBelowUnsigned(8) + 4));
            effect.life = randomBelowUnsigned(4) + 4;

            Sprite sprite = effect.sprite;
            // Centres the effect on its position using half the sprite size. Sizes above 255 would
            // overflow the byte fields.
            int halfW = sprite.frameWidth >> 1;
            effect.offsetX = (byte) (-halfW);
            int halfH = sprite.frameHeight >> 1;
            effect.offsetY = (byte) (-halfH);
            effect.halfWidth = (byte) halfW;
            effect.halfHeight = (byte) halfH;

            effect.flags = 2;
            effect.paletteIndex = (byte) paletteIndex;
            effect.target = p;
            addEffect(effect);
        }
    }

    public static void setBit(int bit) {
        int byteIndex = bit >> 3;
        // Bit i lives in byte i >> 3 and uses mask bitMasks[i & 7]. Example: i = 19 uses byte 2,
        // mask index 3. bitFlags must hold at least (i >> 3) + 1 bytes.
        bitFlags[byteIndex] = (byte) (bitFlags[byteIndex] | bitMasks[bit & 7]);
    }

    public static void loadUnitStats(UnitData unit, int record) {
        int offset = GameData.unitStatsOffset;
        byte[] data = GameData.miscData;
        int count = data[offset + 2] & 255;
        int start = offset + 2 + 1;

        if (record <= count) {
            // Each record is 39 bytes long
            int base = (record * 39) + 2 + start;
            unit.maxHealth = unit.health = AssetCache.unsignedShort(AssetCache.readShort(base + 0, data));
            unit.attack = AssetCache.readShort(base + 2, data);
            unit.score = AssetCache.readShort(base + 4, data);
            unit.bonus = AssetCache.readShort(base + 6, data);
            unit.valJ = data[base + 8];
            unit.valK = 0;
            unit.defense = (short) data[base + 9];
            unit.valH0 = data[base + 10];
            byte b = data[base + 11];
            if (b > 0) {
                unit.statB0 = b;
            }
            unit.skillCount = data[base + 15];
            // Caps the attack list at 3 entries. Each per-entry field block (16..18, 19..21,
            // 22..36) has room for exactly three.
            if (unit.skillCount > 3) {
                unit.skillCount = 3;
            }
            for (int idx = 0; idx < unit.skillCount; idx++) {
                unit.skillTypes[idx] = data[base + 16 + idx];
                unit.skillPowers[idx] = data[base + 19 + idx];
                int row = idx * 5;
                unit.skillData[idx] = null;
                unit.skillData[idx] = new byte[5];
                // Each attack entry holds 5 bytes, laid out consecutively from base + 22.
                unit.skillData[idx][0] = data[base + 22 + row];
                unit.skillData[idx][1] = data[base + 23 + row];
                unit.skillData[idx][2] = data[base + 24 + row];
                unit.skillData[idx][3] = data[base + 25 + row];
                unit.skillData[idx][4] = data[base + 26 + row];
            }
            // These checks run in order, so when several bits are set the last matching one
            // decides heldItemSlot and statB0.
            if ((unit.flags & 0x80) != 0) {
                unit.statusFlags |= 0x10;
                unit.itemUses = 1;
                unit.heldItemSlot = 1;
                unit.statB0 = 2;
            }
            if ((unit.extraFlags & 8) != 0) {
                unit.statusFlags |= 0x10;
                unit.itemUses = 1;
                unit.heldItemSlot = 2;
                unit.statB0 = 3;
            }
            if ((unit.extraFlags & 0x10) != 0) {
                unit.statusFlags |= 0x10;
                unit.itemUses = 1;
                unit.heldItemSlot = 3;
                unit.statB0 = 2;
            }
            if ((unit.extraFlags & 0x80) != 0) {
                unit.statusFlags |= 0x10;
                unit.itemUses = 1;
                unit.heldItemSlot = 4;
                unit.statB0 = 2;
            }
            if ((unit.extraFlags & 0x100) != 0) {
                unit.statusFlags |= 0x10;
                unit.itemUses = 1;
                unit.heldItemSlot = 5;
                unit.statB0 = 3;
            }
            // When bit 0x10 of statusFlags is set, animFrame must be non-null at this point.
            if ((unit.statusFlags & 0x10) != 0) {
                unit.heldItemType = unit.animFrame.id;
            }
        }
    }

    public static void revertItemEffect(int index) {
        GameState ps = player;
        UnitData unit = ps.activeUnit;
        if (unit == null) {
            return;
        }
        int id = GameData.items[index][7];
        short[] data = GameData.itemEffects[id];
        int effectId = data[0];
        int amount = data[1];

        // Each branch undoes the matching branch in applyItemEffect. The same index must be passed
        // to both methods, or the stats drift.
        if (effectId == 7) {
            unit.attack = (short) (unit.attack - amount);
        } else if (effectId == 8) {
            unit.defense = (short) (unit.defense - amount);
        } else if (effectId == 13) {
            unit.maxHealth -= amount;
        } else if (effectId == 14) {
            unit.chargeMax -= amount;
        } else if (effectId == 15) {
            ps.flagI = 0;
        } else if (effectId == 16) {
            unit.moveSpeed -= amount;
        } else if (effectId == 17) {
            unit.attack = (short) ((unit.attack * 100) / 150);
            // These masks clear exactly the bits applyItemEffect sets: -1048577 is ~0x100000,
            // -2097153 is ~0x200000, -4194305 is ~0x400000, -65537 is ~0x10000, -67108865 is
            // ~0x4000000, and -134217729 is ~0x8000000.
            unit.extraFlags &= -1048577;
        } else if (effectId == 18) {
            unit.defense = (short) ((unit.defense * 100) / 150);
            unit.extraFlags &= -2097153;
        } else if (effectId == 19) {
            unit.moveSpeed = (byte) ((unit.moveSpeed * 100) / 150);
            unit.extraFlags &= -4194305;
        } else if (effectId == 20) {
            unit.extraFlags &= -65537;
        } else if (effectId == 21) {
            unit.extraFlags &= -67108865;
        } else if (effectId == 22) {
            unit.extraFlags &= -134217729;
        } else if (effectId == 27) {
            unit.attack = (short) (unit.attack - amount);
            unit.extraFlags &= -1048577;
        }
    }

    public static void addCoins(int amount) {
        GameState ps = player;
        ps.gold += amount;
        // The coin total is capped at 999999, which fits the six-digit display.
        if (ps.gold > 999999) {
            ps.gold = 999999;
        }
    }

    public static void releaseSprites() {
        for (int i = 1; i <= 210; i++) {
            // Releases image ids 2049..2258 and then 385..664.
            resources.releaseImage(i + 2048);
        }
        for (int i = 129; i <= 408; i++) {
            resources.releaseImage(i + 384 - 128);
        }
        System.gc();
    }

    public static void releaseUnit(UnitData unit) {
        if (unit == null) {
            return;
        }
        for (int i = 0; i < unit.skillData.length; i++) {
            unit.skillData[i] = null;
        }
        unit.animFrame = null;
    }

    public static boolean isBitSet(int bit) {
        int byteIndex = bit >> 3;
        // Uses the same byte and mask layout as setBit.
        return (bitFlags[byteIndex] & bitMasks[bit & 7]) != 0;
    }

    public static void addBlocker(int left, int top, int right, int bottom) {
        // Once the blocker arrays are full, further rectangles are ignored.
        if (blockerCount >= blockLeft.length) {
            return;
        }
        blockLeft[blockerCount] = left;
        blockTop[blockerCount] = top;
        blockRight[blockerCount] = right;
        blockBottom[blockerCount] = bottom;
        blockerCount++;
    }

    public static int[] parseColorCode(String text) {
        int idx = text.indexOf("%C");
        int colorIndex = 6;
        if (idx >= 0) {
            // Expects exactly two decimal digits after "%C". These select the index into both
            // palettes; with no code present, index 6 is used.
            colorIndex = Integer.parseInt(text.substring(idx + 2, idx + 4));
        }
        int[] colors = new int[2];
        colors[0] = Gfx.palette[colorIndex];
        colors[1] = Gfx.shadowPalette[colorIndex];
        return colors;
    }

    public static void spawnParticleColumn(int x) {
        // Spawns 6 rows on wide maps and 4 otherwise, spaced 80 px apart starting at y = 100.
        int rows = camera.cellRows > 10 ? 6 : 4;
        for (int idx = 0; idx < rows; idx++) {
            stageParticles.spawn(x, (idx * 80) + 100, 1);
            ParticleSystem entry = stageParticles;
            int base = 2250 + randomBelowUnsigned(3);
            if (entry.count < 200) {
                for (int off = entry.startIndex; off < entry.endIndex; off++) {
                    ParticleSystem.Particle particle = entry.particles[off];
                    particle.flags |= 2;
                    particle.imageId = base;
                }
            }
            stageParticles.setDelay(2);
            stageParticles.jitter(0, 1, -30, 30);
            stageParticles.randomizeAngle(270, 270, false);
            stageParticles.setLifetime(9999, 9999);
            stageParticles.setSpeed(1, 1);
        }
    }

    public static int findBlockingUnit(UnitData unit) {
        // Searches from the last unit backwards, so the most recently added overlapping blocker
        // wins. Returns -1 when none is found.
        for (int i = spriteCount - 1; i >= 0; i--) {
            UnitData other = sprites[i];
            if ((other.flags & 0x40) != 0 && overlapsRow(unit.posY + unit.rowTop, unit.posY + unit.rowBottom, other) && overlaps(unit, other)) {
                return i;
            }
        }
        return -1;
    }

    public static void spawnProjectiles(UnitData p, int count, int paletteIndex) {
        Effect effect;
        int i = 0;
        for (i = 0; i < count; i++) {
            effect = new Effect();
            effect.sprite = new Sprite();
            effect.sprite.index = 166;
            effect.sprite.sub = 0;
            animator.runScript(effect.sprite, null);

            // Spawns in the right half of the screen, 64 px above the visible top.
            int startX = camera.scrollX + (SpriteRenderer.screenWidth >> 1);
            effect.x = randomBelow(SpriteRenderer.screenWidth >> 1) + startX;
            effect.y = camera.scrollY - 64;
            effect.velocityY = 128;
            effect.velocityX = 0;
            effect.accelY = (short) ((byte) (randomBelowUnsigned(8) + 8));
            effect.life = randomBelowUnsigned(6) + 10;
            effect.startX = effect.x;
            effect.curY = effect.y;

            // Precompute where the projectile lands after its lifetime
            int vel = effect.velocityY;
            for (int f = 0; f < effect.life; f++) {
                vel = effect.accelY + vel;
                effect.curY += vel >> 3;
            }
            effect.groundY = effect.curY;

            Sprite sprite = effect.sprite;
            int halfW = sprite.frameWidth >> 1;
            effect.offsetX = (byte) (-halfW);
            int halfH = sprite.frameHeight >> 1;
            effect.offsetY = (byte) (-halfH);
            effect.halfWidth = (byte) halfW;
            effect.halfHeight = (byte) halfH;

            effect.flags = 736;
            effect.target = p;
            effect.paletteIndex = (byte) paletteIndex;

            Effect follower = new Effect();
            follower.sprite = new Sprite();
            follower.sprite.index = 166;
            follower.sprite.sub = 2;
            animator.runScript(follower.sprite, null);

            follower.life = 8;
            follower.velocityY = 0;
            follower.accelY = 0;

            Sprite followSprite = follower.sprite;
            halfW = followSprite.frameWidth >> 1;
            follower.offsetX = (byte) (-halfW);
            halfH = followSprite.frameHeight >> 1;
            follower.offsetY = (byte) (-halfH);
            follower.halfWidth = (byte) halfW;
            follower.halfHeight = (byte) halfH;

            follower.flags = 2082;
            follower.target = effect.target;
            follower.paletteIndex = effect.paletteIndex;
            // Only the lead effect is added to the effects array. The follower is reachable only
            // through source.
            effect.source = follower;

            addEffect(effect);
        }
    }

    public static void clampScroll(int scale, int contentWidth, int contentHeight) {
        // All three layers receive the same bounds before the player's position is clamped against
        // camera.
        backLayer.setViewBounds(scale, contentWidth, contentHeight);
        camera.setViewBounds(scale, contentWidth, contentHeight);
        overlayLayer.setViewBounds(scale, contentWidth, contentHeight);

        UnitData p = player.activeUnit;
        if (p == null) {
            return;
        }

        TileMap cam = camera;
        if (p.posX < 0) {
            p.posX = 0;
        }
        // X and Y are clamped to the range 0..pixelWidth and 0..pixelHeight, inclusive of the
        // upper edge.
        if (p.posX >= cam.pixelWidth) {
            p.posX = cam.pixelWidth;
        }
        if (p.posY < 0) {
            p.posY = 0;
        }
        if (p.posY >= cam.pixelHeight) {
            p.posY = cam.pixelHeight;
        }
    }

    public static String stripColorCode(String text) {
        int idx = text.indexOf("%C");
        if (idx >= 0) {
            // Drops the "%C" marker and its two digits, along with any text before them.
            return text.substring(idx + 4, text.length());
        }
        return text;
    }

    public static void playHitEffect(UnitData unit, int hitX, int hitY, int type, boolean sound) {
        if (type == 0) {
            spawnPresetEffect(null, 143, 0, 10, hitX, hitY);
            if (sound) {
                // Variant takes the values 0, 2 or 4. It selects sound 71 to 73 and the matching
                // frame of image 150.
                int variant = randomBelowUnsigned(3) * 2;
                soundManager.playSound((variant / 2) + 71, false);
                spawnPresetEffect(unit, 150, variant, 11, hitX, hitY);
            }
        } else if (type == 1) {
            soundManager.playSound(24, false);
            spawnPresetEffect(null, 145, 0, 10, hitX, hitY);
        }
    }

    public static UnitData findUnitById(int id) {
        int i = spriteCount;
        // Searches from the end, so with duplicate ids the unit with the higher index is returned.
        while (--i >= 0) {
            UnitData unit = sprites[i];
            if (unit.unitId == id) {
                return unit;
            }
        }
        return null;
    }

    /**
     * 菜单状态机，每帧根据 menuState 处理输入与页面切换。
     */
    public final void updateMenu() {
        // The menu state machine runs once per frame. 0 sets up the menu, 1 waits for the opening
        // transition, 9 and 10 are the main list, 11 to 14 run a page flip, 20 to 22 handle
        // sub-screens, 25 and 40 return to 10, 30 is the stage list, 35 is the item menu, 70
        // confirms a stage, 80 starts the game and 100 closes the menu.
        int state = menuState;
        if (state != 0) {
            if (state != 1) {
                if (state != 25) {
                    if (state != 30) {
                        if (state != 35) {
                            if (state != 40) {
                                if (state != 70) {
                                    if (state == 80) {
                                        adManager.showInterstitial();
                                        screenTransition.start(13);
                                        redrawNeeded = false;
                                        // The chosen stage id is column 0 of the stage list row at
                                        // cursor + listScroll, read while both are still set.
                                        currentStage = stageList[cursor + listScroll][0];
                                        // mainState 30 together with transition 13 hands control
                                        // from the menu to play.
                                        mainState = 30;
                                        reset();
                                        messageBox.close();
                                        return;
                                    }
                                    if (state == 100) {
                                        redrawNeeded = false;
                                        messageBox.close();
                                        return;
                                    }
                                    switch (state) {
                                        // State 9 resets the main list to five rows of height 55
                                        // and falls through to state 10 on the next frame.
                                        case 9:
                                            cursor = 0;
                                            listScroll = 0;
                                            listCount = 5;
                                            visibleRows = 6;
                                            rowSpacing = 55;
                                            menuState = 10;
                                            break;
                                        case 10:
                                            dialogChoice = 0;
                                            pageFlipMode = 0;
                                            if (handleNavKeys()) {
                                                // The list index is the visible cursor plus the
                                                // scroll offset. For example, cursor 2 with
                                                // listScroll 1 selects entry 3.
                                                int selection = cursor + listScroll;
                                                if (selection == 0) {
                                                    reset();
                                                    openEquipMenu(true);
                                                    menuState = 20;
                                                    break;
                                                }
                                                if (selection == 1) {
                                                    reset();
                                                    itemCategory = 1;
                                                    itemTab = 0;
                                                    itemMenuState = 20;
                                                    itemTotal = loadShopEntries(1);
                                                    itemCursor = 0;
                                                    itemPage = 0;
                                                    captionScrollDelay = 15;
                                                    // Column 1 of the item table is one-based, so 1 is
                                                    // subtracted to get the preview index. listItemIds[0] is
                                                    // read as soon as loadShopEntries returns.
                                                    prepareCaption(GameData.items[listItemIds[0]][1] - 1);
                                                    itemsPerPage = 8;
                                                    buildShopButtons();
                                                    textBannerFrames = 72;
                                                    menuState = 35;
                                                    break;
                                                }
                                                if (selection == 2) {
                                                    pageFlipMode = 1;
                                                    menuState = 11;
                                                    // State 11 waits one frame and then jumps to
                                                    // nextMenuState, so the page flip starts a frame
                                                    // after the choice.
                                                    nextMenuState = 12;
                                                    break;
                                                }
                                                if (selection == 3) {
                                                    buildChoiceButtons();
                                                    dialogChoice = 0;
                                                    pageFlipMode = 1;
                                                    menuState = 11;
                                                    nextMenuState = 21;
                                                    break;
                                                }
                                                if (selection == 4) {
                                                    // Each stage list row has 7 columns. Columns 0 to 4
                                                    // are copied from the stage table, column 6 takes
                                                    // stage table column 5, and column 5 is the unlock
                                                    // flag (1 if unlocked, else 0) tested on column 4.
                                                    int length = GameData.stages.length;
                                                    stageList = null;
                                                    stageList = new int[length][7];
                                                    cursor = 0;
                                                    listCount = 0;
                                                    rowSpacing = 48;
                                                    for (int stage = 0; stage < length; stage++) {
                                                        for (int column = 0; column < 5; column++) {
                                                            stageList[listCount][column] = GameData.stages[stage][column];
                                                        }
                                                        int[] row = stageList[listCount];
                                                        row[6] = GameData.stages[stage][5];
                                                        row[5] = 0;
                                                        if (isBitSet(row[4])) {
                                                            stageList[listCount][5] = 1;
                                                        }
                                                        listCount++;
                                                    }
                                                    // visibleRows is at most 5. For example, 3 stages
                                                    // give 3 visible rows and 9 stages give 5 rows with
                                                    // scrolling.
                                                    int rows = listCount;
                                                    if (rows < 5) {
                                                        visibleRows = rows;
                                                    } else {
                                                        visibleRows = 5;
                                                    }
                                                    menuState = 30;
                                                    layoutTopButtons();
                                                }
                                            }
                                            break;
                                        case 11:
                                            // This one-frame relay lets the state that set
                                            // nextMenuState finish before the target state runs.
                                            menuState = nextMenuState;
                                            break;
                                        case 12:
                                            pageFlipMode = 1;
                                            menuState = 13;
                                            break;
                                        case 13:
                                            // The page flip waits until the host is no longer
                                            // busy.
                                            if (consumeTick()) {
                                                break;
                                            }
                                            initOptions();
                                            menuState = 14;
                                            break;
                                        case 14:
                                            if (updateOptions()) {
                                                menuState = 10;
                                                layoutBottomButtons();
                                            }
                                            break;
                                        default:
                                            switch (state) {
                                                case 20:
                                                    if (updateEquipMenu()) {
                                                        layoutBottomButtons();
                                                        menuState = 9;
                                                    }
                                                    break;
                                                case 21:
                                                    if (handleArrowKeys()) {
                                                        // dialogChoice 0 is the confirming answer. Any other
                                                        // value returns to the main list.
                                                        if (dialogChoice == 0) {
                                                            menuState = 22;
                                                            waitTicks = 15;
                                                            saveSlot(0);
                                                        } else {
                                                            menuState = 10;
                                                        }
                                                        layoutBottomButtons();
                                                    }
                                                    break;
                                                case 22:
                                                    {
                                                        AssetCache keys = GameRenderer.inputState;
                                                        int pressed;
                                                        // Any of these keys skips the continue screen. The
                                                        // screen also ends by itself once consumeTick reports
                                                        // false.
                                                        if (!keys.justPressed(12) && !keys.justPressed(23) && !keys.justPressed(1) && !keys.justPressed(23)) {
                                                            pressed = 0;
                                                        } else {
                                                            pressed = 1;
                                                        }
                                                        if (pressed == 1) {
                                                            soundManager.playSound(31, false);
                                                        }
                                                        if (pressed != 0) {
                                                            menuState = 10;
                                                        }
                                                        if (!consumeTick()) {
                                                            menuState = 10;
                                                        }
                                                        break;
                                                    }
                                                default:
                                                    break;
                                            }
                                            break;
                                    }
                                } else if (handleArrowKeys()) {
                                    if (dialogChoice == 0) {
                                        menuState = 80;
                                        soundManager.playSound(32, false);
                                    } else {
                                        menuState = 30;
                                        layoutTopButtons();
                                    }
                                }
                            } else {
                                menuState = 10;
                                layoutBottomButtons();
                                dialogChoice = 0;
                            }
                        } else {
                            // Item menu sub-states: 20 is browsing, 21 checks the item flags, 30
                            // waits for the use or remove dialog, 50 refreshes the list, 60 shows
                            // a message box, and 70 waits for a dialog before returning to 20.
                            int itemMenu = itemMenuState;
                            int backToMenu;
                            if (itemMenu == 20) {
                                // Key 9 leaves the item menu. itemTab 2 marks that it was closed,
                                // and backToMenu returns to state 10.
                                if (GameRenderer.inputState.justPressed(9)) {
                                    soundManager.playSound(30, false);
                                    itemTab = 2;
                                    backToMenu = 1;
                                } else {
                                    int tab = 0;
                                    // Keys 7 and 8 choose tab 0 (items of the current category) or
                                    // tab 1 (inventory). A tab with no items leaves itemTotal at 0
                                    // and skips the preview and page size.
                                    while (true) {
                                        if (tab < 2) {
                                            if (!GameRenderer.inputState.justPressed(tab + 7)) {
                                                tab++;
                                                continue;
                                            }
                                            soundManager.playSound(30, false);
                                            itemTab = tab;
                                            int count;
                                            if (tab == 0) {
                                                count = loadShopEntries(itemCategory);
                                            } else {
                                                count = listSellableItems();
                                            }
                                            textBannerFrames = 72;
                                            itemTotal = count;
                                            itemCursor = 0;
                                            itemPage = 0;
                                            if (count != 0) {
                                                prepareCaption(GameData.items[listItemIds[0]][1] - 1);
                                                int total = itemTotal;
                                                if (total < 8) {
                                                    itemsPerPage = total;
                                                } else {
                                                    itemsPerPage = 8;
                                                }
                                                tab++;
                                                continue;
                                            }
                                        }
                                        int slot = 0;
                                        while (true) {
                                            int perPage = itemsPerPage;
                                            // Only the slots that exist on the current page are
                                            // polled. For example, 11 items with 8 per page on
                                            // page 1 poll slots 0 to 2.
                                            if (slot >= perPage || itemPage * perPage + slot > itemTotal - 1) {
                                                break;
                                            }
                                            // The first tap on an item moves the cursor to it. A
                                            // second tap on the same item acts on it: flag bits 1
                                            // or 8 go to state 21, and otherwise the confirm
                                            // dialog opens in state 30.
                                            if (GameRenderer.inputState.justReleased(slot + 29)) {
                                                soundManager.playSound(30, false);
                                                captionScrollDelay = 15;
                                                int index = itemPage * itemsPerPage + slot;
                                                prepareCaption(GameData.items[listItemIds[index]][1] - 1);
                                                if (itemCursor != index) {
                                                    itemCursor = index;
                                                    break;
                                                }
                                                if ((listFlags[index] & 9) != 0) {
                                                    itemMenuState = 21;
                                                    break;
                                                }
                                                itemMenuState = 30;
                                                buildChoiceButtons();
                                                dialogChoice = 0;
                                            }
                                            slot++;
                                        }
                                        // Paging keys are handled only when there are at least 8
                                        // items, which is more than one page.
                                        if (itemTotal < 8) {
                                            break;
                                        }
                                        AssetCache keys = GameRenderer.inputState;
                                        if (keys.justPressed(52)) {
                                            if (itemPage > 0) {
                                                soundManager.playSound(30, false);
                                            }
                                            if (--itemPage < 0) {
                                                itemPage = 0;
                                            }
                                        }
                                        if (keys.justPressed(53)) {
                                            // The last page index is (itemTotal - 1) /
                                            // itemsPerPage. For example, 17 items at 8 per page
                                            // give page 2. The sound plays only when the page
                                            // actually changes.
                                            if (itemPage < (itemTotal - 1) / itemsPerPage) {
                                                soundManager.playSound(30, false);
                                            }
                                            int page = ++itemPage;
                                            int total = itemTotal;
                                            int perPage = itemsPerPage;
                                            // The page is clamped to the last page after the
                                            // increment, so a press on the last page leaves it
                                            // unchanged.
                                            if (page >= (total - 1) / perPage) {
                                                itemPage = (total - 1) / perPage;
                                            }
                                        }
                                        break;
                                    }
                                    backToMenu = 0;
                                }
                            } else {
                                if (itemMenu != 21) {
                                    if (itemMenu != 30) {
                                        if (itemMenu != 50) {
                                            if (itemMenu != 60) {
                                                if (itemMenu == 70 && handleArrowKeys()) {
                                                    itemMenuState = 20;
                                                    buildShopButtons();
                                                }
                                            } else {
                                                Gfx box = messageBox;
                                                if ((0x1000000 & box.flags) != 0) {
                                                    box.close();
                                                    itemMenuState = 20;
                                                } else {
                                                    box.readInput();
                                                }
                                            }
                                        } else {
                                            itemMenuState = 20;
                                            buildShopButtons();
                                            loadShopEntries(itemCategory);
                                        }
                                    } else if (handleArrowKeys()) {
                                        itemMenuState = 20;
                                        buildShopButtons();
                                        // dialogChoice 1 cancels. Any other answer buys the selected
                                        // item for its listed price (tab 0) or sells it (tab 1).
                                        if (dialogChoice != 1) {
                                            int selected = itemCursor;
                                            soundManager.playSound(59, false);
                                            if (itemTab == 1) {
                                                // Removing from the inventory moves the last entry
                                                // into the freed slot. Any index that pointed at
                                                // that moved entry (main, linked, paired or extra)
                                                // is then redirected to slotIndex.
                                                int slotIndex = listRecords[selected];
                                                GameState inv = player;
                                                byte count = inv.recordCount;
                                                int last = count - 1;
                                                // With a non-positive count there is no last entry
                                                // to move, so the slot is zeroed and the count still
                                                // decreases.
                                                if (count <= 0) {
                                                    inv.recordCount = (byte) (count - 1);
                                                    int[] entry = inv.records[slotIndex];
                                                    entry[0] = 0;
                                                    entry[1] = 0;
                                                    entry[2] = 0;
                                                } else {
                                                    // 用最后一个条目覆盖被移除的条目
                                                    int[][] entries = inv.records;
                                                    int[] entry = entries[slotIndex];
                                                    int[] lastEntry = entries[last];
                                                    entry[0] = lastEntry[0];
                                                    int kind = lastEntry[1];
                                                    entry[1] = kind;
                                                    entry[2] = lastEntry[2];
                                                    if ((0x100000 & kind) != 0) {
                                                        inv.weaponRecord = slotIndex;
                                                    } else if ((0x1000000 & kind) != 0) {
                                                        for (int n = 0; n < 8; n++) {
                                                            GameState current = player;
                                                            if (current.shieldIds[0] == current.records[slotIndex][0]) {
                                                                current.shieldRecords[0] = slotIndex;
                                                            }
                                                        }
                                                    } else if ((0x200000 & kind) != 0) {
                                                        for (int n = 0; n < 8; n++) {
                                                            GameState current = player;
                                                            if (current.accessoryIds[0] == current.records[slotIndex][0]) {
                                                                current.accessoryRecords[0] = slotIndex;
                                                            }
                                                        }
                                                    } else if ((0x400000 & kind) != 0) {
                                                        inv.tableH = slotIndex;
                                                    }
                                                    player.recordCount--;
                                                }
                                                addCoins(listPrices[selected]);
                                                int total = listSellableItems();
                                                itemTotal = total;
                                                if (total > 0) {
                                                    // The cursor is clamped to the new last item and the
                                                    // page is recomputed from it. For example, cursor 9
                                                    // at 8 per page gives page 1.
                                                    if (itemCursor > total - 1) {
                                                        itemCursor = total - 1;
                                                    }
                                                    int cursorIndex = itemCursor;
                                                    itemPage = cursorIndex / itemsPerPage;
                                                    captionScrollDelay = 15;
                                                    prepareCaption(GameData.items[listItemIds[cursorIndex]][1] - 1);
                                                }
                                            } else if (enqueueEvent(listItemIds[selected]) >= 0) {
                                                addCoins(-listPrices[selected]);
                                                int total = loadShopEntries(itemCategory);
                                                itemTotal = total;
                                                if (total > 0) {
                                                    if (itemCursor > total - 1) {
                                                        itemCursor = total - 1;
                                                    }
                                                    int cursorIndex = itemCursor;
                                                    itemPage = cursorIndex / itemsPerPage;
                                                    captionScrollDelay = 15;
                                                    prepareCaption(GameData.items[listItemIds[cursorIndex]][1] - 1);
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    int selected = itemCursor;
                                    // Flag bit 1 shows a message, bit 8 returns to browsing, and
                                    // neither bit (with bit 4 also clear) goes to the confirm
                                    // dialog. Bit 4 alone keeps state 21.
                                    int flags = listFlags[selected];
                                    if ((flags & 9) == 0) {
                                        if ((flags & 4) == 0) {
                                            itemMenuState = 30;
                                        }
                                    } else if ((flags & 1) != 0) {
                                        String text = GameData.hints[1];
                                        Gfx box = messageBox;
                                        // The box width is the text width plus 90, rounded up to
                                        // whole 18-pixel columns. For example, a text width of 200
                                        // gives 290, which becomes 17 columns and a width of 306.
                                        int textWidth = (int) SpriteRenderer.fillPaint.measureText(text) + 90;
                                        box.txt = text;
                                        box.flags = 6;
                                        box.filter = 1;
                                        box.lineHeight = Gfx.textRenderer.fontSize + 1;
                                        int columns = box.columns = textWidth / 18;
                                        if (textWidth % 18 != 0) {
                                            box.columns = columns + 1;
                                        }
                                        box.rows = 4;
                                        int boxColumns = box.columns;
                                        box.width = (short) (boxColumns * 18);
                                        box.height = (short) 72;
                                        box.fullColumns = boxColumns;
                                        box.idlingTime = 0L;
                                        box.idleFrames = 0L;
                                        box.xPosition = 0;
                                        box.yPosition = 0;
                                        // Default colours and padding are filled in only when both
                                        // values of the pair are still 0, so values set earlier
                                        // are kept.
                                        if (box.txtColor == 0 && box.txtShadowColor == 0) {
                                            box.txtColor = Gfx.palette[0];
                                            box.txtShadowColor = Gfx.shadowPalette[0];
                                        }
                                        if (box.paddingX == 0 && box.paddingY == 0) {
                                            box.paddingX = 15;
                                            box.paddingY = 15;
                                        }
                                        box.indexPosition = 0;
                                        box.shownIndex = 0;
                                        // State 60 updates the box each frame until flag 0x1000000
                                        // shows it finished.
                                        itemMenuState = 60;
                                    } else if ((flags & 8) != 0) {
                                        itemMenuState = 20;
                                    }
                                }
                                backToMenu = 0;
                            }
                            if (backToMenu == 1) {
                                menuState = 10;
                                layoutBottomButtons();
                                dialogChoice = 0;
                            }
                        }
                    } else {
                        AssetCache keys = GameRenderer.inputState;
                        // Key 16 leaves the stage list and puts the cursor back on the stage
                        // entry, which is row 4 of the main list.
                        if (keys.justReleased(16)) {
                            layoutBottomButtons();
                            menuState = 9;
                            cursor = 4;
                            stageListOpen = false;
                            soundManager.playSound(30, false);
                        } else {
                            // Moving up from the top visible row scrolls the list instead. The
                            // cursor never goes below 0.
                            if (keys.isHeld(14)) {
                                int current = cursor;
                                if (current == 0) {
                                    int offset = listScroll;
                                    if (offset > 0) {
                                        listScroll = offset - 1;
                                    }
                                }
                                if ((cursor = current - 1) < 0) {
                                    cursor = 0;
                                }
                                int offset = listScroll;
                                if (offset > 0 && offset <= listCount - visibleRows) {
                                    soundManager.playSound(30, false);
                                }
                            }
                            // Moving down from the last visible row scrolls while rows remain. The
                            // cursor never goes past visibleRows - 1.
                            if (keys.isHeld(15)) {
                                int current = cursor;
                                int visible = visibleRows;
                                int lastRow = visible - 1;
                                if (current == lastRow) {
                                    int offset = listScroll;
                                    if (offset < listCount - visible) {
                                        listScroll = offset + 1;
                                    }
                                }
                                if ((cursor = current + 1) >= visible) {
                                    cursor = lastRow;
                                }
                                int rows = listCount;
                                if (rows >= 5 && listScroll < rows - visible) {
                                    soundManager.playSound(30, false);
                                }
                            }
                            // Only rows whose unlock column (5) is 1 can be confirmed.
                            if (handleNavKeys() && stageList[cursor + listScroll][5] == 1) {
                                buildChoiceButtons();
                                menuState = 70;
                            }
                        }
                    }
                } else {
                    menuState = 40;
                }
            } else if (screenTransition.isDone()) {
                if (hasStartOption) {
                    menuState = 22;
                    waitTicks = 15;
                } else {
                    menuState = 10;
                }
            }
        } else {
            // State 0 starts the opening transition and music, parks the four slide panels 120
            // pixels off screen, and preloads the first stage.
            screenTransition.start(14);
            soundManager.startMusic(2, true, false);
            menuState = 1;
            listScroll = 0;
            listCount = 6;
            cursor = 0;
            visibleRows = 6;
            rowSpacing = 55;
            for (int n = 0; n < 4; n++) {
                cloudX[n] = -120;
                int[] speeds = cloudSpeeds;
                cloudY[n] = 0;
                speeds[n] = 0;
            }
            preloadStage(GameData.stages[0][4]);
        }
    }

    /**
     * 从后往前绘制所有特效对象。
     */
    public final void drawEffects(int originX, int originY) {
        // Effects are drawn from the last one to the first. The loop bound is read once, so
        // effects appended during this pass are not drawn until the next frame.
        Effect[] list = GameRenderer.effects;
        TileMap cam = GameRenderer.camera;
        // dx and dy turn world coordinates into screen coordinates by subtracting the camera
        // position.
        int dx = originX - cam.scrollX;
        int dy = originY - cam.scrollY;
        for (int n = GameRenderer.effectCount - 1; n >= 0; n--) {
            Effect effect = list[n];
            if (effect != null) {
                int flags = effect.flags;
                int labelX = 0;
                // Flag 1 makes an effect follow its owner. Together with 0x10000, a number is
                // drawn above the owner's sprite. Without an owner the number is drawn at 0,0.
                if ((flags & 1) != 0) {
                    // 跟随所属角色
                    if ((flags & 0x10000) != 0) {
                        UnitData owner = effect.target;
                        int labelY;
                        if (owner != null) {
                            labelX = owner.posX + dx + effect.originX;
                            int top = owner.posY - owner.animFrame.frameHeight + dy;
                            labelY = effect.originY + top;
                        } else {
                            labelY = 0;
                        }
                        drawNumber(labelX, labelY, effect.kind, 5, 8);
                        continue;
                    }
                    UnitData owner = effect.target;
                    if (owner != null) {
                        effect.x = owner.posX + effect.velocityX;
                        effect.y = owner.posY + effect.velocityY;
                    }
                }
                int x;
                int y;
                // Flag 0x1000 means the position is already in screen coordinates and ignores the
                // camera.
                if ((flags & 0x1000) != 0) {
                    x = effect.x;
                    y = effect.y;
                } else {
                    x = effect.x + dx;
                    y = effect.y + dy;
                }
                if ((flags & 0x10000) != 0) {
                    drawNumber(x, y, effect.kind, 5, 8);
                } else {
                    Sprite sprite = effect.sprite;
                    // Each effect's animation counters are loaded into a shared scratch actor to
                    // be advanced. They are written back only when sprite flag 2 is set, so
                    // otherwise the effect's own counters stay as they were.
                    UnitData state = ScriptRunner.scratch;
                    state.bodyLeft = (short) effect.offsetX;
                    state.bodyTop = (short) effect.offsetY;
                    state.bodyRight = (short) effect.halfWidth;
                    state.bodyBottom = (short) effect.halfHeight;
                    ScriptRunner.runScript(sprite, state);
                    if ((sprite.flags & 2) != 0) {
                        effect.offsetX = (byte) state.bodyLeft;
                        effect.offsetY = (byte) state.bodyTop;
                        effect.halfWidth = (byte) state.bodyRight;
                        effect.halfHeight = (byte) state.bodyBottom;
                    }
                    Sprite attached = effect.sprite;
                    if ((attached.flags & 0x1800) != 0) {
                        queueSpriteCopy(attached, effect.x, effect.y);
                    }
                    Sprite current = effect.sprite;
                    int spriteFlags = current.flags;
                    // Bit 0x10 is cleared before spawning, so the follow-up effect 147 is created
                    // only once. The new effect is taken to be the last one in the array.
                    if ((spriteFlags & 0x10) != 0) {
                        current.flags = spriteFlags & ~0x10;
                        spawnPresetEffect(null, 147, 0, 0, effect.x, effect.y);
                        Effect spawned = GameRenderer.effects[GameRenderer.effectCount - 1];
                        spawned.velocityX = 8;
                        spawned.velocityY = 2;
                    }
                    if ((effect.flags & 0x200) != 0 && SpriteRenderer.scaleToFit) {
                        // The shadow shrinks with height above ground, and the lift is capped at
                        // 40. For example, a lift of 20 gives scale 0.8, and 40 or more gives 0.6.
                        float lift = Math.abs(effect.groundY - effect.y);
                        if (lift > 40.0F) {
                            lift = 40.0F;
                        }
                        float scale = (100.0F - lift) / 100.0F;
                        drawShadow(effect.sprite, effect.x + dx, effect.groundY + dy - 30, scale, 0);
                    }
                    int currentFlags = effect.flags;
                    if ((currentFlags & 0x4000) != 0) {
                        Sprite body = effect.sprite;
                        if ((body.flags & 1) != 0) {
                            // Sprite flag 1 on a 0x4000 effect sets the life to -1.
                            effect.life = -1;
                        }
                        drawActor(body, x, y, 0);
                    } else if ((currentFlags & 8) != 0) {
                        Sprite body = effect.sprite;
                        int action = body.sub;
                        // The action is switched to its variant 2 or 3 (keeping the low bit) for
                        // the trail, then restored and advanced for the head frame.
                        body.sub = (action & 1) + 2;
                        ScriptRunner.runScript(body, null);
                        int step = 0;
                        // The trail draws duration - life + 1 copies, each shifted by the x velocity
                        // / 8. For example, an x velocity of 16 steps 2 pixels.
                        while (step <= effect.duration - effect.life) {
                            drawActor(effect.sprite, x, y, 0);
                            step++;
                            x += effect.velocityX >> 3;
                        }
                        Sprite restored = effect.sprite;
                        restored.sub = action;
                        ScriptRunner.runScript(restored, null);
                        drawActor(effect.sprite, x, y, 0);
                    } else if ((currentFlags & 0x2000) != 0) {
                        ScriptRunner.runScript(effect.sprite, null);
                        int step = 0;
                        while (step <= effect.duration - effect.life) {
                            drawActor(effect.sprite, x, y, 0);
                            step++;
                            x += effect.velocityX >> 3;
                        }
                    } else {
                        if ((currentFlags & 0x100) != 0) {
                            // Flag 0x100 is not drawn here. Instead it adds a copy without that
                            // bit, which then draws from the next frame and lives for the full
                            // duration.
                            Effect copy = new Effect();
                            copy.target = effect.target;
                            Sprite copySprite = new Sprite();
                            copy.sprite = copySprite;
                            Sprite source = effect.sprite;
                            copySprite.index = source.index;
                            copySprite.sub = source.sub;
                            copy.x = effect.x;
                            copy.y = effect.y;
                            copy.paletteIndex = effect.paletteIndex;
                            copy.life = effect.duration;
                            copy.flags = currentFlags & ~0x100;
                            addEffect(copy);
                        } else {
                            drawActor(effect.sprite, x, y, 0);
                        }
                        if ((effect.flags & 4) != 0 && effect.life <= 0) {
                            // Flag 4 shows a countdown above an effect whose life has run out.
                            // For example, duration 12 shows 3.
                            drawNumber(x, y - effect.sprite.frameHeight, effect.duration / 6 + 1, 3, 0);
                        }
                    }
                }
            }
        }
    }

    /**
     * 检查网络连接并切换在线/离线模式。
     */
    public final void checkNetwork() {
        AdManager host = this.adManager;
        bannerHeight = host.bannerHeight;
        NetworkInfo activeNetworkInfo = ((ConnectivityManager) host.activity.getSystemService("connectivity"))
                .getActiveNetworkInfo();
        // The game counts as online only when an active network exists and is both connected and
        // available. In every other case it switches to offline mode 0.
        if (!(activeNetworkInfo != null && activeNetworkInfo.isConnected() && activeNetworkInfo.isAvailable())) {
            canvas.resize(0);
            this.adManager.hideBannerAsync();
            online = 0;
            return;
        }
        online = 1;
        // lastOnlineTime is updated only when a connection is found, so while offline it keeps the
        // last connection time.
        lastOnlineTime = System.currentTimeMillis();
        // A banner whose load failed (state 3) is neither shown nor given room, as in
        // onSurfaceChanged.
        if (host.bannerLoadState >= 3) {
            canvas.resize(0);
            return;
        }
        canvas.resize(bannerHeight);
        this.adManager.showBannerAsync();
    }

    /**
     * Loads the given map level into camera for the stage map, with the same view setup as a
     * stage start.
     */
    public final void preloadStage(int level) {
        camera.loadLevel(level);
        camera.setViewBounds(0, camera.pixelWidth, camera.pixelHeight);
        camera.setViewport(SpriteRenderer.offsetX, SpriteRenderer.offsetY);
    }

    public final boolean isCameraMoving() {
        if (cameraUnit == null) {
            int moveFrames = this.cameraMoveFrames;
            if (moveFrames != -1) {
                return moveFrames > 0;
            }
        }
        return cameraX != targetX || cameraY != targetY;
    }

    /* Draws the caption line and lays out the message text panel below it */
    public final void drawCaption(int x, int y, int width) {
        int screenWidth = SpriteRenderer.screenWidth;
        // scroll the marquee when it is wider than the screen, restarting once it has passed
        if (this.captionWidth > screenWidth && --captionScrollDelay <= 0 && (captionScroll -= 2) < -this.captionWidth) {
            captionScroll = 12;
            captionScrollDelay = 15;
        }
        int columns = screenWidth / boxTileSize;
        int textY = y + 6;
        int[] captionColors = parseColorCode(captionTitle);
        int[] messageColors = parseColorCode(this.captionBody);
        int shift;
        // Any language other than index 0 raises the caption and the panel text by 4 px.
        if (LanguageSelector.languageId != 0) {
            shift = -4;
        } else {
            shift = 0;
        }
        // With a message present, the caption is indented 14 px so it lines up with the panel at x
        // + 14.
        if (this.captionBody.length() > 0) {
            this.captionFont.drawTextWithShadow(stripColorCode(captionTitle), x + 14, shift + textY, captionColors[0], captionColors[1]);
        } else {
            this.captionFont.drawTextWithShadow(stripColorCode(captionTitle), x, shift + textY, captionColors[0], captionColors[1]);
        }
        // The panel is laid out with captionFont, and font is restored at the end. Any path added
        // between these two lines must also restore Gfx.textRenderer.
        Gfx.textRenderer = this.captionFont;
        Gfx panel = hud;
        String text = stripColorCode(this.captionBody);
        int panelX = x + 14;
        int panelHeight = this.font.fontSize * 6;
        int color = messageColors[0];
        if (text != null) {
            panel.txt = text;
            panel.txtColor = color;
            panel.indexPosition = 0;
            // Columns and rows are ceiling divisions by an 18 px cell. A width of 100 gives 100 /
            // 18 = 5 with remainder 10, so 6 columns. A fontSize of 16 gives a height of 96, so 5
            // with remainder 6, which is 6 rows.
            panel.columns = width / 18;
            if (width % 18 != 0) {
                panel.columns++;
            }
            panel.rows = panelHeight / 18;
            if (panelHeight % 18 != 0) {
                panel.rows++;
            }
            int cols = panel.columns;
            panel.xPosition = panelX;
            panel.yPosition = textY;
            panel.columns = cols;
            panel.shownIndex = 0;
            panel.lineHeight = 15;
            panel.fullColumns = cols;
            panel.width = (short) width;
            panel.height = (short) panelHeight;
            // Line spacing follows the label font that was set above, not this.font.
            panel.lineHeight = Gfx.textRenderer.fontSize + 1;
            panel.flags = 133888;
            panel.update();
        }
        Gfx.textRenderer = this.font;
    }

    /*
     * Starts play: a new game when newGame is true, otherwise continues from save slot 0.
     */
    public final void enterGame(boolean newGame) {
        // Resources are released before any state is copied, and the world stays paused for
        // the whole setup.
        this.checkNetwork();
        this.releaseResources(false);
        worldPaused = true;
        newGameStarting = newGame;
        player.countN0 = 0;
        if (!newGame) {
            // loadSave must run first, because the copies below read save slot 0 as filled by it.
            this.loadSave();
            GameState saved = saveSlots[0];
            GameState state = player;
            // activeUnit is cleared here and read back only after runScript(0). The hero stats are
            // therefore copied onto whatever unit player.activeUnit holds at that point.
            state.activeUnit = null;
            state.countP = saved.countP;
            state.heroType = saved.heroType;
            state.level = saved.level;
            state.flagG = saved.flagG;
            state.flagH = saved.flagH;
            state.flagJ = saved.flagJ;
            state.savedHealth = saved.savedHealth;
            state.savedMaxHealth = saved.savedMaxHealth;
            state.savedAttack = saved.savedAttack;
            state.savedDefense = saved.savedDefense;
            state.savedMoveSpeed = saved.savedMoveSpeed;
            state.savedCharge = saved.savedCharge;
            state.savedChargeMax = saved.savedChargeMax;
            state.savedRank = saved.savedRank;
            state.savedItemUses = saved.savedItemUses;
            state.savedHeldItemType = saved.savedHeldItemType;
            state.savedHeldItemSlot = saved.savedHeldItemSlot;
            state.countQ = saved.countQ;
            state.countS = saved.countS;
            state.savedExtraFlags = saved.savedExtraFlags;
            state.gold = saved.gold;
            state.experience = saved.experience;
            state.nextLevelExperience = saved.nextLevelExperience;
            state.points = saved.points;
            state.countC = saved.countC;
            state.savedStatusFlags = saved.savedStatusFlags;
            state.shortE0 = saved.shortE0;
            state.flagF0 = saved.flagF0;
            state.shortG0 = saved.shortG0;
            state.flagH0 = saved.flagH0;
            state.shortI0 = saved.shortI0;
            state.flagJ0 = saved.flagJ0;
            state.shortK0 = saved.shortK0;
            // These bounds (99 by 4, and 8 for the paired tables) must match the loops in loadSave
            // that fill save slot 0.
            for (int i = 0; i < 99; i++) {
                for (int j = 0; j < 4; j++) {
                    player.records[i][j] = saved.records[i][j];
                }
            }
            state.recordCount = saved.recordCount;
            state.weaponRecord = saved.weaponRecord;
            state.weaponId = saved.weaponId;
            for (int i = 0; i < 8; i++) {
                player.shieldRecords[i] = saved.shieldRecords[i];
                player.shieldIds[i] = saved.shieldIds[i];
            }
            for (int i = 0; i < 8; i++) {
                player.accessoryRecords[i] = saved.accessoryRecords[i];
                player.accessoryIds[i] = saved.accessoryIds[i];
            }
            state.shieldSlots = saved.shieldSlots;
            state.accessorySlots = saved.accessorySlots;
            state.tableH = saved.tableH;
            state.countL1 = saved.countL1;
            state.countB = saved.countB;
            for (int i = 0; i < player.keyStates.length; i++) {
                player.keyStates[i] = saved.keyStates[i];
            }
            for (int i = 0; i < bitFlags.length; i++) {
                bitFlags[i] = saved.savedBitFlags[i];
            }
            // Units are cleared before the script runs, so the script starts from an empty unit
            // list.
            this.clearActiveUnits();
            this.runAiScript(0);
            UnitData hero = player.activeUnit;
            hero.maxHealth = player.savedMaxHealth;
            hero.health = player.savedHealth;
            hero.attack = player.savedAttack;
            hero.defense = player.savedDefense;
            hero.moveSpeed = player.savedMoveSpeed;
            hero.statusFlags = player.savedStatusFlags;
            hero.charge = player.savedCharge;
            hero.chargeMax = player.savedChargeMax;
            hero.valL = player.savedRank;
            hero.valM = player.shortS;
            hero.valN = player.savedItemUses;
            hero.valO = player.savedHeldItemType;
            hero.valP = player.savedHeldItemSlot;
            hero.extraFlags = player.savedExtraFlags;
            // Bit 4 (value 16) of the restored statusFlags selects takeOrDropItem(hero, 2).
            if ((hero.statusFlags & 1 << 4) != 0)
                this.takeOrDropItem(hero, 2);
        }
        if (newGame) {
            this.setUpNewGame();
            gameOver = true;
            // A new game starts with its reset state written to slot 0.
            this.saveSlot(0);
        }
        // 0x0DFFFFFE clears bit 0, bit 25 and bits 28 to 31 of extraFlags. All other bits are kept. This
        // applies to both new and continued games.
        player.activeUnit.extraFlags &= 0xdfffffe;
        // clear all variables before start
        newGameStarting = false;
        dialogCode = 0;
        fxIndex = 0;
        fxMode = 0;
        chestCount = 0;
        this.locked = false;
        this.layoutBottomButtons();
        // The events fire in the order 301, 302, 208, after the bottom buttons are laid out.
        triggerEvent(301);
        triggerEvent(302);
        triggerEvent(208);
    }

    /*
     * Each bit of stageFlags selects one particle effect; only the first set bit
     * (checked in the order 1, 2, 8, 4) is drawn.
     */
    public final void drawStageParticles() {
        // New particles are spawned only on even frames. The system is still updated and drawn
        // every frame.
        if ((stageFlags & 1) != 0) {
            if ((tickCount & 1) == 0) {
                stageParticles.spawn(0, -30, 8);
                stageParticles.setDelay(2);
                stageParticles.jitter(-100, SpriteRenderer.screenWidth, -10, 10);
                stageParticles.randomizeAngle(160, 160, false);
                stageParticles.setLifetime(3, 10);
                stageParticles.setSpeed(50, 55);
            }

            stageParticles.update();
            for (int idx = 0; idx < stageParticles.count; idx++) {
                ParticleSystem.Particle p = stageParticles.particles[idx];
                if (p.delay <= 0) {
                    ImageTexture flame;
                    // In its last three frames a particle steps through images. lifeLeft 2 gives
                    // 2081, 1 gives 2082 and 0 gives 2083. Before that it uses 2080.
                    if (p.lifeLeft < 3) {
                        flame = ResourceManager.loadImage(2 - p.lifeLeft + 2081, true);
                    } else {
                        flame = ResourceManager.loadImage(2080, true);
                    }
                    canvas.drawImage(flame, p.posX, p.posY);
                }
            }
            return;
        }
        if ((stageFlags & 2) != 0) {
            if ((tickCount & 1) == 0) {
                stageParticles.spawn(0, -30, 8);
                stageParticles.setDelay(2);
                stageParticles.jitter(0, SpriteRenderer.screenWidth + 240, -10, 10);
                stageParticles.randomizeAngle(224, 226, false);
                stageParticles.setLifetime(15, 25);
                stageParticles.setSpeed(50, 55);
            }
            int idx;
            stageParticles.update();
            for (idx = 0; idx < stageParticles.count; idx++) {
                ParticleSystem.Particle p = stageParticles.particles[idx];
                if (p.delay <= 0) {
                    ImageTexture flame;
                    // In the last 10 frames the particle's motion is zeroed so it stays in place
                    // while image 2132 is shown.
                    if (p.lifeLeft < 10) {
                        p.velocityX = 0;
                        p.accelY = 0;
                        p.velocityY = 0;
                        flame = ResourceManager.loadImage(2132, true);
                    } else {
                        flame = ResourceManager.loadImage(2131, true);
                    }
                    canvas.drawImage(flame, p.posX + 209, p.posY - 218);
                }
            }
            return;
        }
        if ((stageFlags & 8) != 0) {
            int spawnX = camera.pixelWidth + 480;
            // Spawning happens when tickCount is a multiple of half the screen width. A width
            // of 480 gives every 240 frames. A width below 2 makes this a division by zero.
            if (tickCount % (SpriteRenderer.screenWidth / 2) == 0)
                spawnParticleColumn(spawnX);

            stageParticles.update();

            // Draw particles as ImageTextures with 2x scaling
            int camOffX = -camera.scrollX;
            int camOffY = -camera.scrollY;
            for (int idx = 0; idx < stageParticles.count; idx++) {
                ParticleSystem.Particle p = stageParticles.particles[idx];
                if (p.delay <= 0) {
                    int ax = p.posX + camOffX;
                    int ay = p.posY + camOffY;

                    // A particle more than 480 px left in map space is set to expire on its next
                    // update.
                    if (p.posX < -480) {
                        p.lifeLeft = 1;
                    }

                    // Only particles whose screen x lies within -480 to 960 are drawn. The rest
                    // stay alive but are not drawn.
                    if (ax >= -480 && ax <= 960) {
                        ImageTexture rock = ResourceManager.loadImage(p.imageId, true);

                        // drawFlags and the 2x scale are set for this one image only. drawFlags is
                        // reset straight away so later draws are not scaled.
                        canvas.drawFlags = 4096;
                        canvas.setScaleAndPivot(2.0F, 2.0F, ax, ay);
                        canvas.drawImage(rock, ax, ay);
                        canvas.drawFlags = 0;
                    }
                }
            }
            return;
        }
        if ((stageFlags & 4) != 0) {
            int frame;
            int idx;
            if ((tickCount & 1) == 0) {
                stageParticles.spawn(0, -30, 8);
                stageParticles.setDelay(2);
                stageParticles.jitter(-200, SpriteRenderer.screenWidth + 100, -10, 10);
                stageParticles.randomizeAngle(224, 226, false);
                stageParticles.setLifetime(15, 25);
                stageParticles.setSpeed(50, 55);
            }
            stageParticles.update();
            for (idx = 0; idx < stageParticles.count; idx++) {
                ParticleSystem.Particle p = stageParticles.particles[idx];
                if (p.delay <= 0) {
                    ImageTexture flame;
                    // Below 13 frames the particle is frozen and drawn 115 px lower. The image
                    // cycles through 2140 to 2145 by countY0 % 6. A negative countY0 would give a
                    // negative remainder and a lower image number.
                    if (p.lifeLeft < 13) {
                        p.velocityX = 0;
                        p.accelY = 0;
                        p.velocityY = 0;
                        frame = player.countY0;
                        flame = ResourceManager.loadImage(
                                2140 + (frame % 6),
                                true);
                        canvas.drawImage(flame, p.posX + 209, p.posY + 115 - 218);
                    } else if (p.lifeLeft == 13) {
                        p.velocityX = 0;
                        p.accelY = 0;
                        p.velocityY = 0;
                        flame = ResourceManager.loadImage(2139, true);
                        canvas.drawImage(flame, p.posX + 209, p.posY + 115 - 218);
                    } else {
                        // Before frame 13 the image cycles through 2133 to 2138 by the same
                        // counter.
                        frame = player.countY0;
                        flame = ResourceManager.loadImage(
                                2133 + (frame % 6),
                                true);
                        canvas.drawImage(flame, p.posX + 209, p.posY - 218);
                    }
                }
            }
        }

    }

    /* Sets up the board state and the menu button layout */
    public final void openEquipMenu(boolean fromMenu) {
        this.releaseResources(false);

        scriptsEnabled = false;

        listCategory = 0;
        allowAll = fromMenu;
        equipMenuStep = 0;

        menuCursor = 0;
        menuEntryCount = 5;
        for (int i = 0; i < 4; i++) {
            listCursors[i] = 0;
            listSizes[i] = 0;
        }
        // listSizes[0] is 4 on both paths. Only a first start sets equipMenuStep to 10.
        if (fromMenu) {
            listSizes[0] = 4;
            equipMenuStep = 10;
        } else
            listSizes[0] = 4;

        // One ButtonDef is reused for every button, so each field is reassigned before every
        // addButton.
        ButtonDef buttonData = new ButtonDef();
        pageSettled = false;
        inputState.clearAll();
        buttonData.reset();

        // Six buttons, ids 7 to 12, form a column at x 35 with a 51 px pitch: y is 32, 83, 134,
        // 185, 236 and 287.
        for (int row = 0; row < 6; row++) {
            buttonData.flags = -2146435072;
            buttonData.index = row + 7;
            buttonData.x = 35;
            buttonData.y = row * 51 + 32;
            buttonData.width = 32;
            buttonData.height = 24;
            inputState.addButton(buttonData);
        }
        {
            for (int i = 0; i < 8; i++) {
                buttonData.flags = -2146435072;
                buttonData.index = 29 + i;
                // Eight buttons, ids 29 to 36, form a 4-by-2 grid. x is 271, 321, 371 and 421. y
                // is 91 for the first row and 142 for the second.
                buttonData.x = (i % 4) * 50 + 271;
                buttonData.y = (i / 4) * 51 + 91;
                buttonData.width = 24;
                buttonData.height = 24;
                inputState.addButton(buttonData);
            }
        }
        buttonData.flags = -2146435072;
        buttonData.index = 52;
        buttonData.x = 453;
        buttonData.y = 33;
        buttonData.width = 30;
        buttonData.height = 18;
        inputState.addButton(buttonData);
        buttonData.flags = -2146435072;
        buttonData.index = 53;
        buttonData.x = 453;
        buttonData.y = 194;
        buttonData.width = 30;
        buttonData.height = 18;
        inputState.addButton(buttonData);

        // This overrides the zero written to listCursors[0] in the loop above.
        listCursors[0] = -1;
        listCategory = -1;
        textBannerFrames = 72;
        listCursors[1] = 0;
        listPages[1] = 0;
        pageSettled = false;
    }

    /*
     * Reads save slot 0 into the first slot object. Returns the value stored at the start
     * of the save, or 0 if the save cannot be read.
     */
    public final int loadSave() {
        // With no bucket array nothing is read and the result is 0, the same as an unreadable
        // save.
        if (saveSlots.length <= 0)
            return 0;
        try {
            if (saveSlots[0] == null) {
                saveSlots[0] = new GameState();
            }
            GameState slot = saveSlots[0];
            // The save is read as a fixed 4096-byte image. Field offsets come only from the order
            // of the reads below.
            byte[] data = new byte[4096];
            String fileName = "save_75sp_0";
            if (!AssetCache.openSaveFile(fileName))
                return 0;
            AssetCache.readSaveFile(4096, data);
            int cur = 0;
            // Every readInt field takes 4 bytes in the image. The header sits at offset 0,
            // countP at 4, and the single-byte fields start at 8.
            int header = AssetCache.readInt(cur, data);
            cur += 4;
            slot.countP = AssetCache.readInt(cur, data);
            cur += 4;
            slot.heroType = data[cur++];
            slot.level = data[cur++];
            slot.flagG = data[cur++];
            slot.flagH = data[cur++];
            slot.flagI = data[cur++];
            slot.flagJ = data[cur++];
            slot.experience = AssetCache.readInt(cur, data);
            cur += 4;
            slot.nextLevelExperience = AssetCache.readInt(cur, data);
            cur += 4;
            slot.countQ = AssetCache.readInt(cur, data);
            cur += 4;
            slot.points = AssetCache.readInt(cur, data);
            cur += 4;
            // pendingPoints is not stored in the save and is always zeroed on load.
            slot.pendingPoints = 0;
            slot.shortE0 = AssetCache.readShort(cur, data);
            cur += 2;
            slot.flagF0 = data[cur++];
            slot.shortG0 = AssetCache.readShort(cur, data);
            cur += 2;
            slot.flagH0 = data[cur++];
            slot.shortI0 = AssetCache.readShort(cur, data);
            cur += 2;
            slot.flagJ0 = data[cur++];
            slot.shortK0 = AssetCache.readShort(cur, data);
            cur += 2;
            slot.savedHealth = AssetCache.readShort(cur, data);
            cur += 2;
            slot.savedMaxHealth = AssetCache.readShort(cur, data);
            cur += 2;
            slot.savedAttack = AssetCache.readShort(cur, data);
            cur += 2;
            slot.savedDefense = AssetCache.readShort(cur, data);
            cur += 2;
            slot.savedMoveSpeed = data[cur++];
            slot.savedStatusFlags = AssetCache.readInt(cur, data);
            cur += 4;
            slot.savedCharge = AssetCache.readShort(cur, data);
            cur += 2;
            slot.savedChargeMax = AssetCache.readShort(cur, data);
            cur += 2;
            slot.savedRank = data[cur++];
            slot.savedItemUses = data[cur++];
            slot.savedHeldItemType = AssetCache.readInt(cur, data);
            cur += 4;
            int j;
            for (int i = 0; i < 99; i++) {
                for (j = 0; j < 4; j++) {
                    slot.records[i][j] = AssetCache.readInt(cur, data);
                    cur += 4;
                }
            }
            slot.recordCount = data[cur++];
            slot.weaponRecord = AssetCache.readInt(cur, data);
            cur += 4;
            slot.weaponId = AssetCache.readInt(cur, data);
            cur += 4;
            int loopCount = 10;
            for (j = 0; j < loopCount; j++) {
                // entries 8 and 9 are stored but not used
                if (j >= 8) {
                    cur += 4;
                    cur += 4;
                    continue;
                }
                slot.shieldRecords[j] = AssetCache.readInt(cur, data);
                cur += 4;
                slot.shieldIds[j] = AssetCache.readInt(cur, data);
                cur += 4;
            }
            loopCount = 8;
            for (j = 0; j < loopCount; j++) {
                slot.accessoryRecords[j] = AssetCache.readInt(cur, data);
                cur += 4;
                slot.accessoryIds[j] = AssetCache.readInt(cur, data);
                cur += 4;
            }
            slot.tableH = AssetCache.readInt(cur, data);
            cur += 4;
            slot.countL1 = AssetCache.readInt(cur, data);
            cur += 4;
            // The byte count is taken from player's table length, so slot and player tables are
            // expected to have the same length.
            for (int i = 0; i < player.keyStates.length; i++) {
                slot.keyStates[i] = data[cur++];
            }
            for (int i = 0; i < player.tableL0.length; i++) {
                slot.tableL0[i] = AssetCache.readInt(cur, data);
                cur += 4;
            }
            slot.flagM0 = data[cur++];
            slot.countN0 = AssetCache.readInt(cur, data);
            cur += 4;
            slot.countO0 = AssetCache.readInt(cur, data);
            cur += 4;
            // This loop also stops at the end of the 4096-byte buffer. The reads after it still
            // advance cur past that point.
            for (int i = 0; i < bitFlags.length && cur < 4096; i++) {
                slot.savedBitFlags[i] = data[cur++];
            }
            slot.gold = AssetCache.readInt(cur, data);
            cur += 4;
            slot.shieldSlots = data[cur++];
            slot.accessorySlots = data[cur++];
            slot.countB = AssetCache.readInt(cur, data);
            cur += 4;
            slot.countS = AssetCache.readInt(cur, data);
            cur += 4;
            slot.countC = AssetCache.readInt(cur, data);
            cur += 4;
            // Only a byte equal to 1 counts as true. Any other value reads as false.
            slot.enabledX = data[cur++] == 1;
            slot.savedHeldItemSlot = AssetCache.readInt(cur, data);
            cur += 4;
            slot.savedExtraFlags = AssetCache.readInt(cur, data);
            cur += 4;
            return header;
        } catch (Exception e) {
            return 0;
        }
    }

    public final void openHelpScreen(int menu) {
        this.pageSettled = false;
        ButtonDef button = new ButtonDef();
        inputState.clearAll();
        button.reset();
        // Setting button info
        button.flags = -2146435072;
        button.index = 8;
        button.x = 90;
        button.y = SpriteRenderer.screenHeight - 37;
        button.width = 90;
        button.height = 50;
        inputState.addButton(button);
        button.flags = -2146435072;
        button.index = 10;
        button.x = SpriteRenderer.screenWidth - 90;
        button.y = SpriteRenderer.screenHeight - 37;
        button.width = 90;
        button.height = 50;
        inputState.addButton(button);
        // Menu 1 keeps the current page state and only moves the selection to 40. Every other menu
        // releases resources, resets paging and fade to fully visible, and posts message 10.
        if (menu == 1) {
            this.helpState = 40;
        } else {
            this.releaseResources(false);
            this.helpState = 0;
            this.pageIndex = 0;
            // pageCount starts at the button count, one past the last index.
            this.pageCount = this.buttonIds.length;
            this.pageScrollX = 0;
            this.buttonScale = 1.0F;
            this.closeProgress = 1.0F;
            this.dragReleased = 0;
            this.dragX = 0;
            this.lastDragX = 0;
            this.scriptsEnabled = false;
            this.uiHandler.sendEmptyMessage(10);
        }
    }

    /*
     * Returns 1 if the unit can move by (dx, dy), 0 if a map cell blocks it.
     */
    public final int isPassable(UnitData unit, int dx, int dy) {
        // statusFlags bit 0x200 makes every move passable without checking the map.
        if ((unit.statusFlags & 0x200) != 0)
            return 1;
        // With extraFlags bit 28 set, only the horizontal move is tested, against row baseY. dy is
        // ignored.
        if ((unit.extraFlags & 0x10000000) != 0) {
            // Any map cell value above 0 blocks. Zero and negative values are passable.
            if (lookupMapCell(unit.posX + dx, unit.baseY) > 0)
                return 0;
        } else if (lookupMapCell(unit.posX + dx, unit.posY + dy) > 0) {
            return 0;
        }
        return 1;
    }

    public final void resetTimers() {
        this.mainMenuStep = 0;
        this.dialogChoice = 0;
        this.initButtons();
        this.choiceScale = 1.0F;
    }

    public final void startEndingText() {
        this.endingStep = 10;
        this.endingScroll = 0;
        counters[1] = 0;
        counters[0] = 0;
        soundManager.startMusic(6, true, false);
        this.font.effectMode = 3;
        this.font.effectColor = messageShadowColor;
        // endingTextWidth is set to 20 px short of the screen width.
        this.endingTextWidth = SpriteRenderer.screenWidth - 20;
        this.endingLineCount = GameData.countSegments(GameData.title);
        this.initOverlay();
    }
    public final void applyActorState(UnitData actor, int type) {
        // Bit 0x20000 makes this run once per state change. applyHit clears it on a hit, so the
        // next call picks a new action.
        if ((actor.flags & 0x20000) != 0) return;
        actor.flags |= 0x20000;

        // Airborne units only react to the landing states 12, 30 and 80.
        if ((actor.flags & 1) != 0) {
            if (type == 12) {
                int n = actor.valN0;
                if (n >= 5) return;
                // Entries only exist for valN0 0..4, so later counts leave the image unchanged.
                // state is also left as it was in that case.
                actor.animFrame.sub = 16 + n * 2 + (actor.facing & 1);
                animator.runScript(actor.animFrame, actor);
            } else if (type == 30) {
                actor.animFrame.sub = 16 + (actor.facing & 1);
                animator.runScript(actor.animFrame, actor);
            } else if (type == 80) {
                actor.animFrame.sub = 28 + (actor.facing & 1);
                actor.animFrame.flags &= ~0x21;
                actor.flags |= 0x40000000;
                // Entering state 80 also sets renderer-wide banner and shine values, and these
                // persist after this unit.
                blockingCount = 99; actor.state = 81; bannerOffset = -80; colorIndex = 2;
                animator.runScript(actor.animFrame, actor);
            }
            actor.state = type;
            return;
        }

        // Step to the next entry of the unit's action pattern.
        if (actor.skillIndex == 0)
            actor.skillIndex = randomBelowUnsigned(actor.skillCount) + 1;
        actor.skillIndex--;
        // A skillIndex of 0 is rerolled to 1..skillCount and then decremented, so the result is
        // 0..skillCount-1. A stored value at or above skillCount wraps to entry 0 instead of indexing past
        // the pattern.
        if (actor.skillIndex >= actor.skillCount) actor.skillIndex = 0;

        if (actor.skillIndex >= 0) {
            actor.animFrame.sub = 16 + actor.skillIndex * 2 + (actor.facing & 1);
            // Column 0 of a pattern entry is its action kind. Kinds 3 to 14 map to fixed states.
            // Any other kind is a plain move, and it is also used below as a limit for valN0.
            int kind = actor.skillData[actor.skillIndex][0];
            if      (kind == 3) actor.state = 25;
            else if (kind == 4) actor.state = 20;
            else if (kind == 5) actor.state = 30;
            else if (kind == 6) actor.state = 40;
            else if (kind == 7) actor.state = 50;
            else if (kind == 8) actor.state = 60;
            else if (kind == 9) actor.state = 11;
            else if (kind == 10) actor.state = 65;
            else if (kind == 11) actor.state = 70;
            else if (kind == 12) actor.state = 71;
            else if (kind == 13) actor.state = 72;
            else if (kind == 14) actor.state = 76;
            else {
                // When the player is outside the unit's widened box, pick a random
                // pattern entry instead.
                if ((actor.flags & 2) != 0) {
                    UnitData p = player.activeUnit;
                    // The unit's box is widened by 16 on each side before testing the player. With
                    // hitLeft = -20, hitRight = 20 and posX = 100, the test spans x 64..136.
                    if (!intersectsView(actor.posX + actor.hitLeft - 16, actor.posY + actor.hitTop - 16,
                            actor.posX + actor.hitRight + 16, actor.posY + actor.hitBottom + 16, p)) {
                        // With a single-entry pattern there is nothing else to pick. The unit
                        // falls through to state 100.
                        if (actor.skillCount > 1) {
                            // Draws an entry from 1..skillCount-1, so entry 0 is never chosen here.
                            actor.skillIndex = 1 + randomBelowUnsigned(actor.skillCount - 1);
                            actor.animFrame.sub = 16 + actor.skillIndex * 2 + (1 & actor.facing);
                            int newKind = actor.skillData[actor.skillIndex][0];
                            if      (newKind == 3)  { actor.state = 25; return; }
                            else if (newKind == 4)  { actor.state = 20; return; }
                            else if (newKind == 5)  { actor.state = 30; return; }
                            else if (newKind == 6)  { actor.state = 40; return; }
                            else if (newKind == 7)  { actor.state = 50; return; }
                            else if (newKind == 8)  { actor.state = 60; return; }
                            else if (newKind == 9)  { actor.state = 11; return; }
                            else if (newKind == 10) { actor.state = 65; return; }
                            else if (newKind == 11) { actor.state = 70; return; }
                            else if (newKind == 12) { actor.state = 71; return; }
                            else if (newKind == 13) { actor.state = 72; return; }
                            else if (newKind == 14) { actor.state = 76; return; }
                        }
                        // This is overwritten by the state = 10 below whenever the redrawn entry is
                        // not an action kind, because no return is reached.
                        actor.state = 100;
                    }
                }
                // A valN0 at or above the entry's kind value restarts at 0.
                if (actor.valN0 >= kind) actor.valN0 = 0;
                actor.state = 10;
            }
        } else {
            // skillIndex is never negative after the wrap above, so this branch is not reached through
            // this path.
            actor.state = 100;
        }
    }

    public final void drawOptionsScreen() {
        // The panel is hidden at both 0 and 100, which are the end points of optionsStep.
        if ((optionsStep != 0) && (optionsStep != 100)) {
            ImageTexture panel = resources.loadImage(72, true);
            int panelW = panel.getWidth();
            int panelH = panel.getHeight();
            // Panel centred on the screen.
            int panelX = (SpriteRenderer.screenWidth - panelW) / 2;
            int panelY = (SpriteRenderer.screenHeight - panelH) / 2;

            SpriteRenderer g = canvas;
            g.drawImage(panel, panelX, panelY);

            int centerX = panelX + 30, centerY = panelY - 20;
            ImageTexture marker = resources.loadImage(77, true);
            // Marker position depends on the selected language.
            int language = LanguageSelector.languageId;
            // Language id 3 has no marker position, so no marker is drawn for it.
            if (language == 0)      g.drawImage(marker, optionMarkerX[0] + centerX + 8, optionMarkerY[0] + centerY + 90);
            else if (language == 1) g.drawImage(marker, optionMarkerX[0] + centerX + 8, optionMarkerY[0] + centerY + 40);
            else if (language == 2) g.drawImage(marker, optionMarkerX[1] + centerX + 0, optionMarkerY[0] + centerY + 40);
            else if (language == 4) g.drawImage(marker, optionMarkerX[1] + centerX + 0, optionMarkerY[0] + centerY + 90);

            if (soundEnabled) g.drawImage(marker, optionMarkerX[2] + centerX + 8, panelY + optionMarkerY[2] + 40);
            else          g.drawImage(marker, optionMarkerX[3] + centerX, panelY + optionMarkerY[3] + 40);

            ImageTexture leftBar = resources.loadImage(364, true);
            // buttonScales[0] and buttonScales[1] are used as uniform scales for the two bars. The array must
            // hold at least two entries.
            float leftScale = buttonScales[0];
            int leftX = centerX + 24, leftY = centerY + panelH - 20 - 18;
            g.drawImageRotated(leftBar, leftX, leftY, leftScale, leftScale);

            ImageTexture rightBar = resources.loadImage(354, true);
            float rightScale = buttonScales[1];
            int rightX = centerX + 240 + 120, rightY = centerY + panelH - 20 - 18;
            g.drawImageRotated(rightBar, rightX, rightY, rightScale, rightScale);
        }
    }

    // Applies a hit from attacker to target: damage, knockback, hit effects and defeat handling.
    public final void applyHit(UnitData attacker, UnitData target, int attackType, boolean effect) {
        if (attacker == null || target == null) return;
        // Hit effects only play when the caller asks and the attacker's frame lacks flag
        // 0x10000000. This is captured before any early return.
        boolean playEffects = ((attacker.animFrame.flags & 0x10000000) == 0) && effect;
        if ((target.statusFlags & (1 | 4)) != 0) return;
        // Any of the bits in 0x818078 makes the target ignore the hit completely, including the
        // hit-stun bit 0x800000 set below.
        if ((target.flags & 0x818078) != 0) return;
        // A dying unit only takes hits from dying units.
        if ((attacker.flags & 0x40000000) == 0 && (target.flags & 0x40000000) != 0) return;
        // Bit 4 absorbs the hit. It only starts the stun and stops motion, and health is
        // untouched.
        if ((target.flags & 4) != 0) {
            target.flags |= 0x800000;
            target.action = target.actionTimer = target.health = 0;
            return;
        }
        if (target.animFrame == null) return;
        // Units with 0x200 take no damage. Both sides still get pushed back by a third and an
        // eighth of the computed damage.
        if ((target.flags & 0x200) != 0) {
            // A positive attackType is raw power reduced by defense, with a floor of 0. For example,
            // 30 against defense 12 gives 18. Zero or less uses computeDamage.
            int damage = (attackType > 0) ? Math.max(0, attackType - target.defense) : computeDamage(attacker, target);
            addCharge(target, damage / 3);
            addCharge(attacker, damage / 8);
            // bodyRight is the width used for the random hit x. A value of 0 or less is clamped to 1,
            // so randomBelow always gets a positive bound.
            short spread = target.bodyRight; if (spread <= 0) spread = 1;
            // The hit height comes from the attacker's current pattern entry: column 2 plus half
            // of column 4.
            playHitEffect(attacker, target.posX + randomBelow(spread), attacker.posY + attacker.skillData[attacker.skillIndex][2] + (attacker.skillData[attacker.skillIndex][4] >> 1), 1, playEffects);
            return;
        }
        // Bit 0x400 prevents knockback. Bits 0x300 or 0x40000 only stop momentum instead of
        // shoving 6 units away from the attacker's facing.
        if ((target.flags & 0x400) == 0) {
            if ((target.flags & 0x300) != 0 || (target.extraFlags & 0x40000) != 0) {
                target.action = 0;
            } else if (attacker.facing == 0) {
                moveEntityWithCollision(target, -6, 0);
            } else moveEntityWithCollision(target, 6, 0);
        }
        // This clears 0x20000 so that applyActorState runs again once the stun ends.
        target.flags |= 0x800000; target.actionTimer = 6; target.flags &= ~0x20000;
        target.extraFlags &= ~0x40000000;
        if ((target.extraFlags & 0x40000) != 0) {
            // Units with extraFlags 0x40000 never enter hit-stun.
            target.flags &= ~0x800000; target.actionTimer = 0;
        }
        target.animFrame.sub = 4 + (target.facing & 1);
        animator.runScript(target.animFrame, null);
        // The damage is recomputed here, so computeDamage runs once per hit on this path.
        int damage = (attackType > 0) ? Math.max(0, attackType - target.defense) : computeDamage(attacker, target);
        addHealth(target, -damage);
        spawnPresetEffect(target, damage, 0, 13, target.posX, target.posY);
        addCharge(target, damage / 3);
        addCharge(attacker, damage / 8);
        {
            if ((target.extraFlags & 4) == 0) {
                Effect flash = new Effect();
                flash.target = null;
                Sprite flashSprite = new Sprite();
                flash.sprite = flashSprite;
                flashSprite.index = 141;
                flashSprite.flags = (target.facing & 1);
                flash.x = target.posX; flash.y = target.posY - target.animFrame.height - 4;
                flash.velocityX = flash.velocityY = 0; flash.life = 3;
                addEffect(flash);
            }
        }
        {
            short spread = target.bodyRight; if (spread <= 0) spread = 1;
            playHitEffect(attacker, target.posX + randomBelow(spread), attacker.posY + attacker.skillData[attacker.skillIndex][2] + (attacker.skillData[attacker.skillIndex][4] >> 1), 0, playEffects);
        }

        if (target.health <= 0) {
            if ((target.extraFlags & 0x40000) != 0) {
                // A defeated 0x40000 unit is kept stunned and moves the stage into phase 30 after
                // a short timer.
                target.extraFlags &= ~0x40000; target.flags |= 0x800000; headMode = 2; chainPhase = 30; phaseTimer = 1;
            }
            // Defeating a 0x400 unit sets phase 10 and statusFlags bit 4. That bit makes later hits
            // return at the top.
            if ((target.extraFlags & 0x400) != 0) {
                chainPhase = 10; target.statusFlags |= 4;
            }
            target.action = 22;
        }
        if ((target.flags & 1) != 0) {
            // The sound depends on whether action was cleared above or set to the defeated state
            // 22.
            if (target.action == 0) soundManager.playSound(66, false);
            else soundManager.playSound(67, false);
        }
    }
    /**
     * Per-frame update of the player's unit: animation frames, timed effects, scrolling,
     * level exits, level-ups and rank-ups.
     */
    public final void updateUnitState() {
        // Does nothing when the player has no unit; every later step reads fields of this unit.
        UnitData hero = player.activeUnit;
        if (hero == null) return;

        // flipLocked is recomputed from scratch each frame, so it only holds while a blocking unit
        // with itemUses above zero exists or while statusFlags bit 0x10 is set.
        flipLocked = false;
        if ((hero.statusFlags & 0x10) == 0) {
            int obstructorSlot = findBlockingUnit(hero);
            if (obstructorSlot >= 0 && sprites[obstructorSlot].itemUses > 0) {
                flipLocked = true;
            }
        } else {
            flipLocked = true;
        }

        // Swap the standing frame (3) and frames 43..47 for their variant sets.
        if ((hero.extraFlags & 0x100000) != 0) {
            if (hero.animFrame.index == 3) {
                hero.animFrame.index = 8;
            } else if (hero.animFrame.index >= 43 && hero.animFrame.index <= 47) {
                // Frames 43..47 map to 210..214 under extraFlags bit 0x100000; the bit takes precedence
                // over the weaponId modes below.
                hero.animFrame.index += 167;
            }
        } else {
            int mode = player.weaponId;
            if (mode == 2) {
                if (hero.animFrame.index == 3) {
                    hero.animFrame.index = 6;
                } else if (hero.animFrame.index >= 43 && hero.animFrame.index <= 47) {
                    // In mode 2, frames 43..47 become 200..204; in mode 3 (below) they become
                    // 205..209, so the three variant sets do not overlap.
                    hero.animFrame.index += 157;
                }
            }
            if (mode == 3) {
                if (hero.animFrame.index == 3) {
                    hero.animFrame.index = 7;
                } else if (hero.animFrame.index >= 43 && hero.animFrame.index <= 47) {
                    hero.animFrame.index += 162;
                }
            }
        }

        if ((hero.extraFlags & 0x400000) != 0) {
            hero.animFrame.flags |= 0x1000;
            hero.animFrame.frames = 4;
        }

        // While any of flags bits 0x10000000 (talk) or 0x4000 (frozen) is set, or statusFlags bit 1, only the
        // flip lock and frame swaps above run; timers, scrolling, exits and level-ups are frozen.
        if ((hero.flags & 0x10004000) != 0) return;
        if ((hero.statusFlags & 1) != 0) return;

        if ((hero.extraFlags & 0x1000000) != 0) {
            statusSprite.index = 145;
            statusSprite.sub = 2;
            ScriptRunner.runScript(statusSprite, null);
        }

        // Move pending points from pendingPoints into points: by 100 while more than 100 remain,
        // then by 10, then the remainder at once.
        if (player.pendingPoints > 0) {
            // Strictly more than 100 is needed for the big step: with pendingPoints = 100 the transfer
            // goes 10 per frame, so 100 points take 10 frames, while 250 take 100,100, then 10
            // five times.
            if (player.pendingPoints > 100) {
                player.points += 100;
                player.pendingPoints -= 100;
            } else if (player.pendingPoints >= 10) {
                player.points += 10;
                player.pendingPoints -= 10;
            } else {
                player.points += player.pendingPoints;
                // Only the final remainder step clamps points at zero; the 100 and 10 steps add
                // positive amounts and are not clamped.
                if (player.points < 0) player.points = 0;
                player.pendingPoints = 0;
            }
        }

        updateSkillMenu();

        // countA counts down once per frame and sticks at zero; when it would go negative, countZ1
        // is cleared too, which hides the counter drawn at the end of drawUnitPanel.
        if (--player.countA < 0) {
            player.countZ1 = 0;
            player.countA = 0;
        }

        if ((hero.extraFlags & 0x2000000) != 0) {
            int remaining = --player.countY0;
            // tableB0[0] is decremented together with countY0 but is not clamped here.
            player.tableB0[0]--;
            if (remaining <= 0) {
                hero.extraFlags &= ~0x2000000;
            }
        }

        // Tick the timed status effects; each one removes its flag bit and its stat
        // modifier when its counter runs out.
        if ((hero.statusFlags & 0x04) != 0) {
            // Each timer is decremented only while its flag bit is set, and the stat bonus is
            // subtracted once, when the counter reaches zero or below; clearing the bit first
            // prevents a second subtraction on later frames.
            if (--player.shortK0 <= 0) {
                if ((hero.extraFlags & 0x1000000) != 0) hero.extraFlags &= ~0x1000000;
                player.shortK0 = 0;
                hero.statusFlags &= ~0x04;
            }
        }
        if ((hero.statusFlags & 0x08) != 0) {
            if (--player.shortE0 <= 0) {
                hero.moveSpeed -= player.flagF0;
                player.shortE0 = 0;
                hero.statusFlags &= ~0x08;
            }
        }
        if ((hero.statusFlags & 0x02) != 0) {
            if (--player.shortG0 <= 0) {
                hero.attack -= player.flagH0;
                player.shortG0 = 0;
                hero.statusFlags &= ~0x02;
            }
        }
        if ((hero.statusFlags & 0x100) != 0) {
            if (--player.shortI0 <= 0) {
                hero.defense -= player.flagJ0;
                player.shortI0 = 0;
                hero.statusFlags &= ~0x100;
            }
        }
        // statusFlags bit 0x20 mirrors whether charge has reached chargeMax; drawUnitPanel uses the same
        // comparison to start its full-bar animation.
        if (hero.charge >= hero.chargeMax) {
            if ((hero.statusFlags & 0x20) == 0) {
                hero.statusFlags |= 0x20;
            }
        } else {
            hero.statusFlags &= ~0x20;
        }

        // Scroll values come from the tile map tables, one entry per 24 pixels.
        int tileX = hero.posX;
        byte[] levelIds = camera.markerTypes;
        byte levelId;
        // Guards both the map width and the table length, so a unit outside the map or past the
        // table end scrolls with levelId 0.
        if (levelIds != null && tileX >= 0 && tileX < camera.pixelWidth && tileX / 24 < levelIds.length) {
            levelId = levelIds[tileX / 24];
        } else {
            levelId = 0;
        }
        // markerParams is indexed without a length check, unlike markerTypes, so it must have at least
        // pixelWidth / 24 entries; e.g. tileX = 50 reads entry 2.
        int posAdj = (tileX >= 0 && tileX < camera.pixelWidth)
                ? camera.markerParams[tileX / 24] : 0;
        applyScroll(levelId, posAdj);

        // Check for a level exit area around the unit's position
        if (player.countP0 == 0) {
            int tileY = hero.posY;
            int foundLevel = -1;
            // Scans entries from exitZoneCount - 1 down to 0, so a later entry wins where
            // rectangles overlap; each entry is {left, top, right, bottom, level}, with inclusive
            // bounds.
            for (int i = exitZoneCount - 1; i >= 0; i--) {
                int[] entry = exitZones[i];
                if (tileX >= entry[0] && tileX <= entry[2] &&
                    tileY >= entry[1] && tileY <= entry[3]) {
                    foundLevel = entry[4];
                    break;
                }
            }
            // A level of 0 in an entry counts as no exit.
            if (foundLevel > 0) {
                adManager.showInterstitial();
                currentStage = foundLevel;
                ScoreBoard.addScore(1000);
                // A positive column 11 in the stage row starts the new level directly with a
                // 300-frame timer; otherwise only effect 13 plays and the timer is 30.
                if (GameData.stages[currentStage][11] > 0) {
                    gameOver = false;
                    startTransition(-1, true);
                    mainState = 300;
                    return;
                }
                screenTransition.start(13);
                mainState = 30;
                return;
            }
        }
        if ((hero.flags & 0x40000000) == 0) {
            // Level-up once enough progress has been collected
            if (player.experience >= player.nextLevelExperience) {
                // Only one level is gained per frame; surplus progress stays in experience and is
                // checked again next frame against the new nextLevelExperience.
                player.experience -= player.nextLevelExperience;
                byte newLevel = (byte) (player.level + 1);
                player.level = newLevel;
                // At the cap, level is set to maxLevel and no stats are applied, so nextLevelExperience
                // keeps its old value and progress keeps being consumed.
                if (newLevel >= maxLevel) {
                    player.level = (byte) maxLevel; // cap at maximum
                } else {
                    dataStore.getClass();
                    short[] stats = GameData.readMiscRecord(player.heroType, newLevel);
                    // The record's first value is stored times 10 as the next progress
                    // requirement; e.g. 35 gives a nextLevelExperience of 350.
                    player.nextLevelExperience = stats[0] * 10;
                    UnitData unit = player.activeUnit;
                    unit.maxHealth += stats[1];
                    unit.attack += stats[2];
                    unit.chargeMax += stats[3];
                    unit.rank += stats[4];
                    // Raising a stat clears the bit 0x20 flag; the next frame sets it again if
                    // charge is still at or above chargeMax.
                    unit.statusFlags &= ~0x20;
                    player.shieldSlots += (byte) stats[5];
                    // shieldSlots and accessorySlots are clamped to at most 8 after each gain.
                    if (player.shieldSlots > 8) player.shieldSlots = 8;
                    player.accessorySlots += (byte) stats[6];
                    if (player.accessorySlots > 8) player.accessorySlots = 8;
                    soundManager.playSound(36, false);
                    // Level-up effect (type 181, variant 4) at the unit's position
                    if (LanguageSelector.languageId == 0) {
                        UnitData target = player.activeUnit;
                        // For languageId 0, the effect spawns 160 pixels to the left, with offsetX
                        // -50 instead of -24.
                        spawnPresetEffect(target, 181, 4, 0, target.posX - 160, target.posY);
                        // The newest effect is taken to be the last slot, effects[effectCount -
                        // 1], so spawnPresetEffect must append exactly one effect.
                        effects[effectCount - 1].offsetX = -50;
                        effects[effectCount - 1].offsetY = -78;
                    } else {
                        UnitData target = player.activeUnit;
                        spawnPresetEffect(target, 181, 4, 0, target.posX, target.posY);
                        effects[effectCount - 1].offsetX = -24;
                        effects[effectCount - 1].offsetY = -78;
                    }
                }
            }

            // Rank-up once points reaches the next threshold
            if (player.flagJ < GameData.levelCounts.length) {
                if (player.points >= GameData.levelCounts[player.flagJ]) {
                    player.flagJ++;
                    player.flagG++;
                    spawnPresetEffect(hero, 181, 5, 0, hero.posX, hero.posY);
                    effects[effectCount - 1].offsetX = -28;
                    effects[effectCount - 1].offsetY = -62;
                }
            }
        }

    }

    /**
     * Play (state 20): the buttons of buildPlayButtons, read once a frame, become the hero's
     * moves and actions. The stick (id 0) sets its directions 19-22 on the frame it is touched and
     * keeps them in stickDirections (up, down, left, right) while the finger stays on it; the hero then
     * walks moveSpeed pixels a frame that way through moveEntityWithCollision and turns to face it, in
     * the walking pose 2/3 as the AI's moves do, and stands in pose 0/1 otherwise. 12, the large
     * button that the message boxes also take as confirm, picks up the item the hero stands on
     * (collectPickup, whose pose runs to its end here) or else swings (applyActorState 12, the
     * hero's melee swing that updateActor runs). 7 opens the skill menu (state 50) and 54 the
     * equip menu (state 500, which puts the hero back in its standing pose even from an action,
     * a pickup or a drop-in). Nothing else is read while the hero is busy: in an action, hit,
     * down, held by a talk or a script, or in the air.
     */
    public final void updateHero() {
        UnitData hero = player.activeUnit;
        AssetCache keys = inputState;
        if (hero == null) return;
        if (keys.justReleased(54)) {
            openEquipMenu(false);
            mainState = 500;
            return;
        }
        Sprite anim = hero.animFrame;
        if ((hero.extraFlags & 0x40000000) != 0) {
            ScriptRunner.runScript(anim, hero);
            if ((anim.flags & 1) != 0) {
                hero.extraFlags &= ~0x40000000;
            }
            return;
        }
        // Busy: flags 0x20000 action, 0x40000000 special, 0x800000/0x10000 hit, 0x2000000/0x1000000
        // down, 0x10000000 talk, 0x4000 frozen, 0x8000 hidden; extraFlags 0x20000 held by a script,
        // 0x10000000 in the air; statusFlags 1 waiting.
        if ((hero.flags & 0x5383C000) != 0 || (hero.extraFlags & 0x10020000) != 0 || (hero.statusFlags & 1) != 0) return;
        if (keys.justReleased(7)) {
            openSkillMenu();
            return;
        }
        if (keys.justPressed(12)) {
            if (collectPickup(hero) < 0) {
                applyActorState(hero, 12);
            }
            return;
        }
        int dx = 0;
        int dy = 0;
        if (keys.stickDirections[2] != 0 || keys.isHeld(21)) {
            dx = -hero.moveSpeed;
            hero.facing = (byte) (hero.facing & 0xf0 | 0);
        } else if (keys.stickDirections[3] != 0 || keys.isHeld(22)) {
            dx = hero.moveSpeed;
            hero.facing = (byte) (hero.facing & 0xf0 | 1);
        }
        if (keys.stickDirections[0] != 0 || keys.isHeld(19)) {
            dy = -hero.moveSpeed;
        } else if (keys.stickDirections[1] != 0 || keys.isHeld(20)) {
            dy = hero.moveSpeed;
        }
        if (dx != 0 || dy != 0) {
            moveEntityWithCollision(hero, dx, dy);
            anim.sub = (hero.facing & 1) + 2;
        } else {
            anim.sub = (hero.facing & 1) + 0;
        }
        ScriptRunner.runScript(anim, hero);
    }

    /**
     * Opens the skill menu (state 50: updateSkillMenu, drawn by drawSkillMenu). Its slots are the skills
     * that startLevel collected for the hero's type in GameData.bonuses (three values each: icon,
     * cost, strength), with the 1-based ids that the cast (states 55-59) plays and hits with.
     * Each slot is a button 29 + i over the place drawSkillMenu draws it, 10 is the cancel sign, and
     * markUnaffordableSkills greys out the skills the energy cannot pay for.
     */
    public final void openSkillMenu() {
        skillSlotCount = Math.min(GameData.heroSkillCount, 8);
        player.unlockedCount = skillSlotCount;
        ButtonDef button = new ButtonDef();
        inputState.clearAll();
        for (int i = 0; i < skillSlotCount; i++) {
            skillIds[i] = i + 1;
            skillCosts[i] = GameData.heroSkills[i * 3 + 1];
            button.flags = -2146435072;
            button.index = 29 + i;
            button.x = i / 4 * 214 + skillSlotX[i % 4] + 20;
            button.y = skillSlotY[i % 4] + 32 - 16;
            button.width = 26;
            button.height = 26;
            inputState.addButton(button);
        }
        button.flags = -2146435072;
        button.index = 10;
        button.x = 435;
        button.y = 290;
        button.width = 30;
        button.height = 26;
        inputState.addButton(button);
        markUnaffordableSkills();
        redrawNeeded = false;
        scriptsEnabled = false;
        highlightScale = 1.0f;
        selectedSkillScale = 1.0f;
        skillMenuStep = 0;
        player.menuActive = true;
        mainState = 50;
    }

    // Slides the unit panel in or out and draws it with its bars and counters.
    public final void drawUnitPanel() {
        // Nothing is drawn or advanced while the panel is closed; reaching the hidden state clears
        // unitPanelOpen, which ends the calls.
        if (!unitPanelOpen) return;

        // State machine: 0 = sliding in, 80/100 = sliding out
        if (unitPanelState == 0) {
            // Menu buttons are rebuilt on every slide-in frame while the offset is still negative.
            if (unitPanelY < 0) buildPlayButtons();
            // Moves 10 pixels a frame, so a slide between -40 and 0 takes 4 frames.
            unitPanelY += 10;
            if (unitPanelY >= 0) {
                unitPanelY = 0;
                unitPanelState = 20; // fully visible
            }
        } else if (unitPanelState == 80 || unitPanelState == 100) {
            unitPanelY -= 10;
            if (unitPanelY <= -40) {
                unitPanelY = -40;
                unitPanelOpen = false;
                unitPanelState = 100; // fully hidden
            }
        }

        // Draw the panel at the current slide position
        if (unitPanelState < 100) {
            UnitData hero = player.activeUnit;
            int py = unitPanelY; // slide-in offset
            // The null check comes after the slide state has been updated, so the animation
            // advances even without a unit.
            if (hero == null) return;

            // Panel background frame
            ImageTexture panelBg = ResourceManager.loadImage(4, true);
            canvas.drawImage(panelBg, 4, py);

            ImageTexture portrait = ResourceManager.loadImage(108, true);
            canvas.drawImage(portrait, 20, py + 4);

            if (player.flagG > 0) {
                int rankY = py + 38 + 8;
                drawNumber(24, rankY, 12, 9, 4);
                drawNumber(34, rankY, player.flagG, 9, 0);
            }

            int rowY = py + 10;
            drawNumberAligned(138, rowY, player.points, 9, 0);
            if (LanguageSelector.languageId == 0 || LanguageSelector.languageId == 4) {
                ResourceManager.drawSpriteGroup(2, 12, 69, rowY, 0);
                drawNumberAligned(111, py + 9, player.level, 8, 2);
            } else {
                ResourceManager.drawSpriteGroup(2, 12, 105, py + 6, 0);
                drawNumberAligned(101, py + 7, player.level, 0, 2);
            }

            // Status icons, blinking with the frame counter
            if ((hero.statusFlags & 0x02) != 0)
                StringUtil.drawSpriteAt(py, 61, resources, 2, 0 + ((tickCount & 2) >> 1), 76, 0);
            if ((hero.statusFlags & 0x100) != 0)
                StringUtil.drawSpriteAt(py, 61, resources, 2, 2 + ((tickCount & 2) >> 1), 97, 0);
            if ((hero.statusFlags & 0x08) != 0)
                StringUtil.drawSpriteAt(py, 61, resources, 2, 4 + ((tickCount & 2) >> 1), 118, 0);

            int barY = py + 34;
            if ((hero.flags & 0x02) != 0) {
                // Single plain bar
                int hpW = (hero.maxHealth / 100 << 1) + 54;
                canvas.fillRectIfVisible(68, barY - 10, hpW, 6, 0xFFFFFF);
                int innerW = hpW - 2;
                barY++;
                int innerY = barY - 10;
                canvas.fillRectIfVisible(69, innerY, innerW, 4, 0);
                // The +1 on both sides keeps a maxHealth of zero from dividing by zero; health = 0 of
                // maxHealth = 99 still fills 1 pixel in 64.
                canvas.fillRectIfVisible(69, innerY, (hero.health + 1) * innerW / (hero.maxHealth + 1), 4, 0xFF0000);
            } else {
                // First bar (health of maxHealth), then second bar 15 pixels below (charge of chargeMax)
                barY -= 2;
                int health = hero.health;
                int maxHealth = hero.maxHealth;
                // The bar is 90 pixels plus 2 per 100 of maxHealth, capped at 150; e.g. maxHealth = 1200
                // gives 114.
                int barWidth = (maxHealth / 100 << 1) + 90;
                if (barWidth >= 150) barWidth = 150;
                // Divides by maxHealth without a guard, so maxHealth must be nonzero here.
                int healthFill = health * barWidth / maxHealth;
                int fillY = barY + 3;
                drawBar(71, fillY, barWidth);
                canvas.fillRectIfVisible(71, fillY, healthFill, 3, SpriteRenderer.packRgb(255, 228, 0));
                canvas.fillRectIfVisible(71, barY + 6, healthFill, 5, SpriteRenderer.packRgb(253, 186, 0));
                canvas.drawImage(ResourceManager.loadImage(120, false), 68, barY);
                ImageTexture img = ResourceManager.loadImage(121, false);
                // The frame is tiled in 14-pixel pieces, one at 78 and more through the loop, then
                // a clipped remainder and the end cap; e.g. width 114 gives loop end 7 and
                // remainder 2.
                int healthTileEnd = barWidth / 14 - 1;
                canvas.drawImage(img, 78, barY);
                int seg;
                for (seg = 1; seg < healthTileEnd; seg++)
                    canvas.drawImage(img, seg * 14 + 78, barY);
                int rest = barWidth % 14;
                if (rest > 0)
                    canvas.drawImageClip(img, 0, 0, rest, 14, seg * 14 + 78, barY);
                img = ResourceManager.loadImage(122, false);
                canvas.drawImageClip(img, 6, 0, 14, 14, seg * 14 + 78 + rest, barY);

                int charge = hero.charge;
                int maxCharge = hero.chargeMax;
                barY += 15;
                int chargeBarWidth = (maxCharge / 100 << 1) + 90;
                // Widths of 132 or more drop back to 90, not to 132.
                if (chargeBarWidth >= 132) chargeBarWidth = 90;
                // The +1 terms avoid division by zero when chargeMax is 0.
                int chargeFill = (charge + 1) * chargeBarWidth / (maxCharge + 1);
                int chargeFillY = barY + 3;
                drawBar(71, chargeFillY, chargeBarWidth);
                canvas.fillRectIfVisible(71, chargeFillY, chargeFill, 3, SpriteRenderer.packRgb(148, 219, 64));
                canvas.fillRectIfVisible(71, barY + 6, chargeFill, 5, SpriteRenderer.packRgb(1, 188, 1));
                canvas.drawImage(ResourceManager.loadImage(120, false), 68, barY);
                img = ResourceManager.loadImage(121, false);
                int chargeTileEnd = chargeBarWidth / 14 - 1;
                canvas.drawImage(img, 78, barY);
                int chargeSeg;
                for (chargeSeg = 1; chargeSeg < chargeTileEnd; chargeSeg++)
                    canvas.drawImage(img, chargeSeg * 14 + 78, barY);
                int chargeRest = chargeBarWidth % 14;
                if (chargeRest > 0)
                    canvas.drawImageClip(img, 0, 0, chargeRest, 14, chargeSeg * 14 + 78, barY);
                img = ResourceManager.loadImage(122, false);
                int barEnd = chargeSeg * 14 + 78 + chargeRest;
                canvas.drawImageClip(img, 6, 0, 14, 14, barEnd, barY);

                countdown = 0;

                if (charge >= maxCharge) {
                    countdown = 1;

                    // Reaching full starts with the steady animation (2); chargeFullAnim 1 only plays
                    // when set elsewhere.
                    if (chargeFullAnim == 0) chargeFullAnim = 2;
                } else {
                    chargeFullAnim = 0; chargeFullFrame = 0;
                    if (ResourceManager.imageCache[1236] != null) {
                        for (int i = 980; i <= 991; i++) {
                            // Releases images 1236..1247 when the bar is not full, but only while
                            // image 1236 is still cached.
                            ResourceManager.releaseImage(i + 384 - 128);
                        }
                    }
                }
                if (chargeFullAnim == 1) {
                    // Each group of three is left cap, middle tile and right cap; chargeFullFrame
                    // steps 0, 3, 6, 9 and then switches to state 2.
                    int[] spriteIds = new int[]{122, 126, 122, 123, 127, 123, 124, 128, 124, 125, 129, 125};
                    int[] flips = new int[]{1, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0};
                    int panelY = barY - 59;
                    int scrollW = barEnd - 68 + 7;
                    canvas.drawFlags |= 32;
                    ResourceManager.drawSprite(spriteIds[chargeFullFrame], 82, panelY, flips[chargeFullFrame]);
                    int lastX = scrollW - 28;
                    int tiles = lastX / 14;
                    int remW = lastX % 14;
                    int k = 0;
                    for (; k < tiles; k++) {
                        ResourceManager.drawSprite(spriteIds[chargeFullFrame + 1], k * 14 + 82, panelY, flips[chargeFullFrame + 1]);
                    }
                    if (remW > 0) {
                        ResourceManager.drawSpriteClipped(2, spriteIds[chargeFullFrame + 1], k * 14 + 82, panelY, remW, 132, flips[chargeFullFrame + 1]);
                    }
                    ResourceManager.drawSprite(spriteIds[chargeFullFrame + 2], scrollW + 68 - 14, panelY, flips[chargeFullFrame + 2]);
                    // drawFlags bit 32 applies only to these sprites and is reset to 0, which
                    // clears any other bits as well.
                    canvas.drawFlags = 0;
                    chargeFullFrame += 3;
                    if (chargeFullFrame >= 12) { chargeFullAnim = 2; chargeFullFrame = 0; }
                } else if (chargeFullAnim == 2) {
                    int[] spriteIds = new int[]{119, 120, 121, 116, 117, 118, 113, 114, 115, 110, 111, 112};
                    int panelY = barY - 20;
                    int scrollW = barEnd - 68 + 7;
                    // A row of -1 skips drawing; the cycle of 8 advances only on even
                    // tickCount values.
                    int[] frameRow = new int[]{-1, 0, 1, 2, 3, 2, 1, 0};
                    int step = chargeFullFrame % frameRow.length;
                    int first = frameRow[step] * 3;
                    canvas.drawFlags |= 32;
                    if (first >= 0) {
                        ResourceManager.drawSprite(spriteIds[first], 48, panelY, 0);
                        int lastX = scrollW - 28;
                        int tiles = lastX / 14;
                        int remW = lastX % 14;
                        int k = 0;
                        for (; k < tiles; k++) {
                            ResourceManager.drawSprite(spriteIds[first + 1], k * 14 + 82, panelY, 0);
                        }
                        if (remW > 0) {
                            ResourceManager.drawSpriteClipped(2, spriteIds[first + 1], k * 14 + 82, panelY, remW, 132, 0);
                        }
                        ResourceManager.drawSprite(spriteIds[first + 2], scrollW + 68 - 14, panelY, 0);
                    }
                    if (tickCount % 2 == 0) chargeFullFrame++;
                    canvas.drawFlags = 0;
                }
                if (charge >= maxCharge) {
                    // Animated image at the end of the second bar
                    ImageTexture endImg = ResourceManager.loadImage(124, true);
                    barY -= 37;
                    // Uses one of three 56-pixel-wide frames, chosen by tickCount.
                    canvas.drawImageRegion(endImg, tickCount % 3, 56, 58, barEnd - 10, barY + 4);
                }
            }

            UnitData target = player.targetUnit;
            if (target != null) {
                // Draws the target's remaining HP as a right-anchored bar near the screen bottom.
                int targetHp = target.health;
                int targetMaxHp = target.maxHealth;
                int totalW = 380;
                int targetBarY = SpriteRenderer.screenHeight - 45;
                // The target bar keeps 380 pixels unless the formula gives less, which happens
                // only for a negative maxHealth; it divides by maxHealth unguarded.
                int fullW = (targetMaxHp / 100 << 1) + 380;
                if (fullW < 380) totalW = fullW;
                int filledW = targetHp * totalW / targetMaxHp;
                int fillY = targetBarY + 3;
                drawBar(27, fillY, totalW);
                // The fill is right-anchored: it grows leftward from the bar's right end.
                int fillX = totalW - filledW + 27;
                canvas.fillRectIfVisible(fillX, fillY, filledW, 3, SpriteRenderer.packRgb(223, 95, 233));
                canvas.fillRectIfVisible(fillX, targetBarY + 6, filledW, 5, SpriteRenderer.packRgb(167, 36, 223));
                canvas.drawImage(ResourceManager.loadImage(119, false), 25, targetBarY);
                ImageTexture img;
                img = ResourceManager.loadImage(121, false);
                canvas.drawImage(img, 35, targetBarY);
                int i = 1;
                // Always 26 tiles are drawn, whatever totalW is; only the remainder and end cap
                // follow totalW.
                for (; i < 26; i++)
                    canvas.drawImage(img, i * 14 + 35, targetBarY);
                int rest = totalW % 14;
                if (rest > 0)
                    canvas.drawImageClip(img, 0, 0, rest, 14, i * 14 + 35, targetBarY);
                img = ResourceManager.loadImage(123, false);
                canvas.drawImageClip(img, 6, 0, 14, 14, i * 14 + 35 + rest, targetBarY);
                targetBarY += 11;
                img = ResourceManager.loadImage(118, false);
                canvas.drawImage(img, 392, targetBarY - 32);
                ResourceManager.drawSpriteGroup(2, player.countJ0, 409, targetBarY + 11 - 32, 0);
            }

            ImageTexture cImg = ResourceManager.loadImage(28, true);
            canvas.drawImage(cImg, 233, py + 1);
            drawNumber(260, py + 14 + 1, 12, 8, 4);
            drawNumber(271, py + 14 + 1, player.flagH, 8, 0);
            if (player.countZ1 >= 2) {
                // The first frame after countZ1 changes shows image 157; steady frames show 156.
                if (lastCounterShown != player.countZ1) {
                    lastCounterShown = player.countZ1;
                    cImg = ResourceManager.loadImage(157, true);
                    // languageId 0 shifts the counter 34 to 42 pixels left and 8 pixels lower than
                    // other languages.
                    if (LanguageSelector.languageId == 0) {
                        canvas.drawImage(cImg, SpriteRenderer.screenWidth - 53 - 34, py + 81 + 12);
                    } else {
                        canvas.drawImage(cImg, SpriteRenderer.screenWidth - 53, py + 81 + 12 - 8);
                    }
                } else {
                    cImg = ResourceManager.loadImage(156, true);
                    if (LanguageSelector.languageId == 0) {
                        canvas.drawImage(cImg, SpriteRenderer.screenWidth - 49 - 34, py + 81 + 14);
                    } else {
                        canvas.drawImage(cImg, SpriteRenderer.screenWidth - 49, py + 81 + 14 - 8);
                    }
                }
                if (LanguageSelector.languageId == 0) {
                    drawNumberAligned(SpriteRenderer.screenWidth - 55 - 42, py + 100, player.countZ1, 6, 2);
                } else {
                    drawNumberAligned(SpriteRenderer.screenWidth - 55, py + 100, player.countZ1, 6, 2);
                }
            }
        }
    }
    /** Runs one unit's AI script until an instruction ends its turn. */
    public final void runAiScript(UnitData unit) {
        if (freezeTicks > 0) {
            return;
        }
        // Flag tests below are ordered: 0x400000 first zeroes the delay so an active run-off keeps
        // its script step every tick, then 0x34000 or 0x800000 (set by opcode 17's state change)
        // stop the script entirely.
        int flags = unit.flags;
        if ((flags & 0x400000) != 0) {
            unit.scriptDelay = 0;
        }
        if ((0x34000 & flags) != 0) {
            return;
        }
        if ((flags & 0x800000) != 0) {
            return;
        }
        // The delay counts down once per call; a unit runs at most one burst of instructions every
        // scriptInterval calls. An interval of 0 or 1 still runs every call because the decrement
        // makes the delay zero or negative.
        if (--unit.scriptDelay > 0) {
            return;
        }
        // The delay is reloaded before any instruction runs, so an instruction that changes
        // scriptInterval only takes effect from the next burst.
        unit.scriptDelay = unit.scriptInterval;
        byte[] script = GameRenderer.aiData;
        // A scriptStart of 0 means the script is not yet resolved. The offset is looked up as a
        // two-byte table entry at scriptId * 2, for example id 5 reads bytes 10 and 11. A script
        // that really began at offset 0 would be looked up again on every call.
        if (unit.scriptStart == 0) {
            unit.scriptStart = AssetCache.readShort(unit.scriptId << 1, script);
            unit.scriptPos = 0;
        }
        // The loop keeps executing instructions until one of them clears running. Instructions
        // that only test or set state fall through to the next instruction within the same tick.
        int running = 1;
        while (running != 0) {
            int start = unit.scriptStart;
            int pos = unit.scriptPos;
            // Every instruction is read as scriptStart + scriptPos. Operands begin at at + 2, so
            // byte at + 1 is skipped by every opcode.
            int at = start + pos;
            byte op = script[at];
            step: {
                if (op != 2) {
                    if (op != 50) {
                        if (op == 21) {
                            // patrol left and right around the home position
                            if ((unit.flags & 0x540000) == 0) {
                                unit.idleTicks = 0;
                                at += 2;
                                // The operand is scaled by 1.5 using integer division before the
                                // axis scale, for example 10 * 150 / 100 = 15, then 15 * cellWidth.
                                int range = script[at] * 150 / 100 * this.cellWidth;
                                // Bit 0 of direction is the facing, 0 for left and 1 for right.
                                // The facing flips only when the unit reaches the edge of the
                                // range, so the unit overshoots by at most one step of speed.
                                if ((unit.facing & 1) == 0) {
                                    if (unit.posX <= unit.homeX - range) {
                                        unit.facing = 1;
                                    } else {
                                        moveEntityWithCollision(unit, -unit.moveSpeed, 0);
                                    }
                                } else if (unit.posX >= unit.homeX + range) {
                                    unit.facing = 0;
                                } else {
                                    moveEntityWithCollision(unit, unit.moveSpeed, 0);
                                }
                                unit.flags |= 0x80000;
                                Sprite anim = unit.animFrame;
                                // The walking poses are 2 and 3 by facing. The idle poses 0 and 1
                                // are set later, after idleTicks reaches 6.
                                anim.sub = (unit.facing & 1) + 2;
                                ScriptRunner.runScript(anim, unit);
                                running = 0;
                            }
                            // The patrol instruction is always consumed as 3 bytes, even when it
                            // moves the unit. A new patrol therefore takes a script loop to come
                            // back to it, which in practice happens through the 127 restart.
                            unit.scriptPos += 3;
                        } else if (op == 22) {
                            // patrol up and down around the home position
                            if ((unit.flags & 0x540000) == 0) {
                                unit.idleTicks = 0;
                                at += 2;
                                int range = script[at] * 150 / 100 * this.cellHeight;
                                byte direction = unit.facing;
                                // Vertical patrol keeps its direction in the high nibble, 16 for
                                // up and 32 for down, so the low facing nibble is preserved. Any
                                // value other than 16 in the high nibble counts as moving down.
                                if ((direction & 0xf0) == 16) {
                                    if (unit.posY <= unit.homeY - range) {
                                        unit.facing = (byte) ((direction & 0xf) + 32);
                                    } else {
                                        moveEntityWithCollision(unit, 0, -unit.moveSpeed);
                                    }
                                } else if (unit.posY >= unit.homeY + range) {
                                    unit.facing = (byte) ((direction & 0xf) + 16);
                                } else {
                                    moveEntityWithCollision(unit, 0, unit.moveSpeed);
                                }
                                unit.flags |= 0x80000;
                                Sprite anim = unit.animFrame;
                                // The pose still comes from the horizontal facing bit, so vertical
                                // patrol keeps the sprite facing the same way.
                                anim.sub = (unit.facing & 1) + 2;
                                ScriptRunner.runScript(anim, unit);
                                running = 0;
                            }
                            unit.scriptPos += 3;
                        } else if (op == 31) {
                            // set velocity and move duration
                            if ((unit.flags & 0x400000) == 0) {
                                unit.speedX = script[at + 2] * 150 / 100;
                                unit.speedY = script[at + 3] * 150 / 100;
                                at += 4;
                                // The move duration is a signed byte, so it ranges from -128 to
                                // 127. Opcode 32 counts it down and stops once it falls below
                                // zero.
                                unit.moveTicks = script[at];
                                unit.idleTicks = 0;
                                running = 0;
                            }
                            pos += 5;
                            unit.scriptPos = pos;
                        } else if (op != 32) {
                            if (op != 41) {
                                if (op != 42) {
                                    switch (op) {
                                        case 11:
                                            // chase the player
                                            if ((unit.flags & 0x500000) == 0) {
                                                // The chase range is not multiplied by 1.5, unlike
                                                // patrol; the operand is scaled by the x axis only.
                                                int chaseRange = script[at + 2] * this.cellWidth;
                                                int distX = Math.abs(player.activeUnit.posX - unit.posX);
                                                int roll = randomBelowUnsigned(100);
                                                int unitFlags = unit.flags;
                                                // Bit 0x4000000, set by opcode 14, forces the chase
                                                // whatever the roll or distance. Otherwise the chase
                                                // fails if the roll from 0 to 99 is above the
                                                // percentage operand, or if the player is outside
                                                // the range, and the chasing bits are cleared.
                                                if ((unitFlags & 0x4000000) == 0 && (roll > script[at + 5] || distX > chaseRange)) {
                                                    unit.flags = ~0xc0000 & unitFlags;
                                                    unit.scriptPos += 6;
                                                    break step;
                                                }
                                                int stopX = script[at + 3] * this.cellWidth;
                                                at += 4;
                                                int stopY = script[at] * this.cellHeight;
                                                int distY = Math.abs(player.activeUnit.posY - unit.posY);
                                                // Inside both stop distances the unit stops chasing,
                                                // and the script goes on to the next instruction in
                                                // the same tick.
                                                if (distX < stopX && distY < stopY) {
                                                    unit.flags &= ~0xc0000;
                                                    unit.scriptPos += 6;
                                                    break step;
                                                }
                                                int unitX = unit.posX;
                                                int playerX = player.activeUnit.posX;
                                                // Facing is set toward the player: 1 when the player
                                                // is to the right.
                                                if (unitX - playerX < 0) {
                                                    unit.facing = (byte) (unit.facing & 0xf0 | 1);
                                                } else {
                                                    unit.facing = (byte) (unit.facing & 0xf0 | 0);
                                                }
                                                int speed = unit.moveSpeed;
                                                // A speed of zero or less skips movement, which also
                                                // prevents dividing by zero in gapY / unit.moveSpeed.
                                                if (speed > 0) {
                                                    // The gap counts the x distance twice, so a player
                                                    // 10 units away gives gap 20. The gap > speed test
                                                    // therefore snaps to the player when the player is
                                                    // within about half a step.
                                                    int gap = Math.abs(playerX - unitX) + distX;
                                                    if (gap > stopX || (unit.flags & 0x4000000) != 0) {
                                                        if (gap > speed) {
                                                            if (player.activeUnit.posX < unit.posX) {
                                                                speed = -speed;
                                                            }
                                                        } else {
                                                            // When the remaining distance is small, the move is
                                                            // the exact offset, so the unit lands on the
                                                            // player's x instead of stepping past it.
                                                            speed = player.activeUnit.posX - unit.posX;
                                                        }
                                                        moveEntityWithCollision(unit, speed, 0);
                                                    }
                                                    int gapY = Math.abs(player.activeUnit.posY - unit.posY);
                                                    if (gapY > stopY || (unit.flags & 0x4000000) != 0) {
                                                        int dy = player.activeUnit.posY - unit.posY;
                                                        // stepsY is the number of speed-sized steps in the y
                                                        // gap. Dividing dy by it spreads the vertical
                                                        // closing over the same number of ticks; when the
                                                        // gap is smaller than speed the full dy is used.
                                                        int stepsY = gapY / unit.moveSpeed;
                                                        if (stepsY > 0) {
                                                            moveEntityWithCollision(unit, 0, dy / stepsY);
                                                        } else {
                                                            moveEntityWithCollision(unit, 0, dy);
                                                        }
                                                    }
                                                }
                                                Sprite anim = unit.animFrame;
                                                anim.sub = (unit.facing & 1) + 2;
                                                ScriptRunner.runScript(anim, unit);
                                                unit.flags |= 0xc0000;
                                                unit.idleTicks = 0;
                                                running = 0;
                                            }
                                            unit.scriptPos += 6;
                                            break step;
                                        case 12:
                                            // keep away from the player
                                            if ((unit.flags & 0x400000) == 0) {
                                                int fleeRange = script[at + 2] * this.cellWidth;
                                                int distX = Math.abs(player.activeUnit.posX - unit.posX);
                                                int roll = randomBelowUnsigned(100);
                                                int unitFlags = unit.flags;
                                                // While already fleeing (0x100000), the roll is
                                                // forced to 100, so any percentage operand below 100
                                                // ends the flee on this check unless the distance
                                                // test keeps it.
                                                if ((unitFlags & 0x100000) != 0) {
                                                    roll = 100;
                                                }
                                                // A failed roll or a player out of range clears the
                                                // fleeing bits and moves on to the next instruction
                                                // in the same tick.
                                                if (roll > script[at + 4] || distX > fleeRange) {
                                                    unit.flags = ~0x180000 & unitFlags;
                                                    unit.scriptPos += 5;
                                                    break step;
                                                }
                                                int unitX = unit.posX;
                                                int playerX = player.activeUnit.posX;
                                                if (unitX - playerX < 0) {
                                                    unit.facing = (byte) (unit.facing & 0xf0 | 1);
                                                } else {
                                                    unit.facing = (byte) (unit.facing & 0xf0 | 0);
                                                }
                                                at += 3;
                                                int safeDistance = script[at] * this.cellWidth;
                                                int speed = unit.moveSpeed;
                                                if (speed > 0) {
                                                    // The unit backs away only while it is closer than
                                                    // the safe distance. Beyond it, the flee bit is
                                                    // dropped but this turn still ends.
                                                    if (distX < safeDistance) {
                                                        if (distX > speed) {
                                                            if (playerX > unitX) {
                                                                speed = -speed;
                                                            }
                                                        } else {
                                                            // A small gap moves the unit by the negated offset,
                                                            // that is, the same distance directly away from the
                                                            // player.
                                                            speed = -(playerX - unitX);
                                                        }
                                                        moveEntityWithCollision(unit, speed, 0);
                                                        Sprite anim = unit.animFrame;
                                                        anim.sub = (unit.facing & 1) + 2;
                                                        ScriptRunner.runScript(anim, unit);
                                                        unit.flags |= 0x180000;
                                                        unit.idleTicks = 0;
                                                    } else {
                                                        unit.flags = ~0x100000 & unitFlags;
                                                    }
                                                }
                                                running = 0;
                                            }
                                            unit.scriptPos += 5;
                                            break step;
                                        case 13:
                                            // run off screen when health is low
                                            if ((unit.flags & 0x100000) == 0
                                                    && (randomBelowUnsigned(100) <= script[at + 3] || (unit.flags & 0x400000) != 0)) {
                                                // The signs index comes from the facing bit: left
                                                // moves -2 times the step, right moves +2. Combined
                                                // with 150 / 100, a jump operand of 4 moves 4 * 150
                                                // / 100 * 2 = 12 per tick.
                                                int[] signs = {-2, 2};
                                                int unitFlags = unit.flags;
                                                // With flag 0x40 the health comes from
                                                // healthPercent; otherwise it is computed from health
                                                // and maxHealth, so maxHealth must not be zero.
                                                int lifePercent = (unitFlags & 0x40) != 0 ? (int) unit.healthPercent : unit.health * 100 / unit.maxHealth;
                                                if ((unitFlags & 0x400000) != 0) {
                                                    at += 4;
                                                    byte jump = script[at];
                                                    if (jump > 0) {
                                                        int unitX = unit.posX;
                                                        unit.posX = jump * 150 / 100 * signs[unit.facing & 1] + unitX;
                                                    } else {
                                                        int unitX = unit.posX;
                                                        unit.posX = unit.moveSpeed * 150 / 100 * signs[unit.facing & 1] + unitX;
                                                    }
                                                    Sprite anim = unit.animFrame;
                                                    anim.sub = (unit.facing & 1) + 2;
                                                    ScriptRunner.runScript(anim, unit);
                                                    int newFlags = unit.flags | 0x480000;
                                                    unit.flags = newFlags;
                                                    unit.idleTicks = 0;
                                                    byte direction = unit.facing;
                                                    if ((direction & 1) != 0) {
                                                        // Leaving the camera view by more than 32 units ends
                                                        // the run-off. A unit with lives left is reset to
                                                        // state 0 with the 0x8000 bit, and the 0x2000000 bit
                                                        // is cleared. A unit with no lives is removed.
                                                        if (unit.posX > camera.viewRight + 32) {
                                                            if (unit.lives > 0) {
                                                                unit.flags = newFlags & 0xfdffffff | 0x8000;
                                                                unit.statusFlags |= 1;
                                                                unit.state = 0;
                                                                Sprite idleAnim = unit.animFrame;
                                                                idleAnim.sub = (direction & 1) + 0;
                                                                ScriptRunner.runScript(idleAnim, unit);
                                                            } else {
                                                                removeActiveUnit(unit);
                                                            }
                                                        }
                                                    } else if (unit.posX < camera.viewLeft - 32) {
                                                        if (unit.lives > 0) {
                                                            unit.flags = newFlags & 0xfdffffff | 0x8000;
                                                            unit.statusFlags |= 1;
                                                            unit.state = 0;
                                                            Sprite idleAnim = unit.animFrame;
                                                            idleAnim.sub = (direction & 1) + 0;
                                                            ScriptRunner.runScript(idleAnim, unit);
                                                        } else {
                                                            removeActiveUnit(unit);
                                                        }
                                                    }
                                                    running = 0;
                                                } else {
                                                    at += 2;
                                                    // The assignment inside the condition always sets
                                                    // 0x480000 once health is at or below the threshold,
                                                    // starting the run-off on the next tick. Flag 0x40
                                                    // only prevents the facing from turning away from
                                                    // the player.
                                                    if (lifePercent <= script[at] && ((unit.flags = unitFlags | 0x480000) & 0x40) == 0) {
                                                        if (unit.posX - player.activeUnit.posX < 0) {
                                                            // Facing is set away from the player: 0 when the
                                                            // player is to the right.
                                                            unit.facing = (byte) (unit.facing & 0xf0 | 0);
                                                        } else {
                                                            unit.facing = (byte) (unit.facing & 0xf0 | 1);
                                                        }
                                                    }
                                                }
                                            }
                                            unit.scriptPos += 5;
                                            break step;
                                        case 14:
                                            {
                                                at += 2;
                                                int range = script[at] * 150 / 100 * this.cellWidth;
                                                // This only ever sets the forced-chase bit used by
                                                // opcode 11; nothing here clears it.
                                                if (Math.abs(player.activeUnit.posX - unit.posX) < range) {
                                                    unit.flags |= 0x4000000;
                                                }
                                                unit.scriptPos += 3;
                                                break step;
                                            }
                                        case 15:
                                            // run off screen by chance
                                            if ((unit.flags & 0x100000) == 0) {
                                                int roll = randomBelowUnsigned(100);
                                                at += 2;
                                                if (roll <= script[at] || (unit.flags & 0x400000) != 0) {
                                                    int[] signs = {-2, 2};
                                                    int unitFlags = unit.flags;
                                                    if ((unitFlags & 0x400000) != 0) {
                                                        int unitX = unit.posX;
                                                        byte speed = unit.moveSpeed;
                                                        int facing = unit.facing & 1;
                                                        unit.posX = speed * signs[facing] + unitX;
                                                        Sprite anim = unit.animFrame;
                                                        anim.sub = facing + 2;
                                                        ScriptRunner.runScript(anim, unit);
                                                        int newFlags = unit.flags | 0x480000;
                                                        unit.flags = newFlags;
                                                        unit.idleTicks = 0;
                                                        byte direction = unit.facing;
                                                        if ((direction & 1) != 0) {
                                                            if (unit.posX > camera.viewRight + 32) {
                                                                if (unit.lives > 0) {
                                                                    unit.flags = newFlags & 0xfdffffff | 0x8000;
                                                                    unit.statusFlags |= 1;
                                                                    unit.state = 0;
                                                                    Sprite idleAnim = unit.animFrame;
                                                                    idleAnim.sub = (direction & 1) + 0;
                                                                    ScriptRunner.runScript(idleAnim, unit);
                                                                } else {
                                                                    removeActiveUnit(unit);
                                                                }
                                                            }
                                                        } else if (unit.posX < camera.viewLeft - 32) {
                                                            if (unit.lives > 0) {
                                                                unit.flags = newFlags & 0xfdffffff | 0x8000;
                                                                unit.statusFlags |= 1;
                                                                unit.state = 0;
                                                                Sprite idleAnim = unit.animFrame;
                                                                idleAnim.sub = (direction & 1) + 0;
                                                                ScriptRunner.runScript(idleAnim, unit);
                                                            } else {
                                                                removeActiveUnit(unit);
                                                            }
                                                        }
                                                        running = 0;
                                                    } else if (retreatDelay <= 0 && ((unit.flags = unitFlags | 0x480000) & 0x40) == 0) {
                                                        if (unit.posX - player.activeUnit.posX < 0) {
                                                            unit.facing = (byte) (unit.facing & 0xf0 | 0);
                                                        } else {
                                                            unit.facing = (byte) (unit.facing & 0xf0 | 1);
                                                        }
                                                    }
                                                }
                                            }
                                            unit.scriptPos += 3;
                                            break step;
                                        case 16:
                                            // change animation below a health percentage
                                            if (unit.health * 100 / unit.maxHealth <= script[at + 2]) {
                                                Sprite anim = unit.animFrame;
                                                at += 3;
                                                anim.index = script[at];
                                                ScriptRunner.runScript(anim, unit);
                                            }
                                            unit.scriptPos += 4;
                                            break step;
                                        case 17:
                                            // transform below a health percentage
                                            if (unit.health * 100 / unit.maxHealth <= script[at + 2]) {
                                                // A nonzero operand at +7 puts the unit into state
                                                // 22 with 0x800000 set, which makes runAiScript return
                                                // early from then on.
                                                if (script[at + 7] != 0) {
                                                    unit.state = 22;
                                                    unit.flags |= 0x800000;
                                                }
                                                byte newFlags = script[at + 6];
                                                if (newFlags != 0) {
                                                    // The mask keeps only selected high bits of the
                                                    // current flags and then ORs in the script's byte,
                                                    // so the byte can only set bits in the low 8. Being
                                                    // a signed byte, a negative value sign-extends and
                                                    // sets every upper bit as well.
                                                    int keptFlags = unit.flags & 0xf3b9fc00 & ~0x80;
                                                    unit.extraFlags &= ~0x18;
                                                    unit.statusFlags &= ~0x10;
                                                    unit.flags = newFlags | keptFlags;
                                                }
                                                byte newScript = script[at + 5];
                                                // Switching script resets scriptStart to 0, so the
                                                // new script is looked up on the next instruction
                                                // fetch.
                                                if (newScript != 0) {
                                                    unit.scriptId = (short) newScript;
                                                    unit.scriptStart = 0;
                                                    unit.scriptPos = 0;
                                                }
                                                byte newAnim = script[at + 4];
                                                if (newAnim != 0) {
                                                    Sprite anim = unit.animFrame;
                                                    anim.index = newAnim;
                                                    ScriptRunner.runScript(anim, unit);
                                                }
                                                at += 3;
                                                byte newKind = script[at];
                                                if (newKind != 0) {
                                                    loadUnitStats(unit, unit.kind = (short) newKind);
                                                }
                                            }
                                            unit.scriptPos += 8;
                                            // Unlike the cases above, break here leaves the switch
                                            // and falls to running = 0, so this instruction ends
                                            // the turn.
                                            break;
                                        case 18:
                                            // spawn an effect below a health percentage
                                            if (unit.health * 100 / unit.maxHealth <= script[at + 2]) {
                                                // The effect's life is the operand plus 20 ticks.
                                                int life = script[at + 4] + 20;
                                                int unitX = unit.posX;
                                                int unitY = unit.posY;
                                                byte direction = unit.facing;
                                                at += 3;
                                                addSpriteAndPlaySound(unit, unitX, unitY, direction, script[at], life);
                                            }
                                            unit.scriptPos += 5;
                                            break;
                                        case 19:
                                            // spawn units below a health percentage, optionally removing this one
                                            if (unit.health * 100 / unit.maxHealth <= script[at + 2]) {
                                                byte count = script[at + 3];
                                                // A count of zero or less spawns nothing, since the
                                                // count is a signed byte.
                                                for (int spawned = 0; spawned < count; spawned++) {
                                                    spawnUnitFromTemplate(unit.group, script[at + 4], unit.posX, unit.posY, unit.facing);
                                                }
                                                at += 4;
                                                // An operand of 0 removes the spawner and leaves
                                                // scriptPos unchanged. The end-marker check below
                                                // still reads the script at the same position.
                                                if (script[at] == 0) {
                                                    unit.flags |= 0x2008000;
                                                    removeActiveUnit(unit);
                                                    break;
                                                }
                                            }
                                            unit.scriptPos += 5;
                                            break;
                                        default:
                                            switch (op) {
                                                case 35:
                                                    // attack by chance when the cooldown is over
                                                    if (--unit.attackCooldown <= 0) {
                                                        unit.attackCooldown = 0;
                                                    }
                                                    if (randomBelowUnsigned(100) < script[at + 2] && unit.attackCooldown <= 0) {
                                                        unit.attackCooldown = unit.attackInterval;
                                                        unit.idleTicks = 0;
                                                        at += 3;
                                                        unit.attackType = script[at];
                                                        applyActorState(unit, 0);
                                                    }
                                                    unit.scriptPos += 4;
                                                    break;
                                                case 36:
                                                    {
                                                        // set up a moving blocker zone around the unit
                                                        unit.zoneX = (short) script[at + 2];
                                                        unit.zoneY = (short) script[at + 3];
                                                        unit.zoneWidth = (short) script[at + 4];
                                                        unit.zoneHeight = (short) script[at + 5];
                                                        unit.speedX = script[at + 6] * 150 / 100;
                                                        unit.speedY = script[at + 7] * 150 / 100;
                                                        at += 8;
                                                        // The duration is a two-byte value at +8, so the
                                                        // instruction is 10 bytes long.
                                                        unit.moveTicks = AssetCache.readShort(at, script);
                                                        int unitX = unit.posX;
                                                        short zoneX = unit.zoneX;
                                                        int stepX = this.cellWidth;
                                                        // The zone is given relative to the unit and scaled
                                                        // per axis, for example zoneX -2 with cellWidth 8 puts
                                                        // the left edge 16 units to the left.
                                                        int left = zoneX * stepX + unitX;
                                                        int unitY = unit.posY;
                                                        short zoneY = unit.zoneY;
                                                        int stepY = this.cellHeight;
                                                        int top = zoneY * stepY + unitY;
                                                        int right = unit.zoneWidth * stepX + left;
                                                        int bottom = unit.zoneHeight * stepY + top;
                                                        // The zone is dropped silently when the blocker
                                                        // arrays are full, but the instruction is still
                                                        // consumed.
                                                        if (blockerCount < blockLeft.length) {
                                                            addBlocker(left, top, right, bottom);
                                                        }
                                                        unit.scriptPos += 10;
                                                        break;
                                                    }
                                                case 37:
                                                    // move the blockers and every unit standing in them
                                                    if (--unit.moveTicks >= 0) {
                                                        for (int remaining = spriteCount; remaining > 0; remaining--) {
                                                            UnitData other = sprites[spriteCount - remaining];
                                                            if (other != unit) {
                                                                int otherFlags = other.flags;
                                                                // Only units with any of the 0x5f bits and neither
                                                                // 0xa000 bit are carried. Each unit moves at most
                                                                // once per tick, even when it is inside several
                                                                // overlapping blockers.
                                                                if ((0xa000 & otherFlags) == 0 && (otherFlags & 0x5f) != 0) {
                                                                    int otherY = other.posY;
                                                                    // Units with 0x10000000 in extraFlags are tested by
                                                                    // their ground y instead of y, so airborne units
                                                                    // over a blocker still ride it.
                                                                    if ((other.extraFlags & 0x10000000) != 0) {
                                                                        otherY = other.baseY;
                                                                    }
                                                                    for (int index = 0; index < blockerCount; index++) {
                                                                        int left = blockLeft[index];
                                                                        int top = blockTop[index];
                                                                        int right = blockRight[index];
                                                                        int bottom = blockBottom[index];
                                                                        int otherX = other.posX;
                                                                        if (otherX >= left && otherY >= top && otherX <= right && otherY <= bottom) {
                                                                            other.posX = otherX + unit.speedX;
                                                                            other.posY += unit.speedY;
                                                                            break;
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                        for (int index = 0; index < blockerCount; index++) {
                                                            int[] lefts = blockLeft;
                                                            int oldLeft = lefts[index];
                                                            int velX = unit.speedX;
                                                            lefts[index] = oldLeft + velX;
                                                            int[] tops = blockTop;
                                                            int oldTop = tops[index];
                                                            int velY = unit.speedY;
                                                            tops[index] = oldTop + velY;
                                                            blockRight[index] += velX;
                                                            blockBottom[index] += velY;
                                                        }
                                                        unit.posX += unit.speedX;
                                                        unit.posY += unit.speedY;
                                                        // The instruction is not consumed while it is
                                                        // moving, so the same opcode runs again on the next
                                                        // turn.
                                                        break;
                                                    }
                                                    // This resets all blockers, including those that
                                                    // other units pushed.
                                                    blockerCount = 0;
                                                    unit.moveTicks = 0;
                                                    pos += 2;
                                                    unit.scriptPos = pos;
                                                    break;
                                                default:
                                                    break step;
                                            }
                                            break;
                                    }
                                    running = 0;
                                } else {
                                    // set the unit's color components
                                    unit.colorR = script[at + 2] + 256 & 0xff;
                                    unit.colorG = script[at + 3] + 256 & 0xff;
                                    unit.colorB = script[at + 4] + 256 & 0xff;
                                    at += 5;
                                    unit.colorA = script[at] + 256 & 0xff;
                                    pos += 6;
                                    unit.scriptPos = pos;
                                    running = 0;
                                }
                            } else {
                                // attack when the player is within range
                                if (--unit.attackCooldown <= 0) {
                                    unit.attackCooldown = 0;
                                }
                                // The range operands are unsigned bytes scaled by 1.5, for example
                                // 200 gives 300, and are not multiplied by the axis scales.
                                int rangeX = (script[at + 2] + 256 & 0xff) * 150 / 100;
                                int rangeY = (script[at + 3] + 256 & 0xff) * 150 / 100;
                                int unitX = unit.posX;
                                int unitY = unit.posY;
                                if (intersectsView(unitX - rangeX, unitY - rangeY, unitX + rangeX, unitY + rangeY, player.activeUnit) && randomBelowUnsigned(100) < script[at + 4] && unit.attackCooldown <= 0) {
                                    unit.attackCooldown = unit.attackInterval;
                                    unit.idleTicks = 0;
                                    at += 5;
                                    unit.attackType = script[at];
                                    applyActorState(unit, 0);
                                }
                                unit.scriptPos += 6;
                                running = 0;
                            }
                        } else {
                            // move by the current velocity
                            int unitFlags = unit.flags;
                            // During a run-off the velocity move is skipped and the instruction is
                            // consumed.
                            if ((unitFlags & 0x400000) != 0) {
                                pos += 2;
                                unit.scriptPos = pos;
                            } else {
                                unit.moveTicks--;
                                unit.posX += unit.speedX;
                                unit.posY += unit.speedY;
                                unit.flags = unitFlags | 0x80000;
                                unit.idleTicks = 0;
                                Sprite anim = unit.animFrame;
                                anim.sub = (unit.facing & 1) + 2;
                                ScriptRunner.runScript(anim, unit);
                                // The move continues until moveTicks goes below zero, so a
                                // duration of n gives n + 1 moves, and then the velocity is
                                // cleared.
                                if (unit.moveTicks < 0) {
                                    unit.speedX = 0;
                                    unit.speedY = 0;
                                    unit.scriptPos += 2;
                                }
                                // Anim flag 4 makes the moving unit check for hits with its hitbox
                                // at the new position.
                                if ((unit.animFrame.flags & 4) != 0) {
                                    int unitX = unit.posX;
                                    int left = unitX + unit.hitLeft;
                                    int right = unitX + unit.hitRight;
                                    int unitY = unit.posY;
                                    attackNearby(unit, left, unitY + unit.hitTop, right, unitY + unit.hitBottom, false, false);
                                }
                            }
                            running = 0;
                        }
                    } else {
                        // This ends the turn after updateActor, consuming 2 bytes.
                        updateActor(unit);
                        unit.scriptPos += 2;
                        running = 0;
                    }
                } else {
                    // jump to another script
                    at += 2;
                    // The target script id is read as an unsigned byte from 0 to 255.
                    unit.scriptId = (short) (script[at] + 256 & 0xff);
                    unit.scriptStart = 0;
                    unit.scriptPos = 0;
                    running = 0;
                }
            }
            // 127 marks the end of a script, which restarts it
            if (script[unit.scriptStart + unit.scriptPos] == 127) {
                unit.scriptPos = 0;
                running = 0;
            }
        }
        // After 6 calls that do not reset idleTicks, the unit switches to its idle pose, unless it
        // is moving (0x80000) or in the 0x800000 state.
        if (++unit.idleTicks >= 6 && (unit.flags & 0x880000) == 0) {
            Sprite anim = unit.animFrame;
            anim.sub = (unit.facing & 1) + 0;
            ScriptRunner.runScript(anim, unit);
        }
    }
    public final void takeOrDropItem(UnitData unit, int mode) {
        SoundManager soundPlayer;
        // Taking an item runs when the unit holds none (statusFlags bit 16 clear) or when mode is
        // neither 0 nor 2; dropping runs only for a holder with mode 0 or 2.
        if (((unit.statusFlags & 16) == 0) || ((mode != 0) && (mode != 2))) {
            int pickupIndex = findBlockingUnit(unit);
            // No pickup unless a blocking unit is found and it still carries a positive amount; a
            // negative index or an empty pile leaves the unit untouched.
            if ((pickupIndex < 0) || (sprites[pickupIndex].itemUses <= 0)) {
                return;
            }
            if (((unit.flags & 1) != 0)) {
                soundPlayer = GameRenderer.soundManager;
                soundPlayer.playSound(38, false);
            }
            // The picked-up sprite's animation id doubles as the item type, and 20 to 24 map to
            // item slots 1 to 5.
            int itemType = sprites[pickupIndex].animFrame.index;
            unit.heldItemType = itemType;
            unit.statusFlags |= 16;
            if ((itemType == 20)) {
                unit.heldItemSlot = 1;
                unit.animFrame.index = 43;
                unit.statB0 = 2;
            } else if ((itemType == 21)) {
                unit.heldItemSlot = 2;
                unit.animFrame.index = 44;
                unit.statB0 = 3;
            } else if ((itemType == 22)) {
                unit.heldItemSlot = 3;
                unit.animFrame.index = 45;
                unit.statB0 = 2;
            } else if ((itemType == 23)) {
                unit.heldItemSlot = 4;
                unit.animFrame.index = 46;
                unit.statB0 = 2;
            } else if ((itemType == 24)) {
                unit.heldItemSlot = 5;
                unit.animFrame.index = 47;
                unit.statB0 = 3;
            }
            // Any other item type leaves heldItemSlot at its old value, so the table lookup below
            // depends on heldItemSlot already being 1 or more; slot 0 would index row -1.
            int itemSlot = unit.heldItemSlot;
            unit.strength += GameData.heldItemStats[itemSlot - 1][1];
            // The script runs after the animation id is switched so the holding animation starts
            // from the new id.
            ScriptRunner.runScript(unit.animFrame, unit);
            // The amount is copied before removeActiveAt, because the removal can shift or reuse
            // the sprites entry that pickupIndex points at.
            unit.itemUses = sprites[pickupIndex].itemUses;
            removeActiveAt(pickupIndex);
        } else {
            if ((mode == 0) && ((unit.flags & 1) != 0)) {
                soundPlayer = GameRenderer.soundManager;
                soundPlayer.playSound(38, false);
            }
            // The strength bonus is subtracted using the player unit's slot rather than this
            // unit's, and the slot is reset to 0 at the end, so a second drop without a pickup in
            // between would read row -1.
            unit.statusFlags &= ~16;
            int itemSlot = player.activeUnit.heldItemSlot;
            unit.strength -= GameData.heldItemStats[itemSlot - 1][1];
            Sprite anim = unit.animFrame;
            anim.index = 3;
            ScriptRunner.runScript(anim, unit);
            unit.statB0 = 1;
            // Mode 2 drops the item without spawning it in the world; only mode 0 plays the sound.
            if ((mode != 2)) {
                addSpriteAndPlaySound(unit, unit.posX, unit.posY, unit.facing, unit.itemUses, unit.heldItemType);
            }
            player.activeUnit.heldItemSlot = 0;
        }
    }

    /**
     * Advances the skill menu by one step per call and returns true only on the frames that leave
     * the menu (rows 33 and 100). skillMenuStep is the step; values with no case, such as 25, wait
     * until set from outside.
     */
    public final boolean updateSkillMenu() {
        if (!player.menuActive) {
            return false;
        }
        switch (skillMenuStep) {
            case 0:
                player.menuStep = 0;
                skillMenuStep = 20;
                break;
            case 20:
                // A key that newly went down selects the slot; pressing the key of the slot
                // already selected confirms it, unless bit 0 of its blocked flag is set.
                for (int index = 0; index < skillSlotCount; index++) {
                    if (inputState.justPressed(29 + index)) {
                        int current = player.selectedIndex;
                        if (current == index) {
                            if (((blockedFlags[current] & 1) == 0)) {
                                skillMenuStep = 22;
                                soundManager.playSound(23, false);
                                selectedSkillScale = 1;
                            }
                        } else {
                            soundManager.playSound(30, false);
                            player.selectedIndex = index;
                            // The break stops the scan after a change of selection, so one frame
                            // never both moves and confirms.
                            break;
                        }
                    }
                }
                // Key 10 cancels: the button grows from 1.05 by 0.08 per frame and closes the menu
                // once past 1.3, which takes four frames.
                if (inputState.justPressed(10)) {
                    highlightScale = 1.05f;
                    skillMenuStep = 21;
                }
                break;
            case 21:
                highlightScale += 0.08f;
                if ((highlightScale > 1.3f)) {
                    skillMenuStep = 100;
                }
                break;
            case 22:
                // Confirming starts selectedSkillScale at 1 and also uses it as the zoom of the selected
                // slot in drawSkillMenu; four steps of 0.08 pass 1.3 and hand over to mainState 51 in
                // row 25.
                this.selectedSkillScale += 0.08f;
                if ((this.selectedSkillScale > 1.3f)) {
                    skillMenuStep = 25;
                    mainState = 51;
                }
                break;
            case 30:
                skillMenuStep = 31;
                break;
            case 31:
                waitTicks = 12;
                skillMenuStep = 32;
                break;
            case 32:
                // wait here until the 12 ticks are used up
                if ((!consumeTick())) {
                    skillMenuStep = 33;
                }
                break;
            case 33:
                blockingCount = 0;
                skillMenuStep = 80;
                this.scriptsEnabled = true;
                return true;
            case 80:
                animFrame += 15;
                // Clamped at 30 so the step of 15 reaches it in two frames and never overshoots.
                if ((animFrame >= 30)) {
                    animFrame = 30;
                    skillMenuStep = 100;
                }
                break;
            case 100:
                player.menuActive = false;
                skillMenuStep = 0;
                mainState = 20;
                buildPlayButtons();
                scriptsEnabled = true;
                // Releases the images loaded for the menu, ids 971+256 to 973+256 plus 346 and
                // sprite 4, so they are reloaded next time the menu opens.
                for (int i = 971; i <= 973; i++) {
                    ResourceManager.releaseImage(i + 384 - 128);
                }
                ResourceManager.releaseSprite(4);
                ResourceManager.releaseImage(346);
                return true;
        }
        return false;
    }

    /**
     * Starts a unit's death: frees a held item, marks it dead in its flags, picks the death pose,
     * and then either charges the player a life or rolls the enemy's drop.
     */
    public final void startUnitDeath(UnitData unit) {
        final SoundManager sound;
        GameState state;
        if (((unit.flags & 2) != 0)) {
            soundManager.playSound(35, false);
            if (((unit.statusFlags & 16) != 0)) {
                unit.statusFlags &= ~16;
                // One less than the held amount goes back to the world when the unit dies.
                addSpriteAndPlaySound(unit, unit.posX, unit.posY, unit.facing, unit.itemUses - 1, unit.heldItemType);
            }
        }
        // The mask clears several state bits at once and sets bit 25; the bits set here are the
        // ones attack checks skip over.
        unit.flags = (unit.flags & ~10682368) | 33554432;
        if (((unit.flags & 4) != 0)) {
            unit.animFrame.sub = 2;
        } else {
            // Not-flag-4 units take pose 8 or 9 by facing.
            unit.animFrame.sub = 8 + (unit.facing & 1);
        }
        ScriptRunner.runScript(unit.animFrame, unit);
        if (((unit.flags & 1) != 0)) {
            sound = soundManager;
            sound.playSound(29, false);
            state = player;
            ++state.deathCount;
            --state.lives;
            // Lives never go below 0; reaching 0 starts music 4 and moves mainState to 1000 with
            // dialogCode 0, otherwise play resumes after timer 70.
            if ((state.lives < 0)) {
                state.lives = 0;
                sound.startMusic(4, false, false);
                dialogCode = 0;
                mainState = 1000;
            } else {
                mainState = 70;
            }
        } else {
            // The roll is 0 to 99, so a chance byte of 30 drops on 30 of 100 rolls, and 0 never
            // drops.
            int roll = randomBelowUnsigned(100);
            byte[] drop = unit.dropInfo;
            // dropInfo[0] is the drop chance in percent, dropInfo[1] the dropped item
            if (roll < drop[0]) {
                createSpriteRecord(unit, drop[1], unit.posX, unit.posY);
            }
        }
    }

    /**
     * Draws the menu overlay and the bonus popup; nothing is drawn while skillMenuStep is 0 or less.
     */
    public final void drawSkillMenu() {
        if ((skillMenuStep <= 0)) {
            return;
        }
        redrawNeeded = false;

        // The bonus picture is drawn only on the one frame when row 25 and mainState 56 meet, at
        // double size 110 pixels above the player.
        if ((skillMenuStep == 25
                && mainState == 56
                && player.bonusIndex > 0)) {
            int imgRes = 2048 + (player.bonusIndex + 35);

            ImageTexture tex = ResourceManager.loadImage(imgRes, true);

            UnitData unit = player.activeUnit;
            int drawX = unit.posX - camera.scrollX;
            int drawY = (unit.posY - camera.scrollY) - 110;

            canvas.setScaleAndPivot(2.0f, 2.0f, drawX, drawY);
            // The 0x20 flag applies the scale set just above; drawFlags is reset after so later
            // draws are unscaled.
            canvas.drawFlags |= 0x20;

            canvas.drawImage(
                    tex,
                    drawX - (tex.getWidth() / 2),
                    drawY - (tex.getHeight() / 2)
            );
            canvas.drawFlags = 0;
        }
        if ((skillMenuStep >= 30 && skillMenuStep < 50)) {
            // Centres the 156 by 61 frame on the screen; rows 31 and 33 show frame 13, row 32 adds
            // the selected slot's angle.
            int x = (SpriteRenderer.screenWidth - 156) / 2;
            int y = (SpriteRenderer.screenHeight - 61) / 2;
            switch (skillMenuStep) {
                case 31:
                case 33: {
                    ResourceManager.drawSpriteGroup(51, 13, x, y, 0);
                    break;
                }
                case 32: {
                    int frame = 13 + skillIds[player.selectedIndex];
                    ResourceManager.drawSpriteGroup(51, frame, x, y, 0);
                    break;
                }
            }
        } else if ((skillMenuStep <= 22)) {
            short[] icons = GameData.heroSkills;
            canvas.setAlpha(200);
            canvas.fillRect(0, 0, SpriteRenderer.screenWidth, SpriteRenderer.screenHeight,
                    SpriteRenderer.packRgb(0, 0, 0));
            canvas.drawFlags = 0;
            ImageTexture bg = ResourceManager.loadImage(346, true);
            canvas.drawImage(bg, 0, 65);

            ImageTexture title = ResourceManager.loadImage(159, true);
            canvas.drawImage(title, 200, 50);

            ImageTexture panel = ResourceManager.loadImage(383, true);

            canvas.drawImage(panel, 75, 102);
            canvas.drawImage(panel, 286, 102);

            int current = player.selectedIndex;
            for (int i = 0; i < 8; i++) {
                int column = i % 4;
                int cx = i / 4 * 214 + (skillSlotX[column] + 20);
                int y = skillSlotY[column] + 32;

                if (i > skillSlotCount - 1) {
                    // slot not available: greyed frame, plus a lock when not unlocked yet
                    canvas.setColor(0xFF, 150, 150, 150);
                    ImageTexture icon = ResourceManager.loadImage(380, true);
                    cx -= 12;
                    int renderX = cx - 18;
                    y -= 6;
                    int renderY = y - 35;
                    canvas.drawImage(icon, renderX, renderY);
                    if (i > player.unlockedCount - 1) {
                        canvas.drawImage(ResourceManager.loadImage(379, true), renderX, renderY);
                    }
                    canvas.drawFlags = 0;
                } else {
                    // Column 7 of the unit's table row times 3 picks an icon entry; the stored id
                    // is one-based.
                    int imageId = icons[GameData.items[player.roster[i]][7] * 3] - 1;
                    if ((blockedFlags[i] & 1) != 0) {
                        canvas.setColor(0xFF, 80, 80, 80);
                    }

                    if (current == i) {
                        // The selected slot is scaled by selectedSkillScale, which grows while a choice is
                        // confirmed.
                        canvas.setScaleAndPivot(selectedSkillScale, selectedSkillScale, cx - 15, y - 25);
                        ResourceManager.drawSpriteGroup(4, 32, cx - 18 - 35, y - 16 - 55 + 6, 0);
                    }
                    int renderX = cx - 18;
                    StringUtil.drawSpriteAt(y, -16, resources, 4, imageId, renderX, 0);
                    ResourceManager.drawSpriteGroup(4, imageId + 10, renderX, y - 11, 0);
                    drawNumberAligned(cx + 4, y - 25, skillCosts[i], 3, 2);
                    canvas.drawFlags = 0;
                }
            }
            if ((highlightScale > 1.0f)) {
                canvas.setScaleAndPivot(1.2f, 1.2f, 440, 290);
                ResourceManager.drawSpriteGroup(4, 31, 410, 270, 0);
                canvas.drawFlags = 0;
            } else {
                ResourceManager.drawSpriteGroup(4, 30, 410, 270, 0);
            }
        }
    }

    /**
     * Applies a hit box to targets: a unit with flag 1 strikes every other sprite in range, any
     * other unit strikes only the player unit.
     */
    public final void attackNearby(UnitData unit, int left, int top, int right, int bottom, boolean trackTargets, boolean causesStun) {
        byte attackStyle;
        UnitData hero;
        if ((unit.animFrame.flags & 256) != 0) {
            causesStun = true;
        }
        if ((unit.flags & 1) != 0) {
            int i = spriteCount;
            boolean comboCounted = false;
            while (i > 0) {
                // i counts down, so spriteCount - i walks the sprites from index 0 up.
                UnitData sprite = sprites[spriteCount - i];
                if (sprite != unit) {
                    int spriteFlags = sprite.flags;
                    // The mask skips targets in states that cannot be hit; a sprite with bit 30 is
                    // struck only by an attacker that also has bit 30.
                    if ((spriteFlags & 33652824) == 0
                            && ((unit.flags & 1073741824) != 0 || (spriteFlags & 1073741824) == 0)) {
                        int unitY = unit.posY;
                        boolean overlap = overlapsRow(unit.rowTop + unitY, unitY + unit.rowBottom, sprite);

                        if (overlap && intersectsView(left, top, right, bottom, sprite)) {
                            int targetFlags = sprite.flags;
                            // Flag-4 targets are only knocked 4 pixels away and up, with no
                            // damage.
                            if ((targetFlags & 4) != 0) {
                                sprite.flags = targetFlags | 8388608;
                                sprite.moveTimer = 0;
                                sprite.moveStep = 0;
                                if (unit.facing == 0) {
                                    sprite.posX -= 4;
                                } else {
                                    sprite.posX += 4;
                                }
                                sprite.posY -= 4;
                            } else {
                                UnitData target;
                                if (trackTargets) {
                                    if (unit.comboTimer > 0) {
                                        unit.comboDelay = 0;
                                        unit.comboCount++;
                                        if ((unit.flags & 1073741824) != 0) {
                                            unit.comboCount = 0;
                                            unit.comboTimer = 0;
                                        }

                                        // The combo count is capped at 5.
                                        if (unit.comboCount >= 5) {
                                            unit.comboCount = 5;
                                        }
                                    }

                                    unit.comboTimer = 16;
                                    // each target is hit only once while its index is recorded
                                    if (causesStun && (targetFlags & 8388608) == 0 && activeCount < hitUnitIndices.length) {
                                        boolean exists = false;
                                        for (int slot = 0; slot < activeCount; slot++) {
                                            if (hitUnitIndices[slot] == spriteCount - i) {
                                                exists = true;
                                                break;
                                            }
                                        }
                                        if (!exists) {
                                            hitUnitIndices[activeCount] = spriteCount - i;
                                            activeCount++;
                                            applyHit(unit, sprite, 0, true);
                                        }
                                    }
                                }

                                int index = spriteCount - i;
                                // index is always 0 or more here, so the else branch runs exactly
                                // when trackTargets is true and resets the combo after every
                                // tracked target.
                                if (index >= 0 && !trackTargets) {
                                    if (!comboCounted) {
                                        if (unit.comboTimer > 0) {
                                            unit.comboDelay = 0;
                                            unit.comboCount++;
                                            if ((unit.flags & 1073741824) != 0) {
                                                unit.comboCount = 0;
                                                unit.comboTimer = 0;
                                            }

                                            if (unit.comboCount >= 5) {
                                                unit.comboCount = 5;
                                            }

                                            // flag makes the combo count rise once per call even
                                            // when several targets are struck.
                                            comboCounted = true;
                                        }

                                        unit.comboTimer = 18;
                                    }

                                    target = sprites[index];
                                    if ((causesStun && (target.flags & 256) == 0)) {
                                        if (unit.posX > target.posX) {
                                            target.facing = 1;
                                        } else {
                                            target.facing = 0;
                                        }
                                        target.stunTimer = 22;
                                    }

                                    applyHit(unit, target, 0, true);
                                } else {
                                    unit.comboCount = 0;
                                    unit.comboTimer = 0;
                                }
                            }
                        }
                    }
                }
                i--;
            }
        } else {
            hero = player.activeUnit;
            if ((hero.flags & 1073807360) != 0 || (hero.statusFlags & 4) != 0) {
                return;
            }
            int unitY = unit.posY;
            boolean overlap = overlapsRow(unit.rowTop + unitY, unitY + unit.rowBottom, hero);
            if (overlap && intersectsView(left, top, right, bottom, hero)) {
                // An attack pattern style of 2 or 3 stuns the player on every (style+1)-th hit in
                // a row.
                if ((attackStyle = unit.skillData[unit.skillIndex][0]) > 1 && attackStyle < 4) {
                    unit.comboDelay = 0;
                    unit.comboCount++;
                    if (unit.comboCount > attackStyle) {
                        if ((hero.flags & 256) == 0) {
                            hero.stunTimer = 22;
                        }
                        unit.comboCount = 0;
                    }
                }
                unit.comboTimer = 6;
                // Bit 26 of extraFlags blocks the stun from causesStun, though applyHit still
                // runs.
                if ((hero.extraFlags & 67108864) == 0) {
                    if (causesStun && (hero.flags & 256) == 0) {
                        hero.stunTimer = 22;
                    }
                }
                applyHit(unit, hero, 0, true);
            }
        }
    }

	/**
	 * Runs the script of the given unit from its current position. Each opcode is a short followed
	 * by its arguments; an opcode either advances and goes on, or ends the run for this frame.
	 * Waiting opcodes rewrite themselves (adding 8000) so that the next frame resumes them.
	 */
	public final void runTalkScript(UnitData unit) {
		if (unit == null || talkData == null) {
			return;
		}
		// The read position is talkOffset plus talkCursor; every advance must bump both pos and
		// unit.talkCursor by the same amount, or the next frame resumes at the wrong byte.
		int pos = unit.talkOffset + unit.talkCursor;
		// Opcodes that "continue" run in the same frame; any opcode that returns ends this frame's
		// run. A script with no returning or waiting opcode loops here until it reaches 32767 or
		// an unknown opcode.
		while (true) {
			short op = AssetCache.readShort(pos, talkData);
			switch (op) {
				case 1: // unconditional jump
					pos += 2;
					pos = AssetCache.readInt(pos, talkData);
					unit.talkOffset = pos;
					unit.talkCursor = 0;
					continue;
				case 2: // jump if flag set
					if (isBitSet(AssetCache.unsignedByte(talkData[pos + 2]))) {
						pos += 3;
						pos = AssetCache.readInt(pos, talkData);
						unit.talkOffset = pos;
						unit.talkCursor = 0;
						continue;
					}
					pos += 7;
					unit.talkCursor += 7;
					continue;
				case 3: // jump if flag clear
					if (!isBitSet(AssetCache.unsignedByte(talkData[pos + 2]))) {
						pos += 3;
						pos = AssetCache.readInt(pos, talkData);
						unit.talkOffset = pos;
						unit.talkCursor = 0;
						continue;
					}
					pos += 7;
					unit.talkCursor += 7;
					continue;
				case 4: // set flag
					setBit(AssetCache.unsignedByte(talkData[pos + 2]));
					pos += 3;
					unit.talkCursor += 3;
					continue;
				case 5: { // clear flag
					int flag = AssetCache.unsignedByte(talkData[pos + 2]);
					byte[] bits = bitFlags;
					int index = flag >> 3;
					byte value = bits[index];
					// 255 minus the mask gives the inverted bit within the byte. For example, with
					// flag 10, the byte is index 1 and the mask is bitMasks[2].
					bits[index] = (byte) (255 - bitMasks[flag & 7] & value);
					pos += 3;
					unit.talkCursor += 3;
					continue;
				}
				case 10: {
					// When skipping, display and wait opcodes are stepped over within the same
					// frame so a skipped scene runs straight through.
					if (skipping) {
						pos += 5;
						unit.talkCursor += 5;
						continue;
					}
					if ((player.activeUnit.extraFlags & 0x20000) == 0) {
						stopPlayer();
					}
					int mode = 3;
					int flags;
					if (talkData[pos + 2] == 1) {
						flags = 512;
					} else {
						flags = 0;
					}
					byte style = talkData[pos + 4];
					if (style > 0 && style < 2) {
						flags |= 0x20;
					} else if (style == 2) {
						flags |= 0x5000;
						mode = 0;
					} else if (style == 3) {
						flags |= 0x20000;
						mode = 1;
					} else {
						mode = 0;
					}
					initScene(mode, AssetCache.unsignedByte(talkData[pos + 3]), flags);
					mainState = 60;
					pos += 5;
					unit.talkCursor += 5;
					return;
				}
				case 11:
					if (skipping) {
						pos += 2;
						unit.talkCursor += 2;
						continue;
					}
					// This waits in place every frame until messageBox.flags has 0x1000000
					// set.
					if ((messageBox.flags & 0x1000000) != 0) {
						pos += 2;
						unit.talkCursor += 2;
					}
					return;
				case 12:
				case 8012:
					if (skipping) {
						pos += 4;
						unit.talkCursor += 4;
						continue;
					}
					// This is a two-state wait. The first visit stores 8012 over the opcode and
					// returns without advancing. Later visits come back as 8012 and restore 12 and
					// advance only once the overlay has closed, so the script stays reusable.
					if (op < 8000) {
						Popup.show(AssetCache.readShort(pos + 2, talkData));
						AssetCache.writeShort((short) 8012, talkData, pos);
					} else if (!Popup.isShowing()) {
						AssetCache.writeShort((short) 12, talkData, pos);
						pos += 4;
						unit.talkCursor += 4;
					}
					return;
				case 23:
					// The weather byte is stored every time. Bit 8 also scatters twelve particles
					// from one of three random tables: six on the upper band and six offset by 144
					// px right and 120 rows lower.
					if (((weatherFlags = talkData[pos + 2]) & 8) != 0) {
						int table = randomBelowUnsigned(3);
						for (int k = 0; k < 6; k++) {
							int[] xs = this.weatherX;
							int[] tableX = weatherPatternX[table];
							xs[k] = tableX[k] * 4 - 16;
							int[] ys = this.weatherY;
							int[] tableY = weatherPatternY[table];
							ys[k] = (tableY[k] - 16) * 150 / 100;
							int second = k + 6;
							xs[second] = tableX[k] * 4 + 128;
							ys[second] = (tableY[k] + 104) * 150 / 100;
						}
					}
					pos += 3;
					unit.talkCursor += 3;
					return;
				case 24:
					if (skipping) {
						pos += 3;
						unit.talkCursor += 3;
						continue;
					}
					reverseScroll = false;
					if (talkData[pos + 2] == 1) {
						reverseScroll = true;
					}
					pos += 3;
					unit.talkCursor += 3;
					return;
				case 25: {
					if (skipping) {
						pos += 4;
						unit.talkCursor += 4;
						continue;
					}
					UnitData target = findUnitById((short) AssetCache.unsignedByte(talkData[pos + 2]));
					if (talkData[pos + 3] == 1) {
						setTarget(target, 1);
					} else {
						setTarget(target, 0);
					}
					pos += 4;
					unit.talkCursor += 4;
					return;
				}
				case 26: {
					if (skipping) {
						pos += 4;
						unit.talkCursor += 4;
						continue;
					}
					int x = AssetCache.unsignedByte(talkData[pos + 2]) * this.cellWidth;
					int row = AssetCache.unsignedByte(talkData[pos + 3]);
					int height = this.cellHeight;
					moveCameraTo(x, row * height, height, 0);
					pos += 4;
					unit.talkCursor += 4;
					return;
				}
				case 27:
				case 8027:
					if (skipping) {
						pos += 5;
						unit.talkCursor += 5;
						continue;
					}
					if (op < 8000) {
						setScale(talkData[pos + 2] * 150 / 100, talkData[pos + 3] * 150 / 100, talkData[pos + 4]);
						AssetCache.writeShort((short) 8027, talkData, pos);
						return;
					}
					if (!isCameraMoving()) {
						AssetCache.writeShort((short) 27, talkData, pos);
						pos += 5;
						unit.talkCursor += 5;
					}
					return;
				case 28:
					if (skipping) {
						pos += 5;
						unit.talkCursor += 5;
						continue;
					}
					moveCameraTo(AssetCache.unsignedByte(talkData[pos + 2]) * this.cellWidth,
							AssetCache.unsignedByte(talkData[pos + 3]) * this.cellHeight,
							talkData[pos + 4] * 150 / 100, 1);
					pos += 5;
					unit.talkCursor += 5;
					return;
				case 29:
					if (skipping) {
						pos += 2;
						unit.talkCursor += 2;
						continue;
					}
					if (!isCameraMoving()) {
						pos += 2;
						unit.talkCursor += 2;
					}
					return;
				case 30:
					if (talkData[pos + 3] < 0) {
						soundManager.playMusic(talkData[pos + 2], true);
					} else {
						soundManager.playMusic(talkData[pos + 2], false);
					}
					pos += 4;
					unit.talkCursor += 4;
					return;
				case 31: {
					int level = currentStage = AssetCache.unsignedByte(talkData[pos + 2]);
					if (talkData[pos + 3] == 1) {
						gamePhase = 2;
						inputEnabled = false;
						resetStage();
						soundManager.startMusic(3, false, false);
						elapsedFrames = 0;
						counters[0] = 0;
						setMenuVisible(false);
						mainState = 200;
					} else if (GameData.stages[level][11] > 0) {
						gameOver = false;
						startTransition(-1, true);
						mainState = 300;
					} else {
						screenTransition.start(13);
						mainState = 30;
					}
					pos += 4;
					unit.talkCursor += 4;
					return;
				}
				case 32:
					// waitState goes 0 to 1 here. Some other code must raise it to 2 before the
					// level loads.
					if (waitState == 0) {
						waitState = 1;
					}
					if (waitState < 2) {
						return;
					}
					startTransition(-1, true);
					mainState = 300;
					pos += 2;
					unit.talkCursor += 2;
					return;
				case 33:
					endingShown = true;
					gameOver = true;
					endingUnlocked = true;
					selectStage(0);
					if (talkData[pos + 2] == 1) {
						gamePhase = 2;
						inputEnabled = false;
						resetStage();
						soundManager.startMusic(3, false, false);
						elapsedFrames = 0;
						counters[0] = 0;
						setMenuVisible(false);
						mainState = 200;
					} else {
						screenTransition.start(13);
						mainState = 30;
					}
					pos += 3;
					unit.talkCursor += 3;
					return;
				case 39:
					startEndingText();
					// A large timer keeps the end state from timing out.
					mainState = 9999;
					pos += 2;
					unit.talkCursor += 2;
					return;
				case 41:
					if (talkData[pos + 3] < 0) {
						soundManager.playSound(talkData[pos + 2], true);
					} else {
						soundManager.playSound(talkData[pos + 2], false);
					}
					pos += 4;
					unit.talkCursor += 4;
					return;
				case 42:
					soundManager.stopAll();
					pos += 2;
					unit.talkCursor += 2;
					return;
				case 51: {
					if (skipping) {
						pos += 4;
						unit.talkCursor += 4;
						continue;
					}
					UnitData target = findUnitById((short) AssetCache.unsignedByte(talkData[pos + 2]));
					if (target == null) {
						pos += 4;
						unit.talkCursor += 4;
					} else {
						Sprite animation = target.animFrame;
						if (animation != null) {
							animation.index = AssetCache.unsignedByte(talkData[pos + 3]);
							ScriptRunner.execute(target.animFrame);
						}
						pos += 4;
						unit.talkCursor += 4;
					}
					return;
				}
				case 52: {
					if (skipping) {
						pos += 4;
						unit.talkCursor += 4;
						continue;
					}
					UnitData target = findUnitById((short) AssetCache.unsignedByte(talkData[pos + 2]));
					if (target == null) {
						pos += 4;
						unit.talkCursor += 4;
					} else {
						Sprite animation = target.animFrame;
						if (animation != null) {
							animation.state = -1;
							animation.sub = AssetCache.unsignedByte(talkData[pos + 3]);
						}
						pos += 4;
						unit.talkCursor += 4;
					}
					return;
				}
				case 55:
				case 8055: {
					if (skipping) {
						pos += 3;
						unit.talkCursor += 3;
						continue;
					}
					UnitData target = findUnitById((short) AssetCache.unsignedByte(talkData[pos + 2]));
					if (target == null) {
						pos += 3;
						unit.talkCursor += 3;
						return;
					}
					Sprite animation = target.animFrame;
					if (animation == null) {
						pos += 3;
						unit.talkCursor += 3;
						return;
					}
					if (op < 8000) {
						AssetCache.writeShort((short) 8055, talkData, pos);
						return;
					}
					ScriptRunner.execute(animation);
					Sprite current = target.animFrame;
					int state = current.flags;
					if ((state & 1) != 0) {
						current.flags = state & AssetCache.invert(1);
						AssetCache.writeShort((short) 55, talkData, pos);
						pos += 3;
						unit.talkCursor += 3;
					}
					return;
				}
				case 56: {
					if (skipping) {
						pos += 13;
						unit.talkCursor += 13;
						continue;
					}
					Effect emitter = new Effect();
					(emitter.sprite = new Sprite()).index = AssetCache.unsignedByte(talkData[pos + 2]);
					emitter.sprite.sub = AssetCache.unsignedByte(talkData[pos + 3]);
					emitter.x = AssetCache.readShort(pos + 4, talkData) * 150 / 100;
					emitter.y = AssetCache.readShort(pos + 6, talkData) * 150 / 100;
					// Speeds are stored in eighths: the byte is shifted by 3 and then scaled by
					// 150/100.
					emitter.velocityX = (talkData[pos + 8] << 3) * 150 / 100;
					emitter.velocityY = (talkData[pos + 9] << 3) * 150 / 100;
					emitter.flags = AssetCache.readShort(pos + 10, talkData);
					emitter.hideTimer = 0;
					byte emitterFlag = talkData[pos + 12];
					addEffect(emitter);
					pos += 13;
					unit.talkCursor += 13;
					return;
				}
				case 57:
				case 8057:
					if (skipping) {
						pos += 4;
						unit.talkCursor += 4;
						continue;
					}
					if (op < 8000) {
						AssetCache.writeShort((short) 8057, talkData, pos);
						return;
					}
					if (isPlayerAt(AssetCache.unsignedByte(talkData[pos + 2]), AssetCache.unsignedByte(talkData[pos + 3]))) {
						AssetCache.writeShort((short) 57, talkData, pos);
						pos += 4;
						unit.talkCursor += 4;
					}
					return;
				case 58:
					if (skipping) {
						pos += 7;
						unit.talkCursor += 7;
						continue;
					}
					pos += 7;
					unit.talkCursor += 7;
					continue;
				case 59:
				case 8059: {
					if (skipping) {
						pos += 2;
						unit.talkCursor += 2;
						continue;
					}
					if (op < 8000) {
						AssetCache.writeShort((short) 8059, talkData, pos);
						return;
					}
					GameState fade = player;
					int fadeState = fade.fadeState;
					if (fadeState == 0) {
						mainState = 250;
						fade.fadeState = 5;
						return;
					}
					// The fade value climbs by 3 below 27, by 2 below 35, then by 1. Some other
					// code must set fadeState to 10 for this op to finish.
					if (fadeState == 5) {
						ResourceManager.getImage(player.fadeLevel + 2048 + 35);
						GameState current = player;
						int level = current.fadeLevel;
						if (level < 27) {
							level += 3;
							current.fadeLevel = level;
							return;
						}
						if (level < 35) {
							level += 2;
							current.fadeLevel = level;
							return;
						}
						level++;
						current.fadeLevel = level;
						return;
					}
					if (fadeState == 10) {
						AssetCache.writeShort((short) 59, talkData, pos);
						pos += 2;
						unit.talkCursor += 2;
					}
					return;
				}
				case 60: {
					if (skipping) {
						pos += 5;
						unit.talkCursor += 5;
						continue;
					}
					UnitData target = findUnitById((short) AssetCache.unsignedByte(talkData[pos + 2]));
					if (target != null) {
						byte column = talkData[pos + 3];
						int width = this.cellWidth;
						target.targetX = width / 2 + column * width;
						byte row = talkData[pos + 4];
						int height = this.cellHeight;
						target.targetY = height / 2 + row * height;
					}
					pos += 5;
					unit.talkCursor += 5;
					continue;
				}
				case 61: {
					if (skipping) {
						pos += 6;
						unit.talkCursor += 6;
						continue;
					}
					UnitData target = findUnitById((short) AssetCache.unsignedByte(talkData[pos + 2]));
					if (target != null) {
						target.targetX = -1;
						target.targetY = -1;
						target.speedX = talkData[pos + 3] * 150 / 100;
						target.speedY = talkData[pos + 4] * 150 / 100;
						target.moveSteps = talkData[pos + 5];
						target.flags |= 0x80000;
					}
					pos += 6;
					unit.talkCursor += 6;
					continue;
				}
				case 62: {
					if (skipping) {
						pos += 6;
						unit.talkCursor += 6;
						continue;
					}
					UnitData target = findUnitById((short) AssetCache.unsignedByte(talkData[pos + 2]));
					if (target != null) {
						int step = talkData[pos + 5] * 150 / 100;
						int column = AssetCache.unsignedByte(talkData[pos + 3]);
						int width = this.cellWidth;
						// The target is stored truncated to a short and points at the centre of
						// the tile. For example, with cellWidth 16 and column 3, it is 8 + 48 =
						// 56.
						short targetX = (short) (target.targetX = (short) (width / 2 + column * width));
						int row = AssetCache.unsignedByte(talkData[pos + 4]);
						int height = this.cellHeight;
						short targetY = (short) (target.targetY = (short) (height / 2 + row * height));
						// step is the scaled speed byte. A byte value of 0 makes step 0 and the
						// division throws. The step count is the larger of the two axes, plus one.
						int stepsX = Math.abs((targetX - target.posX) / step);
						int stepsY = Math.abs((targetY - target.posY) / step);
						target.moveSteps = stepsX;
						if (stepsY > stepsX) {
							target.moveSteps = stepsY;
						}
						target.moveSteps++;
						target.speedX = 0;
						target.speedY = 0;
						target.flags |= 0x80000000;
					}
					pos += 6;
					unit.talkCursor += 6;
					continue;
				}
				case 63: {
					UnitData target = findUnitById((short) AssetCache.unsignedByte(talkData[pos + 2]));
					if (target != null) {
						target.flags |= 0x4000;
						inputEnabled = false;
					}
					showMenu(8);
					pos += 3;
					unit.talkCursor += 3;
					continue;
				}
				case 64: {
					UnitData target = findUnitById((short) AssetCache.unsignedByte(talkData[pos + 2]));
					if (target != null) {
						target.flags &= AssetCache.invert(16384);
						inputEnabled = true;
					}
					pos += 3;
					unit.talkCursor += 3;
					continue;
				}
				case 65:
				case 8065:
					if (skipping) {
						pos += 2;
						unit.talkCursor += 2;
						continue;
					}
					if (op < 8000) {
						AssetCache.writeShort((short) 8065, talkData, pos);
						return;
					}
					// advance every unit that is on a scripted move; the op ends once a unit arrives
					for (int k = spriteCount - 1; k >= 0; k--) {
						UnitData mover = sprites[k];
						int flags = mover.flags;
						if ((flags & 0x80000000) != 0 || (mover.extraFlags & 0x10000000) != 0) {
							int steps = mover.moveSteps - 1;
							mover.moveSteps = steps;
							if (steps > 0) {
								if ((mover.extraFlags & 0x10000000) != 0) {
									int velocityX = mover.speedX += mover.accelX;
									int velocityY = mover.speedY += mover.accelY;
									// Velocities in this branch are in eighths of a pixel, so the
									// shift by 3 turns them into whole pixels. For example, 24
									// moves 3 pixels.
									mover.posX += velocityX >> 3;
									mover.posY += velocityY >> 3;
								} else {
									int targetX = mover.targetX;
									if (targetX >= 0) {
										int targetY = mover.targetY;
										if (targetY >= 0) {
											// The velocity is the remaining distance spread over
											// the remaining steps, scaled by 150/100 and truncated
											// to a byte. For example, 40 pixels over 4 steps gives
											// 10, then 15.
											mover.speedX = (byte) ((targetX - mover.posX) * 1000 / steps / 1000 * 150 / 100);
											mover.speedY = (byte) ((targetY - mover.posY) * 1000 / steps / 1000 * 150 / 100);
										}
									}
									int velocityX = mover.speedX;
									if (velocityX < 0) {
										mover.facing = 0;
									} else {
										mover.facing = 1;
									}
									moveEntityWithCollision(mover, velocityX, mover.speedY);
									mover.flags |= 0x80000000;
									mover.animFrame.sub = (mover.facing & 1) + 2;
									if ((mover.statusFlags & 0x10) != 0) {
										playStepSound(mover.stepSound);
									}
								}
								ScriptRunner.execute(mover.animFrame);
							} else {
								// On the last step the unit snaps exactly to the target, so
								// rounding in the per-step velocity never leaves it short. For a
								// unit moved by opcode 61, this writes -1 into both coordinates.
								mover.posX = mover.targetX;
								mover.posY = mover.targetY;
								mover.flags = flags & AssetCache.invert(Integer.MIN_VALUE);
								mover.extraFlags &= AssetCache.invert(268435456);
								AssetCache.writeShort((short) 65, talkData, pos);
								pos += 2;
								unit.talkCursor += 2;
							}
						}
					}
					return;
				case 66: {
					UnitData target = findUnitById((short) AssetCache.unsignedByte(talkData[pos + 2]));
					if (target != null) {
						target.flags &= AssetCache.invert(32768);
					}
					pos += 3;
					unit.talkCursor += 3;
					continue;
				}
				case 67: {
					UnitData target = findUnitById((short) AssetCache.unsignedByte(talkData[pos + 2]));
					if (target != null) {
						target.flags |= 0x8000;
					}
					pos += 3;
					unit.talkCursor += 3;
					continue;
				}
				case 68: {
					UnitData target = findUnitById((short) AssetCache.unsignedByte(talkData[pos + 2]));
					if (target != null) {
						Sprite animation = target.animFrame;
						animation.sub = animation.sub / 2 * 2 + (target.facing & 1);
						ScriptRunner.execute(animation);
					}
					pos += 4;
					unit.talkCursor += 4;
					continue;
				}
				case 69: {
					if (skipping) {
						pos += 6;
						unit.talkCursor += 6;
						continue;
					}
					UnitData target = findUnitById((short) AssetCache.unsignedByte(talkData[pos + 2]));
					if (target != null) {
						int step = talkData[pos + 5] * 150 / 100;
						int column = AssetCache.unsignedByte(talkData[pos + 3]);
						int width = this.cellWidth;
						int targetX = width / 2 + column * width;
						target.targetX = targetX;
						int row = AssetCache.unsignedByte(talkData[pos + 4]);
						int height = this.cellHeight;
						int targetY = target.targetY = height / 2 + row * height;
						int startX = target.posX;
						target.baseY = target.posY;
						// The number of steps comes from the horizontal distance only, plus one so
						// it is never zero. half is steps/2, which is 0 when steps is 1, so that
						// case would divide by zero.
						int stepsX = Math.abs((targetX - startX) / step);
						int stepY = (targetY - target.posY) / step;
						int steps = stepsX + 1;
						target.moveSteps = steps;
						target.speedX = (targetX - target.posX) / steps << 3;
						// This starts an upward arc of -120 eighths per step, with extra lift when
						// the target is higher. accelY is chosen so the arc turns over near half
						// the steps.
						target.speedY = -120;
						if (stepY < 0) {
							target.speedY = (stepY << 3) - 120;
						}
						target.accelX = 0;
						int half = steps / 2;
						target.accelY = (short) (120 / half + (stepY / half << 3));
						target.extraFlags |= 0x10000000;
					}
					pos += 6;
					unit.talkCursor += 6;
					continue;
				}
				case 70: {
					if (skipping) {
						pos += 4;
						unit.talkCursor += 4;
						continue;
					}
					UnitData target = findUnitById((short) AssetCache.unsignedByte(talkData[pos + 2]));
					if (target != null) {
						int index = pos + 3;
						if (talkData[index] == 0) {
							target.statusFlags &= AssetCache.invert(983040);
						} else {
							target.statusFlags = target.statusFlags & AssetCache.invert(983040)
									| talkData[index] << 16 & 0xf0000;
						}
					}
					pos += 4;
					unit.talkCursor += 4;
					continue;
				}
				case 71:
					setScrollLimits(talkData[pos + 2], talkData[pos + 3]);
					pos += 4;
					unit.talkCursor += 4;
					continue;
				case 72:
					placeMarker(null, talkData[pos + 2], talkData[pos + 3]);
					pos += 4;
					unit.talkCursor += 4;
					continue;
				case 75: {
					int x = AssetCache.unsignedByte(talkData[pos + 2]) * backLayer.halfTileW;
					int row = AssetCache.unsignedByte(talkData[pos + 3]);
					TileMap layer = backLayer;
					scrollTo(x, row * layer.halfTileW, layer.layer);
					pos += 4;
					unit.talkCursor += 4;
					continue;
				}
				case 76:
					setViewOffset(talkData[pos + 2], talkData[pos + 3]);
					pos += 4;
					unit.talkCursor += 4;
					continue;
				case 81:
					player.killTarget = AssetCache.unsignedByte(talkData[pos + 2]);
					player.killTargetTalkId = AssetCache.unsignedByte(talkData[pos + 3]);
					pos += 4;
					unit.talkCursor += 4;
					continue;
				case 82:
					retreatDelay = AssetCache.readShort(pos + 2, talkData);
					pos += 4;
					unit.talkCursor += 4;
					continue;
				case 83:
					player.scrollTarget = AssetCache.readShort(pos + 2, talkData);
					player.scrollSpeed = AssetCache.unsignedByte(talkData[pos + 4]);
					pos += 5;
					unit.talkCursor += 5;
					continue;
				case 84:
					player.anchorX = AssetCache.unsignedByte(talkData[pos + 2]);
					player.anchorY = AssetCache.unsignedByte(talkData[pos + 3]);
					pos += 4;
					unit.talkCursor += 4;
					continue;
				case 91: { // fill a horizontal run of tiles
					short startX = AssetCache.readShort(pos + 2, talkData);
					short y = AssetCache.readShort(pos + 3, talkData);
					short length = AssetCache.readShort(pos + 4, talkData);
					// The tile arguments at offsets 2, 3 and 4 are read as overlapping shorts, so
					// y and length share bytes with their neighbours.
					for (int x = startX; x < startX + length; x++) {
						camera.setCellAttr(x, y, talkData[pos + 5]);
					}
					pos += 6;
					unit.talkCursor += 6;
					continue;
				}
				case 92: { // fill a vertical run of tiles
					short x = AssetCache.readShort(pos + 2, talkData);
					short startY = AssetCache.readShort(pos + 3, talkData);
					short length = AssetCache.readShort(pos + 4, talkData);
					for (int y = startY; y < startY + length; y++) {
						camera.setCellAttr(x, y, talkData[pos + 5]);
					}
					pos += 6;
					unit.talkCursor += 6;
					continue;
				}
				case 95:
				case 8095: {
					// The first visit (95) only loads the shift region and rewrites itself to
					// 8095, then continues straight into the first shift step in the same frame.
					if (op > 8000) {
						GameState shift = player;
						// shiftSteps counts down. A stored value of n gives n+1 shifted frames,
						// since the test is ">= 0" after the decrement. It is zeroed on exit.
						if (--shift.shiftSteps >= 0) {
							int left = shift.shiftX;
							int top = shift.shiftY;
							int right = shift.shiftWidth + left;
							int bottom = shift.shiftHeight + top;
							for (int k = spriteCount; k > 0; k--) {
								UnitData other = sprites[spriteCount - k];
								int flags = other.flags;
								// Units with any bit of 0xa000 set are skipped, and so are units
								// whose low flags 0x5f are all clear.
								if ((0xa000 & flags) == 0 && (flags & 0x5f) != 0) {
									int x = other.posX;
									if (x >= left) {
										int y = other.posY;
										if (y >= top && x <= right && y <= bottom) {
											GameState current = player;
											other.posX = x + current.shiftDx;
											other.posY = y + current.shiftDy;
										}
									}
								}
							}
							GameState current = player;
							current.shiftX += current.shiftDx;
							current.shiftY += current.shiftDy;
							return;
						}
						shift.shiftSteps = 0;
						AssetCache.writeShort((short) 95, talkData, pos);
						// This opcode is 9 bytes long: the opcode plus seven single-byte
						// arguments, reading offsets 2 through 8.
						pos += 9;
						unit.talkCursor += 9;
						return;
					}
					player.shiftX = AssetCache.unsignedByte(talkData[pos + 2]) * this.cellWidth;
					player.shiftY = AssetCache.unsignedByte(talkData[pos + 3]) * this.cellHeight;
					player.shiftWidth = AssetCache.unsignedByte(talkData[pos + 4]) * this.cellWidth;
					player.shiftHeight = AssetCache.unsignedByte(talkData[pos + 5]) * this.cellHeight;
					GameState shift = player;
					shift.shiftDx = talkData[pos + 6] * 150 / 100;
					shift.shiftDy = talkData[pos + 7] * 150 / 100;
					shift.shiftSteps = talkData[pos + 8];
					AssetCache.writeShort((short) 8095, talkData, pos);
					continue;
				}
				case 111: {
					int index = createSpriteRecord(unit, AssetCache.unsignedByte(talkData[pos + 2]), unit.posX, unit.posY);
					UnitData spawned = sprites[index];
					int velocityX = randomBelow(5);
					spawned.speedX = velocityX;
					if (velocityX == 0) {
						velocityX++;
						spawned.speedX = velocityX;
					}
					// The random sign is never zero, is doubled, then clamped to ±8 horizontally
					// and ±6 vertically.
					int doubledX = spawned.speedX * 2;
					spawned.speedX = doubledX;
					if (doubledX < 0) {
						if (doubledX < -8) {
							spawned.speedX = -8;
						}
					} else if (doubledX > 8) {
						spawned.speedX = 8;
					}
					int velocityY = randomBelow(5);
					spawned.speedY = velocityY;
					if (velocityY == 0) {
						velocityY++;
						spawned.speedY = velocityY;
					}
					int doubledY = spawned.speedY * 2;
					spawned.speedY = doubledY;
					if (doubledY < 0) {
						if (doubledY < -6) {
							spawned.speedY = -6;
						}
					} else if (doubledY > 6) {
						spawned.speedY = 6;
					}
					// Spawned units move for 5 to 9 steps, given that randomBelowUnsigned(5) returns
					// 0 to 4. Opcode 112 drains them.
					spawned.moveSteps = randomBelowUnsigned(5) + 5;
					spawned.flags |= 0x80000000;
					pos += 3;
					unit.talkCursor += 3;
					continue;
				}
				case 112: {
					int moving = 0;
					for (int k = spriteCount - 1; k >= 0; k--) {
						UnitData mover = sprites[k];
						int flags = mover.flags;
						// Bit 31 marks a unit on a scripted move. The op waits until no unit still
						// has steps left.
						if ((flags & 0x80000000) != 0) {
							if (--mover.moveSteps > 0) {
								moving++;
								moveEntityWithCollision(mover, mover.speedX, mover.speedY);
							} else {
								mover.flags = flags & AssetCache.invert(Integer.MIN_VALUE);
							}
						}
					}
					if (moving == 0) {
						pos += 2;
						unit.talkCursor += 2;
					}
					return;
				}
				case 120: {
					UnitData target = findUnitById((short) AssetCache.unsignedByte(talkData[pos + 2]));
					if (target != null) {
						if (talkData[pos + 3] == 0) {
							target.statusFlags &= ~0x200;
						} else {
							target.statusFlags |= 0x200;
						}
					}
					pos += 4;
					unit.talkCursor += 4;
					continue;
				}
				case 121: {
					UnitData target = findUnitById((short) AssetCache.unsignedByte(talkData[pos + 2]));
					if (target != null) {
						if (talkData[pos + 3] == 0) {
							target.extraFlags &= ~1;
						} else {
							target.extraFlags |= 1;
						}
					}
					pos += 4;
					unit.talkCursor += 4;
					continue;
				}
				case 130:
					if (talkData[pos + 2] == 0) {
						showMenu(8);
						if ((unit.extraFlags & 0x20000) != 0) {
							inputState.reset();
						}
					} else {
						showMenu(1);
					}
					pos += 3;
					unit.talkCursor += 3;
					continue;
				case 131: {
					player.focusUnit = null;
					int index = pos + 2;
					if (talkData[index] != 0) {
						for (int k = 0; k < spriteCount; k++) {
							UnitData candidate = sprites[k];
							if ((candidate.extraFlags & 2) != 0) {
								player.focusUnit = candidate;
								break;
							}
						}
						player.focusMode = talkData[index];
					}
					pos += 3;
					unit.talkCursor += 3;
					continue;
				}
				case 132:
					if (talkData[pos + 2] == 0) {
						player.activeUnit.extraFlags &= ~0x20;
					} else {
						player.activeUnit.extraFlags |= 0x20;
					}
					pos += 3;
					unit.talkCursor += 3;
					continue;
				case 135:
					player.activeUnit.extraFlags |= 0x20000;
					freezePlayer();
					pos += 2;
					unit.talkCursor += 2;
					continue;
				case 140:
				case 8140: {
					// Each waiting frame adds speedY to the stored speedX and moves posY down by
					// speedY. The op ends once speedX is no longer positive.
					if (op > 8000) {
						// There is no null check on the waiting path, unlike the first visit. The
						// unit must still exist while 8140 is pending.
						UnitData target = findUnitById((short) AssetCache.unsignedByte(talkData[pos + 2]));
						Sprite animation = target.animFrame;
						ScriptRunner.runScript(animation, target);
						int velocityX = target.speedX;
						if (velocityX > 0) {
							int velocityY = target.speedY;
							// With the start values 200, -16 and no further change, speedX falls
							// by 16 per frame, so rising is set once it drops below 160.
							int sum = target.speedX = velocityX + velocityY;
							target.posY += velocityY;
							if (sum < 160) {
								target.rising = 1;
							}
							return;
						}
						target.rising = 0;
						AssetCache.writeShort((short) 140, talkData, pos);
						pos += 3;
						unit.talkCursor += 3;
						return;
					}
					UnitData target = findUnitById((short) AssetCache.unsignedByte(talkData[pos + 2]));
					if (target == null) {
						pos += 3;
						unit.talkCursor += 3;
						return;
					}
					Sprite animation = target.animFrame;
					animation.sub = (1 & target.facing) + 20;
					ScriptRunner.runScript(animation, target);
					spawnPresetEffect(target, 91, 0, 12, target.posX, target.posY);
					target.extraFlags |= 0x10000000;
					target.baseY = target.posY;
					target.speedX = 200;
					target.speedY = -16;
					target.accelY = 2;
					AssetCache.writeShort((short) 8140, talkData, pos);
					continue;
				}
				case 32767: // end of script
					// Resetting the offset restarts the script from talkOffset the next time it
					// runs. The player's control and camera target are returned to it.
					unit.talkCursor = 0;
					unit.flags &= AssetCache.invert(268435456);
					player.activeUnit.flags &= AssetCache.invert(268435456);
					setTarget(player.activeUnit, 1);
					showMenu(1);
					if (player.mapType == 0) {
						camera.restoreViewBounds();
					}
					releaseObjectById(unit.id);
					return;
				default:
					// Unknown opcodes skip only their 2-byte header. If an opcode has arguments,
					// the following bytes are then read as opcodes.
					pos += 2;
					unit.talkCursor += 2;
					return;
			}
		}
	}

	/**
	 * Script ops 31 and 33, before the result screen (state 200): clears the run state that the
	 * stage script set up (weather, reversed scroll, skip mode, the op-32 wait and the op-59 fade).
	 */
	public final void resetStage() {
		weatherFlags = 0;
		reverseScroll = false;
		skipping = false;
		waitState = 0;
		player.fadeState = 0;
	}

	/**
	 * Script op 33 (game completed): the stage that the end-of-stage transition loads next, the
	 * same as op 31 sets it through currentStage.
	 */
	public final void selectStage(int stage) {
		currentStage = stage;
	}

	/**
	 * True when the hero stands on map cell (cellX, cellY), in the same cellWidth x cellHeight
	 * cells the script ops use for positions.
	 */
	public final boolean isPlayerAt(int cellX, int cellY) {
		UnitData hero = player.activeUnit;
		return hero.posX / cellWidth == cellX && hero.posY / cellHeight == cellY;
	}

	/**
	 * Holds the hero while a script runs: flags 0x10000000 stops its update (updateUnitState)
	 * until the script's end (op 32767) clears it again.
	 */
	public final void stopPlayer() {
		player.activeUnit.flags |= 0x10000000;
	}

	/**
	 * Script op 135, after it set extraFlags 0x20000: holds the hero like stopPlayer and drops the keys
	 * that are held, as op 130 does for such a unit.
	 */
	public final void freezePlayer() {
		stopPlayer();
		inputState.reset();
	}

	/**
	 * Script op 71: limits the camera to the columns left..right (unsigned cells); the script's
	 * end puts back the previous bounds (camera.restoreViewBounds).
	 */
	public final void setScrollLimits(byte left, byte right) {
		clampScroll(AssetCache.unsignedByte(left) * cellWidth, AssetCache.unsignedByte(right) * cellWidth,
				camera.pixelHeight);
	}

	/**
	 * Script op 76: shifts the screen origin of the play layer by (x, y) pixels, scaled by 150/100
	 * like the other pixel arguments of the script.
	 */
	public final void setViewOffset(byte x, byte y) {
		camera.setViewport(SpriteRenderer.offsetX + x * 150 / 100, SpriteRenderer.offsetY + y * 150 / 100);
	}

	/**
	 * Script op 75: moves the camera straight to (x, y), with speed as the step of any later move
	 * (moveCameraTo, task type 0).
	 */
	public final void scrollTo(int x, int y, int speed) {
		moveCameraTo(x, y, speed, 0);
	}

	/**
	 * Script op 72: sets the scroll marker (type, param) of the 24-pixel camera column under the
	 * sprite, or under the hero when sprite is null; updateUnitState reads these markers as
	 * spawnUnit's 0x20 records set them.
	 */
	public final void placeMarker(Sprite sprite, byte type, byte param) {
		int column = (sprite == null ? player.activeUnit.posX : sprite.posX) / 24;
		camera.markerTypes[column] = type;
		camera.markerParams[column] = param;
	}

    /**
     * Scales the given points by 150% around the anchor as new targets and
     * starts a mover from each current point to its target.
     */
    public final void moveChainTo(int count, int[][] points) {
        chainLength = 0;
        headMode = 0;
        // Targets are packed from index 0, so chainTargets and chainMovers need at least count entries.
        // A count of 0 leaves chainLength at 0 and starts no movers.
        for (int i = 0; i < count; i++) {
            // Integer division runs after the multiply, so odd coordinates round toward zero. For
            // example, 7 becomes 10 and -7 becomes -10.
            chainTargets[chainLength][0] = points[i][0] * 150 / 100 + anchorX;
            chainTargets[chainLength][1] = points[i][1] * 150 / 100 + anchorY;
            chainLength++;
        }
        for (int i = 0; i < chainLength; i++) {
            // Each mover starts from the current point C, so the shape glides from wherever it is
            // now toward the new targets.
            chainMovers[i] = new LineMover();
            chainMovers[i].configure(chainPoints[i][0], chainPoints[i][1],
                           chainTargets[i][0], chainTargets[i][1], 1, 2);
        }
    }

    /**
     * Counters and tables are cleared before assets and the stage are loaded. The equipment slots
     * are then filled in order from index 0.
     */
    public final void setUpNewGame() {
        player.gold = 0;
        player.flagM0 = 0;
        player.countN0 = 0;
        player.countO0 = 0;
        player.countS = 0;
        player.keyStates[3] = 0;
        player.keyStates[2] = 0;
        player.keyStates[1] = 0;
        player.keyStates[0] = 0;
        player.countC = 0;

        loadAssets();
        clearActiveUnits();
        clearEffects();
        clearActors();
        releaseTalkingUnits();

        player.countL1 = -1;
        player.tableH = -1;
        startLevel(1);

        player.recordCount = 0;

        // Load equipped weapon (index 0)
        int weaponId = GameData.settings[10];
        // recordCount acts as the next free slot in records. Each equipped id above 0 takes the next
        // slot, so the slots stay packed even when some are empty.
        if (weaponId > 0) {
            int slot = player.recordCount;
            player.records[slot][0] = weaponId;
            player.records[slot][1] = 0x100000 | 1;
            applyItemEffect(weaponId);
            player.weaponRecord = player.recordCount;
            player.weaponId = weaponId;
            player.recordCount += 1;
        }

        // Load equipped shield (index 1)
        int firstShieldId = GameData.settings[11];
        if (firstShieldId > 0) {
            int slot = player.recordCount;
            player.records[slot][0] = firstShieldId;
            player.records[slot][1] = 0x1000008;
            applyItemEffect(firstShieldId);
            player.shieldRecords[0] = player.recordCount;
            player.shieldIds[0] = firstShieldId;
            player.recordCount += 1;
        }

        // Load equipped shield (index 2)
        int secondShieldId = GameData.settings[12];
        if (secondShieldId > 0) {
            int slot = player.recordCount;
            player.records[slot][0] = secondShieldId;
            player.records[slot][1] = 0x1000008;
            applyItemEffect(secondShieldId);
            player.shieldRecords[1] = player.recordCount;
            player.shieldIds[1] = secondShieldId;
            player.recordCount += 1;
        }

        // Load equipped armor (settings[13])
        int armorId = GameData.settings[13];
        if (armorId > 0) {
            int slot = player.recordCount;
            player.records[slot][0] = armorId;
            // This slot's second value is ORed into whatever records already holds, unlike the
            // other slots, which assign it. Unlike weapon and shields, armor and the item at
            // settings[14] do not call applyItemEffect.
            player.records[slot][1] |= 0x200000 | 2;
            player.accessoryRecords[0] = player.recordCount;
            player.accessoryIds[0] = armorId;
            player.recordCount += 1;
        }

        // Load equipped item (settings[14])
        int hatId = GameData.settings[14];
        if (hatId > 0) {
            int slot = player.recordCount;
            player.records[slot][0] = hatId;
            player.records[slot][1] = 0x200000 | 2;
            player.accessoryRecords[1] = player.recordCount;
            player.accessoryIds[1] = hatId;
            player.recordCount += 1;
        }

        player.countB = 0;
    }

    /**
     * Stores the settings record ("cfg"): flag, language and finish state.
     */
    public final void saveConfig() {
        // The record is written in place into configBytes. Byte 0 is the flag (1 or 0), byte 1 the
        // language id, and byte 2 the finish state, so the array must be at least 3 bytes long.
        AssetCache.openSaveFile("cfg");
        if (soundEnabled)
            configBytes[0] = 1;
        else
            configBytes[0] = 0;

        // The cast keeps only the low 8 bits of languageId.
        configBytes[1] = (byte) LanguageSelector.languageId;
        configBytes[2] = mode;
        AssetCache.writeSaveFile(configBytes.length, configBytes);
    }

    public final void updateChainUnit() {
        // Nothing runs, and neither the unit nor the sprites are updated, while the effect is
        // inactive. Phases not listed only reposition the unit.
        if (!chainActive)
            return;
        // keyFrameOrder maps the rotation step to a key-frame index. Every value must be a valid
        // index into keyFrames.
        keyFrameIndex = keyFrameOrder[keyFrameStep];
        keyFramePoints = keyFrames[keyFrameIndex].length;

        if (chainPhase == 0) {
            {
                // place the shape points of the current key frame
                chainLength = 0;
                headMode = 0;
                for (int i = 0; i < keyFramePoints; i++) {
                    // Rest (A) and current (C) positions both take the key-frame point scaled by
                    // 150/100 and offset by the anchor, so the shape is at rest while phase 0
                    // runs. For example, a point at (10, -4) with anchor (100, 200) lands at (115,
                    // 194).
                    chainRest[chainLength][0] = chainPoints[chainLength][0] = keyFrames[keyFrameIndex][i][0] * 150 / 100 + anchorX;
                    chainRest[chainLength][1] = chainPoints[chainLength][1] = keyFrames[keyFrameIndex][i][1] * 150 / 100 + anchorY;
                    chainLength++;
                }
            }
            // Advance to the next key frame every 3 frames
            if ( ( tickCount % 3 ) == 0 ) {
                keyFrameStep++;
                if (keyFrameStep >= keyFrameOrder.length) {
                    keyFrameStep = 0;  // loop
                }
            }
        } else if (chainPhase == 1) {
            // phaseTimer is decremented before the test, so a value of n waits n calls. A value
            // already at or below 0 fires at once.
            if (--phaseTimer <= 0) {
                chainHeadSprite.index = 152;
                chainHeadSprite.sub = 5;
                int targetX = player.activeUnit.posX;
                int targetY = player.activeUnit.posY - 30;
                LineMover startupMover = new LineMover();
                // This builds a line from the last shape point to 127 below a point 30 above the
                // player. Successive steps along the line fill the target slots from the last
                // index downward.
                startupMover.configure(chainPoints[chainLength - 1][0], chainPoints[chainLength - 1][1],
                               targetX, targetY + 127, chainLength, 4);
                int slot = chainLength - 1;
                while (true) {
                    chainTargets[slot][0] = startupMover.posX;
                    chainTargets[slot][1] = startupMover.posY;
                    // If the mover reaches its end first, the lower slots keep their previous
                    // targets.
                    if (startupMover.advance())
                        break;
                    // The first pass only decrements without testing, so the last slot keeps the
                    // line start. Later passes stop at index 0, which is then pinned to the end of
                    // the line.
                    if (slot == chainLength - 1)
                        slot--;
                    else if (--slot <= 0) {
                        chainTargets[slot][0] = targetX;
                        chainTargets[slot][1] = targetY + 127;
                        break;
                    }
                }
                for (int i = 0; i < chainLength; i++) {
                    chainMovers[i] = new LineMover();
                    chainMovers[i].configure(chainPoints[i][0], chainPoints[i][1],
                                   chainTargets[i][0], chainTargets[i][1], 2, 2);
                }
                headMode = 1;
                chainPhase = 2;
            }
        } else if (chainPhase == 2) {
            if (allTriggersReady()) {
                headMode = 2;
                chainPhase = 30;
                phaseTimer = 78;
                // Bit 4 of the player's statusFlags blocks the hit check. If it is set, phase 30 runs
                // with phaseTimer 78.
                if ((player.activeUnit.statusFlags & 4) == 0) {
                    int unitX = chainUnit.posX, unitY = chainUnit.posY;
                    // The player must both overlap the unit's vertical band and intersect its
                    // rectangle. Both tests use offsets relative to the unit's position (posX,
                    // posY).
                    if (overlapsRow(chainUnit.rowTop + unitY, unitY + chainUnit.rowBottom,
                            player.activeUnit)
                            && intersectsView(chainUnit.bodyLeft + unitX, unitY + chainUnit.bodyTop,
                                chainUnit.bodyRight + unitX,
                                unitY + chainUnit.bodyBottom, player.activeUnit)) {
                        chainPhase = 40;
                        // aggression is 4 or 5, depending on bit 0 of facing.
                        int aggression = 4 + (player.activeUnit.facing & 0x01);
                        player.activeUnit.delayT0 = 0;
                        player.activeUnit.countM0 = 0;
                        player.activeUnit.delayU0 = 0;
                        player.activeUnit.extraFlags |= (1 << 18);
                        player.activeUnit.animFrame.sub = aggression;
                    }
                }
            }
        } else if (chainPhase == 5 || chainPhase == 6) {

        } else if (chainPhase == 8) {
            chainBaseSprite.index = 152;
            chainBaseSprite.sub = 0;
            chainUnit.statusFlags |= 4;
            int[][] path = frameSets[0];
            moveChainTo(path.length, path);
            headMode = 2;
            chainPhase = 9;
            phaseTimer = 2;
            spawnTicks = 10;
        } else if (chainPhase == 9) {
            // headMode switches to 1 only after phaseTimer drops below 0. With phaseTimer set to
            // 2, that is the third call.
            if (--phaseTimer < 0) {
                headMode = 1;
            }
            if (allTriggersReady()) {
                // spawnTicks starts at 10 in phase 8, so the first ready frame spawns at once.
                // After that, each spawn needs 11 more ready calls.
                if (++spawnTicks > 10) {
                    spawnTicks = 0;
                    final UnitData caster = chainUnit;
                    int spellType = caster.skillPowers[caster.skillIndex] + caster.attack;
                    spawnPresetEffect(null, 151, 0, 14,
                            headX, headY - 20);
                    // This relies on spawnPresetEffect having appended the new effect as the last slot
                    // in the pool.
                    effects[effectCount - 1].subType = (byte) (spellType);
                    // Each spawn uses one from spawnsLeft. When it reaches 0 or below, phase 30
                    // starts the return to rest.
                    spawnsLeft--;
                    if (spawnsLeft <= 0) {
                        phaseTimer = 10;
                        chainPhase = 30;
                    }
                }
            }
        } else if (chainPhase == 10) {
            chainUnit.statusFlags |= 4;
            int[][] path = frameSets[0];
            moveChainTo(path.length, path);
            headMode = 2;
            chainPhase = 11;
            phaseTimer = 2;
            chainBaseSprite.index = 152;
            chainBaseSprite.sub = 0;
        } else if (chainPhase == 11) {
            if (--phaseTimer < 0) {
                headMode = 1;
            }
            if (allTriggersReady()) {
                chainPhase = 12;
                phaseTimer = 5;
            }
        } else if (chainPhase == 12) {
            if (--phaseTimer < 0) {
                int[][] path = altFrameSets[0];
                int pointCount = path.length;
                chainLength = 0;
                headMode = 0;
                for (int i = 0; i < pointCount; i++) {
                    chainTargets[chainLength][0] =
                            path[i][0] * 150 / 100 + anchorX;
                    chainTargets[chainLength][1] =
                            path[i][1] * 150 / 100 + anchorY;
                    chainLength++;
                }
                for (int i = 0; i < chainLength; i++) {
                    chainMovers[i] = new LineMover();
                    chainMovers[i].configure(chainPoints[i][0], chainPoints[i][1],
                                   chainTargets[i][0], chainTargets[i][1], 6, 4);
                }
                headMode = 2;
                chainPhase = 13;
                phaseTimer = 3;
            }
        } else if (chainPhase == 13) {
            if (allTriggersReady()) {
                spawnParticles();
                chainPhase = 14;
                bounceStep = -6;
                // bounceFloor records the first point's current height as the floor for the bounce
                // in phase 14.
                bounceFloor = chainPoints[0][1];
            }
        } else if (chainPhase == 14) {
            // Move the points vertically with a growing step; bounce at the start height
            for (int i = 0; i < 18; i++) chainPoints[i][1] += bounceStep;
            bounceStep++;
            if (chainPoints[0][1] > bounceFloor) {
                chainPoints[0][1] = bounceFloor;
                // On hitting the floor, the step reverses and keeps a third of its size. For
                // example, a step of 12 becomes -4, then -4 becomes 1.
                bounceStep = -(bounceStep / 3);

                // The bounce ends once the rebound step is weaker than -2. At that point the
                // points head for the alternate shape.
                if (bounceStep > -2) {
                    chainPhase = 20;
                    int[][] path = altFrameSets[0];
                    moveChainTo(path.length, path);
                    headMode = 2;
                }
                spawnParticles();
            }
            // Each inner point becomes the average of its neighbours
            for (int s = 0; s < 1; s++)

                for (int i = 1; i < chainLength - 1; i++) {
                    chainPoints[i][0] = (chainPoints[i - 1][0] + chainPoints[i + 1][0]) / 2;
                    chainPoints[i][1] = (chainPoints[i - 1][1] + chainPoints[i + 1][1]) / 2;
                }
        } else if (chainPhase == 20) {
            boolean ready = allTriggersReady();
            // spawnParticles runs every fourth frame while waiting.
            boolean batchFrame = (tickCount % 4) == 0;
            if (batchFrame)
                spawnParticles();
            if (ready) {
                if ((chainUnit.flags & 0x800) != 0)
                    addTalk(chainUnit, chainUnit.statC2);
                chainPhase = 21;
            }
        } else if (chainPhase == 21) {

        } else if (chainPhase == 30) {
            // Move the points back to their rest positions
            if (--phaseTimer < 0) {
                headMode = 2;
                chainPhase = 31;
                for (int i = 0; i < chainLength; i++) {
                    chainMovers[i] = new LineMover();
                    chainMovers[i].configure(chainPoints[i][0], chainPoints[i][1],
                                   chainRest[i][0], chainRest[i][1], 5, 4);
                }
            }
        } else if (chainPhase == 31) {
            if (allTriggersReady()) {
                // Clearing bit 4 undoes the flag set in phases 8 and 10, and the shape returns to
                // idle phase 0.
                chainUnit.statusFlags &= ~4;
                chainPhase = 0;
                phaseTimer = 0;
                chainHeadSprite.index = 152;
                chainHeadSprite.sub = 4;
                chainBaseSprite.index = 152;
                chainBaseSprite.sub = 2;
            }
        } else if (chainPhase == 40) {

        } else if (chainPhase == 80) {
            if (--phaseTimer < 0) {
                chainPhase = 3;
            }
        }

        // Place the unit at the first shape point and reset its rects
        headX = chainPoints[0][0];
        headY = chainPoints[0][1] - 127;
        chainUnit.posX = headX;
        chainUnit.posY = headY;
        chainUnit.bodyLeft = -16;
        chainUnit.bodyTop = -16;
        chainUnit.bodyRight = 16;
        chainUnit.bodyBottom = 16;
        chainUnit.rowLeft = -16;
        chainUnit.rowTop = -16;
        chainUnit.rowRight = 16;
        chainUnit.rowBottom = 16;
        ScriptRunner.runScript(chainHeadSprite, null);
        ScriptRunner.runScript(chainBaseSprite, null);
    }


	public final void updateFrame()
	{
		if(!this.initialized)
		{
			return;
		}
		int resumeState = this.exitDialogStep;
		int index = 0;
		// Two-frame resume handshake: state 10 prepares the scene and moves to 20, and on the next
		// frame state 20 resets to state 0 and posts message 1. Splitting it keeps scene
		// preparation and the notification on separate frames.
		if(resumeState != 0)
		{
			if(resumeState != 10)
			{
				if(resumeState == 20)
				{
					setState(0);
					this.uiHandler.sendEmptyMessage(1);
					this.exitDialogStep = 0;
				}
			}
			else
			{
				this.adManager.loadInterstitial();
				this.exitDialogStep = 20;
			}
		}
		// While the title laid out by buildTitleButtons waits at step 20, its bottom-left button 29
		// starts the download list sub-machine (step 100) from its first step.
		if(this.titleMenu && this.overlayStep == 20 && GameRenderer.inputState.justReleased(29))
		{
			this.downloadStep = 0;
			this.overlayStep = 100;
		}
		// Title mode owns the frame. Its switch always returns, so cameras, units, path nodes and
		// mainState are frozen while overlayActive is true.
		if(this.overlayActive)
		{
			switch(this.overlayStep)
			{
				// Slide-in setup: the title starts one screen width to the right with speed 64,
				// and the listed sprite sheets load once here, not every frame.
				case 0:
					this.overlayStep = 1;
					GameRenderer.counters[0] = SpriteRenderer.screenWidth;
					GameRenderer.slideSpeeds[0] = 64;
					GameRenderer.counters[1] = 0;
					GameRenderer.counters[2] = 0;
					ResourceManager.loadImage(129, true);
					ResourceManager.loadImage(130, true);
					ResourceManager.loadImage(131, true);
					ResourceManager.loadImage(132, true);
					ResourceManager.loadImage(134, true);
					ResourceManager.loadImage(135, true);
					ResourceManager.loadImage(137, true);
					ResourceManager.loadImage(165, true);
					ResourceManager.loadImage(166, true);
					ResourceManager.loadImage(167, true);
					break;
				case 1:
					// Accelerating slide: speed grows by 16 per frame, so offsets go 64, 80, 96…
					// For a 480-wide screen the title reaches 0 after 5 frames
					// (64+80+96+112+128=480).
					GameRenderer.counters[0] = GameRenderer.counters[0] - GameRenderer.slideSpeeds[0];
					GameRenderer.slideSpeeds[0] += 16;

					// Clamp before the equality test, because an overshoot would otherwise skip
					// the == 0 check and never leave step 1.
					if(GameRenderer.counters[0] < 0)
					{
						GameRenderer.counters[0] = 0;
					}

					if(GameRenderer.counters[0] == 0)
					{
						this.overlayStep = 2;
						GameRenderer.counters[0] = 0;
						GameRenderer.counters[1] = 1;
						GameRenderer.counters[2] = 0;
					}
					break;
				case 2:
					// Steps 2 and 3 are fixed-length counters: step 2 runs until counters[1]
					// passes 4, step 3 until counters[2] passes 5, then the title waits in step
					// 20.
					if(++GameRenderer.counters[1] > 4)
					{
						this.overlayStep = 3;
						GameRenderer.counters[2] = 1;
					}
					break;
				case 3:
					if(++GameRenderer.counters[2] > 5)
					{
						this.overlayStep = 20;
					}
					break;
				case 60:
					if(updateOptionsScreen())
					{
						// On a restart request, mainState is set to 5 while overlayActive stays on.
						// Step 5 only runs after title mode ends, because the title branch returns
						// first.
						if(this.returnToTitle)
						{
							startScene(1, true);
							GameRenderer.mainState = 5;
						}
						else
						{
							AdManager scene = this.adManager;
							if(scene.ready)
							{
								new BannerShowThread(scene).start();
							}
							this.overlayStep = 20;
							buildPauseButtons();
							this.highlightScale = 1.0F;
						}
						this.titleTimer = 0;
					}
					break;
				case 85:
					updateLoading();
					if(GameRenderer.dataLoaded)
					{
						startScene(8, false);
					}
					break;
				case 20:
				case 90:
					updateOverlayMenu();
					break;
				case 100:
				{
					// Download list sub-machine: step 0 does all network work in one frame, step
					// 10 reports the result, and step 100 finishes by starting scene 8.
					int step = this.downloadStep;
					int finished;
					if(step == 0)
					{
						this.uiHandler.sendEmptyMessage(8);
						NetworkManager.downloadStatus = 0;
						byte[] buffer = new byte[1024];
						ByteArrayOutputStream stream = new ByteArrayOutputStream();
						try
						{
							// The list's address is resolved against the download server's
							// (NetworkManager.address). When it cannot be read the catch marks the
							// download failed, and the zeroed buffer gives zero entries.
							Log.d("SpExSangoSP", "Dwonload list:/download.txt");
							InputStream inputStream = ((HttpURLConnection) NetworkManager.address("/download.txt")
									.openConnection()).getInputStream();
							while(true)
							{
								int read = inputStream.read(buffer);
								if(read == -1)
								{
									break;
								}
								stream.write(buffer, 0, read);
							}
							inputStream.close();
							buffer = stream.toByteArray();
						}
						catch(Exception e)
						{
							NetworkManager.downloadStatus = -1;
						}
						String listText = new String(buffer);
						String rest = new String(buffer);
						int position = 0;
						int entryCount = 0;
						// each entry of the list ends with "%N"
						while(position != -1)
						{
							position = rest.indexOf("%N");
							if(position < 0)
							{
								break;
							}
							entryCount++;
							rest = rest.substring(position + 2, rest.length());
						}
						NetworkManager.downloadEntries = new DownloadEntry[entryCount];
						for(int e = 0; e < NetworkManager.downloadEntries.length; e++)
						{
							NetworkManager.downloadEntries[e] = new DownloadEntry();
						}
						for(int e = 0; e < entryCount; e++)
						{
							// Each entry is parsed as a one-digit type five characters after
							// "type", then a separator, then the URL up to "%N". Malformed text
							// makes parseInt or substring throw out of the frame.
							String line = listText.substring(listText.indexOf("type") + 5, listText.length());
							int type = Integer.parseInt(line.substring(0, 1));
							int end = line.indexOf("%N");
							String url = line.substring(2, end);
							DownloadEntry entry = NetworkManager.downloadEntries[e];
							entry.type = type;
							entry.url = url;
							listText = line.substring(end + 2, line.length());
						}
						for(int e = 0; e < NetworkManager.downloadEntries.length; e++)
						{
							if(NetworkManager.downloadEntries[e].type == 1)
							{
								NetworkManager.downloadStatus = -1;
							}
						}
						int entryIndex = 0;
						// One attempt per entry: a fetched entry's url is replaced by its bytes,
						// a failed one keeps its address.
						while(entryIndex < NetworkManager.downloadEntries.length)
						{
							String entryUrl = (String) NetworkManager.downloadEntries[entryIndex].url;
							ByteArrayOutputStream entryStream = new ByteArrayOutputStream();
							try
							{
								String address = "" + entryUrl;
								Log.d("SpExSangoSP", "download url:" + address);
								InputStream inputStream = ((HttpURLConnection) new URL(address)
										.openConnection()).getInputStream();
								byte[] chunk = new byte[1024];
								while(true)
								{
									int read = inputStream.read(chunk);
									if(read == -1)
									{
										break;
									}
									entryStream.write(chunk, 0, read);
								}
								inputStream.close();
								Log.d("SpExSangoSP",
										"download size:" + entryStream.toByteArray().length);
								NetworkManager.downloadEntries[entryIndex++].url = entryStream.toByteArray();
							}
							catch(Exception e)
							{
								entryIndex++;
							}
						}
						int checked = 0;
						DownloadEntry[] entries;
						while(true)
						{
							entries = NetworkManager.downloadEntries;
							if(checked >= entries.length)
							{
								break;
							}
							Serializable value = entries[checked].url;
							if(!(value instanceof byte[]))
							{
								NetworkManager.downloadStatus = -1;
							}
							checked++;
						}
						// Status 1 means the list was read and every entry holds its bytes, -1 that
						// something failed. Step 10 maps status 1 to message 12 and -1 to 13.
						if(NetworkManager.downloadStatus == 0)
						{
							NetworkManager.downloadStatus = 1;
						}
						else
						{
							NetworkManager.downloadStatus = -1;
						}
						this.uiHandler.sendEmptyMessage(11);
						this.downloadStep = 10;
						finished = 0;
					}
					else if(step != 10)
					{
						if(step == 100)
						{
							finished = 1;
						}
						else
						{
							finished = 0;
						}
					}
					else
					{
						if(NetworkManager.downloadStatus == 1)
						{
							this.uiHandler.sendEmptyMessage(12);
						}
						else
						{
							this.uiHandler.sendEmptyMessage(13);
						}
						this.downloadStep = 100;
						finished = 0;
					}
					// Only step 100 ends the download flow. Every other step returns finished 0
					// and waits for the next frame. The flow starts no game, so state 5 builds
					// the title again once title mode has ended.
					if(finished == 1)
					{
						startScene(8, false);
						GameRenderer.mainState = 5;
					}
					break;
				}
				case 9999:
					this.overlayStep = 10000;
					break;
				case 10000:
					this.worldPaused = false;
					this.overlayActive = false;
					break;
				case 80:
					buildPlayButtons();
					GameRenderer.screenTransition.start(13);
					this.overlayStep = 81;
					break;
				case 81:
					if(GameRenderer.screenTransition.isDone())
					{
						this.overlayStep = 82;
					}
					break;
				case 82:
					startScene(8, false);
					this.titleDone = true;
					openBaseMenu(true);
					GameRenderer.mainState = 100;
					break;
				default:
					break;
			}
			return;
		}
		if(this.worldPaused)
		{
			return;
		}
		// Any unit with status bit 0x20000 sets ambientEvent only when button 10 is newly pressed. The
		// flag is never cleared in this method.
		for(int u = 0; u < this.talkingUnits.length; u++)
		{
			UnitData unit = this.talkingUnits[u];
			if(unit != null && (unit.extraFlags & 0x20000) != 0 && GameRenderer.inputState.justPressed(10))
			{
				this.ambientEvent = true;
			}
		}
		if(this.scriptsEnabled)
		{
			for(int u = 0; u < this.talkingUnits.length; u++)
			{
				runTalkScript(this.talkingUnits[u]);
			}
		}
		// A scripted camera move takes priority: while cameraMoveFrames counts down, the camera
		// moves by a fixed step and ignores the target and clamping.
		int moveFrames = this.cameraMoveFrames;
		if(moveFrames > 0)
		{
			this.cameraMoveFrames = moveFrames - 1;
			this.cameraX += this.cameraStepX;
			this.cameraY += this.cameraStepY;
		}
		else
		{
			int stepX = this.cameraStepX;
			int stepY = this.cameraStepY;
			UnitData focus = this.cameraUnit;
			if(focus != null)
			{
				setTarget(focus, this.cameraMode);
				int maxSpeed = this.cameraSpeed;
				// A non-positive cameraSpeed falls back to defaultCameraSpeed.
				if(maxSpeed <= 0)
				{
					maxSpeed = this.defaultCameraSpeed;
				}
				// The step is raised to maxSpeed only when a quarter of the remaining distance is
				// at least maxSpeed. With speed 8 this needs a gap of 32 or more. The sign comes
				// from the previous step, not from the direction of the target.
				if(Math.abs(this.cameraX - this.targetX) >> 2 >= maxSpeed)
				{
					if(stepX < 0)
					{
						stepX = -maxSpeed;
					}
					else
					{
						stepX = maxSpeed;
					}
				}
				// Vertical speed is two less than horizontal, and focus flag 0x10000 disables the
				// vertical catch-up.
				maxSpeed -= 2;
				if(Math.abs(this.cameraY - this.targetY) >> 2 >= maxSpeed && (this.cameraUnit.flags & 0x10000) == 0)
				{
					if(stepY < 0)
					{
						stepY = -maxSpeed;
					}
					else
					{
						stepY = maxSpeed;
					}
				}
			}
			int newX = this.cameraX + stepX;
			this.cameraX = newX;
			// Clamping is chosen by the sign of the step, so a step pointing away from the target
			// snaps the camera straight onto the target. A step of 0 counts as positive.
			if(stepX < 0)
			{
				if(newX <= this.targetX)
				{
					this.cameraX = this.targetX;
				}
			}
			else
			{
				if(newX >= this.targetX)
				{
					this.cameraX = this.targetX;
				}
			}
			int newY = this.cameraY + stepY;
			this.cameraY = newY;
			if(stepY < 0)
			{
				if(newY <= this.targetY)
				{
					this.cameraY = this.targetY;
				}
			}
			else
			{
				if(newY >= this.targetY)
				{
					this.cameraY = this.targetY;
				}
			}
		}
		// Each tile layer follows the camera only while it has content. A layer with count 0 may
		// be unset and is not touched.
		if(this.backLayerId > 0)
		{
			GameRenderer.backLayer.centerOn(this.cameraX, this.cameraY);
		}
		if(this.middleLayerId > 0)
		{
			GameRenderer.camera.centerOn(this.cameraX, this.cameraY);
		}
		if(this.overlayMapId > 0)
		{
			GameRenderer.overlayLayer.centerOn(this.cameraX, this.cameraY);
		}
		updateEffects();
		// Sprite copy lifetimes tick down first, then a second pass frees every node at 0 or below.
		// A node created with lifetime 0 is removed on its first frame. The table holds a fixed
		// 128 slots.
		for(int n = this.spriteCopies.length - 1; n >= 0; n--)
		{
			PathNode node = this.spriteCopies[n];
			if(node != null)
			{
				if(node.life > 0)
				{
					--node.life;
				}
			}
		}
		for(int n = 0; n < this.spriteCopies.length; n++)
		{
			PathNode node = this.spriteCopies[n];
			if(node != null && node.life <= 0)
			{
				node.source = null;
				this.spriteCopies[n] = null;
			}
		}

		// The main game state machine. Step 20 is normal play, and the skill, landing and menu
		// sequences all return to 20.
		switch(GameRenderer.mainState)
		{
			case 0:
				updateLoadingScreen();
				if(GameRenderer.dataLoaded)
				{
					GameRenderer.mainState = 5;
				}
				break;
			case 5:
				startScene(1, true);
				GameRenderer.soundManager.startMusic(0, true, false);
				GameRenderer.mainState = 10;
				break;
			case 10:
				if(GameRenderer.screenTransition.isDone() && !this.overlayActive)
				{
					reset();
					GameRenderer.mainState = 18;
				}
				break;
			case 18:
				if(updateStage())
				{
					GameRenderer.mainState = 20;
				}
				break;
			case 20:
				updateHero();
				tickObjects();
				updateUnitState();
				updateChainUnit();
				this.particleSystem.update();
				checkPauseButton();
				break;
			case 30:
				if(GameRenderer.screenTransition.isDone())
				{
					if(this.autoSave)
					{
						openBaseMenu(false);
						GameRenderer.mainState = 100;
					}
					else
					{
						GameRenderer.mainState = 31;
					}
				}
				break;
			case 31:
				buildPlayButtons();
				startLevel(GameRenderer.currentStage);
				reset();
				GameRenderer.mainState = 18;
				break;
			case 50:
				updateSkillMenu();
				break;
			case 51:
				GameRenderer.mainState = 55;
				break;
			case 55:
			{
				UnitData hero = GameRenderer.player.activeUnit;
				Sprite animation = hero.animFrame;
				// Frames 14 and 15 are the casting pose; the low bit of direction selects the
				// facing. The same pattern picks frames 52/53 and 0/1 below.
				animation.sub = (hero.facing & 1) + 14;
				ScriptRunner.runScript(animation, null);
				GameState state = GameRenderer.player;
				state.castCounter = 0;
				GameRenderer.mainState = 56;
				GameRenderer.soundManager.playSound(40, false);
				break;
			}
			case 56:
			{
				ScriptRunner.runScript(GameRenderer.player.activeUnit.animFrame, null);
				GameState state = GameRenderer.player;
				int counter = state.castCounter;
				// The cast counter slows down: +3 below 27, +2 below 35, then +1. From 0 it passes
				// 43 after about 15 frames.
				if(counter < 27)
				{
					state.castCounter = counter + 3;
				}
				else
				{
					if(counter < 35)
					{
						state.castCounter = counter + 2;
					}
					else
					{
						state.castCounter = counter + 1;
					}
				}
				if(state.castCounter > 43)
				{
					UnitData caster = state.activeUnit;
					int spawnX = caster.posX;
					int spawnY = caster.posY - caster.animFrame.offsetY;
					int kind = caster.kind;
					// Spawn point relative to the caster. Kinds 2 and 5 spawn 48 higher and 10
					// pixels toward the facing side, all other kinds spawn 28 higher.
					if(kind != 2 && kind != 5)
					{
						spawnY -= 28;
					}
					else
					{
						if((caster.facing & 0x0001) == 0)
						{
							spawnX += 10;
						}
						else
						{
							spawnX -= 10;
						}
						spawnY -= 48;
					}
					spawnPresetEffect(caster, 181, 9, 2, spawnX, spawnY);
					GameRenderer.mainState = 57;
					GameRenderer.soundManager.playSound(40, false);
					markUnaffordableSkills();
				}
				break;
			}
			case 57:
				ScriptRunner.runScript(GameRenderer.player.activeUnit.animFrame, null);
				if(isEffectGone(181, 9))
				{
					this.blockingCount = 99;
					this.skillMenuStep = 30;
					GameRenderer.mainState = 58;
				}
				break;
			case 58:
				if(updateSkillMenu())
				{
					int[] costs = this.skillCosts;
					GameState state = GameRenderer.player;
					int skill = state.selectedIndex;
					// Energy is floored at 0 after paying the cost.
					int cost = costs[skill];
					if((state.energy -= cost) <= 0)
					{
						state.energy = 0;
					}
					state.skillActive = true;
					state.timer = 15;
					state.castCounter = 0;
					state.skillStep = 0;
					state.phase = 0;
					GameRenderer.mainState = 59;
					// skillIds holds 1-based ids: id 1 plays sound 41 and id 9 plays sound 49. Ids
					// outside 1..9 fall outside this table.
					int soundIndex = this.skillIds[skill] - 1;
					GameRenderer.soundManager.playSound(new int[]{ 41, 42, 43, 44, 45, 46, 47, 48, 49 }[soundIndex], false);
				}
				break;
			case 59:
			{
				ScriptRunner.runScript(GameRenderer.player.activeUnit.animFrame, null);
				GameState state = GameRenderer.player;
				if(--state.timer <= 0)
				{
					state.skillActive = false;
					markUnaffordableSkills();
					System.gc();
					for(int a = 0; a < GameRenderer.spriteCount; ++a)
					{
						UnitData actor = GameRenderer.sprites[a];
						int flags = actor.flags;
						// Only actors with flag 0x2 and none of 0x8200 are hit, and they must lie
						// in the visible band relative to camera scroll. Actors carrying any
						// 0x700 bit keep their current action.
						if((flags & 0x8200) == 0 && (flags & 0x0002) != 0)
						{
							int offset = actor.posX - GameRenderer.camera.scrollX;
							if(offset >= GameRenderer.cullLeft && offset <= GameRenderer.cullRight && (flags & 0x810000) == 0)
							{
								if((flags & 0x700) == 0)
								{
									actor.action = 22;
								}
								GameState current = GameRenderer.player;
								// The bonus table holds three values per skill; the third is the
								// hit strength passed to applyHit.
								applyHit(current.activeUnit, actor, GameData.heroSkills[(this.skillIds[current.selectedIndex] - 1) * 3 + 2], false);
							}
						}
					}
					GameRenderer.mainState = 20;
				}
				break;
			}
			case 60:
				tickObjects();
				if(updateMessageBox())
				{
					GameRenderer.mainState = 20;
				}
				break;
			case 70:
			{
				UnitData hero = GameRenderer.player.activeUnit;
				if((hero.statusFlags & 0x0010) != 0)
				{
					takeOrDropItem(hero, 0);
				}
				hero = GameRenderer.player.activeUnit;
				hero.homeX = hero.posX;
				hero.baseY = hero.homeY = hero.posY;
				hero.statusFlags &= ~0x0020;
				clearEffectsFor(hero, 84);
				hero = GameRenderer.player.activeUnit;
				// Drop-in entry: the hero is lifted one screen height above home and marked
				// airborne through motion bit 1 and status 0x10000000. Step 71 lets the hero fall
				// back.
				hero.posY -= SpriteRenderer.screenHeight;
				hero.fallSpeed = 0;
				hero.flags &= 0xfdffffff;
				hero.statusFlags |= 0x0001;
				hero.extraFlags |= 0x10000000;
				hero.animFrame.sub = (hero.facing & 0x0001) + 52;
				GameRenderer.mainState = 71;
				break;
			}
			case 71:
			{
				UnitData hero = GameRenderer.player.activeUnit;
				// Fall speed grows by 4 up to 32, plus a constant 16, so the hero moves 20, 24, …
				// up to 48 pixels per frame until reaching homeY.
				if((hero.fallSpeed += 4) >= 32)
				{
					hero.fallSpeed = 32;
				}
				hero.posY = hero.fallSpeed + 16 + hero.posY;
				ScriptRunner.runScript(hero.animFrame, null);
				GameState state = GameRenderer.player;
				UnitData landing = state.activeUnit;
				int landingY = landing.posY;
				int homeY = landing.homeY;
				if(landingY >= homeY)
				{
					landing.posY = homeY;
					landing.extraFlags &= 0xefffffff;
					landing.fallSpeed = 0;
					landing.moveSpeed = landing.baseMoveSpeed;
					state.landingDelay = 15;
					landing.statusFlags = landing.statusFlags & ~0x0001 | 0x0004;
					landing.action = 0;
					landing.actionTimer = 0;
					landing.flags &= 0xfd7effff;
					landing.animFrame.sub = (landing.facing & 0x0001) + 0;
					// index starts at 0 from the top of the method and is only used here and in
					// step 1000, so this loop starts at actor 0.
					for(; index < GameRenderer.spriteCount; index++)
					{
						UnitData actor = GameRenderer.sprites[index];
						int flags = actor.flags;
						if((flags & 0x8000) == 0 && (flags & 0x0002) != 0)
						{
							int offset = actor.posX - GameRenderer.camera.scrollX;
							if(offset >= GameRenderer.cullLeft && offset <= GameRenderer.cullRight && (flags & 0x810200) == 0)
							{
								actor.action = 22;
								applyHit(GameRenderer.player.activeUnit, actor, 1, true);
							}
						}
					}
					GameRenderer.mainState = 20;
				}
				break;
			}
			case 100:
				updateMenu();
				break;
			case 120:
				if(this.returnToTitle)
				{
					startScene(1, true);
					GameRenderer.mainState = 5;
				}
				else
				{
					buildPlayButtons();
					GameRenderer.mainState = 20;
				}
				break;
			case 150:
				updateLoadMenu();
				break;
			case 140:
				if(updateHelpScreen())
				{
					if(this.returnToTitle)
					{
						startScene(1, true);
						GameRenderer.mainState = 5;
					}
					else
					{
						buildPlayButtons();
						GameRenderer.mainState = 20;
					}
				}
				break;
			case 200:
				if(updateBattleResult())
				{
					if(this.autoSave)
					{
						saveSlot(0);
					}
					this.stageCleared = true;
					// Column 11 of the stage's row decides whether a follow-up level (step 300)
					// runs, instead of the normal end transition through step 30.
					if(GameData.stages[GameRenderer.currentStage][11] > 0)
					{
						startTransition(-1, true);
						GameRenderer.mainState = 300;
					}
					else
					{
						GameRenderer.screenTransition.start(13);
						GameRenderer.mainState = 30;
					}
				}
				break;
			case 250:
			{
				GameState state = GameRenderer.player;
				if(state.castCounter > 43)
				{
					state.phase = 10;
					GameRenderer.mainState = 20;
				}
				break;
			}
			case 300:
				updateTransition();
				break;
			case 500:
				if(updateEquipMenu())
				{
					releaseResources(false);
					GameRenderer.hud.close();
					this.scriptsEnabled = true;
					GameRenderer.mainState = 20;
					this.resumed = true;
					buildPlayButtons();
					UnitData hero = GameRenderer.player.activeUnit;
					if((hero.statusFlags & 0x0010) == 0)
					{
						hero.animFrame.index = 3;
					}
					else
					{
						hero.animFrame.index = hero.kind - 1 + 43;
					}
					Sprite animation = hero.animFrame;
					animation.sub = (animation.sub & 0x0001) + 0;
					ScriptRunner.runScript(animation, null);
					UnitData current = GameRenderer.player.activeUnit;
					int statusFlags = current.extraFlags;
					// Cancels a drop-in interrupted by the menu by restoring the rest height saved
					// in step 70.
					if((statusFlags & 0x10000000) != 0)
					{
						current.extraFlags = statusFlags & 0xefffffff;
						current.posY = current.baseY;
					}
					current.flags &= ~0x20000;
					current.extraFlags &= 0xbfffffff;
				}
				break;
			case 1000:
			{
				int networkStep = this.networkStep;
				if(networkStep == 0)
				{
					this.networkMode = 2;
					this.networkStep = 10;
				}
				else if(networkStep == 10)
				{
					if(!isConnecting())
					{
						NetworkManager.startWait(5000);
						this.networkStep = 20;
					}
				}
				else if(networkStep == 20)
				{
					if(!NetworkManager.isWaiting())
					{
						this.networkStep = 100;
					}
				}
				else if(networkStep == 80)
				{
					this.networkStep = 100;
				}
				else if(networkStep == 100)
				{
					this.networkStep = 0;
					ResourceManager.releaseImage(155);
					index = 1;
				}
				// index is 1 only when the network sequence reached step 100 this frame, which
				// ends network mode and goes to step 2000.
				if(index == 1)
				{
					resetTimers();
					GameRenderer.mainState = 2000;
				}
				break;
			}
			case 2000:
				updateContinueMenu();
				break;
			case 9999:
				if(updateEndingText())
				{
					GameRenderer.mainState = 0;
				}
				break;
			default:
				break;
		}
	}

	/**
	 * State 300, set up by startTransition: transitionFrame counts up once every two frames of
	 * transitionTimer while transitionStep is 1 (drawTransitionFade draws these frames); at frame 16 the
	 * target level loads as in state 31 (-1 loads currentStage, the level chosen before the call)
	 * and the stage intro (state 18) starts.
	 */
	public final void updateTransition()
	{
		if(this.transitionStep == 1)
		{
			if((++this.transitionTimer & 1) == 0 && ++this.transitionFrame >= 16)
			{
				this.transitionStep = 2;
			}
			return;
		}
		buildPlayButtons();
		startLevel(this.transitionTarget < 0 ? GameRenderer.currentStage : this.transitionTarget);
		reset();
		this.transitionStep = 0;
		GameRenderer.mainState = 18;
	}

	/**
	 * State 0: loads the data files behind the splash. loadAssets acts once the splash has reached
	 * step 3 (splashStep) and sets dataLoaded when both files are read, which moves state 0 on to 5.
	 */
	public final void updateLoadingScreen()
	{
		loadAssets();
	}

	/**
	 * Title step 85 loads the same way as state 0; the caller starts scene 8 once dataLoaded is set.
	 */
	public final void updateLoading()
	{
		updateLoadingScreen();
	}

	/**
	 * Title step 60 is the options screen that drawMenu draws there (drawOptionsScreen) and that initOptions
	 * prepared: its update, true once OK or cancel has finished.
	 */
	public final boolean updateOptionsScreen()
	{
		return updateOptions();
	}

	/**
	 * Enters the base menu (the caller sets state 100): with continueAvailable (title step 82, the
	 * continue entry) the saved game of slot 0 is loaded first. updateMenu starts again from
	 * menuState 0, hasStartOption decides whether its opening step first shows the hints[0] box,
	 * and the main list's buttons replace the play HUD's (every other way into menuState 10 lays
	 * them out too).
	 */
	public final void openBaseMenu(boolean continueAvailable)
	{
		if(continueAvailable)
		{
			enterGame(false);
		}
		this.menuState = 0;
		this.hasStartOption = continueAvailable;
		layoutBottomButtons();
	}

	/**
	 * The overlay menu that startScene opens, at its idle step 20: the title's five entries
	 * (titleMenu; ids 7..11 from buildTitleButtons, drawn by drawMenuIcons: new game, continue,
	 * options, help, load) and its button 54 (info), or the pause menu's (ids 7..11 from
	 * buildPauseButtons, menuEntryCount of them: resume, options, help, save, back to the title). The entry
	 * under the finger is drawn highlighted, and handleNavKeys picks it on release.
	 * returnToTitle tells the screens opened from here (options at step 60, the help pager at
	 * state 140, state 120) whether they go back to the title or to play. Step 90 is the pause
	 * menu's "are you sure?" box before the title.
	 */
	public final void updateOverlayMenu()
	{
		if(this.overlayStep == 90)
		{
			if(handleArrowKeys())
			{
				if(this.dialogChoice == 0)
				{
					this.returnToTitle = true;
					this.adManager.dismissOverlay();
					startScene(8, false);
					GameRenderer.mainState = 120;
				}
				else
				{
					buildPauseButtons();
					this.overlayStep = 20;
				}
			}
			return;
		}
		int count = this.titleMenu ? 5 : GameRenderer.menuEntryCount;
		this.buttonHighlighted = false;
		for(int i = 0; i < count; i++)
		{
			if(GameRenderer.inputState.isHeld(i + 7))
			{
				this.buttonHighlighted = true;
				GameRenderer.menuCursor = i;
			}
		}
		if(this.titleMenu && GameRenderer.inputState.justReleased(54))
		{
			// The title's top-left button: the info screen of openHelpScreen.
			this.returnToTitle = true;
			openHelpScreen(1);
			startScene(8, false);
			GameRenderer.mainState = 140;
			return;
		}
		if(!handleNavKeys() || this.cursor >= count)
		{
			return;
		}
		int entry = this.cursor;
		GameRenderer.menuCursor = entry;
		this.returnToTitle = this.titleMenu;
		if(this.titleMenu)
		{
			switch(entry)
			{
				case 0:
					// New game: play starts from the stage that setUpNewGame loaded, through
					// state 10 (waiting for the title to close), the stage intro 18 and 20. As the
					// load menu's new game does, resetState first gives the start lives.
					resetState();
					enterGame(true);
					buildPlayButtons();
					startScene(8, false);
					GameRenderer.mainState = 10;
					break;
				case 1:
					// Continue, only with a save (drawn grey otherwise): steps 80 to 82.
					if(this.allowContinue)
					{
						this.overlayStep = 80;
					}
					break;
				case 2:
					initOptions();
					this.overlayStep = 60;
					break;
				case 3:
					openHelpScreen(0);
					startScene(8, false);
					GameRenderer.mainState = 140;
					break;
				default:
					// Load: the load/save menu's cancel brings the title back (returnScene 10).
					if(this.allowContinue)
					{
						openLoadMenu(false, 10);
					}
					break;
			}
			return;
		}
		// Leaving the pause menu closes the overlay banner its startScene showed, as the continue
		// menu's exits do.
		switch(entry)
		{
			case 0:
				// Resume: state 120 puts the play buttons back once the overlay has closed.
				this.adManager.dismissOverlay();
				startScene(8, false);
				GameRenderer.mainState = 120;
				break;
			case 1:
				initOptions();
				this.overlayStep = 60;
				break;
			case 2:
				this.adManager.dismissOverlay();
				openHelpScreen(0);
				startScene(8, false);
				GameRenderer.mainState = 140;
				break;
			case 3:
				// Save: the load/save menu; saving (or not) restarts the stage through state 30.
				this.adManager.dismissOverlay();
				openLoadMenu(true, 120);
				break;
			default:
				buildChoiceButtons();
				this.overlayStep = 90;
				break;
		}
	}

	/**
	 * Opens the load/save menu (updateLoadMenu, drawn by drawResultScreen) as state 150 once the
	 * overlay has closed. Leaving it without a save or load goes to returnTo: 10 the title again,
	 * 120 back to play.
	 */
	public final void openLoadMenu(boolean saving, int returnTo)
	{
		this.loadMenuStep = 0;
		this.isSaving = saving;
		this.returnScene = returnTo;
		this.cancelled = false;
		startScene(8, false);
		GameRenderer.mainState = 150;
	}

	/**
	 * Play (state 20): the HUD's top-right button 17 (buildPlayButtons) opens the pause menu.
	 */
	public final void checkPauseButton()
	{
		if(GameRenderer.inputState.justReleased(17))
		{
			startScene(1, false);
		}
	}

	/**
	 * Around a skill cast: marks the skill slots that the energy left cannot pay for, so the skill
	 * menu (updateSkillMenu, drawn with blockedFlags & 1) greys them out and refuses them.
	 */
	public final void markUnaffordableSkills()
	{
		for(int i = 0; i < this.skillSlotCount; i++)
		{
			this.blockedFlags[i] = GameRenderer.player.energy < this.skillCosts[i] ? 1 : 0;
		}
	}

	/**
	 * Game-over step 10 stays while this is true: the active network is still connecting. Once it
	 * is connected or there is none, the 5 s wait follows (nothing sets step 80).
	 */
	public final boolean isConnecting()
	{
		NetworkInfo info = ((ConnectivityManager) GameRenderer.appContext.getSystemService("connectivity"))
				.getActiveNetworkInfo();
		return info != null && info.isConnectedOrConnecting() && !info.isConnected();
	}

    // Save/load menu state machine
    public final void updateLoadMenu() {
        // With no running save there is nothing to copy into, so no state advances.
        if (player == null) {
            return;
        }
        switch (loadMenuStep) {
            case 0:
                // Only slot 0 is read and compared later, but every slot gets a fresh GameState
                // here and is cleared again in state 100.
                for (int i = 0; i < saveSlots.length; i++) {
                    saveSlots[i] = null;
                    saveSlots[i] = new GameState();
                }
                fadeTimer = 0;
                confirmChoice = 0;
                loadMenuStep = 10;
                break;
            case 10:
                loadMenuStep = 11;
                break;
            case 11:
                // slotStatus[0] of zero is taken below as an empty slot; a positive value means
                // the slot holds a save.
                slotStatus[0] = loadSave();
                // A quick load skips every dialog and goes straight to state 100, where
                // slotStatus[0] decides whether the slot is applied.
                if (!isSaving && autoSave) {
                    loadMenuStep = 100;
                } else {
                    buildChoiceButtons();
                    menuCursors[2] = 0;
                    menuCursors[1] = 0;
                    menuCursors[0] = 0;
                    menuScroll[2] = 0;
                    menuScroll[1] = 0;
                    menuScroll[0] = 0;
                    loadMenuStep = 30;
                }
                break;
            case 20:
                if ((fadeTimer -= 2) <= 0) {
                    fadeTimer = 0;
                    loadMenuStep = 21;
                }
                break;
            case 21:
                loadMenuStep = 22;
                break;
            case 22:
                if (inputState.justPressed(21)) {
                    confirmChoice = 0;
                }
                if (inputState.justPressed(22)) {
                    confirmChoice = 1;
                }
                // Back or cancel wins over any cursor move in the same frame and sets
                // confirmChoice to 1, so state 100 treats it as not loading.
                if (inputState.justPressed(2) || inputState.justPressed(10)) {
                    confirmChoice = 1;
                    cancelled = true;
                    loadMenuStep = 100;
                    break;
                }
                // The frame ends unless one of the accept inputs is pressed; choice 0 goes on,
                // choice 1 abandons through 80.
                if (!inputState.justPressed(1) && !inputState.justPressed(23) && !inputState.justPressed(8) && !inputState.justPressed(12)) {
                    break;
                }
                if (confirmChoice == 0) {
                    menuCursors[2] = 0;
                    menuCursors[1] = 0;
                    menuCursors[0] = 0;
                    menuScroll[2] = 0;
                    menuScroll[1] = 0;
                    menuScroll[0] = 0;
                    if (isSaving) {
                        loadMenuStep = 30;
                    } else {
                        loadMenuStep = 50;
                    }
                } else {
                    loadMenuStep = 80;
                }
                break;
            case 30:
                // This state runs every frame; while loading from an empty slot it stays here
                // until something else changes loadMenuStep.
                buildChoiceButtons();
                dialogChoice = 0;
                if (isSaving) {
                    // Saving over an empty slot writes at once; saving over a used slot or loading
                    // from a used one first waits on the confirm dialog in state 40.
                    if (slotStatus[0] == 0) {
                        loadMenuStep = 50;
                    } else {
                        fadeTimer = 12;
                        loadMenuStep = 40;
                    }
                } else if (slotStatus[0] > 0) {
                    fadeTimer = 12;
                    loadMenuStep = 40;
                    confirmChoice = 0;
                }
                break;
            case 40:
                if (handleArrowKeys()) {
                    // dialogChoice 0 goes on with the save or load; any other value abandons it.
                    if (dialogChoice == 0) {
                        loadMenuStep = 50;
                    } else {
                        loadMenuStep = 80;
                    }
                }
                break;
            case 50:
                // Loading an empty slot shows popup 1500 and waits in state 60 until the popup
                // closes.
                if (slotStatus[0] == 0 && !isSaving) {
                    Popup.show(1500);
                    loadMenuStep = 60;
                } else if (isSaving) {
                    loadMenuStep = 51;
                } else {
                    loadMenuStep = 80;
                }
                break;
            case 51:
                saveSlot(0);
                loadMenuStep = 80;
                break;
            case 60:
                if (!Popup.isShowing()) {
                    loadMenuStep = 80;
                }
                break;
            case 80:
                loadMenuStep = 100;
                break;
            // State 100 leaves the menu; which branch runs depends on isSaving, dialogChoice,
            // slotStatus[0] and returnScene, in that order.
            case 100: {
                messageTimer = 0;
                if (isSaving) {
                    screenTransition.start(13);
                    mainState = 30;
                    stopStageScripts();
                } else if (dialogChoice == 0 && slotStatus[0] != 0) {
                    stopStageScripts();
                    // Copy the chosen slot into the running game
                    GameState slot = saveSlots[0];
                    GameState data = player;
                    // The leader is cleared rather than copied, so it must be set up again after
                    // the load before battle code reads player.activeUnit.
                    data.activeUnit = null;
                    data.countP = slot.countP;
                    data.heroType = slot.heroType;
                    data.level = slot.level;
                    data.flagG = slot.flagG;
                    data.flagH = slot.flagH;
                    data.flagJ = slot.flagJ;
                    data.savedHealth = slot.savedHealth;
                    data.savedMaxHealth = slot.savedMaxHealth;
                    data.savedAttack = slot.savedAttack;
                    data.savedDefense = slot.savedDefense;
                    data.savedMoveSpeed = slot.savedMoveSpeed;
                    data.savedCharge = slot.savedCharge;
                    data.savedChargeMax = slot.savedChargeMax;
                    data.savedRank = slot.savedRank;
                    data.savedItemUses = slot.savedItemUses;
                    data.savedHeldItemType = slot.savedHeldItemType;
                    data.savedHeldItemSlot = slot.savedHeldItemSlot;
                    data.countQ = slot.countQ;
                    data.countS = slot.countS;
                    data.savedExtraFlags = slot.savedExtraFlags;
                    data.gold = slot.gold;
                    data.experience = slot.experience;
                    data.nextLevelExperience = slot.nextLevelExperience;
                    data.points = slot.points;
                    data.countC = slot.countC;
                    data.savedStatusFlags = slot.savedStatusFlags;
                    data.shortE0 = slot.shortE0;
                    data.flagF0 = slot.flagF0;
                    data.shortG0 = slot.shortG0;
                    data.flagH0 = slot.flagH0;
                    data.shortI0 = slot.shortI0;
                    data.flagJ0 = slot.flagJ0;
                    data.shortK0 = slot.shortK0;
                    data.difficulty = slot.difficulty;
                    // Fixed bounds of 99 entries with 4 fields and 8 members and reserves assume
                    // both GameState objects size these arrays at least that large.
                    for (int i = 0; i < 99; i++) {
                        for (int j = 0; j < 4; j++) {
                            data.records[i][j] = slot.records[i][j];
                        }
                    }
                    data.recordCount = slot.recordCount;
                    data.weaponRecord = slot.weaponRecord;
                    data.weaponId = slot.weaponId;
                    for (int i = 0; i < 8; i++) {
                        data.shieldRecords[i] = slot.shieldRecords[i];
                        data.shieldIds[i] = slot.shieldIds[i];
                    }
                    for (int i = 0; i < 8; i++) {
                        data.accessoryRecords[i] = slot.accessoryRecords[i];
                        data.accessoryIds[i] = slot.accessoryIds[i];
                    }
                    data.shieldSlots = slot.shieldSlots;
                    data.accessorySlots = slot.accessorySlots;
                    data.tableH = slot.tableH;
                    data.countL1 = slot.countL1;
                    data.countB = slot.countB;
                    for (int i = 0; i < data.keyStates.length; i++) {
                        data.keyStates[i] = slot.keyStates[i];
                    }
                    // The loop bound comes from bitFlags, not data.savedBitFlags, so both switch
                    // arrays must be at least bitFlags.length long.
                    for (int i = 0; i < bitFlags.length; i++) {
                        data.savedBitFlags[i] = slot.savedBitFlags[i];
                    }
                    // currentStage records the stage just applied (countP, which saveSlot writes from
                    // currentStage) so later code can see which stage the load brought in.
                    currentStage = slot.countP;
                    screenTransition.start(13);
                    mainState = 30;
                } else if (returnScene == 10) {
                    resetState();
                    buildPauseButtons();
                    startScene(1, true);
                    mainState = returnScene;
                } else {
                    soundManager.startMusic(11, false, false);
                    mainState = returnScene;
                }
                // Slots are cleared on every exit path, so slotStatus must have at least as many
                // entries as saveSlots.
                for (int i = 0; i < saveSlots.length; i++) {
                    saveSlots[i] = null;
                    slotStatus[i] = 0;
                }
                break;
            }
            default:
                break;
        }
    }

    // Battle result and item distribution state machine; returns true once the result screen is done
    public final boolean updateBattleResult() {
        switch (battleResultStep) {
            case 0: {
                redrawNeeded = false;
                UnitData leader = player.activeUnit;
                Sprite animation = leader.animFrame;
                // The leader's animation id is 36 or 37 chosen by bit 0 of its flags; state 5
                // waits until bit 0 of the animation flags is set.
                animation.sub = (leader.flags & 1) + 36;
                ScriptRunner.runScript(animation, null);
                battleResultStep = 5;
                break;
            }
            case 5:
                redrawNeeded = false;
                ScriptRunner.runScript(player.activeUnit.animFrame, null);
                if ((player.activeUnit.animFrame.flags & 1) != 0) {
                    waitTicks = 2;
                    battleResultStep = 10;
                }
                break;
            case 10:
                if (!consumeTick()) {
                    waitTicks = 30;
                    battleResultStep = 20;
                }
                break;
            case 20: {
                if (consumeTick()) {
                    break;
                }
                battleActive = false;
                setResultMode(true);
                battleResultStep = 30;
                // counters layout used here: [0] and [1] are the count-up counters for state
                // 30, [2] the rank, [5] and [6] the no-loss bonus, [7] gold and [8] experience.
                int[] values = counters;
                values[0] = 0;
                values[1] = 0;
                values[2] = 0;
                values[8] = 0;
                values[7] = 0;
                values[6] = 0;
                values[5] = 0;
                GameState data = player;
                int score = data.battleScore;
                // values[7] is the gold reward, values[8] the experience reward
                if (score < 50) {
                    values[7] = 0;
                    values[8] = score * 2;
                } else if (score >= 150) {
                    values[7] = 3000;
                    values[8] = score * 20;
                } else if (score >= 100) {
                    values[7] = 2000;
                    values[8] = score * 10;
                } else if (score >= 50) {
                    values[7] = 1000;
                    values[8] = score * 5;
                }
                int points = data.countB;
                // The points bonus adds to the base; 35 points adds 3000 gold and 1000 experience.
                if (points >= 40) {
                    values[7] += 5000;
                    values[8] += 2000;
                } else if (points >= 30) {
                    values[7] += 3000;
                    values[8] += 1000;
                } else if (points >= 20) {
                    values[7] += 2000;
                    values[8] += 500;
                } else if (points >= 10) {
                    values[7] += 1000;
                    values[8] += 100;
                }
                // With no losses, the gold bonus is levelBonus times level less 200 per penalty,
                // but experience gets the full bonus; gold can shrink if the penalty is large.
                if (data.losses == 0) {
                    int bonus = GameData.levelBonus * data.level;
                    values[5] = bonus;
                    values[6] = bonus;
                    values[5] = bonus - data.penalty * 200;
                    values[7] += values[5];
                    values[8] += values[6];
                }
                data.gold += values[7];
                addExperience(values[8]);
                // Rank 0..3 from score, points and losses
                values = counters;
                values[2] = 0;
                data = player;
                int finalScore = data.battleScore;
                // Rank 3 needs all three top limits; rank 2 needs two of score 100, 30 points and
                // no losses; rank 1 needs any one of the lower limits; otherwise the rank stays 0.
                if (finalScore >= 150 && data.countB >= 40 && data.losses == 0) {
                    values[2] = 3;
                } else {
                    int met = 0;
                    if (finalScore >= 100) {
                        met++;
                    }
                    if (data.countB >= 30) {
                        met++;
                    }
                    if (data.losses == 0) {
                        met++;
                    }
                    if (met >= 2) {
                        values[2] = 2;
                        // This break leaves the switch early, but battleResultStep is already 30, so
                        // nothing is skipped.
                        break;
                    }
                    if (finalScore >= 50 || data.countB >= 20 || data.losses == 0) {
                        values[2] = 1;
                    }
                }
                break;
            }
            case 30: {
                int[] values = counters;
                // values[0] goes up once every 8 frames and stops at 7, so the count-up takes
                // about 56 frames before the 30-frame wait.
                if (++values[1] >= 8) {
                    values[0]++;
                    values[1] = 0;
                }
                if (values[0] >= 7) {
                    values[0] = 7;
                    waitTicks = 30;
                    battleResultStep = 31;
                }
                break;
            }
            case 31:
                if (!consumeTick()) {
                    // Input 54 is consumed and the result discarded; only input 10 leaves the
                    // result screen.
                    inputState.justReleased(54);
                    if (inputState.justReleased(10)) {
                        if (player.droppedCount > 0) {
                            battleResultStep = 40;
                            buildItemListButtons();
                            listCategory = 3;
                            break;
                        }
                        battleResultStep = 80;
                    }
                }
                break;
            case 32:
                messageBox.readInput();
                // Bit 0x1000000 marks the effect as done and sends the screen back to state 31.
                if ((messageBox.flags & 0x1000000) != 0) {
                    battleResultStep = 31;
                    initOverlay();
                }
                break;
            case 40: {
                // droppedCount is a byte, so the list is sized from it and the item tables are
                // indexed by item id.
                byte count = player.droppedCount;
                if (count > 0) {
                    battleResultStep = 41;
                    counters[0] = 0;
                    int[] totals = listSizes;
                    listTotal = count;
                    for (int i = 0; i < player.droppedCount; i++) {
                        listFlags[i] = 0;
                        listItemIds[i] = player.droppedItems[i];
                    }
                    totals[1] = listTotal;
                    listCursors[1] = 0;
                    listPages[1] = 0;
                    // Fewer than 8 entries shrink the page to the entry count; with zero entries
                    // state 40 goes straight to 80 instead.
                    if (listSizes[1] < 8) {
                        itemsPerPage = listSizes[1];
                    } else {
                        itemsPerPage = 8;
                    }
                    captionScrollDelay = 15;
                    prepareCaption(GameData.items[listItemIds[0]][1] - 1);
                    listCategory = 3;
                    break;
                }
                battleResultStep = 80;
                break;
            }
            case 41: {
                if (inputState.justPressed(12)) {
                    soundManager.playSound(30, false);
                    battleResultStep = 80;
                    break;
                }
                // The tap areas are inputs 29 to 29+itemsPerPage-1; the second condition stops
                // the last page at the real item count.
                for (int i = 0; i < itemsPerPage && listPages[1] * itemsPerPage + i <= listSizes[1] - 1; i++) {
                    if (!inputState.justReleased(i + 29)) {
                        continue;
                    }
                    soundManager.playSound(30, false);
                    captionScrollDelay = 15;
                    int index = listPages[1] * itemsPerPage + i;
                    prepareCaption(GameData.items[listItemIds[index]][1] - 1);
                    if (listCursors[1] != index) {
                        listCursors[1] = index;
                    } else {
                        // Second tap on the same item confirms it
                        choiceScale = 1.0F;
                        if (listCategory == 3) {
                            battleResultStep = 42;
                            dialogChoice = 0;
                            redrawNeeded = false;
                            ButtonDef button = new ButtonDef();
                            inputState.clearAll();
                            button.reset();
                            // Two buttons, ids 7 and 8, are laid out here for the confirm dialog
                            // that state 42 waits on.
                            button.flags = -2146435072;
                            button.index = 7;
                            button.x = 231;
                            button.y = 110;
                            button.width = 100;
                            button.height = 33;
                            inputState.addButton(button);
                            button.flags = -2146435072;
                            button.index = 8;
                            button.x = 231;
                            button.y = 183;
                            button.width = 100;
                            button.height = 33;
                            inputState.addButton(button);
                        } else {
                            battleResultStep = 43;
                            dialogChoice = 0;
                            buildChoiceButtons();
                        }
                    }
                    break;
                }
                // Paging applies only when there are at least 8 entries, which is when itemsPerPage
                // is 8.
                if (listSizes[1] < 8) {
                    break;
                }
                if (inputState.justPressed(52)) {
                    if (listPages[1] > 0) {
                        soundManager.playSound(30, false);
                    }
                    if (--listPages[1] < 0) {
                        listPages[1] = 0;
                    }
                }
                if (inputState.justPressed(53)) {
                    if (listPages[1] < (listSizes[1] - 1) / itemsPerPage) {
                        soundManager.playSound(30, false);
                    }
                    int page = ++listPages[1];
                    // Last page index for 20 items at 8 per page is (20-1)/8 = 2; the page is
                    // clamped to it.
                    int lastPage = (listSizes[1] - 1) / itemsPerPage;
                    if (page >= lastPage) {
                        listPages[1] = lastPage;
                    }
                }
                break;
            }
            case 42:
                if (handleArrowKeys()) {
                    int index = listCursors[1];
                    // dialogChoice 0 takes the item; any other answer drops it, and both paths
                    // remove it from the dropped list.
                    if (dialogChoice == 0) {
                        int type = GameData.items[listItemIds[index]][0];
                        int sameType = 0;
                        for (int i = 0; i < player.recordCount; i++) {
                            if ((player.records[i][1] & type) != 0) {
                                sameType++;
                            }
                        }
                        // No room for another item of this type: pick one to replace
                        if (sameType >= 10) {
                            battleResultStep = 45;
                            waitTicks = 15;
                            counters[1] = index;
                            break;
                        }
                        enqueueEvent(listItemIds[index]);
                    }
                    GameState data = player;
                    // Removal shifts the later entries down by one and keeps the list in order.
                    for (; index < data.droppedCount - 1; index++) {
                        data.droppedItems[index] = data.droppedItems[index + 1];
                    }
                    data.droppedCount = (byte) (data.droppedCount - 1);
                    battleResultStep = 40;
                    buildItemListButtons();
                }
                break;
            case 43:
                if (handleArrowKeys()) {
                    battleResultStep = 40;
                    buildItemListButtons();
                    if (dialogChoice != 1) {
                        // listRecords maps each row in the replace list back to its inventory
                        // slot, as built in state 45.
                        int slot = listRecords[listCursors[1]];
                        GameState data = player;
                        int[] entry = data.records[slot];
                        int dropped = counters[1];
                        // Overwrite the chosen inventory slot with the dropped item and its type
                        // from the item table.
                        entry[0] = data.droppedItems[dropped];
                        entry[1] = GameData.items[data.droppedItems[dropped]][0];
                        int index = counters[1];
                        GameState current = player;
                        for (; index < current.droppedCount - 1; index++) {
                            current.droppedItems[index] = current.droppedItems[index + 1];
                        }
                        current.droppedCount = (byte) (current.droppedCount - 1);
                    }
                }
                break;
            case 45: {
                if (consumeTick()) {
                    break;
                }
                battleResultStep = 41;
                buildItemListButtons();
                int index = listCursors[1];
                int type = GameData.items[listItemIds[index]][0] & 0xff;
                int[] totals = listSizes;
                listTotal = 0;
                for (int i = 0; i < player.recordCount; i++) {
                    int[] entry = player.records[i];
                    int entryType = entry[1];
                    // Only items sharing a type bit with the dropped one and having none of the
                    // 0x1300000 bits set can be replaced.
                    if ((type & entryType) != 0 && (entryType & 0x1300000) == 0) {
                        int n = listTotal;
                        listRecords[n] = i;
                        listFlags[n] = 0;
                        listItemIds[n] = entry[0];
                        listPrices[n] = entry[3];
                        listTotal = n + 1;
                    }
                }
                totals[1] = listTotal;
                listCursors[1] = 0;
                listPages[1] = 0;
                captionScrollDelay = 15;
                // listItemIds[0] is read even when no inventory entry matched, in which case it
                // still holds an entry from the earlier list.
                prepareCaption(GameData.items[listItemIds[0]][1] - 1);
                if (listSizes[1] < 8) {
                    itemsPerPage = listSizes[1];
                } else {
                    itemsPerPage = 8;
                }
                // listCategory follows the first type bit that matches, checked in the order 1, 8, 2;
                // with none of these it keeps its old value.
                if ((type & 1) != 0) {
                    listCategory = 0;
                } else if ((type & 8) != 0) {
                    listCategory = 1;
                } else if ((type & 2) != 0) {
                    listCategory = 2;
                }
                break;
            }
            case 80:
                battleResultStep = 100;
                break;
            case 100: {
                messageTimer = 0;
                // Reset the per-battle counters so the next battle's results start from zero.
                battleResultStep = 0;
                GameState data = player;
                data.droppedCount = 0;
                data.countB = 0;
                data.battleScore = 0;
                messageBox.close();
                return true;
            }
            default:
                break;
        }
        return false;
    }

    /**
     * Leaving the save/load menu for a stage (re)start: stops the stage scripts, which startLevel
     * turns on again when state 31 loads the stage.
     */
    public final void stopStageScripts() {
        scriptsEnabled = false;
    }

    /**
     * Result mode on (count-up, state 30 onward): the result screen's buttons 7 and 10, state 31
     * leaving on 10. Off: the play buttons again.
     */
    public final void setResultMode(boolean on) {
        if (on) {
            initOverlay();
        } else {
            buildPlayButtons();
        }
    }

    /**
     * Adds result experience to experience. The level-ups are applied by updateUnitState's check
     * (experience against nextLevelExperience, level capped at maxLevel), one level a frame with its stats.
     */
    public final void addExperience(int amount) {
        player.experience += amount;
    }

	/**
	 * Runs one frame of the equipment menu and returns true once the menu should close. With no
	 * hero unit (player.activeUnit) it closes at once.
	 */
	public final boolean updateEquipMenu() {
		if (player.activeUnit == null) {
			return true;
		}
		int state = this.equipMenuStep;
		if (state != 0) {
			if (state == 10) {
				AssetCache input = GameRenderer.inputState;
				if (input.justPressed(12)) {
					soundManager.playSound(30, false);
					return true;
				}
				if (input.justPressed(7)) {
					soundManager.playSound(30, false);
					// A selection of -1 means no category is chosen. The check after the tab loop
					// then returns before any list input is read.
					this.listCursors[0] = -1;
				}
				// Category tabs; the last two are only offered once unlocked
				for (int i = 1; i < 5; i++) {
					if ((allowAll || i != 3 && i != 4) && GameRenderer.inputState.justPressed(i + 7)) {
						soundManager.playSound(30, false);
						int category = i - 1;
						listCursors[0] = category;
						this.listCategory = category;
						int count = collectItemsOfType(categoryMasks[category]);
						listSizes[1] = count;
						listCursors[1] = 0;
						listPages[1] = 0;
						// An empty category leaves the tab loop before listItemIds[0] is read.
						// This stops it from indexing a list with no entries.
						if (count == 0) {
							break;
						}
						textBannerFrames = 72;
						prepareCaption(GameData.items[listItemIds[0]][1] - 1);
						int total = listSizes[1];
						// A page holds at most 8 entries. For example, 5 items give 5 per page,
						// and 20 items give 8 per page across 3 pages.
						if (total < 8) {
							itemsPerPage = total;
						} else {
							itemsPerPage = 8;
						}
					}
				}
				if ((this.listCategory = this.listCursors[0]) < 0) {
					return false;
				}
				int i = 0;
				while (true) {
					int perPage = itemsPerPage;
					// The row loop stops at the end of the page or at the last real entry. A short
					// final page never reads past listSizes[1].
					if (i >= perPage || this.listPages[1] * perPage + i > listSizes[1] - 1) {
						break;
					}
					if (GameRenderer.inputState.justPressed(i + 29)) {
						soundManager.playSound(30, false);
						captionScrollDelay = 15;
						int index = this.listPages[1] * itemsPerPage + i;
						prepareCaption(GameData.items[listItemIds[index]][1] - 1);
						// First tap selects, a second tap on the same entry toggles it
						if (listCursors[1] != index) {
							listCursors[1] = index;
							break;
						}
						// Bit 2 in the entry flags marks an item that is already equipped. In that
						// case the tap removes it instead of equipping it.
						if ((this.listFlags[index] & 2) != 0) {
							int category = this.listCategory;
							if (category == 0) {
								if (player.weaponRecord >= 0) {
									revertItemEffect(player.weaponId);
									GameState member = player;
									// The item bits are 0x100000 for the weapon, 0x1000000 for an
									// accessory, 0x200000 for armor and 0x400000 for the special
									// item. They are set on equip and cleared on removal.
									member.records[member.weaponRecord][1] &= ~0x100000;
									member.weaponRecord = -1;
									member.weaponId = -1;
									collectItemsOfType(1);
								}
							} else if (category == 1) {
								int slot = 0;
								GameState member;
								while (true) {
									member = player;
									// If no slot holds this item, slot falls back to 0. Slot 0 is
									// then cleared and the list is compacted from there.
									if (slot >= member.shieldSlots) {
										slot = 0;
										break;
									}
									if (member.shieldRecords[slot] == this.listRecords[index]) {
										break;
									}
									slot++;
								}
								if (member.shieldRecords[slot] >= 0) {
									revertItemEffect(member.shieldIds[slot]);
									GameState current = player;
									int[] entry = current.records[current.shieldRecords[slot]];
									entry[1] = 0xfeffffff & entry[1];
									current.shieldRecords[slot] = -1;
									current.shieldIds[slot] = -1;
								}
								// Close the gap left in the slot list
								GameState current;
								while (true) {
									current = player;
									// This compaction is bounded by armorCapacity, while the
									// search above uses accessoryCapacity. Both bounds decide how
									// far the accessory slots are shifted.
									if (slot >= current.accessorySlots - 1) {
										break;
									}
									int next = slot + 1;
									current.shieldRecords[slot] = current.shieldRecords[next];
									current.shieldIds[slot] = current.shieldIds[next];
									slot = next;
								}
								// Once the entries are shifted down one place, the last slot is
								// always left empty with -1.
								current.shieldRecords[slot] = -1;
								current.shieldIds[slot] = -1;
								collectItemsOfType(8);
							} else if (category == 2) {
								int slot = 0;
								GameState member;
								while (true) {
									member = player;
									if (slot >= member.accessorySlots) {
										slot = 0;
										break;
									}
									if (member.accessoryRecords[slot] == this.listRecords[index]) {
										break;
									}
									slot++;
								}
								int[] armorSlots = member.accessoryRecords;
								int itemSlot = armorSlots[slot];
								// Armor removal only clears the item bit and the slot. It never
								// calls unequipItem, which the other categories do.
								if (itemSlot >= 0) {
									int[] entry = member.records[itemSlot];
									entry[1] = ~0x200000 & entry[1];
									armorSlots[slot] = -1;
									member.accessoryIds[slot] = -1;
								}
								// Close the gap left in the slot list
								GameState current;
								while (true) {
									current = player;
									if (slot >= current.accessorySlots - 1) {
										break;
									}
									int next = slot + 1;
									current.accessoryRecords[slot] = current.accessoryRecords[next];
									current.accessoryIds[slot] = current.accessoryIds[next];
									slot = next;
								}
								current.accessoryRecords[slot] = -1;
								current.accessoryIds[slot] = -1;
								collectItemsOfType(2);
							} else if (category == 3) {
								if (player.tableH >= 0) {
									revertItemEffect(player.countL1);
									GameState member = player;
									member.records[member.tableH][1] &= ~0x400000;
									member.tableH = -1;
									member.countL1 = -1;
								}
								collectItemsOfType(32);
							}
						} else {
							int category = this.listCategory;
							if (category == 0) {
								if (player.weaponRecord >= 0) {
									revertItemEffect(player.weaponId);
									GameState member = player;
									member.records[member.weaponRecord][1] &= ~0x100000;
									member.weaponRecord = -1;
									member.weaponId = -1;
								}
								player.records[this.listRecords[index]][1] |= 0x100000;
								applyItemEffect(listItemIds[index]);
								this.listFlags[index] |= 2;
								GameState member = player;
								member.weaponRecord = this.listRecords[index];
								member.weaponId = listItemIds[index];
								collectItemsOfType(1);
							} else if (category == 1) {
								int slot = 0;
								int used = 0;
								GameState member;
								byte capacity;
								while (true) {
									member = player;
									capacity = member.shieldSlots;
									if (slot >= capacity) {
										break;
									}
									if (member.shieldRecords[slot] >= 0) {
										used++;
									}
									slot++;
								}
								// If a slot is free, the first empty one is found. If all slots
								// are full, the last slot is emptied and reused. For example, with
								// capacity 3 and all slots full, slot 2 gets the new item.
								if (used < capacity) {
									used = 0;
									while (true) {
										GameState current = player;
										if (used >= current.shieldSlots) {
											used = 0;
											break;
										}
										if (current.shieldRecords[used] < 0) {
											break;
										}
										used++;
									}
								} else {
									// All slots taken: replace the last one
									used--;
									if (member.shieldRecords[used] >= 0) {
										revertItemEffect(member.shieldIds[used]);
										GameState current = player;
										int[] entry = current.records[current.shieldRecords[used]];
										entry[1] = 0xfeffffff & entry[1];
										current.shieldRecords[used] = -1;
										current.shieldIds[used] = -1;
									}
								}
								player.records[this.listRecords[index]][1] |= 0x1000000;
								this.listFlags[index] |= 2;
								applyItemEffect(listItemIds[index]);
								GameState current = player;
								current.shieldRecords[used] = this.listRecords[index];
								current.shieldIds[used] = listItemIds[index];
								collectItemsOfType(8);
							} else if (category == 2) {
								int slot = 0;
								int used = 0;
								GameState member;
								byte capacity;
								while (true) {
									member = player;
									capacity = member.accessorySlots;
									if (slot >= capacity) {
										break;
									}
									if (member.accessoryRecords[slot] >= 0) {
										used++;
									}
									slot++;
								}
								if (used < capacity) {
									used = 0;
									while (true) {
										GameState current = player;
										if (used >= current.accessorySlots) {
											// This reset to 0 only runs when no empty slot turns
											// up. The count above has already found one, so it is
											// a fallback.
											used = 0;
											break;
										}
										if (current.accessoryRecords[used] < 0) {
											break;
										}
										used++;
									}
								} else {
									// All slots taken: replace the last one
									used--;
									int[] armorSlots = member.accessoryRecords;
									int itemSlot = armorSlots[used];
									if (itemSlot >= 0) {
										int[] entry = member.records[itemSlot];
										entry[1] = ~0x200000 & entry[1];
										armorSlots[used] = -1;
										member.accessoryIds[used] = -1;
									}
								}
								// Armor equip sets the item bit and the slot but never calls
								// equipItem. In this it differs from the other categories.
								GameState current = player;
								int[] slots = this.listRecords;
								current.records[slots[index]][1] |= 0x200000;
								this.listFlags[index] |= 2;
								current.accessoryRecords[used] = slots[index];
								current.accessoryIds[used] = listItemIds[index];
								collectItemsOfType(2);
							} else if (category == 3) {
								if (player.tableH >= 0) {
									revertItemEffect(player.countL1);
									GameState member = player;
									member.records[member.tableH][1] &= ~0x400000;
									member.tableH = -1;
									member.countL1 = -1;
								}
								player.records[this.listRecords[index]][1] |= 0x400000;
								applyItemEffect(listItemIds[index]);
								this.listFlags[index] |= 2;
								GameState member = player;
								member.tableH = this.listRecords[index];
								member.countL1 = listItemIds[index];
								collectItemsOfType(32);
							}
						}
					}
					i++;
				}
				// Paging is only handled once the list has 8 or more entries. Shorter lists fit on
				// one page.
				if (listSizes[1] < 8) {
					return false;
				}
				AssetCache pager = GameRenderer.inputState;
				if (pager.justPressed(52)) {
					// The sound plays only when the page can actually change. The clamp below
					// keeps the page from going under 0.
					if (this.listPages[1] > 0) {
						soundManager.playSound(30, false);
					}
					int[] page = this.listPages;
					if (--page[1] < 0) {
						page[1] = 0;
					}
				}
				if (pager.justPressed(53)) {
					// (listSizes[1] - 1) / itemsPerPage is the last page index. For example, 20
					// items at 8 per page give 19 / 8 = 2.
					if (this.listPages[1] < (listSizes[1] - 1) / itemsPerPage) {
						soundManager.playSound(30, false);
					}
					int[] page = this.listPages;
					int nextPage = ++page[1];
					int total = listSizes[1];
					int perPage = itemsPerPage;
					if (nextPage >= (total - 1) / perPage) {
						page[1] = (total - 1) / perPage;
						return false;
					}
				}
				return false;
			}
			// States 45 and 50 both close the menu, mark it as closed and report completion.
			if (state == 45 || state == 50) {
				equipClosed = true;
				leaveMenu(false);
				return true;
			}
		} else {
			// State 0 is the entry state. It opens the menu on the first category entry and page
			// 0, and it clears the closed flag.
			this.equipMenuStep = 10;
			this.listCursors[1] = 0;
			this.listPages[1] = 0;
			equipClosed = false;
		}
		return false;
	}

	/**
	 * Draws the result screen. Timer values 20 to 29 show the intro. Values 30 to 79 add the
	 * member panel and a two-option dialog on top of the background and title.
	 */
	public final void drawResultScreen() {
		boolean alternate = isSaving;
		// The screen is skipped while autoSave is set, unless the alternate title (isSaving) is
		// active.
		if (!alternate && autoSave) {
			return;
		}
		int timer = loadMenuStep;
		int defaultTitle = 149;
		if (timer >= 20 && timer < 30) {
			// Image 148 is the alternate title and 149 the default, the same choice made for the
			// title image below.
			drawResultIntro(alternate ? 148 : defaultTitle);
			return;
		}
		drawBackground();
		ImageTexture title;
		if (!isSaving) {
			title = ResourceManager.loadImage(149, true);
		} else {
			title = ResourceManager.loadImage(148, true);
		}
		GameRenderer.canvas.drawImage(title, (SpriteRenderer.screenWidth - title.getWidth()) / 2, 5);
		int phase = loadMenuStep;
		if (phase >= 30 && phase < 80) {
			// Only the first result member gets a panel. The slot index still sets the vertical
			// spacing of 52 pixels per panel.
			for (int m = 0; m < 1; m++) {
				GameState member = saveSlots[m];
				int[] offsetsX = panelOffsetX;
				int slot = m + 0;
				// The panel layout is centred on a 252 by 279 area, shifted by that slot's
				// offsets.
				int x = offsetsX[slot] + (SpriteRenderer.screenWidth - 252 >> 1);
				int y = slot * 52 + (panelOffsetY[slot] + (SpriteRenderer.screenHeight - 279 >> 1)) + 30;
				if (m == 0) {
					x -= 2;
				}
				Gfx.drawBox(x, y, 14, 4, 2);
				// Entry state 0 shows a single label in place of the icon, level and money rows.
				if (slotStatus[m] == 0) {
					StringUtil.drawSpriteAt(y, 16, GameRenderer.resources, 2, 28, x + 54, 0);
				} else {
					ImageTexture icon = ResourceManager.loadImage(5, true);
					GameRenderer.canvas.drawImage(icon, x + 18, y + 16);
					if (LanguageSelector.languageId == 0) {
						StringUtil.drawSpriteAt(y, 54, GameRenderer.resources, 2, 6, x + 69 - 8, 0);
					} else {
						StringUtil.drawSpriteAt(y, 69, GameRenderer.resources, 2, 6, x + 69, 0);
					}
					// Languages 0 and 4 use a different layout for this row
					int language = LanguageSelector.languageId;
					if (language != 0 && language != 4) {
						ResourceManager.drawSpriteGroup(2, 12, x + 92 + 114, y + 36, 0);
						drawNumber(x + 88 + 114, y + 39, member.level, 8, 2);
					} else {
						ResourceManager.drawSpriteGroup(2, 12, x + 92 - 8 - 16 + 114, y + 36, 0);
						drawNumber(x + 88 - 16 + 50 + 114, y + 35, member.level, 8, 2);
					}
					y += 12;
					drawNumber(x + 209, y, member.gold, 9, 2);
					ResourceManager.drawSpriteGroup(2, 11, x + 210, y, 0);
				}
			}
			int dialogX = (SpriteRenderer.screenWidth - 216) / 2;
			int dialogY = (SpriteRenderer.screenHeight - 108) / 2 + 28;
			Gfx.drawBoxTiles(dialogX, dialogY, 12, 6, 0, 16);
			ImageTexture prompt = ResourceManager.loadImage(153, true);
			SpriteRenderer renderer = GameRenderer.canvas;
			renderer.drawImage(prompt, (SpriteRenderer.screenWidth - prompt.getWidth()) / 2, dialogY + 10);
			// The chosen option is enlarged, the other one greyed out
			if (confirmChoice == 0) {
				renderer.setScale(1.2F, 1.2F);
				StringUtil.drawSpriteAt(dialogY, 68, GameRenderer.resources, 2, 23, SpriteRenderer.screenWidth / 2 - 70, 0);
				renderer.drawFlags = 0;
			} else {
				renderer.setColor(255, 150, 150, 150);
				StringUtil.drawSpriteAt(dialogY, 68, GameRenderer.resources, 2, 23, SpriteRenderer.screenWidth / 2 - 70, 0);
				renderer.drawFlags = 0;
			}
			if (confirmChoice == 1) {
				renderer.setScale(1.2F, 1.2F);
				int right = SpriteRenderer.screenWidth / 2 + 70;
				// The second option is right-aligned to 70 pixels right of centre, mirroring the
				// first option, which starts 70 pixels left of centre.
				int labelX = right - ResourceManager.getSpriteWidth(2, 24);
				dialogY += 68;
				ResourceManager.drawSpriteGroup(2, 24, labelX, dialogY, 0);
				renderer.drawFlags = 0;
			} else {
				renderer.setColor(255, 150, 150, 150);
				int right = SpriteRenderer.screenWidth / 2 + 70;
				int labelX = right - ResourceManager.getSpriteWidth(2, 24);
				dialogY += 68;
				ResourceManager.drawSpriteGroup(2, 24, labelX, dialogY, 0);
				renderer.drawFlags = 0;
			}
		}
	}

	/**
	 * Closes the equip menu: the equip state goes back to its entry state 0, and the base menu's
	 * top (true) or bottom (false) button layout is put back.
	 */
	public final void leaveMenu(boolean topLayout) {
		equipMenuStep = 0;
		if (topLayout) {
			layoutTopButtons();
		} else {
			layoutBottomButtons();
		}
	}

	/**
	 * Intro frames (loadMenuStep 20 to 29) of the result screen: the background with only the title
	 * image id (148 or 149), placed as in the full screen.
	 */
	public final void drawResultIntro(int id) {
		drawBackground();
		ImageTexture title = ResourceManager.loadImage(id, true);
		GameRenderer.canvas.drawImage(title, (SpriteRenderer.screenWidth - title.getWidth()) / 2, 5);
	}

    public final void drawBattleResult()
    {
        int step = this.battleResultStep;

        if (step >= 10 && step <= 20)
        {
            if (step == 10)
            {
                ImageTexture logo = resources.loadImage(195, true);
                canvas.drawImage(logo, (SpriteRenderer.screenWidth - logo.getWidth() >> 1) + 10, (SpriteRenderer.screenHeight - logo.getHeight() >> 1) + 2);
            }
            else
            {
                ImageTexture logo = resources.loadImage(195, true);
                canvas.drawImage(logo, (SpriteRenderer.screenWidth - logo.getWidth() >> 1) + 10, SpriteRenderer.screenHeight - logo.getHeight() >> 1);
            }
        }
        step = this.battleResultStep;

        if (step >= 30 && step < 40) {
            drawBackground();
            drawInfoPanel(16, false);
            ImageTexture title = resources.loadImage(382, true);
            canvas.drawImage(title, 79, 12);
            resources.drawSpriteGroup(2, 107, 236, 24, 0);

            if (counters[0] >= 1) {
                resources.drawSpriteGroup(2, 30, 153, 54, 0);
                drawNumberAligned(415, 68, player.battleScore, 9, 2);
            }

            if (counters[0] >= 2) {
                resources.drawSpriteGroup(2, 31, 153, 85, 0);
                drawNumberAligned(415, 99, player.countB, 9, 2);
            }

            if (counters[0] >= 3) {
                resources.drawSpriteGroup(2, 32, 153, 116, 0);
                drawNumberAligned(415, 130, counters[5], 9, 2);
            }

            if (counters[0] >= 4) {
                resources.drawSpriteGroup(2, 33, 153, 147, 0);
                drawNumberAligned(415, 161, counters[6], 9, 2);
            }

            if (counters[0] >= 5) {
                resources.drawSpriteGroup(2, 34, 153, 178, 0);
                drawNumberAligned(415, 192, counters[7], 9, 2);
            }

            if (counters[0] >= 6) {
                resources.drawSpriteGroup(2, 35, 153, 209, 0);
                drawNumberAligned(415, 223, counters[8], 9, 2);
            }

            if (counters[0] >= 7) {
                resources.drawSpriteGroup(2, 36, 169, 255, 0);
                ImageTexture rank = resources.loadImage(counters[2] + 178, true);
                canvas.drawImage(rank, 290, 245);
                ImageTexture button = resources.loadImage(61, true);
                float buttonScale;

                // the button grows while it is pressed
                if (inputState.isHeld(10))
                {
                    buttonScale = 1.2F;
                }
                else
                {
                    buttonScale = 1.0F;
                }
                canvas.drawImageRotated(button, 420, SpriteRenderer.screenHeight - 66, buttonScale, buttonScale);
            }

            if (this.battleResultStep == 32)
            {
                messageBox.update();
            }
        }

        step = this.battleResultStep;

        if (step >= 40 && step < 50) {
            drawBackground();

            int blink = tickCount % 4;
            resources.drawSpriteGroup(2, 85, 11, 11, 0);
            drawInfoPanel(68, true);
            ImageTexture header = resources.loadImage(372, true);
            canvas.drawImage(header, 217, 11);
            drawTiledBar(224, 36, 18);

            int tab = this.listCategory;
            if (tab == 0)
            {
                resources.drawSpriteGroup(2, 25, 291, 13, 0);
            }
            else if (tab == 1)
            {
                resources.drawSpriteGroup(2, 26, 291, 13, 0);
            }
            else if (tab == 2)
            {
                resources.drawSpriteGroup(2, 27, 291, 13, 0);
            }
            else if (tab == 3)
            {
                ImageTexture tabImage = resources.loadImage(168, true);
                canvas.drawImage(tabImage, 291, 13);
            }

            int itemCount = listSizes[1];
            if (itemCount > 0)
            {
                // eight items per page
                int pageCount = itemCount / 8;

                if (itemCount % 8 > 0)
                {
                    ++pageCount;
                }

                drawNumberAligned(417, 21, listPages[1] + 1, 1, 2);
                drawNumber(419, 19, 13, 9, 4);
                drawNumberAligned(444, 21, pageCount, 1, 2);
            }
            drawTextBanner(90, 2, GameData.hints[6]);
            int selectedIndex = this.listCursors[1];
            int shown = listSizes[1];

            if (shown > itemsPerPage)
            {
                shown = itemsPerPage;
            }

            for (int slot = 0; slot < shown; slot++)
            {
                int index = listPages[1] * itemsPerPage + slot;
                int itemId = listItemIds[index];

                if (itemId > 0)
                {
                    int x = slot % 4 * 51 + 256;
                    int y = slot / 4 * 45 + 77;

                    if (listCursors[1] == index)
                    {
                        StringUtil.drawSpriteAt(y, -7, resources, 3, blink + 40, x - 7, 0);
                    }
                    int[] item = GameData.items[itemId];
                    resources.drawSpriteGroup(item[3], item[4], x, y, 0);
                }
            }
            ImageTexture footer = resources.loadImage(373, true);
            canvas.drawImage(footer, 217, 214);

            if (listSizes[1] > 0)
            {
                int itemId = listItemIds[listCursors[1]];
                int[] item = GameData.items[itemId];
                resources.drawSpriteGroup(item[8], item[9], 234, 193, 0);
                if (languageSelector.languageId == 0)
                {
                    drawCaption(217, 218, 214);
                }
                else
                {
                    drawCaption(217, 226, 214);
                }
            }

            if (listSizes[1] >= 8)
            {
                int bob = (tickCount & 2) >> 1;
                ImageTexture downArrow = resources.loadImage(362, true);

                if (listPages[1] < (listSizes[1] - 1) / itemsPerPage)
                {
                    if (inputState.isHeld(53))
                    {
                        canvas.drawImageRotated(downArrow, 443, bob + 185, 1.2F, 1.2F);
                    }
                    else
                    {
                        canvas.drawImage(downArrow, 443, bob + 185);
                    }
                }
                ImageTexture upArrow = resources.loadImage(360, true);

                if (listPages[1] > 0)
                {
                    if (inputState.isHeld(52))
                    {
                        canvas.drawImageRotated(upArrow, 443, (bob + 1 & 1) + 24, 1.2F, 1.2F);
                    }
                    else
                    {
                        canvas.drawImage(upArrow, 443, (bob + 1 & 1) + 24);
                    }
                }
            }

            if (this.battleResultStep == 42)
            {
                int boxX = (SpriteRenderer.screenWidth - 216) / 2;
                int boxY = (SpriteRenderer.screenHeight - 162) / 2;
                Gfx.drawBoxTiles(boxX, boxY, 12, 9, 0, 16);

                // the option that is not selected is drawn greyed out
                if (this.dialogChoice == 1)
                {
                    canvas.setColor(255, 150, 150, 150);
                }
                boxX += 77;
                StringUtil.drawSpriteAt(boxY, 27, resources, 2, 21, boxX, 0);
                canvas.drawFlags = 0;

                if (this.dialogChoice == 0)
                {
                    canvas.setColor(255, 150, 150, 150);
                }
                StringUtil.drawSpriteAt(boxY, 90, resources, 2, 22, boxX, 0);
                canvas.drawFlags = 0;
            }
            else if (this.battleResultStep == 43)
            {
                drawChoiceDialog(153);
            }
            else if (this.battleResultStep == 45)
            {
                Gfx.drawBoxTiles((SpriteRenderer.screenWidth - 342) / 2, (SpriteRenderer.screenHeight - 126) / 2, 19, 7, 0, 16);
                ImageTexture message = resources.loadImage(176, true);
                canvas.drawImage(message, (SpriteRenderer.screenWidth - message.getWidth()) / 2, (SpriteRenderer.screenHeight - 21) / 2);
            }
        }

    }

    public final void drawInventory()
    {
        if (player.activeUnit == null) {
            return;
        }
        if (this.equipMenuStep < 10) {
            return;
        }
        int boxX = (SpriteRenderer.screenWidth - 252) / 2;
        int boxY = (SpriteRenderer.screenHeight - 200) / 2;
        drawBackground();
        int blink = tickCount % 4;

        for (int tab = 0; tab < 6; tab++) {
            if (allowAll || tab != 3 && tab != 4) {
                if (this.listCategory == tab - 1) {
                    resources.drawSpriteGroup(2, tab * 5 + 61 + blink, 11, tab * 52 + 9, 0);
                } else {
                    resources.drawSpriteGroup(2, tab * 5 + 60, 11, tab * 52 + 9, 0);
                }
            }
        }

        drawInfoPanel(68, true);

        if (this.listCategory < 0) {
            ImageTexture header = resources.loadImage(374, true);
            canvas.drawImage(header, 217, 5);
            drawTiledBar(224, 30, 18);
            resources.drawSpriteGroup(2, 100, 291, 7, 0);
            if (player.weaponRecord >= 0) {
                int[] item = GameData.items[player.weaponId];
                resources.drawSpriteGroup(item[3], item[4], 276, 35, 0);
            } else {
                ImageTexture empty = resources.loadImage(380, true);
                canvas.drawImage(empty, 276, 35);
            }

            int subItem = player.countL1;
            if (subItem >= 0) {
                int[] item = GameData.items[subItem];
                resources.drawSpriteGroup(item[3], item[4], 385, 35, 0);
            } else {
                ImageTexture empty = resources.loadImage(380, true);
                canvas.drawImage(empty, 385, 35);
            }

            for (int slot = 0; slot < 8; slot++) {
                int x = slot % 4 * 51 + 257;
                int y = slot / 4 * 45 + 82;
                int itemId = player.shieldIds[slot];
                if (player.shieldRecords[slot] >= 0) {
                    int[] item = GameData.items[itemId];
                    resources.drawSpriteGroup(item[3], item[4], x, y, 0);
                } else if (slot >= player.shieldSlots) {
                    ImageTexture lockedSlot = resources.loadImage(378, true);
                    canvas.drawImage(lockedSlot, x, y);
                } else {
                    ImageTexture emptySlot = resources.loadImage(380, true);
                    canvas.drawImage(emptySlot, x, y);
                }
            }

            ImageTexture lowerHeader = resources.loadImage(375, true);
            canvas.drawImage(lowerHeader, 217, 181);
            drawTiledBar(224, 206, 18);
            resources.drawSpriteGroup(2, 103, 291, 183, 0);

            for (int slot = 0; slot < 8; slot++) {
                int x = slot % 4 * 51 + 257;
                int y = slot / 4 * 45 + 221;
                int itemId = player.accessoryIds[slot];
                if (player.accessoryRecords[slot] >= 0) {
                    int[] item = GameData.items[itemId];
                    resources.drawSpriteGroup(item[3], item[4], x, y, 0);
                } else if (slot >= player.accessorySlots) {
                    ImageTexture lockedSlot = resources.loadImage(379, true);
                    canvas.drawImage(lockedSlot, x, y);
                } else {
                    ImageTexture emptySlot = resources.loadImage(381, true);
                    canvas.drawImage(emptySlot, x, y);
                }
            }
        }

        int tab = this.listCategory;
        if (tab >= 0 && tab < 4) {
            ImageTexture header = resources.loadImage(372, true);
            canvas.drawImage(header, 217, 11);
            drawTiledBar(224, 36, 18);
            int tabSprite = new int[]{102, 101, 103, 104}[this.listCategory];
            resources.drawSpriteGroup(2, tabSprite, 291, 13, 0);
            int itemCount = listSizes[1];
            if (itemCount > 0) {
                // eight items per page
                int pageCount = itemCount / 8;
                if (itemCount % 8 > 0) {
                    ++pageCount;
                }

                drawNumberAligned(417, 21, listPages[1] + 1, 1, 2);
                drawNumber(419, 19, 13, 9, 4);
                drawNumberAligned(444, 21, pageCount, 1, 2);
            }

            drawTextBanner(90, 2, GameData.hints[5]);
            int selectedIndex = this.listCursors[1];
            int shown = listSizes[1];
            if (shown > itemsPerPage) {
                shown = itemsPerPage;
            }

            for (int slot = 0; slot < shown; slot++) {
                int index = listPages[1] * itemsPerPage + slot;
                int itemId = listItemIds[index];
                if (index >= listSizes[1]) {
                    break;
                }

                int x = slot % 4 * 51 + 256;
                int y = slot / 4 * 45 + 77;
                if (this.listCursors[1] == index) {
                    StringUtil.drawSpriteAt(y, -7, resources, 3, blink + 40, x - 7, 0);
                }

                // flag bit 0 greys the item out, bit 1 adds a marker in its corner
                if ((listFlags[index] & 1) != 0) {
                    canvas.setColor(255, 150, 150, 150);
                    int[] item = GameData.items[itemId];
                    resources.drawSpriteGroup(item[3], item[4], x, y, 0);
                    canvas.drawFlags = 0;
                } else {
                    int[] item = GameData.items[itemId];
                    resources.drawSpriteGroup(item[3], item[4], x, y, 0);
                }

                if ((listFlags[index] & 2) != 0) {
                    ImageTexture marker = resources.loadImage(7, true);
                    canvas.drawImage(marker, x - 8, y - 8);
                }
            }

            ImageTexture footer = resources.loadImage(373, true);
            canvas.drawImage(footer, 217, 214);
            if (listSizes[1] > 0) {
                int itemId = this.listItemIds[this.listCursors[1]];
                int[] item = GameData.items[itemId];
                resources.drawSpriteGroup(item[8], item[9], 234, 193, 0);
                if (languageSelector.languageId == 0) {
                    drawCaption(217, 218, 214);
                } else {
                    drawCaption(217, 226, 214);
                }
            }

            if (listSizes[1] >= 8) {
                int bob = (tickCount & 2) >> 1;
                ImageTexture downArrow = resources.loadImage(362, true);
                if (this.listPages[1] < (listSizes[1] - 1) / this.itemsPerPage) {
                    if (inputState.isHeld(53)) {
                        canvas.drawImageRotated(downArrow, 443, bob + 185, 1.2F, 1.2F);
                    } else {
                        canvas.drawImage(downArrow, 443, bob + 185);
                    }
                }

                ImageTexture upArrow = resources.loadImage(360, true);
                if (this.listPages[1] > 0) {
                    if (inputState.isHeld(52)) {
                        canvas.drawImageRotated(upArrow, 443, (bob + 1 & 1) + 24, 1.2F, 1.2F);
                    } else {
                        canvas.drawImage(upArrow, 443, (bob + 1 & 1) + 24);
                    }
                }
            }
        }
    }

    public final void setState(int newState)
    {
        int oldState = runState;
        runState = newState;

        if (newState == 3) {
            return;
        }

        boolean resuming = ((oldState != 2 ? 1 : 0) & (newState == 2 ? 1 : 0)) != 0;
        if (resuming) {
            // music is resumed when leaving state 0
            if (oldState == 0) {
                SoundManager soundMgr = soundManager;
                if (soundMgr.enabled) {
                    soundMgr.muted = false;
                    try { soundMgr.startMusic(soundMgr.currentMusicId, soundMgr.looping, true); } catch (Exception ex) {}
                }
            }
            inputState.reset();
            return;
        }

        if (newState == 0) {
            SoundManager soundMgr2 = soundManager;
            if (soundMgr2.enabled) {
                soundMgr2.muted = true;
                MediaPlayer mp = soundMgr2.mediaPlayers[0];
                if (mp != null) {
                    try { mp.stop(); } catch (Exception ex2) {}
                }
            }
        }
    }

    /**
     * Opens the message box and steps it until it is closed; returns true once the
     * sequence has finished.
     */
    public final boolean updateMessageBox()
    {
        int flags = this.messageFlags | 0x8000;
        int step = this.messageStep;

        if (step == 0) {
            this.messageStep = 5;
        } else if (step == 5) {
            int mode = this.alignMode;
            int top;

            if (mode != 0) {
                if (mode != 1) {
                    if (mode != 2) {
                        top = 0;
                    } else {
                        int half = SpriteRenderer.screenHeight >> 1;
                        top = (half - this.messageBoxHeight >> 1) + half;
                    }
                } else {
                    top = SpriteRenderer.screenHeight - this.messageBoxHeight >> 1;
                }
            } else {
                top = SpriteRenderer.screenHeight - this.messageBoxHeight;
            }

            int screenWidth = SpriteRenderer.screenWidth;
            int tileCount = screenWidth / this.boxTileSize;

            if (screenWidth % this.boxTileSize > 0) {
                ++tileCount;
            }

            tileCount -= 12;
            int boxWidth = tileCount * this.boxTileSize;
            int left = screenWidth - boxWidth >> 1;

            if (mode < 4) {
                Gfx box = messageBox;
                int message = this.messageId;
                int boxHeight = this.messageBoxHeight;

                if ((flags & 0x4000) != 0) {
                    for (int n = 0; n < 2; n++) {
                        box.portraits[n] = new Sprite();
                        box.portraits[n].index = 80;
                        box.portraitIn[n] = 0;
                    }
                    int[] xPositions = box.portraitX;

                    xPositions[0] = -120;
                    xPositions[1] = SpriteRenderer.screenWidth + 120;
                }

                ScriptRunner spriteDrawer = Gfx.scriptRunner;

                box.txt = null;
                box.txt = box.loadMessage(message);
                box.flags = flags;
                box.filter = 1;
                box.lineHeight = Gfx.textRenderer.fontSize + 1;
                box.width = (short) boxWidth;
                box.height = (short) boxHeight;
                int lines = box.columns = boxWidth / 18;
                if (boxWidth % 18 != 0) {
                    box.columns = lines + 1;
                }
                int rows = box.rows = boxHeight / 18;
                if (boxHeight % 18 != 0) {
                    box.rows = rows + 1;
                }
                box.fullColumns = box.columns;
                if ((flags & 0xE0) != 0) {
                    box.columns = 0;
                }
                box.idlingTime = 0L;
                box.idleFrames = 0L;
                box.xPosition = left;
                box.yPosition = top;

                if (box.txtColor == 0 && box.txtShadowColor == 0) {
                    box.txtColor = Gfx.palette[0];
                    box.txtShadowColor = Gfx.shadowPalette[0];
                }

                if (box.paddingX == 0 && box.paddingY == 0) {
                    box.paddingX = 15;
                    box.paddingY = 15;
                }

                box.indexPosition = 0;
                box.shownIndex = 0;
                messageBox.typeTimer = 2;
                messageBox.typeDelay = 2;
            }

            messageBox.filter = 3;
            this.messageStep = 10;
        } else if (step == 10) {
            if ((alignMode & 0xF) < 4) {
                messageBox.readInput();
                if (messageSkippable && inputState.justPressed(10)) {
                    messageBox.close();
                }

                if ((messageBox.flags & 0x1000000) != 0) {
                    messageStep = 80;
                }
            } else {
                messageStep = 80;
            }
        } else if (step == 80 || step == 100) {
            messageStep = -1;
            equipMenuStep = 0;
            listCategory = 0;
            scriptsEnabled = true;
            return true;
        }
        return false;
    }

    public final void initOverlay()
    {
        this.paused = false;

        ButtonDef def = new ButtonDef();

        AssetCache input = inputState;

        input.clearAll();
        def.reset();

        // full-screen touch area
        def.flags = -2146435072;
        def.index = 7;
        int padX = SpriteRenderer.designWidth;
        def.x = padX / 2;
        int padY = SpriteRenderer.designHeight;
        def.y = padY / 2;
        def.width = padX;
        def.height = padY;
        input.addButton(def);

        // button in the lower right corner
        def.flags = -2146435072;
        def.index = 10;
        def.x = SpriteRenderer.screenWidth - 40;
        def.y = SpriteRenderer.screenHeight - 20;
        def.width = 50;
        def.height = 40;
        input.addButton(def);
    }

   public final void applyScroll(int markerType, int markerParam) {
      GameState state = player;
      UnitData leader = state.activeUnit;
      // A nonzero countP0 means a scroll started by an earlier call is still in progress; it is
      // advanced here once per call.
      if (state.countP0 != 0) {
         // wait until no active unit is still moving
         boolean settled = true;
         for(int index = 0; index < spriteCount; ++index) {
            UnitData unit = sprites[index];
            // Only units with statA2 of at least 200 and bit 2 of flags set hold the scroll back.
            if (unit.statA2 >= 200 && (unit.flags & 2) != 0) {
               settled = false;
               break;
            }
         }

         if (settled) {
            GameState current = player;
            int direction = current.countQ0;
            boolean done;
            if (direction == 1) {
               current.flagR0 = 1;
               // Each settled call widens the scroll by 48 pixels; at screen width 480 the scroll
               // ends once the step passes 240, that is after six calls (48, 96, ..., 288).
               int step = revealWidth + 48;
               revealWidth = step;
               if (step > SpriteRenderer.screenWidth / 2) {
                  this.revealEdgeX = camera.pixelWidth;
                  done = true;
               } else {
                  done = false;
               }

               TileMap cam = camera;
               this.clampScroll(cam.scrollX, this.revealEdgeX + step, cam.pixelHeight);
            } else if (direction == 0) {
               current.flagR0 = 0;
               // Same 48-pixel step as direction 1, but the visible range is taken leftward from
               // revealEdgeX.
               if ((revealWidth += 48) > SpriteRenderer.screenWidth / 2) {
                  this.revealEdgeX = 0;
                  done = true;
               } else {
                  done = false;
               }

               int start = this.revealEdgeX - revealWidth;
               TileMap cam = camera;
               this.clampScroll(start, cam.scrollX + SpriteRenderer.screenWidth, cam.pixelHeight);
            } else {
               // Any direction other than 0 or 1 finishes at once with flagR0 -1.
               current.flagR0 = -1;
               done = true;
            }

            // Clearing countP0 and countQ0 ends the scroll so later calls skip the settle check;
            // flagS0 is set to 20.
            if (done) {
               GameState reset = player;
               reset.countP0 = 0;
               reset.countQ0 = 0;
               reset.flagS0 = 20;
            }
         }
      }

      if (markerType != 0) {
         // Script ids are offset by 120, so a marker type of -3 or 3 runs script 123.
         this.runAiScript(Math.abs(markerType) + 120);
         TileMap cam = camera;
         int column = leader.posX;
         // The tile under the leader is cleared in both buffers only when its column lies inside
         // the camera width; tiles are 24 pixels wide.
         if (column >= 0) {
            if (column < cam.pixelWidth) {
               byte[] tilesA = cam.markerTypes;
               int cell = column / 24;
               byte cleared = tilesA[cell] = (byte)0;
               cam.markerParams[cell] = cleared;
            }
         }

         // A new scroll sets its first range only when none is running; param 1 looks 643 pixels
         // right, 0 looks 483 pixels left, and other values set no range.
         if (player.countP0 == 0) {
            if (markerParam == 1) {
               TileMap right = camera;
               int scroll = right.scrollX;
               this.revealEdgeX = scroll + 643;
               this.clampScroll(scroll, scroll + 643, right.pixelHeight);
               this.revealWidth = 0;
            } else if (markerParam == 0) {
               TileMap left = camera;
               int scroll = left.scrollX;
               this.revealEdgeX = scroll - 483;
               this.clampScroll(scroll - 483, scroll + 483, left.pixelHeight);
               this.revealWidth = 0;
            }
         }

         // Storing the type and param here is what starts the stepped scroll on later calls.
         GameState target = player;
         target.countP0 = markerType;
         target.countQ0 = markerParam;
      }

   }

   public final void buildItemListButtons() {
      ButtonDef button = new ButtonDef();
      this.redrawNeeded = false;
      AssetCache input = inputState;
      input.clearAll();
      button.reset();
      button.flags = -2146435072;
      button.index = 12;
      button.x = 35;
      button.y = 32;
      button.width = 32;
      button.height = 24;
      // The same ButtonDef is reused for every slot, so addButton must keep its own copy of the
      // values.
      input.addButton(button);

      // Eight 24x24 buttons with ids 29..36 in a 4x2 grid, 50 pixels apart across and 51 down;
      // index 5 lands at x 321, y 142.
      for(int index = 0; index < 8; ++index) {
         button.flags = -2146435072;
         button.index = index + 29;
         button.x = index % 4 * 50 + 271;
         button.y = index / 4 * 51 + 91;
         button.width = 24;
         button.height = 24;
         inputState.addButton(button);
      }

      button.flags = -2146435072;
      button.index = 52;
      button.x = 453;
      button.y = 33;
      button.width = 30;
      button.height = 18;
      AssetCache buttons = inputState;
      buttons.addButton(button);
      button.flags = -2146435072;
      button.index = 53;
      button.x = 453;
      button.y = 194;
      button.width = 30;
      button.height = 18;
      buttons.addButton(button);
   }

   public final void buildPlayButtons() {
      this.redrawNeeded = true;
      this.countdown = 2;
      ButtonDef button = new ButtonDef();
      AssetCache input = inputState;
      input.clearAll();
      input.frameCount = 0;
      input.reset();
      button.reset();
      button.flags = -2129657856;
      button.index = 0;
      button.x = 68;
      // With designHeight 320 this places the button at y 253.
      button.y = StringUtil.sumFour(SpriteRenderer.designHeight, -100, 15, 18);
      button.width = 130;
      button.height = 70;
      input.addButton(button);
      button.flags = -2146435072;
      button.index = 12;
      button.x = SpriteRenderer.designWidth - 51 + 9;
      button.y = StringUtil.sumFour(SpriteRenderer.designHeight, -143, 15, 28);
      button.width = 37;
      button.height = 67;
      input.addButton(button);
      button.flags = -2146435072;
      button.index = 14;
      button.x = SpriteRenderer.designWidth - 146 + 31;
      button.y = SpriteRenderer.designHeight - 68 + 15 + 16;
      button.width = 37;
      button.height = 63;
      input.addButton(button);
      button.flags = -2146435072;
      button.index = 7;
      button.x = SpriteRenderer.designWidth - 260 + 65;
      button.y = SpriteRenderer.designHeight - 68 + 15 + 16;
      button.width = 37;
      button.height = 63;
      input.addButton(button);
      button.flags = -2146435072;
      button.index = 17;
      button.x = SpriteRenderer.designWidth - 40;
      button.y = 25;
      button.width = 30;
      button.height = 60;
      input.addButton(button);
      // Id 10 reuses the exact rectangle and kind of id 17, so both ids cover the same area.
      button.index = 10;
      input.addButton(button);
      button.flags = -2146435072;
      button.index = 54;
      button.x = SpriteRenderer.designWidth - 40 - 70;
      button.y = 25;
      button.width = 40;
      button.height = 60;
      input.addButton(button);
   }

   public final int collectItemsOfType(int typeMask) {
      this.listTotal = 0;

      // Fills listRecords, listFlags, listItemIds and listPrices from index 0 with matching rows; these
      // arrays need at least player.recordCount entries.
      for(int entry = 0; entry < player.recordCount; ++entry) {
         int[] row = player.records[entry];
         if ((row[1] & typeMask) != 0) {
            int slot = this.listTotal;
            this.listRecords[slot] = entry;
            this.listFlags[slot] = 0;
            this.listItemIds[slot] = row[0];
            this.listPrices[slot] = row[3];
            // Matching rows that also have any bit of this mask in the type word get flag 2.
            if ((row[1] & 24117248) != 0) {
               this.listFlags[slot] |= 2;
            }

            ++slot;
            this.listTotal = slot;
         }
      }

      return this.listTotal;
   }

   public final int lookupMapCell(int worldX, int worldY) {
      int attr = 0;
      // The back layer is checked first and wins when it returns a positive value; the front
      // camera is consulted only when middleLayerId is positive.
      if (this.backLayerId > 0) {
         attr = backLayer.getCellAttr(worldX, worldY);
         if (attr > 0) {
            return attr;
         }
      }

      if (this.middleLayerId > 0) {
         attr = camera.getCellAttr(worldX, worldY);
      }

      return attr;
   }

   @Override
   public final void onSurfaceChanged(GL10 gl, int width, int height) {
      Log.d("SpExSangoSP_CN", "onsurface changed:" + width + "," + height);
      SpriteRenderer renderer = canvas;
      // The viewport is set once before and once after the size fields change, so the second call
      // sees the new width and height.
      SpriteRenderer.setupViewport(gl, width, height, 480, 320);
      SpExSangoSP activity = this.game;
      activity.surfaceWidth = width;
      activity.surfaceHeight = height;
      SpriteRenderer.surfaceWidth = width;
      SpriteRenderer.viewHeight = height;
      SpriteRenderer.surfaceHeight = height;
      SpriteRenderer.setupViewport(gl, width, height, 480, 320);
      SpriteRenderer.offsetX = 0;
      SpriteRenderer.offsetY = 0;
      SpriteRenderer.screenWidth = 480;
      SpriteRenderer.screenHeight = 320;
      // Scale maps device pixels to the fixed 480x320 game space; a 960-wide surface gives scaleX
      // 0.5.
      SpriteRenderer.scaleX = (float)480 / SpriteRenderer.surfaceWidth;
      SpriteRenderer.scaleY = (float)320 / SpriteRenderer.viewHeight;
      try {
         if (this.adManager != null) {
            renderer.resize(0);
            AdManager current = this.adManager;
            boolean active;
            // Only a manager with autoShow, bannerListenerSet, ready and bannerLoadState past 0 keeps its
            // resize tick; bannerLoadState 3 and above hides the banner instead and resizes with 0.
            if (current.autoShow && current.bannerListenerSet && current.bannerLoadState != 0 && current.ready) {
               active = true;
            } else {
               active = false;
            }

            if (active) {
               if (current.bannerLoadState >= 3) {
                  current.hideBannerAsync();
                  renderer.resize(0);
               } else {
                  renderer.resize(this.bannerHeight);
               }
            } else {
               renderer.resize(0);
            }
         }
      } catch (Exception ignored) {
      }
   }

   @Override
   public final void onSurfaceCreated(GL10 gl, EGLConfig config) {
      SpriteRenderer renderer = canvas;
      SpExSangoSP activity = this.game;
      int width = activity.surfaceWidth;
      int height = activity.surfaceHeight;
      renderer.gl = gl;
      SpriteRenderer.fillPaint = null;
      SpriteRenderer.fillPaint = new Paint();
      SpriteRenderer.fillPaint.setTextSize(20);
      SpriteRenderer.fillPaint.setAntiAlias(true);
      SpriteRenderer.fillPaint.setTextAlign(Paint.Align.LEFT);
      SpriteRenderer.fillPaint.setStyle(Paint.Style.FILL);
      renderer.textBounds = null;
      renderer.textBounds = new Rect();
      new Rect();
      new RectF();
      SpriteRenderer.strokePaint = null;
      SpriteRenderer.strokePaint = new Paint();
      SpriteRenderer.strokePaint.setARGB(255, 255, 255, 255);
      SpriteRenderer.strokePaint.setAntiAlias(true);
      SpriteRenderer.strokePaint.setFilterBitmap(true);
      SpriteRenderer.defaultColor = -16777216;
      SpriteRenderer.fillPaint.getTextBounds("A", 0, 1, renderer.textBounds);
      // Measuring one Latin and one CJK glyph leaves textBounds holding the CJK glyph's box.
      SpriteRenderer.fillPaint.getTextBounds("測", 0, 1, renderer.textBounds);
      SpriteRenderer.offsetX = 0;
      SpriteRenderer.offsetY = 0;
      SpriteRenderer.topInset = 0;
      SpriteRenderer.ready = false;
      SpriteRenderer.surfaceWidth = width;
      SpriteRenderer.viewHeight = height;
      SpriteRenderer.surfaceHeight = height;
      Log.d("", "480,320real wh:" + SpriteRenderer.surfaceWidth + "," + SpriteRenderer.viewHeight);
      SpriteRenderer.designWidth = 480;
      SpriteRenderer.designHeight = 320;
      SpriteRenderer.scaleToFit = true;
      SpriteRenderer.additiveBlend = true;
      SpriteRenderer.textEffectsEnabled = true;
      renderer.gl.glHint(3152, 4353);
      renderer.gl.glClearColor(0.0F, 0.0F, 0.0F, 1.0F);
      renderer.gl.glShadeModel(7425);
      renderer.gl.glDisable(2929);
      renderer.gl.glDisable(3024);
      renderer.gl.glDisable(2896);
      renderer.gl.glEnable(3553);
      renderer.gl.glDisable(3042);
      renderer.gl.glClear(16384);
      renderer.gl.glBlendFunc(770, 771);
      renderer.gl.glEnableClientState(32884);
      renderer.gl.glEnableClientState(32888);
      Log.d("", "Support:" + renderer.gl.glGetString(7938));
      String extensions = renderer.gl.glGetString(7939);
      if (extensions.contains("GL_OES_vertex_buffer_object")) {
         Log.d("", "SupportVBO");
      }

      Log.d("", "Support2:" + extensions);
      // Vertex and UV data need direct buffers in native byte order for GL to read them; four
      // bytes per float.
      renderer.byteBuffer = ByteBuffer.allocateDirect(renderer.positionData.length * 4);
      renderer.byteBuffer.order(ByteOrder.nativeOrder());
      renderer.positionBuffer = renderer.byteBuffer.asFloatBuffer();
      renderer.byteBuffer = ByteBuffer.allocateDirect(renderer.uvData.length * 4);
      renderer.byteBuffer.order(ByteOrder.nativeOrder());
      FloatBuffer uvs = renderer.uvBuffer = renderer.byteBuffer.asFloatBuffer();
      renderer.quadVertices = renderer.positionBuffer;
      renderer.quadUvs = uvs;
      // After logging the real size, the game space is forced to 480x320 until onSurfaceChanged
      // supplies the device size.
      SpriteRenderer.surfaceWidth = 480;
      SpriteRenderer.viewHeight = 320;
      SpriteRenderer.surfaceHeight = 320;
      SpriteRenderer.setupViewport(renderer.gl, 480, 320, 480, 320);
      SpriteRenderer.offsetX = 0;
      SpriteRenderer.offsetY = 0;
      SpriteRenderer.screenWidth = 480;
      SpriteRenderer.screenHeight = 320;
      SpriteRenderer.scaleX = (float)480 / SpriteRenderer.surfaceWidth;
      SpriteRenderer.scaleY = (float)320 / SpriteRenderer.viewHeight;
      if (this.runState == 1) {
         this.setState(2);
         // The refreshTimerStarted flag keeps a second surface creation from starting another timer; the task
         // runs every 42 ms, about 24 per second.
         if (!this.refreshTimerStarted) {
            this.refreshTimerStarted = true;
            (refreshTimer = new Timer()).schedule(new RenderRefreshTask(this), 0L, 42L);
         }
      }

   }

   public final void spawnUnitFromTemplate(int templateId, int param, int worldX, int worldY, int direction) {
      byte[] record = new byte[18];
      // The start offset is a 16-bit table entry read from mapsData at twice the stage's
      // column-5 value, converted to unsigned so offsets above 32767 still work.
      int offset = AssetCache.unsignedShort(AssetCache.readShort(GameData.stages[currentStage][5] * 2, mapsData));
      // entries are a 2-byte marker followed by a 15-byte unit template; 32767 ends the list
      while(true) {
         byte[] data = mapsData;
         if (offset >= data.length) {
            break;
         }

         short marker = AssetCache.readShort(offset, data);
         offset += 2;
         if (marker == 32767) {
            break;
         }

         byte[] source = mapsData;
         // Adding 256 and masking with 0xff reads the signed byte as 0..255, so template ids above
         // 127 can match; a later match in the list overwrites an earlier one.
         if (templateId == (source[offset] + 256 & 0xff)) {
            System.arraycopy(source, offset, record, 0, 15);
         }

         offset += 15;
      }

      // Position bytes are cell coordinates, not pixels; with cellWidth 24, worldX 100 becomes
      // cell 4. Values past 127 wrap when narrowed to byte.
      record[2] = (byte)(worldX / this.cellWidth);
      record[3] = (byte)(worldY / this.cellHeight);
      record[4] = (byte)direction;
      // A zero or negative param keeps the template's own byte 9.
      if (param > 0) {
         record[9] = (byte)param;
      }

      // If no template matched, the record stays all zero apart from position, direction and
      // param, and is still passed to spawnUnit.
      this.spawnUnit(0, record);
   }

   public final void prepareCaption(int index) {
      this.captionTitle = "";
      this.captionBody = "";
      String text = GameData.descriptions[index];
      // Text before "%N" becomes captionTitle and text after it becomes captionBody; without the marker
      // captionBody stays empty.
      int split = text.indexOf("%N");
      String[] parts = new String[]{"", ""};
      if (split >= 0) {
         parts[0] = text.substring(0, split);
         split += 2;
         parts[1] = text.substring(split, text.length());
      } else {
         parts[0] = text;
      }

      this.captionTitle = parts[0];
      this.captionBody = parts[1];
      if (this.captionBody.length() > 0) {
         String second = this.captionBody;
         int colorMark = second.indexOf("%C");
         // Only the part from "%C" onward is measured, so any prefix before the color mark does
         // not count toward the width.
         String measured = colorMark >= 0 ? second.substring(colorMark, second.length()) : second;
         this.captionWidth = (int)SpriteRenderer.fillPaint.measureText(measured);
      } else {
         String first = this.captionTitle;
         int colorMark = first.indexOf("%C");
         String measured = colorMark >= 0 ? first.substring(colorMark, first.length()) : first;
         this.captionWidth = (int)SpriteRenderer.fillPaint.measureText(measured);
      }

      // Twelve pixels of padding are added to the measured text width.
      this.captionWidth += 12;
      this.captionScroll = 12;
      this.captionScrollDelay = 15;
   }

   public final void resetPhase() {
      this.colorIndex = 2;
   }

   public final void shiftSprites(int unitId, int scriptId) {
      int script = Math.abs(scriptId);
      // Units appended from this index onward are those the script creates.
      int first = spriteCount;
      UnitData anchor = this.findUnitById((short)unitId);
      // An unknown unit id runs no script.
      if (anchor == null) {
         return;
      }

      script += 120;
      this.runAiScript(script);

      // move every unit created by the script relative to the anchor unit
      for(int index = first; index < spriteCount; ++index) {
         UnitData unit = sprites[index];
         // Each new unit keeps its offset from the leader's column but is moved to the same offset
         // from the anchor; posY sits one screen height above the new top.
         int relative = unit.homeX - player.activeUnit.posX;
         unit.homeX = unit.posX = anchor.posX + relative;
         int top = anchor.posY + unit.homeY;
         unit.homeY = top;
         unit.baseY = top;
         unit.posY = top - SpriteRenderer.screenHeight;
         unit.statU0 = 0;
         unit.statV0 = 24;
         unit.statW0 = (short)0;
         unit.statX0 = (short)4;
         unit.extraFlags = unit.extraFlags | 524288 | 268435456;
      }
   }

    public final int spawnUnit(int mode, byte[] record) {
        // The unit table holds at most 256 entries; a full table makes every further record a
        // no-op that returns -1.
        if (spriteCount >= 256) {
            return -1;
        }

        short x;
        int rawY;
        // Mode 1 reads the cell coordinates as signed bytes so records can sit left of or above
        // the origin; any other mode reads them as unsigned 0..255. Either way the position is the
        // cell centre, e.g. cell 3 with a 24-pixel cell gives 3*24+12 = 84.
        if (mode == 1) {
            x = (short) ((record[2] * this.cellWidth) + (this.cellWidth / 2));
            rawY = (record[3] * this.cellHeight) + (this.cellHeight / 2);
        } else {
            x = (short) ((((record[2] + 256) & 255) * this.cellWidth) + (this.cellWidth / 2));
            rawY = (((record[3] + 256) & 255) * this.cellHeight) + (this.cellHeight / 2);
        }
        short y = (short) rawY;

        // Records flagged 0x20 only set a camera marker and spawn no unit.
        if ((AssetCache.readShort(13, record) & 32) != 0) {
            if (record[1] > 0) {
                TileMap camera = GameRenderer.camera;
                // Markers are stored per 24-pixel column, so x = 84 lands in column 3; positions
                // outside the camera width are dropped rather than indexed.
                if (x >= 0 && x < camera.pixelWidth) {
                    int column = x / 24;
                    camera.markerTypes[column] = record[1];
                    camera.markerParams[column] = record[4];
                }
            }
            return -1;
        }

        // Mode 1 positions are relative to the current leader, so they are shifted only after the
        // marker check, which needs the raw in-level x.
        if (mode == 1) {
            x = (short) (x + player.activeUnit.posX);
        }

        // Reusing a slot releases whatever unit still occupied it before the new unit is stored
        // there.
        UnitData previous = sprites[spriteCount];
        if (previous != null) {
            releaseUnit(previous);
        }
        UnitData spawned = new UnitData();
        spawned.animFrame = new Sprite();
        spawned.alive = 1;
        Sprite sprite = spawned.animFrame;
        GameRenderer.animator.reset(sprite);

        spawned.kind = (short) (((record[0] + 256) & 255));
        spawned.variant = (short) (((record[1] + 256) & 255));
        spawned.posX = x;
        spawned.homeX = x;
        spawned.posY = y;
        spawned.homeY = y;
        spawned.startFacing = record[4];
        spawned.facing = record[4];
        sprite.index = (record[5] + 256) & 255;
        sprite.sub = 0;
        spawned.moveSpeed = record[7];
        spawned.baseMoveSpeed = record[7];
        spawned.group = record[8];
        spawned.dropInfo[0] = record[9];
        spawned.dropInfo[1] = record[10];
        spawned.markers[0] = record[11];
        spawned.markers[1] = record[12];

        // The same 32-bit value read at offset 13 holds two halves: the low 16 bits become flags
        // and the high 16 bits become extFlags, e.g. 0x04000010 gives flags 0x0010 and extFlags
        // 0x0400.
        int packedFlags = AssetCache.readInt(13, record);
        spawned.flags = 65535 & packedFlags;
        // Masking before the shift keeps the high half intact; the arithmetic shift still carries
        // the sign bit, so a value with bit 31 set yields a negative extFlags.
        spawned.extraFlags = (packedFlags & -65536) >> 16;
        // Units flagged 0x400 become the focus target with two command markers.
        if ((spawned.extraFlags & 1024) != 0) {
            this.chainUnit = spawned;
            this.anchorX = spawned.posX;
            this.anchorY = spawned.posY;
            this.chainActive = true;
            this.headMode = 0;
            this.chainPhase = 0;
            GameRenderer.animator.reset(GameRenderer.chainHeadSprite);
            GameRenderer.animator.reset(GameRenderer.chainBaseSprite);
            Sprite headSprite = GameRenderer.chainHeadSprite;
            headSprite.index = 152;
            headSprite.sub = 4;
            Sprite baseSprite = GameRenderer.chainBaseSprite;
            baseSprite.index = 152;
            baseSprite.sub = 2;
        }
        spawned.baseAiMode = (short) (((record[6] + 256) & 255));
        spawned.scriptId = (short) (((record[6] + 256) & 255));
        // Units with flag 4 or 8 take their frame from extFlags bit 0; all others add the facing
        // parity to the base frame, so an odd facing selects the next frame.
        if ((spawned.flags & 12) != 0) {
            if ((spawned.extraFlags & 1) == 0) {
                sprite.sub = 0;
            } else {
                sprite.sub = 1;
            }
        } else {
            sprite.sub += spawned.facing & 1;
        }
        // The default boxes below read the bound sprite's size, so binding must come first.
        GameRenderer.animator.runScript(sprite, spawned);
        // An all-zero hit box is treated as unset and replaced by one centred on x, as wide as the
        // sprite and as tall as it, ending at the feet; a 40x60 sprite gives -20,-60,20,0. The
        // byte casts wrap sizes beyond the range -128..127.
        if (spawned.hitLeft == 0 && spawned.hitTop == 0 && spawned.hitRight == 0 && spawned.hitBottom == 0) {
            Sprite bound = spawned.animFrame;
            int halfWidth = bound.frameWidth >> 1;
            spawned.hitLeft = (short) (byte) -halfWidth;
            spawned.hitTop = (short) (byte) -bound.frameHeight;
            spawned.hitRight = (short) (byte) halfWidth;
            spawned.hitBottom = 0;
        }

        // The touch box follows the same rule but covers only the upper third of the sprite's
        // height, so a 60-pixel-tall sprite gets a top of -20.
        if (spawned.bodyLeft == 0 && spawned.bodyTop == 0 && spawned.bodyRight == 0 && spawned.bodyBottom == 0) {
            Sprite bound = spawned.animFrame;
            int halfWidth = bound.frameWidth >> 1;
            spawned.bodyLeft = (short) (byte) -halfWidth;
            spawned.bodyTop = (short) (byte) -(bound.frameHeight / 3);
            spawned.bodyRight = (short) (byte) halfWidth;
            spawned.bodyBottom = 0;
        }

        if ((spawned.extraFlags & 2048) != 0) {
            spawned.extraFlags |= 32;
        }

        short variant = spawned.variant;
        if (variant != 0) {
            // With flag 16 the variant indexes a table of 6-byte records in miscData that starts
            // just past its count byte; the first four bytes of the record scale the hit box by
            // 150%, so 10 becomes 15. A variant beyond the table count falls back to
            // loadUnitStats.
            if ((spawned.flags & 16) != 0) {
                byte[] miscData = GameData.miscData;
                int tableStart = GameData.loaded;
                int variantCount = ((miscData[tableStart + 2] + 256) & 255);
                int recordsStart = tableStart + 3;
                if (variant <= variantCount) {
                    int recordOffset = variant * 6 + 2 + recordsStart;
                    spawned.hitLeft = (short) ((miscData[recordOffset + 0] * 150) / 100);
                    spawned.hitTop = (short) ((miscData[recordOffset + 1] * 150) / 100);
                    spawned.hitRight = (short) ((miscData[recordOffset + 2] * 150) / 100);
                    spawned.hitBottom = (short) ((miscData[recordOffset + 3] * 150) / 100);
                } else {
                    loadUnitStats(spawned, variant);
                }
            } else if ((spawned.flags & 3) != 0 || (spawned.extraFlags & 4) != 0) {
                loadUnitStats(spawned, variant);
            }
        }

        // Flag 64 derives an image index from the image id, e.g. 21 gives 2; indices 2 and 5 take
        // three steps instead of two.
        if ((spawned.flags & 64) != 0) {
            spawned.itemUses = 2;
            spawned.statB0 = 2;
            spawned.heldItemSlot = spawned.animFrame.index - 19;
            if (spawned.heldItemSlot == 2 || spawned.heldItemSlot == 5) {
                spawned.statB0 = 3;
            }
        }

        // The leader takes its charge limit and rank from the hero's record; morale and tactic are
        // set from it only at stage 1 or below, so later stages keep the values already earned.
        if ((spawned.flags & 1) != 0) {
            short[] heroRecord = dataStore.readMiscRecord(player.heroType, 1);
            player.activeUnit = spawned;
            spawned.charge = 0;
            spawned.chargeMax = (short) heroRecord[3];
            spawned.rank = (byte) heroRecord[4];
            spawned.baseRank = (byte) heroRecord[4];
            if (player.stage <= 1) {
                player.shieldSlots = (byte) heroRecord[5];
                player.accessorySlots = (byte) heroRecord[6];
            }
            player.activeUnit = spawned;
        } else {
            spawned.idleTimer = 0;
            spawned.moveTimer = 0;
            spawned.attackTimer = 0;
            spawned.waitTimer = 0;
        }
        // The returned value is the slot the unit was stored in, counted before the increment.
        sprites[spriteCount] = spawned;
        spriteCount++;
        return spriteCount - 1;
    }

    public final int listSellableItems() {
        // A zero or negative entry count returns 0 without touching listTotal.
        if (player.recordCount <= 0) {
            return 0;
        }
        this.listTotal = player.recordCount;
        int listed = 0;
        for (int i = 0; i < this.listTotal; i++) {
            this.listItemIds[listed] = player.records[i][0];
            this.listRecords[listed] = i;
            this.listPrices[listed] = GameData.items[this.listItemIds[listed]][2] / 10;
            this.listFlags[listed] = 0;

            // Every entry is written at slot k, but k advances only when none of the mask bits are
            // set, so a rejected entry is overwritten by the next one and only accepted entries
            // are counted in the result.
            if ((player.records[i][1] & 24117248) == 0) {
                listed++;
            }
        }
        return listed;
    }

    public final void buildPauseButtons() {
        this.redrawNeeded = false;
        inputState.clearAll();

        for (int i = 0; i < 5; i++) {
            int id = i + 7;
            int left = SpriteRenderer.screenWidth / 2 - 160;
            int top = (i * 45) + 61;
            int width = 110;
            int height = 21;
            AssetCache input = inputState;
            int slot = input.buttonCount;
            // Fills the next free button slot directly, up to 32 slots.
            if (slot < 32) {
                ButtonDef[] slots = input.buttons;
                slots[slot] = null;
                ButtonDef button = new ButtonDef();
                slots[slot] = button;
                button.flags = -2146435072;
                // The condition tests two constants whose bits do not overlap, so it is always
                // false and the size stays 110x21.
                if ((0x1000000 & 0x80100000) != 0) {
                    left -= 110;
                    top -= 21;
                    width = 110 * 2;
                    height = 21 * 2;
                }
                button.x = left;
                button.y = top;
                button.width = width;
                button.height = height;
                button.flags = -2146435072;
                button.index = id;
                button.x = left;
                button.y = top;
                button.width = width;
                button.height = height;
                button.direction = 0;
                slot++;
                input.buttonCount = slot;
            }
        }
    }

    public final void addCharge(UnitData unit, int amount) {
        // extFlags bit 0x10000 adds half again to the gain, so 10 becomes 25 in total.
        int gain = (unit.extraFlags & 65536) != 0 ? amount + ((short) ((amount * 150) / 100)) : amount;
        short previous = unit.charge;
        unit.charge = (short) (unit.charge + gain);
        if (unit.charge < 0) {
            unit.charge = 0;
        }
        // The sound and the ambient reset fire only on the step that crosses the limit, never
        // while the charge stays full; the charge is then clamped to chargeMax.
        if (unit.charge >= unit.chargeMax) {
            if (previous < unit.chargeMax) {
                this.soundManager.playSound(70, false);
                this.chargeFullAnim = 1;
                this.chargeFullFrame = 0;
            }
            unit.charge = unit.chargeMax;
        }
    }

    public final void buildShopButtons() {
        ButtonDef buttonDef = new ButtonDef();
        this.redrawNeeded = false;
        inputState.clearAll();
        buttonDef.reset();

        buttonDef.flags = -2146435072;
        buttonDef.index = 16;
        buttonDef.x = SpriteRenderer.screenWidth / 2;
        buttonDef.y = SpriteRenderer.screenHeight / 2;
        buttonDef.width = buttonDef.x;
        buttonDef.height = buttonDef.y;

        // The same ButtonDef is refilled and pushed for each button, so every later field must be
        // set again before each push.
        inputState.addButton(buttonDef);

        for (int i = 0; i < 3; i++) {
            buttonDef.flags = -2146435072;
            buttonDef.index = i + 7;
            buttonDef.x = 35;
            buttonDef.y = (i * 80) + 83;
            buttonDef.width = 32;
            buttonDef.height = 34;

            inputState.addButton(buttonDef);
        }
        for (int slot = 0; slot < 8; slot++) {
            buttonDef.flags = -2146435072;
            buttonDef.index = slot + 29;
            buttonDef.x = ((slot % 4) * 71) + 201;
            buttonDef.y = ((slot / 4) * 75) + 87;
            buttonDef.width = 36;
            buttonDef.height = 36;
            inputState.addButton(buttonDef);
        }

        buttonDef.flags = -2146435072;

        buttonDef.index = 52;
        buttonDef.x = 451;
        buttonDef.y = 33;
        buttonDef.width = 30;
        buttonDef.height = 18;
        inputState.addButton(buttonDef);

        buttonDef.flags = -2146435072;
        buttonDef.index = 53;
        buttonDef.x = 451;
        buttonDef.y = 224;
        buttonDef.width = 30;
        buttonDef.height = 18;
        inputState.addButton(buttonDef);
    }

    public final int loadShopEntries(int shopId) {
        // Up to 99 records fit in the temporary list; more would overflow it.
        int[][] entries = new int[99][3];
        int specialCount = 0;
        int armorCount = 0;
        int accessoryCount = 0;
        int weaponCount = 0;
        // Each owned entry is counted in the first matching category, tested in the order 1, 8, 2,
        // 32; a category holding ten or more entries hides further items of that kind.
        for (int i = 0; i < player.recordCount; i++) {
            if ((player.records[i][1] & 1) != 0) {
                weaponCount++;
            } else if ((player.records[i][1] & 8) != 0) {
                accessoryCount++;
            } else if ((player.records[i][1] & 2) != 0) {
                armorCount++;
            } else if ((player.records[i][1] & 32) != 0) {
                specialCount++;
            }
        }
        byte[] buffer = dataStore.shopData;
        int entryCount = 0;
        if (!(buffer == null || entries == null)) {
            boolean reading = true;
            // The record list offset comes from a table of 2-byte offsets indexed by shop; each
            // record is 11 bytes long and starts with a marker of 1, and Short.MAX_VALUE ends the
            // list.
            int offset = AssetCache.unsignedShort(AssetCache.readShort(shopId << 1, buffer));
            while (reading) {
                short marker = AssetCache.readShort(offset, buffer);
                if (marker != 1) {
                    // An unknown record marker discards the whole list.
                    if (marker != Short.MAX_VALUE) {
                        entryCount = 0;
                        break;
                    }
                    reading = false;
                } else {
                    entries[entryCount][0] = AssetCache.readInt(offset + 2, buffer);
                    entries[entryCount][1] = AssetCache.readInt(offset + 6, buffer);
                    entries[entryCount][2] = buffer[offset + 10];
                    entryCount++;
                    offset += 11;
                }
            }
        }
        this.listTotal = entryCount;
        int listed = 0;
        for (int entry = 0; entry < this.listTotal; entry++) {
            this.listItemIds[listed] = entries[entry][0];
            // Type 2 entries take their price from the record and are always kept; type 1 entries
            // get price 1 and flag 2; every other type takes its price from the offsets table.
            if (entries[entry][2] == 2) {
                this.listPrices[listed] = entries[entry][1];
                this.listFlags[listed] = 4;
            } else if (entries[entry][2] != 1) {
                this.listPrices[listed] = GameData.items[this.listItemIds[listed]][2];
                this.listFlags[listed] = 0;
                for (int owned = 0; owned < player.recordCount; owned++) {
                    if (this.listItemIds[listed] == player.records[owned][0]) {
                        this.listFlags[listed] = 1;
                    }
                }
                if ((GameData.items[this.listItemIds[listed]][0] & 1) != 0) {
                    if (weaponCount >= 10) {
                        int[] flags = this.listFlags;
                        flags[listed] = flags[listed] | 1;
                    }
                } else if ((GameData.items[this.listItemIds[listed]][0] & 8) != 0) {
                    if (accessoryCount >= 10) {
                        int[] flags = this.listFlags;
                        flags[listed] = flags[listed] | 1;
                    }
                } else if ((GameData.items[this.listItemIds[listed]][0] & 2) != 0) {
                    if (armorCount >= 10) {
                        int[] flags = this.listFlags;
                        flags[listed] = flags[listed] | 1;
                    }
                } else if ((GameData.items[this.listItemIds[listed]][0] & 32) != 0) {
                    if (specialCount >= 10) {
                        int[] flags = this.listFlags;
                        flags[listed] = flags[listed] | 1;
                    }
                }
                // Flag 8 marks an item the player cannot afford; such an item is still listed,
                // unlike one carrying flag 1.
                if (player.gold < this.listPrices[listed]) {
                    int[] flags = this.listFlags;
                    flags[listed] = flags[listed] | 8;
                }
                // Flag 1 items are hidden and their slot is overwritten by the next item.
                if ((this.listFlags[listed] & 1) == 0) {
                    listed++;
                }
            } else {
                this.listPrices[listed] = 1;
                this.listFlags[listed] = 2;
                listed++;
            }
        }
        return listed;
    }

    public final void buildPauseMenu() {
        this.redrawNeeded = false;
        ButtonDef buttonDef = new ButtonDef();
        inputState.clearAll();
        buttonDef.reset();

        buttonDef.flags = -2146435072;
        buttonDef.index = 16;
        buttonDef.x = SpriteRenderer.designWidth / 2;
        buttonDef.y = SpriteRenderer.designHeight / 2;
        buttonDef.width = SpriteRenderer.designWidth;
        buttonDef.height = SpriteRenderer.designHeight;
        inputState.addButton(buttonDef);
        buttonDef.flags = -2146435072;
        buttonDef.index = 10;
        buttonDef.x = SpriteRenderer.designWidth - 39;
        buttonDef.y = 25;
        buttonDef.width = 60;
        buttonDef.height = 80;
        inputState.addButton(buttonDef);
    }

    public final boolean updateHelpScreen() {
        switch (this.helpState) {
            case 0:
                this.helpState = 10;
                this.dragReleased = 0;
                this.dragX = 0;
                this.lastDragX = 0;
                break;
            case 10:
                this.buttonScale = 1.0f;
                if (this.pageSettled && !this.swiping) {
                    if (inputState.isHeld(10)) {
                        this.buttonScale = 1.2f;
                    }
                    if (inputState.justReleased(10)) {
                        this.helpState = 80;
                        this.buttonScale = 1.2f;
                        this.soundManager.playSound(31, false);
                        return false;
                    }
                }
                // While dragging, the page follows the finger; movement past the first or last
                // page is halved for a rubber-band feel.
                if (this.dragX > 0 && this.dragReleased == 0) {
                    int delta = (this.lastDragX - this.dragX);
                    int page = this.pageIndex;
                    boolean shouldDampen = false;
                    if (page <= 0) {
                        if (this.pageScrollX < 0) {
                            shouldDampen = true;
                        }
                    } else if (page + 1 < this.pageCount || this.pageScrollX <= (this.pageCount - 1) * SpriteRenderer.screenWidth) {
                        shouldDampen = false;
                    } else {
                        shouldDampen = true;
                    }
                    if (shouldDampen) {
                        delta /= 2;
                    }
                    this.pageScrollX += delta;
                    this.lastDragX = this.dragX;
                    this.snapSoundPlayed = false;
                    // A drag of more than 10 pixels from its start counts as a swipe and blocks
                    // the tap handling at the top of this case.
                    if (Math.abs(this.dragStartX - this.dragX) > 10) {
                        this.swiping = true;
                    } else {
                        this.swiping = false;
                    }
                }
                if (this.lastDragX > 0 && this.dragReleased > 0) {
                    if (!this.snapSoundPlayed) {
                        this.snapSoundPlayed = true;
                        this.soundManager.playSound(33, false);
                    }
                    if (Math.abs(this.pageScrollX) % SpriteRenderer.screenWidth > 0) {
                        int state = this.pageScrollX;
                        int offset = state % SpriteRenderer.screenWidth;
                        int direction = 1;
                        boolean toLeft;
                        // On release the page snaps toward the nearer edge unless flingDirection gives
                        // a direction; at either end the direction is forced back toward a valid
                        // page.
                        if (this.flingDirection == 0) {
                            toLeft = offset < SpriteRenderer.screenWidth / 2;
                        } else {
                            toLeft = this.flingDirection > 0;
                        }
                        if (toLeft) {
                            direction = -1;
                        }
                        int page = this.pageIndex;
                        if (page <= 0) {
                            if (state < 0) {
                                direction = 1;
                            }
                        } else if (page + 1 >= this.pageCount && state > (this.pageCount - 1) * SpriteRenderer.screenWidth) {
                            direction = -1;
                        }

                        this.snapSpeed = direction * 80;
                        this.pageSettled = false;
                        // The step shrinks by 10 per frame in magnitude but never drops below 16,
                        // so the snap always finishes.
                        if (this.snapSpeed > 0) {
                            this.snapSpeed -= 10;
                            if (this.snapSpeed <= 16) {
                                this.snapSpeed = 16;
                            }
                            int pageRaw = state >= 0 ? state / SpriteRenderer.screenWidth : -1;

                            this.pageScrollX = state + this.snapSpeed;
                            if (this.pageScrollX < -240) {
                                this.pageScrollX = -240;
                            }
                            if (this.pageScrollX >= (pageRaw + 1) * SpriteRenderer.screenWidth) {
                                this.pageScrollX = (pageRaw + 1) * SpriteRenderer.screenWidth;
                                this.pageSettled = true;
                                this.pageIndex = this.pageScrollX / SpriteRenderer.screenWidth;
                            }
                        } else {
                            this.snapSpeed += 10;
                            if (this.snapSpeed >= -16) {
                                this.snapSpeed = -16;
                            }
                            int currentPage = state / SpriteRenderer.screenWidth;
                            this.pageScrollX = state + this.snapSpeed;
                            // The upper bound uses a fixed 480-pixel page width, unlike the other
                            // bounds, which use screenWidth.
                            if (this.pageScrollX > (this.pageCount - 1) * 480 + 240) {
                                this.pageScrollX = (this.pageCount - 1) * 480 + 240;
                            }
                            if (this.pageScrollX <= currentPage * SpriteRenderer.screenWidth) {
                                this.pageScrollX = currentPage * SpriteRenderer.screenWidth;
                                this.pageSettled = true;
                                this.pageIndex = this.pageScrollX / SpriteRenderer.screenWidth;
                            }
                        }
                        // Once the snap reaches a page boundary, all drag state is cleared so the
                        // next touch starts from rest.
                        if (this.pageSettled) {
                            this.flingDirection = 0;
                            this.dragReleased = 0;
                            this.dragX = 0;
                            this.lastDragX = 0;
                            this.swiping = false;
                        }
                    }
                }
                break;
            case 40:
                if (!inputState.justPressed(8)) {
                    if (inputState.justPressed(10)) {
                        this.helpState = 45;
                        this.buttonScale = 1.2f;
                        this.soundManager.playSound(31, false);
                        break;
                    }
                } else {
                    this.label = "Information";
                    this.alertMessage = "No Internet Connection.";
                    this.uiHandler.sendEmptyMessage(14);
                    break;
                }
                break;
            case 45:
            case 80:
                this.closeProgress += 0.3f;
                // Either fade value reaching 1.5 moves to state 100, which frees resources and
                // returns true exactly once.
                if (this.closeProgress >= 1.5f) {
                    this.helpState = 100;
                } else {
                    this.buttonScale += 0.3f;
                    if (this.buttonScale >= 1.5f) {
                        this.helpState = 100;
                        break;
                    }
                }
                break;
            case 100:
                this.buttonScale = 1.0f;
                this.closeProgress = 1.0f;
                releaseResources(false);
                this.scriptsEnabled = true;
                return true;
        }
        return false;
    }

    public final void buildTitleButtons() {
        ButtonDef buttonDef = new ButtonDef();
        inputState.clearAll();
        buttonDef.reset();

        int langId = LanguageSelector.languageId;
        // Any language index other than 1 uses the offset row for index 0.
        int lang = (langId == 0 || langId != 1) ? 0 : 1;
        for (int i = 0; i < 5; i++) {
            buttonDef.flags = -2146435072;
            buttonDef.index = i + 7;
            buttonDef.x = (SpriteRenderer.screenWidth - 160) + this.buttonOffsets[lang][i] + 60;
            buttonDef.y = (i * 58) + 22 + 22;
            buttonDef.width = 110;
            buttonDef.height = 28;
            inputState.addButton(buttonDef);
        }

        buttonDef.flags = -2146435072;
        buttonDef.index = 54;
        buttonDef.x = 43;
        buttonDef.y = 43;
        buttonDef.width = 43;
        buttonDef.height = 43;
        inputState.addButton(buttonDef);

        buttonDef.flags = -2146435072;
        buttonDef.index = 29;
        buttonDef.x = 43;
        buttonDef.y = SpriteRenderer.screenHeight - 43;
        buttonDef.width = 43;
        buttonDef.height = 43;
        inputState.addButton(buttonDef);
    }

    public final void queueSpriteCopy(Sprite sprite, int x, int y) {
        // A zero cost together with a zero heuristic queues nothing.
        if (x != 0 || y != 0) {
            PathNode copy = new PathNode();
            copy.copy = new Sprite();
            copy.source = sprite;
            copy.copy.imageId = sprite.imageId;
            copy.copy.frame = sprite.frame;
            copy.copy.frameWidth = sprite.frameWidth;
            copy.copy.frameHeight = sprite.frameHeight;
            copy.copy.originX = sprite.originX;
            copy.copy.originY = sprite.originY;
            copy.copy.posX = sprite.posX;
            copy.copy.posY = sprite.posY;
            copy.copy.scaleX = sprite.scaleX;
            copy.copy.scaleY = sprite.scaleY;
            copy.copy.alpha = sprite.alpha;
            copy.copy.colour = sprite.colour;
            copy.x = x;
            copy.y = y;
            copy.life = sprite.layer;
            if ((sprite.flags & 2048) != 0) {
                copy.flags |= 1;
            }
            // Takes the highest free particle slot.
            for (int slot = 127; slot >= 0; slot--) {
                if (this.spriteCopies[slot] == null) {
                    this.spriteCopies[slot] = copy;
                    return;
                }
            }
        }
    }

    public final void drawHelpScreen() {
        switch (helpState) {
            case 100: // nothing drawn in this mode
                break;

            case 40:
            case 45: // book screens
            {
                final ImageTexture imgBook =
                        ResourceManager.loadImage(45, true);
                canvas.drawImage(imgBook, 0, 0);

                // Button image depends on the state of slot 10
                final ImageTexture imgBtn;
                // Slot 10 of inputState picks between images 49 and 48 for the book button.
                if (inputState.isHeld(10)) {
                    imgBtn = ResourceManager.loadImage(
                            49,
                            true
                    );
                } else {
                    imgBtn = ResourceManager.loadImage(
                            48,
                            true
                    );
                }

                // The button sits 95 pixels left of the jar overlay drawn at width minus 45 in the
                // full menu.
                final int tx = SpriteRenderer.screenWidth - 45 - 95;
                final int ty = SpriteRenderer.screenHeight - 64;

                canvas.drawImageRotated(
                        imgBtn,
                        tx,
                        ty,
                        buttonScale,
                        buttonScale
                );
                break;
            }

            default: // full menu: ribbon + icons + top/bottom UI
            {

                final ImageTexture ribbon = ResourceManager.loadImage(44, true);
                canvas.drawImage(ribbon, 0, 0);

                final ImageTexture topBar = ResourceManager.loadImage(183, true);
                canvas.drawImage(topBar, 0, 0);

                // === Draw repeating row of action buttons in the middle ===
                final int[] ids = buttonIds;
                final int total = ids.length;

                // Use first texture to get tile width
                final int firstIconId = ids[0];
                final ImageTexture firstIcon = ResourceManager.loadImage(firstIconId, true);
                final int tileW;
                if (firstIcon != null) {
                    tileW = firstIcon.getWidth();
                    firstIcon.getHeight();
                } else {
                    tileW = 0;
                }

                // tileW is 0 when the first icon fails to load, so this division throws
                // ArithmeticException; ids must also be non-empty or ids[0] fails first.
                final int startIndex = pageScrollX / tileW;
                // Sub-tile scroll remainder: with tileW 64 and pageScrollX 150, startIndex is 2
                // and each tile is shifted left by 22 pixels.
                final int offset = pageScrollX % tileW;
                // Two extra tiles cover the partly visible tile on each edge once the row is
                // shifted by offset; at width 480 and tileW 64 that is 9 columns.
                final int visibleCount = SpriteRenderer.screenWidth / tileW + 2;

                int x = 0;
                for (int col = 0; col < visibleCount; col++) {
                    int idx = col + startIndex;
                    // Drawing stops at the end of the table, so the row does not wrap around; the
                    // modulo below can never change idx after this check.
                    if (idx >= ids.length) break;
                    idx %= total;
                    final int iconId = ids[idx];

                    final ImageTexture img = ResourceManager.loadImage(iconId, true);

                    canvas.drawImageClip(
                            img,
                            0, 0,
                            tileW, SpriteRenderer.screenHeight,
                            x - offset, 0
                    );
                    x += tileW;
                }

                // === Left / right page arrows ===
                final ImageTexture arrowLeft =
                        ResourceManager.loadImage(42, true);
                // Bit 2 of tickCount gives 0 or 1, flipping every four ticks, so the arrows move
                // one pixel in and out.
                final int bob = (tickCount & 4) >> 2;

                // Left arrow
                if (pageIndex > 0) {
                    canvas.drawImage(
                            arrowLeft,
                            6 - bob,
                            (SpriteRenderer.screenHeight - arrowLeft.getHeight()) / 2
                    );
                }

                final ImageTexture arrowRight =
                        ResourceManager.loadImage(43, true);

                // Right arrow
                if (pageIndex + 1 < pageCount) {
                    canvas.drawImage(
                            arrowRight,
                            ((SpriteRenderer.screenWidth) - arrowRight.getWidth()) - 6 + bob,
                            (SpriteRenderer.screenHeight - arrowRight.getHeight()) / 2
                    );
                }

                // === Bottom part: icon + page numbers ===
                final ImageTexture pageIcon =
                        ResourceManager.loadImage(41, true);

                // Copies a 15x15 cell at x 150 of image 41 as the icon beside the page numbers.
                canvas.drawImageClip(
                        pageIcon,
                        150, 0,
                        15, 15,
                        25,
                        SpriteRenderer.screenHeight - 29
                );

                // current page / page count
                drawNumber(
                        31, SpriteRenderer.screenHeight - 31,
                        pageIndex + 1,
                        7, 2
                );

                drawNumber(
                        51, SpriteRenderer.screenHeight - 31,
                        pageCount,
                        7, 2
                );

                // === Overlay at bottom-right ===
                final ImageTexture jar =
                        ResourceManager.loadImage(61, true);
                final int jarX = SpriteRenderer.screenWidth - 45;
                final int jarY = SpriteRenderer.screenHeight - 40;

                canvas.drawImageRotated(
                        jar,
                        jarX,
                        jarY,
                        buttonScale,
                        buttonScale
                );

                break;
            }
        }
    }

    public final void buildChoiceButtons() {
        choiceScale = 1.0f;
        dialogChoice = 0;
        redrawNeeded = false;

        final ButtonDef def = new ButtonDef();

        // Existing slots are cleared first so repeated calls do not stack duplicate buttons; def
        // is reused, so each field is set again before every push.
        inputState.clearAll();
        def.reset();
        // Both buttons share the same flag word; only ids and x positions differ.
        def.flags = -2146435072;
        def.index = 7;
        def.x = 174;
        def.y = 203;
        def.width = 67;
        def.height = 63;
        inputState.addButton(def);

        def.flags = -2146435072;
        def.index = 8;
        def.x = 310;
        def.y = 203;
        def.width = 67;
        def.height = 63;
        inputState.addButton(def);
    }

    public final void addTalk(final UnitData entity, final int idx) {
        // Bit 28 marks a unit whose talk is already queued
        if ((entity.flags & (1 << 28)) != 0) {
            return;
        }
        // talks.dat is read once and kept in talkData for every later talk.
        if (talkData == null) {
            talkData = inputState.readAssetBytes("/talks.dat");
        }
        int slot = 0;
        UnitData queued;
        // A talk id already queued by any unit is not queued again.
        while (slot < talkingUnits.length) {
            queued = talkingUnits[slot];
            if (queued != null && queued.id == idx) {
                return;
            }
            ++slot;
        }
        slot = 0;
        // Finds the first free slot; when every slot is taken the talk is dropped without marking
        // the unit.
        while (slot < talkingUnits.length) {
            if (talkingUnits[slot] == null) break;
            ++slot;
        }
        if (slot >= talkingUnits.length) {
            return;
        }
        messageSkippable = false;
        talkingUnits[slot] = entity;
        // The mark is set only after a slot is found, so a dropped unit can try again later.
        entity.flags |= (1 << 28);
        // talks.dat begins with a table of 16-bit offsets, two bytes per talk id, so id 5 reads
        // bytes 10 and 11.
        entity.talkOffset = AssetCache.readShort(idx * 2, talkData);
        talkingUnits[slot].talkCursor = 0;
        // The viewport is reset to the full camera size only while player.mode is 0.
        if (player.mode == 0) {
            clampScroll(0, (camera.pixelWidth), (camera.pixelHeight));
        }
    }

    /**
     * Draws the battle skill effect of the player's chosen slot in skillIds, then the
     * units, the overlay and the side notice banner. Each effect kind starts at phase 0, where it
     * sets phase 10 and a timer, and is drawn on every later call while phase stays 10.
     */
    public final void drawSkillEffects()
    {
        GameState battle = player;
        UnitData actor = battle.activeUnit;
        // red flash overlay while flag 0x40 is set and no effect is running
        if((effectFlags & 0x40) != 0 && !battle.skillActive) {
            SpriteRenderer canvas = GameRenderer.canvas;
            int red = SpriteRenderer.packRgb(200, 0, 0);
            // The alpha cycles over eight ticks: (ticks & 7) * 5 + 20 gives values from 20 to 55,
            // so the overlay pulses and never fully covers the scene.
            canvas.setAlpha((Clock.frameTick & 7) * 5 + 20);
            canvas.fillRect(0, 0, SpriteRenderer.screenWidth, SpriteRenderer.screenHeight, red);
            // Clearing the canvas flags keeps this overlay's blend state from leaking into the
            // effect and unit drawing that follows.
            canvas.drawFlags = 0;
        }
        GameState current = player;
        boolean active = current.skillActive;
        // The left-edge banner column used when the language is neither 0 nor 4.
        int noticeX = 15;
        if(active) {
            int kind = skillIds[current.selectedIndex];
            if(kind == 1) {
                int phase = current.phase;
                if(phase != 0) {
                    if(phase == 10) {
                        int timer = current.timer;
                        // The effect emits on even timer values above 20. Starting from the timer
                        // of 40 set below, that gives bursts at 40, 38 down to 22, then the effect
                        // only updates and draws.
                        if((timer & 1) == 0 && timer > 20) {
                            GameRenderer.skillParticles.spawn(0, -30, 8);
                            GameRenderer.skillParticles.setDelay(2);
                            GameRenderer.skillParticles.jitter(0, SpriteRenderer.screenWidth + 180, -10, 10);
                            GameRenderer.skillParticles.randomizeAngle(224, 226, false);
                            GameRenderer.skillParticles.setLifetime(10, 20);
                            GameRenderer.skillParticles.setSpeed(50, 55);
                        }
                        GameRenderer.skillParticles.update();
                        int index = 0;
                        while(true) {
                            ParticleSystem system = GameRenderer.skillParticles;
                            if(index >= system.count) {
                                break;
                            }
                            ParticleSystem.Particle particle = system.particles[index];
                            if(particle.delay <= 0) {
                                ImageTexture image;
                                // Particles with fewer than 8 frames of life left are pinned in
                                // place by zeroing their velocity and use one image. Before that
                                // they keep the velocity the system gave them and use the second
                                // image.
                                if(particle.lifeLeft < 8) {
                                    particle.velocityX = 0;
                                    particle.accelY = 0;
                                    particle.velocityY = 0;
                                    image = ResourceManager.loadImage(2132, true);
                                } else {
                                    image = ResourceManager.loadImage(2131, true);
                                }
                                GameRenderer.canvas.drawImage(image, particle.posX, particle.posY);
                            }
                            index++;
                        }
                        GameRenderer.canvas.drawFlags = 0;
                    }
                } else {
                    // Phase 0 only arms the effect. Nothing is drawn on this call, and the next
                    // call enters phase 10 with the timer at 40.
                    current.phase = 10;
                    current.timer = 40;
                }
            } else if(kind == 2) {
                int phase = current.phase;
                if(phase != 0) {
                    if(phase == 10) {
                        // A timer of 39 is the first phase-10 frame after arming at 40, so the
                        // five columns are emitted once. Each column sits 30 units apart, from -30
                        // to 90.
                        if(current.timer == 39) {
                            for(int column = 0; column < 5; column++) {
                                GameRenderer.skillParticles.spawn(0, column * 30 - 30, 1);
                                GameRenderer.skillParticles.setDelay(10);
                                GameRenderer.skillParticles.jitter(0, 1, -10, 10);
                                GameRenderer.skillParticles.setLifetime(11, 11);
                            }
                        }
                        GameRenderer.skillParticles.update();
                        // sort particles by y so lower ones are drawn last
                        int[] keys = new int[GameRenderer.skillParticles.count];
                        int index = 0;
                        int count;
                        while(true) {
                            ParticleSystem system = GameRenderer.skillParticles;
                            count = system.count;
                            if(index >= count) {
                                break;
                            }
                            drawOrder[index] = index;
                            keys[index] = system.particles[index].posY;
                            index++;
                        }
                        // After sorting, drawOrder lists particle indices by rising y, so
                        // particles lower on screen are drawn over higher ones.
                        sortPairs(drawOrder, keys, count);
                        SpriteRenderer canvas = GameRenderer.canvas;
                        // Flag 0x20 together with the 2x scale stays on for every particle in this
                        // loop and is cleared once after it.
                        canvas.drawFlags |= 0x20;
                        canvas.setScaleAndPivot(2.0F, 2.0F, 0.0F, 0.0F);
                        int drawIndex = 0;
                        while(true) {
                            ParticleSystem system = GameRenderer.skillParticles;
                            if(drawIndex >= system.count) {
                                break;
                            }
                            ParticleSystem.Particle particle = system.particles[drawOrder[drawIndex]];
                            if(particle.delay <= 0) {
                                // The image id steps by two for each frame lived. With a lifetime
                                // of 11, the drawn frames run from 1 * 2 + 2166 = 2168 up to
                                // 10 * 2 + 2166 = 2186.
                                int imageId = (particle.lifeMax - particle.lifeLeft) * 2 + 2166;
                                ImageTexture image = ResourceManager.loadImage(imageId, true);
                                GameRenderer.canvas.drawImage(image, particle.posX + 0, particle.posY + 0);
                            }
                            drawIndex++;
                        }
                        GameRenderer.canvas.drawFlags = 0;
                    }
                } else {
                    current.phase = 10;
                    current.timer = 40;
                }
            } else if(kind == 3) {
                int phase = current.phase;
                if(phase != 0) {
                    if(phase == 10) {
                        int timer = current.timer;
                        // This effect emits on even timer values above 30, from the starting timer
                        // of 50. It uses a wider spawn area and a longer life than kind 1.
                        if((timer & 1) == 0 && timer > 30) {
                            GameRenderer.skillParticles.spawn(0, -30, 8);
                            GameRenderer.skillParticles.setDelay(2);
                            GameRenderer.skillParticles.jitter(-60, SpriteRenderer.screenWidth + 280, -10, 10);
                            GameRenderer.skillParticles.randomizeAngle(224, 226, false);
                            GameRenderer.skillParticles.setLifetime(15, 25);
                            GameRenderer.skillParticles.setSpeed(60, 65);
                        }
                        GameRenderer.skillParticles.update();
                        int index = 0;
                        while(true) {
                            ParticleSystem system = GameRenderer.skillParticles;
                            if(index >= system.count) {
                                break;
                            }
                            ParticleSystem.Particle particle = system.particles[index];
                            if(particle.delay <= 0) {
                                int age = particle.lifeLeft;
                                // With fewer than 13 frames of life left the particle is held
                                // still and cycles through six images chosen by the battle timer.
                                // At exactly 13 left it shows a single frame. Before that it moves
                                // freely on another six-image cycle, drawn without the -6/+43
                                // offset.
                                if(age < 13) {
                                    particle.velocityX = 0;
                                    particle.accelY = 0;
                                    particle.velocityY = 0;
                                    int imageId = player.timer % 6 + 2140;
                                    ImageTexture image = ResourceManager.loadImage(imageId, true);
                                    GameRenderer.canvas.drawImage(image, particle.posX - 6 + 167, particle.posY + 43 - 174);
                                } else if(age == 13) {
                                    particle.velocityX = 0;
                                    particle.accelY = 0;
                                    particle.velocityY = 0;
                                    ImageTexture image = ResourceManager.loadImage(2139, true);
                                    GameRenderer.canvas.drawImage(image, particle.posX - 6 + 167, particle.posY + 43 - 174);
                                } else {
                                    int imageId = player.timer % 6 + 2133;
                                    ImageTexture image = ResourceManager.loadImage(imageId, true);
                                    GameRenderer.canvas.drawImage(image, particle.posX + 167, particle.posY - 174);
                                }
                            }
                            index++;
                        }
                        GameRenderer.canvas.drawFlags = 0;
                    }
                } else {
                    current.phase = 10;
                    current.timer = 50;
                }
            } else if(kind == 4) {
                int phase = current.phase;
                if(phase != 0) {
                    if(phase == 10) {
                        int counter = current.castCounter;
                        // While the counter is above 3, a dust burst is emitted on every other
                        // frame. The spawn x moves right as the counter falls. With a width of
                        // 800, a counter of 45 gives 40 * 0 = 0, and a counter of 5 gives 40 * 40
                        // = 1600 past camera.scrollX.
                        if(counter > 3 && (tickCount & 1) == 0) {
                            int offset = SpriteRenderer.screenWidth / 20 * (45 - counter);
                            particleSystem.spawn(camera.scrollX + offset, SpriteRenderer.screenHeight - 40, 5);
                            particleSystem.setDelay(2);
                            particleSystem.jitter(0, 20, -80, 80);
                            particleSystem.randomizeAngle(0, 40, true);
                            particleSystem.setLifetime(12, 15);
                            particleSystem.randomizeVelocity();
                        }
                        particleSystem.update();
                        drawParticles();
                        GameState state = player;
                        // When the counter reaches zero, the shake ends and the timer and counter
                        // are cleared. Phase stays 10, so the dust keeps updating until something
                        // else changes the phase.
                        if(--state.castCounter <= 0) {
                            shaking = false;
                            state.timer = 0;
                            state.castCounter = 0;
                        }
                    }
                } else {
                    // On arming, the actor's state is set to 51 and two groups of six missiles are
                    // created. The first group spawns from half a screen width to the left, the
                    // second from a full width to the left.
                    applyActorState(current.activeUnit, 51);
                    int row = 0;
                    while(row < 6) {
                        Effect missile = new Effect();
                        missile.target = player.activeUnit;
                        Sprite sprite = new Sprite();
                        missile.sprite = sprite;
                        sprite.index = 20;
                        sprite.sub = 9;
                        int startX = -SpriteRenderer.screenWidth / 2;
                        missile.x = randomBelowUnsigned(6) * 48 + startX;
                        // row is incremented before randomBelowUnsigned(row), so the y spread grows from
                        // randomBelowUnsigned(1) to randomBelowUnsigned(6) across the group, giving the first missiles the
                        // narrowest vertical range.
                        row++;
                        missile.y = randomBelowUnsigned(row) * 48 + 208;
                        missile.size = 288;
                        missile.angle = 0;
                        missile.scale = 4096;
                        missile.life = 40;
                        addEffect(missile);
                    }
                    int secondRow = 0;
                    while(secondRow < 6) {
                        Effect missile = new Effect();
                        missile.target = player.activeUnit;
                        Sprite sprite = new Sprite();
                        missile.sprite = sprite;
                        sprite.index = 20;
                        sprite.sub = 9;
                        int startX = -SpriteRenderer.screenWidth;
                        missile.x = randomBelowUnsigned(6) * 48 + startX;
                        secondRow++;
                        missile.y = randomBelowUnsigned(secondRow) * 48 + 208;
                        missile.size = 288;
                        missile.angle = 0;
                        missile.scale = 4096;
                        missile.life = 40;
                        addEffect(missile);
                    }
                    GameState state = player;
                    state.timer = 65;
                    state.castCounter = 45;
                    shaking = true;
                    state.phase = 10;
                }
            } else if(kind == 5) {
                int phase = current.phase;
                if(phase != 0) {
                    if(phase == 10) {
                        // The timer was armed at 30, so 29 is the first phase-10 frame and the
                        // 20-particle burst is emitted only once.
                        if(current.timer == 29) {
                            GameRenderer.skillParticles.spawn(0, 0, 20);
                            GameRenderer.skillParticles.setDelay(10);
                            GameRenderer.skillParticles.jitter(10, SpriteRenderer.screenWidth + 40, 80, SpriteRenderer.screenHeight + 100);
                            GameRenderer.skillParticles.setLifetime(12, 12);
                        }
                        GameRenderer.skillParticles.update();
                        int[] keys = new int[GameRenderer.skillParticles.count];
                        int index = 0;
                        int count;
                        while(true) {
                            ParticleSystem system = GameRenderer.skillParticles;
                            count = system.count;
                            if(index >= count) {
                                break;
                            }
                            drawOrder[index] = index;
                            keys[index] = system.particles[index].posY;
                            index++;
                        }
                        sortPairs(drawOrder, keys, count);
                        int drawIndex = 0;
                        while(true) {
                            ParticleSystem system = GameRenderer.skillParticles;
                            if(drawIndex >= system.count) {
                                break;
                            }
                            ParticleSystem.Particle particle = system.particles[drawOrder[drawIndex]];
                            if(particle.delay <= 0) {
                                // One image step per frame lived. With a lifetime of 12, the ids
                                // run from 2190 up to 2200.
                                int imageId = particle.lifeMax - particle.lifeLeft + 2189;
                                ImageTexture image = ResourceManager.loadImage(imageId, true);
                                SpriteRenderer canvas = GameRenderer.canvas;
                                canvas.drawFlags |= 0x20;
                                // Scale and flag 0x20 are set for each particle around that
                                // particle's own position, then cleared right after its draw.
                                canvas.setScaleAndPivot(2.0F, 2.0F, particle.posX, particle.posY);
                                canvas.drawImage(image, particle.posX - 39, particle.posY - 239);
                                canvas.drawFlags = 0;
                            }
                            drawIndex++;
                        }
                    }
                } else {
                    current.phase = 10;
                    current.timer = 30;
                }
            } else if(kind == 6) {
                int phase = current.phase;
                if(phase != 0) {
                    if(phase == 10) {
                        // The timer is armed at 50, so 49 emits the five columns once, spaced 20
                        // units apart from -20 to 60.
                        if(current.timer == 49) {
                            for(int column = 0; column < 5; column++) {
                                GameRenderer.skillParticles.spawn(0, column * 20 - 20, 1);
                                GameRenderer.skillParticles.jitter(0, 1, -10, 10);
                                GameRenderer.skillParticles.setLifetime(29, 29);
                            }
                        }
                        GameRenderer.skillParticles.update();
                        GameRenderer.canvas.setScaleAndPivot(2.0F, 2.0F, 0.0F, 0.0F);
                        int index = 0;
                        int imageId = 0;
                        while(true) {
                            ParticleSystem system = GameRenderer.skillParticles;
                            if(index >= system.count) {
                                break;
                            }
                            ParticleSystem.Particle particle = system.particles[index];
                            if(particle.delay <= 0) {
                                imageId = particle.lifeMax - particle.lifeLeft + 2213;
                                ImageTexture image = ResourceManager.loadImage(imageId, true);
                                GameRenderer.canvas.drawImage(image, particle.posX + 0, particle.posY + 0);
                            }
                            index++;
                        }
                        GameRenderer.canvas.drawFlags = 0;
                        // Only the last computed imageId is released. If no particle was drawn
                        // this frame, the value is still 0.
                        ResourceManager.releaseImage(imageId);
                    }
                } else {
                    current.phase = 10;
                    current.timer = 50;
                }
            } else if(kind == 7) {
                int phase = current.phase;
                if(phase != 0) {
                    if(phase == 10) {
                        shaking = false;
                        int timer = current.timer;
                        // The screen shakes while the timer is between 2 and 9 inclusive.
                        if(timer < 10 && timer >= 2) {
                            shaking = true;
                        }
                    }
                } else {
                    // Damage is randomBelowUnsigned(3) + 10. The third value of the skill's triple in
                    // SkillTable is passed along, indexed by (kind - 1) * 3 + 2, which for kind 7
                    // is entry 20.
                    spawnProjectiles(current.activeUnit, randomBelowUnsigned(3) + 10, GameData.heroSkills[(skillIds[player.selectedIndex] - 1) * 3 + 2]);
                    player.phase = 10;
                }
            } else if(kind == 8) {
                int phase = current.phase;
                if(phase != 0) {
                    if(phase == 10) {
                        if(current.timer == 29) {
                            GameRenderer.skillParticles.spawn(0, 0, 20);
                            GameRenderer.skillParticles.setDelay(10);
                            GameRenderer.skillParticles.jitter(-10, SpriteRenderer.screenWidth + 20, 80, SpriteRenderer.screenHeight + 100);
                            GameRenderer.skillParticles.setLifetime(10, 10);
                        }
                        GameRenderer.skillParticles.update();
                        int[] keys = new int[GameRenderer.skillParticles.count];
                        int index = 0;
                        int count;
                        while(true) {
                            ParticleSystem system = GameRenderer.skillParticles;
                            count = system.count;
                            if(index >= count) {
                                break;
                            }
                            drawOrder[index] = index;
                            keys[index] = system.particles[index].posY;
                            index++;
                        }
                        sortPairs(drawOrder, keys, count);
                        int drawIndex = 0;
                        while(true) {
                            ParticleSystem system = GameRenderer.skillParticles;
                            if(drawIndex >= system.count) {
                                break;
                            }
                            ParticleSystem.Particle particle = system.particles[drawOrder[drawIndex]];
                            if(particle.delay <= 0) {
                                int imageId = particle.lifeMax - particle.lifeLeft + 2146;
                                ImageTexture image = ResourceManager.loadImage(imageId, true);
                                SpriteRenderer canvas = GameRenderer.canvas;
                                // Unlike kind 5, this scale call passes no origin, and it is made
                                // for each particle before flag 0x20 is set.
                                canvas.setScale(2.0F, 2.0F);
                                canvas.drawFlags |= 0x20;
                                canvas.drawImage(image, particle.posX - 65, particle.posY - 239);
                                canvas.drawFlags = 0;
                            }
                            drawIndex++;
                        }
                    }
                } else {
                    current.phase = 10;
                    current.timer = 30;
                }
            } else if(kind == 9) {
                int phase = current.phase;
                if(phase != 0) {
                    if(phase == 10) {
                        int counter = current.castCounter;
                        if(counter > 3 && (tickCount & 1) == 0) {
                            // This follows the same scheme as kind 4 but uses thirtieths of the
                            // width and a counter starting at 40. With a width of 600, a counter
                            // of 40 gives 0 and a counter of 4 gives 20 * 36 = 720.
                            int offset = SpriteRenderer.screenWidth / 30 * (40 - counter);
                            particleSystem.spawn(camera.scrollX + offset, SpriteRenderer.screenHeight - 40, 10);
                            particleSystem.setDelay(2);
                            particleSystem.jitter(0, 30, -80, 80);
                            particleSystem.randomizeAngle(0, 40, true);
                            particleSystem.setLifetime(12, 15);
                            particleSystem.randomizeVelocity();
                        }
                        particleSystem.update();
                        drawParticles();
                        GameState state = player;
                        if(--state.castCounter <= 0) {
                            shaking = false;
                            state.timer = 0;
                            state.castCounter = 0;
                        }
                    }
                } else {
                    applyActorState(current.activeUnit, 51);
                    int row = 0;
                    while(row < 6) {
                        Effect missile = new Effect();
                        missile.target = player.activeUnit;
                        (missile.sprite = new Sprite()).index = randomBelowUnsigned(2) + 21;
                        missile.sprite.sub = 9;
                        int startX = -SpriteRenderer.screenWidth / 2;
                        missile.x = randomBelowUnsigned(9) * 48 + startX;
                        row++;
                        missile.y = randomBelowUnsigned(row) * 48 + 96 + 100;
                        if(missile.sprite.index == 21) {
                            missile.size = 168;
                        } else {
                            missile.size = 160;
                        }
                        missile.angle = 0;
                        missile.scale = 4096;
                        missile.life = 60;
                        addEffect(missile);
                    }
                    int secondRow = 0;
                    while(secondRow < 6) {
                        Effect missile = new Effect();
                        missile.target = player.activeUnit;
                        (missile.sprite = new Sprite()).index = randomBelowUnsigned(2) + 21;
                        missile.sprite.sub = 9;
                        int startX = -SpriteRenderer.screenWidth;
                        // The second group uses a 32-unit x step over six slots, while the first
                        // group uses 48 units over nine slots.
                        missile.x = randomBelowUnsigned(6) * 32 + startX;
                        secondRow++;
                        missile.y = randomBelowUnsigned(secondRow) * 48 + 96 + 100;
                        if(missile.sprite.index == 21) {
                            missile.size = 168;
                        } else {
                            missile.size = 160;
                        }
                        missile.angle = 0;
                        missile.scale = 4096;
                        missile.life = 60;
                        addEffect(missile);
                    }
                    GameState state = player;
                    state.timer = 45;
                    state.castCounter = 40;
                    shaking = true;
                    state.phase = 10;
                }
            }
        }
        // Units are updated only while no skill effect is running, so an active effect freezes
        // them but they are still drawn.
        if(!player.skillActive) {
            tickObjects();
        }
        drawWorld();
        drawStageParticles();
        // notice banner on the left or right edge
        GameState state = player;
        byte noticeTime = state.noticeTime;
        if(noticeTime > 0) {
            byte side = state.noticeSide;
            if(side != -1) {
                // Each frame that shows the banner uses one tick of noticeTime. A side of -1 hides
                // the banner and leaves the time untouched.
                state.noticeTime = (byte) (noticeTime - 1);
                int arrowX = SpriteRenderer.screenWidth;
                // The banner is centred vertically around a 37-pixel-tall element, with the sum
                // halved by the shift and then raised 8 pixels. For a height of 480 this gives
                // (443 >> 1) - 8 = 213.
                int top = (SpriteRenderer.screenHeight - 37 >> 1) - 8;
                int panelId;
                int panelX;
                if(side == 1) {
                    panelId = 27;
                    panelX = arrowX - 51;
                    arrowX -= 33;
                    // Language 4 moves the right-side arrow a further 38 pixels left, which
                    // matches its wider text frame of 65 compared with 43 or 31.
                    if(LanguageSelector.languageId == 4) {
                        arrowX -= 38;
                    }
                } else {
                    int language = LanguageSelector.languageId;
                    arrowX = language == 0 || language == 4 ? 4 : noticeX;
                    panelId = 29;
                    panelX = 6;
                }
                ImageTexture panel = ResourceManager.loadImage(panelId, true);
                SpriteRenderer canvas = GameRenderer.canvas;
                // (tickCount & 2) >> 1 alternates between frames 0 and 1 every two frames,
                // making the panel and text blink together.
                canvas.drawImageRegion(panel, (tickCount & 2) >> 1, 51, 22, panelX, top + 14 - 8);
                ImageTexture text = ResourceManager.loadImage(32, true);
                int language = LanguageSelector.languageId;
                if(language == 0) {
                    canvas.drawImageRegion(text, (tickCount & 2) >> 1, 43, 33, arrowX - 4, top - 12 - 8 - 6);
                } else if(language == 4) {
                    canvas.drawImageRegion(text, (tickCount & 2) >> 1, 65, 36, arrowX - 4, top - 12 - 8 - 6);
                } else {
                    canvas.drawImageRegion(text, (tickCount & 2) >> 1, 31, 39, arrowX - 4, top - 12 - 8 - 6);
                }
            }
        }
    }

    /**
     * Prepares a transition toward target. The step is set to 1 and the timer and frame are reset
     * to 0. Events 301, 302 and 208 fire, as at the start of a game or scene, and the menu is
     * hidden before the transition runs.
     */
    public final void startTransition(int target, boolean flag)
    {
        transitionTarget = target;
        transitionFlag = flag;
        transitionStep = 1;
        transitionTimer = 0;
        transitionFrame = 0;
        triggerEvent(301);
        triggerEvent(302);
        triggerEvent(208);
        setMenuVisible(false);
    }

    /**
     * Shows or hides the unit panel and HUD: menu 1 shows them, menu 8 hides them.
     */
    public final void setMenuVisible(boolean visible)
    {
        showMenu(visible ? 1 : 8);
    }
    public final void drawChain() {
        // Nothing is drawn while inactive or with no path points, since the loop and head reads
        // need chainLength of at least one.
        if (!chainActive || chainLength <= 0) {
            return;
        }
        int x = anchorX - camera.scrollX;
        int y = anchorY - camera.scrollY - 127;
        ImageTexture image = resources.loadImage(310, true);
        canvas.drawImage(image, x - 9, y + 105);
        drawActor(chainBaseSprite, x + 73, y + 166, 0);
        int scrollX = camera.scrollX;
        int scrollY = camera.scrollY + 127;

        // each path segment is drawn rotated towards the previous point
        for (int index = chainLength - 1; index > 0; --index) {
            // The angle runs from point index toward point index-1, so each segment is turned to
            // face the step before it along the path.
            long angle = angleDegrees(chainPoints[index][0], chainPoints[index][1], chainPoints[index - 1][0], chainPoints[index - 1][1]);
            x = chainPoints[index][0] - scrollX - 10;
            y = chainPoints[index][1] - scrollY - 10;
            image = resources.loadImage(307, true);
            canvas.rotation = angle;
            // The pivot is the centre of the 21x21 frame drawn at x,y, so the segment spins in
            // place: x was shifted by 10 and is shifted back here.
            canvas.pivotX = x + 10;
            canvas.pivotY = y + 10;
            canvas.drawFlags |= 0x100000 | 0x4000;
            canvas.drawFrame(image, 0, 21, 21, x, y, 0);
            // drawFlags is shared by every draw on canvas, so it is cleared after each rotated
            // frame so later draws start unrotated.
            canvas.drawFlags = 0;
        }

        if (headMode == 0) {
            x = chainPoints[0][0] - scrollX;
            y = chainPoints[0][1] - scrollY + 21;
            drawActor(chainHeadSprite, x, y, 0);
        } else {
            // This reads chainPoints[1], so the else branch assumes at least two path points once
            // headMode is nonzero.
            long angle = angleDegrees(chainPoints[1][0], chainPoints[1][1], chainPoints[0][0], chainPoints[0][1]);
            int imageId;
            // Odd timer values pick image 53, values with bit 1 set pick 52, and multiples of 4
            // pick 100, giving a repeating three-image cycle.
            if ((headMode & 1) != 0) {
                imageId = 53;
            } else if ((headMode & 2) != 0) {
                imageId = 52;
            } else {
                imageId = 100;
            }

            image = resources.loadImage(imageId + 256, true);
            int width = image.getWidth();
            int height = image.getHeight();
            // Subtracting half the width and height centres the image on the head point, e.g. a
            // 40x30 image at 200,100 starts at 180,85 before scrolling.
            x = chainPoints[0][0] - width / 2 - scrollX;
            y = chainPoints[0][1] - height / 2 - scrollY;
            // Only when this status bit is set on the focus unit is the head drawn with the color
            // override and flags 16 and 32.
            if ((chainUnit.extraFlags & 8388608) != 0) {
                canvas.drawFlags |= 16;
                canvas.color = -328966;
                canvas.drawFlags |= 32;
            }

            canvas.rotation = angle;
            canvas.drawFlags |= 0x100000;
            canvas.drawFrame(image, 0, width, height, x, y, 0);
            canvas.drawFlags = 0;
        }

    }

    public final void updateContinueMenu() {
        // State 0 only moves to 20, the menu waiting for input; states 30 and 40 rebuild the
        // sprite table and return to 20.
        switch(mainMenuStep) {
            case 0:
                mainMenuStep = 20;
                break;
            case 20:
                if (inputState.justReleased(10)) {
                    // The first choice only acts with at least 5000 money, and it keeps the
                    // leader's flag 32 and fills its energy.
                    if (player.gold >= 5000) {
                        adManager.dismissOverlay();
                        buildPlayButtons();
                        startLevel(currentStage);
                        // hp is set on both the leader and the player to maxHp in one chained
                        // assignment.
                        player.activeUnit.health = player.savedHealth = player.savedMaxHealth;
                        player.activeUnit.charge = player.activeUnit.chargeMax;
                        player.activeUnit.flags |= 32;
                        player.continueMode = 2;
                        reset();
                        mainState = 18;
                    }
                } else if (inputState.justReleased(11)) {
                    adManager.dismissOverlay();
                    buildPlayButtons();
                    ++player.retryCount;
                    startLevel(currentStage);
                    player.activeUnit.health = player.savedHealth = player.savedMaxHealth;
                    // difficulty is saved before resetState and put back after, so the retry keeps
                    // the chosen difficulty.
                    int difficulty = player.difficulty;
                    resetState();
                    player.difficulty = difficulty;
                    player.continueMode = 0;
                    player.activeUnit.charge = 0;
                    player.activeUnit.flags &= -33;
                    reset();
                    mainState = 18;
                } else if (inputState.justReleased(12)) {
                    adManager.dismissOverlay();
                    releaseResources(true);
                    clearEffects();
                    clearActors();
                    releaseTalkingUnits();
                    mainState = 5;
                }
                break;
            case 30:
                if (handleArrowKeys()) {
                    mainMenuStep = 20;
                    initButtons();
                    choiceScale = 1.0F;
                    mainMenuStep = 20;
                }
                break;
            case 40:
                dialogChoice = 0;
                initButtons();
                choiceScale = 1.0F;
                mainMenuStep = 20;
                break;
        }

    }
    public final void drawChoiceDialog(int layoutId) {
        ImageTexture img = resources.loadImage(layoutId, true);
        // The box is counted in 18-pixel tiles: nine tiles of margin plus the image width. For
        // example, a 180-pixel image gives w = 19, which is a 342-pixel-wide box.
        int tiles = 9 + (img.getWidth() / 18);
        int dx = (SpriteRenderer.screenWidth - (tiles * 18)) / 2;
        int dy = (SpriteRenderer.screenHeight - (9 * 18)) / 2;
        Gfx.drawBoxTiles(dx, dy, tiles, 9, 0, 16);
        canvas.drawImage(img, ((tiles * 18) - img.getWidth()) / 2 + dx, 22 + dy);
        // The buttons sit 50 pixels above the bottom of the nine-tile box.
        int btnY = (dy + (9 * 18)) - 50;
        ImageTexture firstButton = resources.loadImage(364, true);
        // The selected button is scaled by choiceScale around its centre, and the other one is
        // dimmed.
        if (this.dialogChoice == 0) {
            canvas.setScaleAndPivot(this.choiceScale, this.choiceScale, dx + 15 + 8 + 15, btnY + 15);
            canvas.drawImage(firstButton, dx + 15 + 8, btnY);
            // drawFlags is reset after each draw so that scale and colour do not carry over to the
            // next image.
            canvas.drawFlags = 0;
        } else {
            canvas.setColor(255, 150, 150, 150);
            canvas.drawImage(firstButton, dx + 15 + 8, btnY);
            canvas.drawFlags = 0;
        }
        int secondX = StringUtil.sumFour(dx, tiles * 18, -23, -35);
        ImageTexture secondButton = resources.loadImage(366, true);
        if (this.dialogChoice == 1) {
            canvas.setScaleAndPivot(this.choiceScale, this.choiceScale, secondX + 15, btnY + 15 + 2);
            canvas.drawImage(secondButton, secondX, btnY + 2);
            canvas.drawFlags = 0;
            return;
        }
        canvas.setColor(255, 150, 150, 150);
        canvas.drawImage(secondButton, secondX, btnY + 2);
        canvas.drawFlags = 0;
    }

    public final void drawContinueMenu() {
        // Above 20, the world is not drawn behind the menu, and only the dimming overlay shows.
        if (this.mainMenuStep <= 20) {
            drawWorld();
        }
        canvas.setAlpha(200);
        canvas.fillRect(0, 0, SpriteRenderer.screenWidth, SpriteRenderer.screenHeight, SpriteRenderer.packRgb(0, 0, 0));
        canvas.drawFlags = 0;
        ImageTexture panel = resources.loadImage(2293, true);
        canvas.drawImage(panel, (SpriteRenderer.screenWidth - panel.getWidth()) / 2, (SpriteRenderer.screenHeight - panel.getHeight()) / 2);
        ImageTexture logo = resources.loadImage(36, true);
        canvas.drawImage(logo, (SpriteRenderer.screenWidth - logo.getWidth()) / 2, 32 + 16);
        drawGoldIcon(255, 32);
        // gold is drawn right-aligned at 11 pixels per digit.
        drawNumberAligned(341, 32 + 3, player.gold, 11, 2);
        drawGoldMark(364 - 16, 32 + 4);
        int baseX = (SpriteRenderer.screenWidth - 209) / 2;
        int i = 0;
        while (i < 3) {
            ImageTexture entry = resources.loadImage(i + 37, true);
            // Key states 10 to 12 match the three menu entries and enlarge whichever one is
            // active.
            if (inputState.isHeld(i + 10)) {
                canvas.setScale(1.1f, 1.1f);
            }
            // The first entry is greyed out while gold is below 5000.
            if (i == 0 && player.gold < 5000) {
                canvas.setColor(255, 120, 120, 120);
            }
            canvas.drawImage(entry, baseX, (i * 67) + 84);
            canvas.drawFlags = 0;
            i++;
        }
        if (this.mainMenuStep == 30) {
            drawLabelDialog(GameData.tips[5]);
        }
    }

    /**
     * Moves a unit by (dx, dy) unless zones, camera bounds, solid entities or map cells block it.
     * A step of 16 or more pixels is tested at only 16 pixels ahead, yet the full dx and dy are
     * applied when that test passes.
     */
    public final void moveEntityWithCollision(UnitData unit, int dx, int dy) {
        // With this flag set the unit is checked at its baseY and treated as moving only
        // horizontally, so dy is never checked against the map and is applied whenever dx passes.
        boolean usesBaseY = (unit.extraFlags & 0x10000000) != 0;
        int targetY;
        boolean verticalMove;
        if (usesBaseY) {
            targetY = unit.baseY;
            verticalMove = false;
        } else {
            targetY = unit.posY + dy;
            verticalMove = true;
        }
        int targetX = unit.posX + dx;
        // Units with this flag skip every check, including zones and the camera.
        if ((unit.statusFlags & 0x200) != 0) {
            unit.posX = targetX;
            unit.posY += dy;
            return;
        }
        if (blockerCount > 0) {
            // With zones defined, a move is only allowed from inside a zone to a point inside a zone.
            int currentY;
            if (usesBaseY) {
                currentY = unit.baseY;
            } else {
                currentY = unit.posY;
            }
            // Stays 0 when the unit starts outside every zone, so the move is refused. It becomes
            // 1 only when the start is inside a zone and the target is inside the same zone or
            // another one.
            int hits = 0;
            for (int k = 0; k < blockerCount; k++) {
                int left = blockLeft[k];
                int top = blockTop[k];
                int right = blockRight[k];
                int bottom = blockBottom[k];
                int currentX = unit.posX;
                if (currentX > left && currentY > top && currentX < right && currentY < bottom) {
                    hits++;
                    if (targetX > left && targetX < right && targetY > top && targetY < bottom) {
                        break;
                    }
                    hits = 0;
                    for (int m = 0; m < blockerCount; m++) {
                        if (targetX > blockLeft[m] && targetY > blockTop[m]
                                && targetX < blockRight[m] && targetY < blockBottom[m]) {
                            hits = 1;
                            break;
                        }
                    }
                    break;
                }
            }
            if (hits == 0) {
                return;
            }
        }
        // Only units of these types are held to the camera bounds and blocked by other entities.
        if ((unit.flags & 0x100003) != 0) {
            TileMap view = camera;
            if (targetX < view.viewLeft || targetX > view.viewRightBound
                    || targetY < view.viewTop || targetY > view.viewBottomBound) {
                return;
            }
            // Only entities with flag 0x100 and without flag 0x8000 act as solid here.
            for (int k = spriteCount - 1; k >= 0; k--) {
                UnitData other = sprites[k];
                int otherFlags = other.flags;
                if ((otherFlags & 0x100) != 0 && (otherFlags & 0x8000) == 0) {
                    if (!verticalMove) {
                        // Without vertical movement the box is built from the frame height above
                        // targetY instead of the unit's own top and bottom bounds.
                        if (intersectsView(unit.hitLeft + targetX, targetY - unit.animFrame.height,
                                unit.hitRight + targetX, targetY, other)) {
                            return;
                        }
                    } else if (overlapsRow(unit.rowTop + targetY, unit.rowBottom + targetY, other)
                            && intersectsView(unit.hitLeft + targetX, unit.hitTop + targetY,
                                    unit.hitRight + targetX, unit.hitBottom + targetY, other)) {
                        return;
                    }
                }
            }
        }
        // Here only the x step is tested against the map, and dy is added whether or not x moved.
        if (!verticalMove) {
            if (dx >= 16) {
                targetX = unit.posX + 16;
            } else if (dx <= -16) {
                targetX = unit.posX - 16;
            }
            if (lookupMapCell(targetX, targetY) == 0) {
                unit.posX += dx;
            }
            unit.posY += dy;
            return;
        }
        if (dx >= 16) {
            targetX = unit.posX + 16;
        } else if (dx <= -16) {
            targetX = unit.posX - 16;
        }
        if (dy >= 16) {
            targetY = unit.posY + 16;
        } else if (dy <= -16) {
            targetY = unit.posY - 16;
        }
        // Both the foot cell and the cell at rowTop must be free, so a tall unit cannot push its
        // head into a wall.
        if (lookupMapCell(targetX, targetY) <= 0 && lookupMapCell(targetX, targetY + unit.rowTop) <= 0) {
            unit.posX += dx;
            unit.posY += dy;
            return;
        }
        // A blocked diagonal or vertical move is simply dropped. Only a purely sideways move gets
        // the slide attempt below.
        if (dy != 0) {
            return;
        }
        // Blocked while moving sideways: try sliding up or down by 8 pixels.
        int x = unit.posX;
        int y = unit.posY;
        // Moving left with the upper cell solid slides down 8 pixels if the cell below is free,
        // and otherwise tries 8 pixels up. Moving right checks the lower cell first, so the two
        // directions are not mirror images.
        if (dx < 0) {
            if (lookupMapCell(x, y - 16 + unit.rowTop) > 0) {
                if (lookupMapCell(x, y + 16) == 0) {
                    unit.posY += 8;
                }
            } else {
                y -= 8;
                if (lookupMapCell(x, y + unit.rowTop) == 0) {
                    unit.posY -= 8;
                }
            }
        } else if (dx > 0) {
            if (lookupMapCell(x, y + 16) > 0) {
                if (lookupMapCell(x, y - 16) == 0) {
                    unit.posY -= 8;
                }
            } else {
                y += 8;
                if (lookupMapCell(x, y) == 0) {
                    unit.posY += 8;
                }
            }
        }
    }

    public final void drawLabelDialog(String label) {
        // The box is seven tiles of margin plus the text width in 18-pixel tiles. For example,
        // 144-pixel text gives 15 tiles.
        int tiles = 7 + (this.font.measureString(label) / 18);
        int dx = (SpriteRenderer.screenWidth - (tiles * 18)) / 2;
        int dy = (SpriteRenderer.screenHeight - (9 * 18)) / 2;
        Gfx.drawBoxTiles(dx, dy, tiles, 9, 0, 16);
        TextRenderer textRenderer = this.font;
        textRenderer.drawTextWithShadow(label, (SpriteRenderer.screenWidth - textRenderer.measureString(label)) / 2, 18 + dy, 16777215, 0);
        // The two buttons span 204 pixels: the second starts 165 pixels after the first.
        int btnX = (SpriteRenderer.screenWidth - 204) / 2;
        int btnY = dy + 110;
        ImageTexture firstButton = resources.loadImage(364, true);
        if (this.dialogChoice == 0) {
            canvas.setScaleAndPivot(this.choiceScale, this.choiceScale, btnX + 15, btnY + 15);
            canvas.drawImage(firstButton, btnX, btnY);
            canvas.drawFlags = 0;
        } else {
            canvas.setColor(255, 150, 150, 150);
            canvas.drawImage(firstButton, btnX, btnY);
            canvas.drawFlags = 0;
        }
        ImageTexture secondButton = resources.loadImage(366, true);
        if (this.dialogChoice == 1) {
            canvas.setScaleAndPivot(this.choiceScale, this.choiceScale, btnX + 165 + 15, btnY + 15 + 2);
            canvas.drawImage(secondButton, btnX + 165, btnY + 2);
            canvas.drawFlags = 0;
            return;
        }
        canvas.setColor(255, 150, 150, 150);
        canvas.drawImage(secondButton, btnX + 165, btnY + 2);
        canvas.drawFlags = 0;
    }

    /**
     * Releases every non-null active entity by its objectId.
     */
    public final void releaseTalkingUnits() {
        for (int i = 0; i < this.talkingUnits.length; i++) {
            UnitData entity = this.talkingUnits[i];
            if (entity != null) {
                releaseObjectById(entity.id);
            }
        }
    }
    /**
     * One frame: input edges first, then the logic step, then the draw. Nothing runs while
     * activityPaused is set. The frame counters are advanced last; no other code increments them.
     */
    public final void onDrawFrame(GL10 gl) {
        if (activityPaused) {
            return;
        }
        inputState.update();
        updateFrame();
        gl.glClear(16384);
        drawGameFrame();
        tickCount++;
        Clock.frameTick++;
    }

    /**
     * Draws state 300, the transition set up by startTransition: the world, fading to black as
     * updateTransition counts transitionFrame from 0 up to 16.
     */
    public final void drawTransitionFade() {
        drawWorld();
        canvas.setAlpha(transitionFrame * 255 / 16);
        canvas.fillRect(0, 0, SpriteRenderer.screenWidth, SpriteRenderer.screenHeight, SpriteRenderer.packRgb(0, 0, 0));
        canvas.drawFlags = 0;
    }

    /**
     * The per-frame draw, working on shared static game state: the screen drawn is picked by
     * dataLoaded, mainState and menuState, and the splash sequence runs only while dataLoaded is false.
     */
    public final void drawGameFrame() {

        if (activityPaused) {
            return;
        }
        if (dataLoaded) {
            // The menu overlay, when active and confirmed, replaces the whole state-based draw in
            // this first pass. The second pass below checks the opposite, unconfirmed condition.
            if (overlayActive && titleMenu) {
                drawMenu();
            } else {
                switch (mainState) {
                    case 100:
                        if (menuState == 20) {
                            drawInventory();
                        } else if (menuState == 35) {
                            // The inventory panel is drawn only once a unit is active and its
                            // opening step has reached 10.
                            if (player.activeUnit != null && this.itemMenuState >= 10) {
                                drawBackground();
                                int panelX = (SpriteRenderer.screenWidth - 252) / 2;
                                int panelY = (SpriteRenderer.screenHeight - 200) / 2;
                                // Four-frame animation phase for the tab highlight sprite, which
                                // is offset from the tab's base sprite.
                                int blink = tickCount % 4;
                                int[] tabSprites = new int[]{90, 95, 85};

                                int i;
                                for (i = 0; i < 3; ++i) {
                                    if (this.itemTab == i) {
                                        resources.drawSpriteGroup(2, tabSprites[i] + 1 + blink, 11, i * 80 + 63, 0);
                                    } else {
                                        resources.drawSpriteGroup(2, tabSprites[i], 11, i * 80 + 63, 0);
                                    }
                                }

                                this.drawInfoPanel(68, false);
                                if (this.itemTab != 2) {
                                    // Рамка полосы
                                    ImageTexture barFrame = resources.loadImage(376, true);
                                    canvas.drawImage(barFrame, 153, 11);
                                    this.drawTiledBar(162, 36, 23);

                                    resources.drawSpriteGroup(2, new int[]{105, 106}[this.itemTab], 269, 13, 0);

                                    if (this.itemTotal > 0) {
                                        // Number of pages at 8 items per page, rounded up: 17
                                        // items gives 2 + 1 = 3 pages.
                                        int pageCount = this.itemTotal / 8 + (this.itemTotal % 8 > 0 ? 1 : 0);
                                        this.drawNumberAligned(413, 21, this.itemPage + 1, 1, 2);
                                        this.drawNumber(415, 19, 13, 9, 4);
                                        this.drawNumberAligned(440, 21, pageCount, 1, 2);
                                    }

                                    if (this.itemTab == 0) {
                                        this.drawTextBanner(110, 10, GameData.hints[3]);
                                    } else {
                                        this.drawTextBanner(110, 10, GameData.hints[4]);
                                    }

                                    int shown = this.itemTotal > this.itemsPerPage ? this.itemsPerPage : this.itemTotal;

                                    int y;
                                    for (y = 0; y < shown; ++y) {
                                        // Index into the full item list for this slot on the
                                        // current page. The loop stops early on a short last page.
                                        int index = this.itemPage * this.itemsPerPage + y;
                                        if (index > this.itemTotal - 1) {
                                            break;
                                        }

                                        int itemId = this.listItemIds[index];
                                        if (itemId > 0) {
                                            // Grid of 4 columns at 72 px spacing and rows at 75
                                            // px: slot 5 sits at (239, 131).
                                            int cellX = y % 4 * 72 + 167;
                                            int cellY = y / 4 * 75 + 56;
                                            // The selected item is enlarged by 1.2x around its
                                            // cell centre, 36 px in from the cell corner. The
                                            // scale stays set until drawFlags is cleared after the
                                            // count and cursor.
                                            if (this.itemCursor == index) {
                                                canvas.setScaleAndPivot(1.2f, 1.2f, cellX + 36, cellY + 36);
                                            }
                                            ImageTexture cellFrame = resources.loadImage(359, true);
                                            canvas.drawImage(cellFrame, cellX, cellY);
                                            cellX += 23;
                                            cellY += 11;
                                            // Items with flag bit 1 or bit 8 set are drawn tinted
                                            // grey.
                                            if ((this.listFlags[index] & 9) != 0) {
                                                canvas.setColor(255, 150, 150, 150);
                                                resources.drawSpriteGroup(GameData.items[itemId][3] + 5, GameData.items[itemId][4], cellX, cellY, 0);
                                            } else {
                                                resources.drawSpriteGroup(GameData.items[itemId][3] + 5, GameData.items[itemId][4], cellX, cellY, 0);
                                            }
                                            cellX += 24;
                                            cellY += 26;

                                            this.drawNumberAligned(cellX, cellY, this.listPrices[index], 1, 2);
                                            this.drawGoldMark(cellX + 2, cellY - 2);
                                            // Clears the scale or tint set for this cell so it
                                            // does not leak into the next cell.
                                            canvas.drawFlags = 0;
                                        }
                                    }

                                    // Панель с названием предмета
                                    ImageTexture namePanel = resources.loadImage(377, true);
                                    canvas.drawImage(namePanel, 153, 214);

                                    if (this.itemTotal > 0) {
                                        // itemCursor is used here as an index into the full item
                                        // list, so it must stay below itemTotal.
                                        int selectedItem = this.listItemIds[this.itemCursor];
                                        resources.drawSpriteGroup(GameData.items[selectedItem][8], GameData.items[selectedItem][9], 170, 193, 0);
                                        if (LanguageSelector.languageId == 0) {
                                            drawCaption(153, 218, 266);
                                        } else {
                                            drawCaption(153, 226, 266);
                                        }
                                    }

                                    if (this.itemTotal >= 8) {
                                        // Toggles between 0 and 1 every 2 frames, making the page
                                        // arrows bob. The left arrow uses the opposite phase.
                                        int bob = (tickCount & 2) >> 1;

                                        // Стрелка на следующую страницу
                                        ImageTexture nextArrow = resources.loadImage(362, true);
                                        // The next-page arrow shows only when a later page exists.
                                        // The last page index is (itemTotal - 1) / itemsPerPage.
                                        if (this.itemPage < (this.itemTotal - 1) / this.itemsPerPage) {
                                            if (inputState.isHeld(53)) {
                                                canvas.drawImageRotated(nextArrow, 439, bob + 215, 1.2f, 1.2f);
                                            } else {
                                                canvas.drawImage(nextArrow, 439, bob + 215);
                                            }
                                        }

                                        // Стрелка на предыдущую страницу
                                        ImageTexture prevArrow = resources.loadImage(360, true);
                                        if (this.itemPage > 0) {
                                            if (inputState.isHeld(52)) {
                                                canvas.drawImageRotated(prevArrow, 439, (bob + 1 & 1) + 24, 1.2f, 1.2f);
                                            } else {
                                                canvas.drawImage(prevArrow, 439, (bob + 1 & 1) + 24);
                                            }
                                        }
                                    }

                                    if (this.itemMenuState >= 30 && this.itemMenuState < 50) {
                                        this.drawChoiceDialog(153);
                                    }

                                    if (this.itemMenuState == 60) {
                                        messageBox.update();
                                    }

                                    if (this.itemMenuState == 70) {
                                        this.drawLabelDialog(GameData.tips[5]);
                                    }
                                }
                            }
                        } else {
                            ImageTexture panel = resources.loadImage(101, true);
                            canvas.drawImageClip(panel, 0, 0, 480, 320, 0, 0);
                            // Облака: уходят влево и появляются снова справа
                            int var46;
                            for (var46 = 0; var46 < 4; ++var46) {
                                // A cloud that has moved fully past the left edge (x + 120 <= 0)
                                // is placed again 0..59 px beyond the right edge, with a new
                                // height (15..314) and a new speed (1..6 px per frame).
                                if (this.cloudX[var46] + 120 <= 0) {
                                    this.cloudX[var46] = this.randomBelow(60) + SpriteRenderer.screenWidth;
                                    this.cloudY[var46] = this.randomBelow(300) + 15;
                                    this.cloudSpeeds[var46] = this.randomBelow(6) + 1;
                                } else {
                                    this.cloudX[var46] = this.cloudX[var46] - this.cloudSpeeds[var46];
                                }
                            }

                            for (var46 = 0; var46 < 4; ++var46) {
                                // Alternates between two cloud images: even indexes use 97 and odd
                                // ones 98.
                                ImageTexture cloud = resources.loadImage((var46 & 1) + 97, true);
                                canvas.drawImage(cloud, this.cloudX[var46], this.cloudY[var46]);
                            }

                            ImageTexture logo = resources.loadImage(106, true);
                            canvas.drawImage(logo, 73, SpriteRenderer.screenHeight - 62);
                            resources.drawSpriteGroup(61, 2, 84, SpriteRenderer.screenHeight, 0);
                            var46 = SpriteRenderer.screenHeight - 52;

                            if (LanguageSelector.languageId == 0) {
                                StringUtil.drawSpriteAt(var46, 48, resources, 2, 6, 2, 0);
                            } else {
                                StringUtil.drawSpriteAt(var46, 48, resources, 2, 6, 4, 0);
                            }

                            if (LanguageSelector.languageId != 0 && LanguageSelector.languageId != 4) {
                                resources.drawSpriteGroup(2, 12, 157, var46 + 14, 0);
                                this.drawNumberAligned(151, var46 + 17, player.highScore, 8, 2);
                            } else {
                                resources.drawSpriteGroup(2, 12, 125, var46 + 16, 0);
                                this.drawNumberAligned(185, var46 + 16, player.highScore, 8, 2);
                            }

                            if (this.menuState >= 10 && this.menuState <= 23) {
                                int[][] menuEntries = new int[][]{{1, 0}, {1, 1}, {1, 2}, {1, 56}, {1, 4}};
                                int menuX = SpriteRenderer.screenWidth - 137;
                                ImageTexture menuFrame = resources.loadImage(102, true);

                                for (int pos = 0; pos < 5; ++pos) {
                                    // Unselected rows are pushed 18 px to the right, and their
                                    // sprite is offset by +5, or by +1 for sprite 56, to use its
                                    // unselected form.
                                    int shift = pos != this.cursor ? 18 : 0;
                                    int y = this.rowSpacing * pos + 29;
                                    int frame = menuEntries[pos][0];
                                    int sprite = menuEntries[pos][1];
                                    if (sprite == 56) {
                                        sprite += pos != this.cursor ? 1 : 0;
                                    } else {
                                        sprite += pos != this.cursor ? 5 : 0;
                                    }
                                    // Центрируем пункт меню внутри рамки
                                    int dx = (menuFrame.getWidth() - resources.getSpriteWidth(frame, sprite)) / 2;
                                    int[] size = new int[2];
                                    resources.measureSprite(size, frame, sprite);
                                    int dy = (menuFrame.getHeight() - size[1]) / 2;
                                    resources.drawSpriteGroup(frame, sprite, shift + menuX + dx, y + dy, 0);
                                }

                                var46 = SpriteRenderer.screenHeight - 64;
                                this.drawGoldIcon(194, var46 + 25);
                                this.drawGoldMark(292, var46 + 28);
                                this.drawNumberAligned(289, var46 + 28, player.gold, 9, 2);

                                if (this.menuState == 14) {
                                    this.drawOptionsScreen();
                                } else if (this.menuState == 21) {
                                    this.drawChoiceDialog(148);
                                } else if (this.menuState == 22 || this.menuState == 23) {
                                    String hint = GameData.hints[0];
                                    // The box size is in 18 px tiles: text width / 18 + 4 columns
                                    // and font height / 18 + 3 rows, so the box is wider than the
                                    // text.
                                    int boxColumns = this.font.measureString(hint) / 18 + 4;
                                    int boxRows = this.font.fontSize / 18 + 3;
                                    int boxX = (SpriteRenderer.screenWidth - boxColumns * 18) / 2;
                                    var46 = (SpriteRenderer.screenHeight - boxRows * 18) / 2;
                                    Gfx.drawBoxTiles(boxX, var46, boxColumns, boxRows, 0, 16);
                                    var46 = (SpriteRenderer.screenWidth - this.font.measureString(hint)) / 2;
                                    int textY = (SpriteRenderer.screenHeight - 20) / 2;
                                    this.font.drawTextWithShadow(hint, var46, textY,
                                            SpriteRenderer.packRgb(253, 250, 5), SpriteRenderer.packRgb(0, 0, 0));
                                }
                            } else if (this.menuState >= 30) {
                                ImageTexture backButton = resources.loadImage(61, true);
                                float backScale;
                                if (inputState.isHeld(16)) {
                                    backScale = 1.2F;
                                } else {
                                    backScale = 1.0F;
                                }
                                canvas.drawImageRotated(backButton, 40 - backButton.getWidth() / 2, 40 - backButton.getHeight() / 2, backScale, backScale);
                                int var60 = SpriteRenderer.screenWidth - 130;
                                int var66 = this.listCount;
                                // Number of rows drawn: the list count capped at visibleRows.
                                var46 = this.visibleRows;
                                if (var66 > var46) {
                                    var66 = var46;
                                }

                                int var70;
                                for (var70 = 0; var70 < this.listCount; ++var70) {
                                    ImageTexture marker;
                                    if (this.stageList[var70][5] == 0) {
                                        marker = resources.loadImage(92, true);
                                    } else {
                                        marker = resources.loadImage(91, true);
                                    }
                                    // Marker position is the entry's stored coordinates scaled by
                                    // 1.5. The y uses 150/100 directly, and the marker is anchored
                                    // at its bottom-right corner.
                                    canvas.drawImage(marker,
                                            StringUtil.scaleAndOffset(this.stageList[var70][2], 150, 100, 100) - marker.getWidth(),
                                            this.stageList[var70][3] * 150 / 100 - marker.getHeight());
                                }

                                // Index of the highlighted entry in the whole list: the visible
                                // row plus the scroll offset.
                                var70 = this.cursor + this.listScroll;
                                ImageTexture cursorFrame = resources.loadImage(90, true);
                                canvas.drawImage(cursorFrame,
                                        StringUtil.scaleAndOffset(this.stageList[var70][2], 150, 100, 100) - cursorFrame.getWidth(),
                                        this.stageList[var70][3] * 150 / 100 - cursorFrame.getHeight() - 14 + ((tickCount & 4) >> 2));

                                for (var46 = 0; var46 < var66; ++var46) {
                                    int shift = var46 != this.cursor ? 15 : 0;
                                    int rowY = this.rowSpacing * var46 + 43;
                                    int[] entry = this.stageList[this.listScroll + var46];
                                    int nameId = entry[1];
                                    int sheet = GameData.pairs[nameId][0];
                                    int sprite = GameData.pairs[nameId][1];
                                    // Entries whose field 5 is 0 use the sprite +18. Other
                                    // unselected rows use +9.
                                    if (entry[5] == 0) {
                                        sprite += 18;
                                    } else if (var46 != this.cursor) {
                                        sprite += 9;
                                    }

                                    int offsetX = (147 - resources.getSpriteWidth(sheet, sprite)) / 2;
                                    int[] size = new int[2];
                                    resources.measureSprite(size, sheet, sprite);
                                    int offsetY = (42 - size[1]) / 2;
                                    int spriteX = StringUtil.sumFour(shift, var60, offsetX, -18);
                                    resources.drawSpriteGroup(sheet, sprite, spriteX, rowY + offsetY - 2, 0);
                                }

                                var60 = SpriteRenderer.screenWidth - 68;
                                var46 = (tickCount & 4) >> 2;
                                ImageTexture downArrow = resources.loadImage(362, true);
                                // The down arrow appears only when there are at least 5 entries
                                // and more rows lie below the visible window.
                                if (this.listCount >= 5 && this.listScroll < this.listCount - this.visibleRows) {
                                    if (inputState.isHeld(15)) {
                                        canvas.setScale(1.2F, 1.2F);
                                        canvas.drawImage(downArrow, var60, var46 + 290);
                                        // Clears the 1.2x scale set just above for the pressed
                                        // arrow.
                                        canvas.drawFlags = 0;
                                    } else {
                                        canvas.drawImage(downArrow, var60, var46 + 290);
                                    }
                                }

                                ImageTexture upArrow = resources.loadImage(360, true);
                                if (this.listScroll > 0 && this.listScroll <= this.listCount - this.visibleRows) {
                                    if (inputState.isHeld(14)) {
                                        canvas.setScale(1.2F, 1.2F);
                                        canvas.drawImage(upArrow, var60, (var46 + 1 & 1) + 10);
                                        canvas.drawFlags = 0;
                                    } else {
                                        canvas.drawImage(upArrow, var60, (var46 + 1 & 1) + 10);
                                    }
                                }

                                var46 = SpriteRenderer.screenHeight - 64;
                                this.drawGoldIcon(194, var46 + 25);
                                this.drawGoldMark(292, var46 + 28);
                                this.drawNumberAligned(289, var46 + 28, player.gold, 9, 2);
                                // Confirmation popup over the list. It shows field 6 of the
                                // selected entry, and the dimmed button is the option that is not
                                // selected.
                                if (this.menuState == 70) {
                                    ImageTexture popup = resources.loadImage(369, true);
                                    var60 = (SpriteRenderer.screenWidth - popup.getWidth()) / 2;
                                    var66 = (SpriteRenderer.screenHeight - popup.getHeight()) / 2;
                                    canvas.drawImage(popup, var60, var66);
                                    var46 = var60 + 100;
                                    var70 = var66 + 77;
                                    // The icon and number layout is swapped for every language
                                    // except ids 0 and 4. The same split is used on the title
                                    // screen.
                                    if (LanguageSelector.languageId != 0 && LanguageSelector.languageId != 4) {
                                        resources.drawSpriteGroup(2, 12, var46 + 16, var70 + 1, 0);
                                        this.drawNumberAligned(var46, var70 + 3, this.stageList[this.cursor + this.listScroll][6], 8, 2);
                                    } else {
                                        resources.drawSpriteGroup(2, 12, var46 - 26, var70 + 2, 0);
                                        this.drawNumberAligned(var46 + 24, var70 + 2, this.stageList[this.cursor + this.listScroll][6], 8, 2);
                                    }

                                    var46 = (SpriteRenderer.screenWidth - popup.getWidth()) / 2 + 13;
                                    var60 = (SpriteRenderer.screenHeight - popup.getHeight()) / 2 + 114;
                                    ImageTexture button = resources.loadImage(364, true);
                                    if (this.dialogChoice == 0) {
                                        canvas.drawImage(button, var46, var60);
                                    } else {
                                        canvas.setColor(255, 150, 150, 150);
                                        canvas.drawImage(button, var46, var60);
                                        canvas.drawFlags = 0;
                                    }
                                    button = resources.loadImage(366, true);
                                    if (this.dialogChoice == 1) {
                                        canvas.drawImage(button, var46 + 149, var60 + 2);
                                    } else {
                                        canvas.setColor(255, 150, 150, 150);
                                        canvas.drawImage(button, var46 + 149, var60 + 2);
                                        canvas.drawFlags = 0;
                                    }
                                }
                            }
                        }
                        break;

                    case 120:
                        break;
                    case 140:
                        drawHelpScreen();
                        break;
                    case 150:
                        drawResultScreen();
                        break;
                    case 300:
                        drawTransitionFade();
                        break;
                    case 500:
                        drawInventory();
                        break;
                    case 2000:
                        this.drawContinueMenu();
                        break;
                    case 3000:
                    case 7777:
                    case 8888:
                        break;
                    case 9999:
                        this.drawEndingText();
                        break;
                    default:
                        if (mainState == 60) {
                            this.drawWorld();
                            // In state 60, dialog text is drawn only at messageStep 10 and when
                            // the low 4 bits of alignMode are below 4.
                            if (messageStep == 10 && (alignMode & 15) < 4) {
                                messageBox.update();
                            }
                        } else if (mainState >= 18) {
                            this.drawWorld();
                            messageBox.update();
                        }
                        break;
                }
            }

            // Second pass, drawn over the first: the unconfirmed menu or per-state overlays such
            // as results and the marker.
            if (overlayActive && !titleMenu) {
                drawMenu();
            } else {
                switch (mainState) {
                    case 18:
                        drawResult();
                        break;
                    case 200:
                        this.drawBattleResult();
                        break;
                    case 250:
                        AssetCache keyCache = ResourceManager.assetCache;
                        // The marker image index is offset by the player's avatar index.
                        ImageTexture markerImg = resources.loadImage(player.bonusIndex + 2048 + 35, true);
                        UnitData unit = player.activeUnit;
                        int screenX = unit.posX - camera.scrollX;
                        int screenY = unit.posY - camera.scrollY - 110;
                        // Draws at 2x around a point 110 px above the active unit, in screen space
                        // after subtracting the camera scroll.
                        canvas.setScaleAndPivot(2.0F, 2.0F, screenX, screenY);
                        canvas.drawImage(markerImg, screenX - markerImg.getWidth() / 2, screenY - markerImg.getHeight() / 2);
                        canvas.drawFlags = 0;
                        break;
                    case 1000:
                        if (networkStep < 80) {
                            ImageTexture imgLoss;
                            // Step 10 shows image 154; steps 0 and 20 (the wait) show 155.
                            // Nothing is drawn from 80 on, and nothing if the image fails to load.
                            if (networkStep == 10) {
                                imgLoss = resources.loadImage(154, true);
                            } else {
                                imgLoss = resources.loadImage(155, true);
                            }
                            if (imgLoss != null) {
                                int x = SpriteRenderer.screenWidth - imgLoss.getWidth();
                                x >>= 1;
                                // The image is centred horizontally and then moved 10 px to the
                                // right.
                                int width = 10 + x;
                                int height = SpriteRenderer.screenHeight - imgLoss.getHeight();
                                int y = height >> 1;
                                canvas.drawImage(imgLoss, width, y);
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        } else {
            // Заставка: запуск музыки и рекламы, затем плавное появление логотипа
            switch (splashStep) {
                case 0:
                    // Splash setup runs once: it creates the state object and resets the shared
                    // timer, phase and flags before any fading starts.
                    splash = new SplashState();
                    SplashState.timer = 0;
                    SplashState.phase = 0;
                    SplashState.flags = 0;
                    SplashState.brightness = 255;
                    splashStep = 1;
                    break;

                case 1:
                    soundManager.startMusic(12, false, false);

                    // The bannerLoading flag is set before the thread starts, so a later frame cannot
                    // start a second loader.
                    if (adManager.ready && adManager.autoShow && !AdManager.bannerLoading) {
                        AdManager.bannerLoading = true;
                        new MusicThread(adManager).start();
                    }

                    splashStep = 2;
                    break;

                case 2:
                    // Waits until the fade has come back to full brightness (flag bit 1) before
                    // requesting ads and moving past step 2.
                    if ((SplashState.flags & 1) != 0) {
                        // The active flag stops a second loader thread from being started on a
                        // later pass.
                        if (adManager.ready && !AdManager.overlayLoading) {
                            AdManager.overlayLoading = true;
                            new AdLoaderThread(adManager).start();
                        }
                        adManager.loadInterstitial();
                        splashStep++;
                    }
                    break;
            }

            if (splash != null) {
                int startPhase = SplashState.phase;
                // White (0xFFFFFF) fills the padded area behind the logos.
                canvas.fillRect(0, 0, SpriteRenderer.designWidth, SpriteRenderer.designHeight, 16777215);
                // Splash fade: phase 10 lowers brightness by 30 per frame from 255 (about 9 frames
                // to reach 0), phase 20 holds for 30 frames, phase 30 raises it back to 255, then
                // phase 35 holds for 30 more. Bit 1 of flags is set at full brightness, and that
                // is what lets splash step 2 continue.
                switch (SplashState.phase) {
                    case 0:
                        SplashState.phase = 10;
                        SplashState.brightness = 255;
                        break;
                    case 10:
                        SplashState.brightness -= 30;
                        if (SplashState.brightness <= 0) {
                            SplashState.brightness = 0;
                            SplashState.phase = 20;
                            SplashState.timer = 30;
                        }
                        break;
                    case 20:
                        --SplashState.timer;
                        if (SplashState.timer <= 0) {
                            SplashState.phase = 30;
                        }
                        break;
                    case 30:
                        SplashState.brightness += 30;
                        if (SplashState.brightness >= 255) {
                            SplashState.brightness = 255;
                            SplashState.phase = 35;
                            SplashState.timer = 30;
                            SplashState.flags |= 1;
                        }
                        break;
                    case 35:
                        --SplashState.timer;
                        if (SplashState.timer <= 0) {
                            SplashState.phase = 100;
                        }
                        break;
                }
                ImageTexture initialLogo = resources.loadImage(3, true);
                canvas.drawImage(initialLogo, (SpriteRenderer.designWidth - initialLogo.getWidth()) / 2,
                        (SpriteRenderer.designHeight - initialLogo.getHeight()) / 2);
                // Brightness is applied as the alpha of the main logo drawn over the first logo.
                // At brightness 0 only the first logo shows through.
                canvas.setAlpha(SplashState.brightness);
                ImageTexture mainLogo = ResourceManager.loadImage(2298, true);
                canvas.drawImage(mainLogo, (SpriteRenderer.designWidth - mainLogo.getWidth()) / 2,
                        (SpriteRenderer.designHeight - mainLogo.getHeight()) / 2);
                // Resetting drawFlags stops the alpha from carrying over into later draws in this
                // frame.
                canvas.drawFlags = 0;
                if ((SplashState.flags & 2) == 0) {
                    // Splash frame stepping: a zero delay moves straight to the next frame and
                    // reloads a 30-tick timer. Once the index reaches 8, flag bit 2 is set and
                    // stepping stops. A non-zero delay counts the timer down and sends the index
                    // back to 0 when it runs out.
                    if (SplashState.delays[SplashState.frameIndex] == 0) {
                        SplashState.frameIndex++;
                        SplashState.frameTimer = 30;
                        if (SplashState.frameIndex == 8) {
                            SplashState.flags |= 2;
                            SplashState.frameIndex = 0;
                        }
                    } else {
                        if (SplashState.frameTimer > 0) {
                            --SplashState.frameTimer;
                        }

                        if (SplashState.frameTimer == 0) {
                            SplashState.frameIndex = 0;
                        }
                    }
                }
            }
        }

        screenTransition.update();
        // Время игры: [0] секунды, [1] минуты, [2] часы, [3] кадры
        if (mainState == 20) {
            byte[] playTime = player.keyStates;

            // The clock advances only while hours are below 99 or minutes below 59, so it stops
            // once it reaches 99 hours and 59 minutes. Frames roll into seconds after 25 ticks
            // (the frame counter goes 0..24), seconds into minutes after 60 and minutes into hours
            // after 60.
            if (playTime[2] < 99 || playTime[1] < 59) {
                if (++playTime[3] > 24) {
                    playTime[3] = 0;
                    playTime[0]++;
                }

                if (playTime[0] > 59) {
                    playTime[0] = 0;
                    playTime[1]++;
                }

                if (playTime[1] > 59) {
                    playTime[1] = 0;
                    playTime[2]++;
                }

                // Hours are clamped to 99, so the byte can never pass the two-digit display limit.
                if (playTime[2] > 99) {
                    playTime[2] = 99;
                }
            }
        }
    }
    public final void drawMenuIcons() {
        ImageTexture icon;
        ImageTexture frame = ResourceManager.loadImage(0x82, true);
        canvas.drawImage(frame, 0, 0);

        if (counters[1] >= 1) {
            icon = ResourceManager.loadImage(0x86, true);
            canvas.drawImage(icon, 0, 0);
        }

        if (counters[1] >= 3) {
            icon = ResourceManager.loadImage(0x84, true);
            canvas.drawImage(icon, 0, 0);
        }

        if (counters[1] >= 1) {
            icon = ResourceManager.loadImage(0xa7, true);
            canvas.drawImage(icon, 0, 0);
        }

        if (counters[1] >= 4) {
            icon = ResourceManager.loadImage(0xa6, true);
            canvas.drawImage(icon, SpriteRenderer.screenWidth - icon.getWidth(), 0);
        }

        if (overlayStep >= 1) {
            icon = ResourceManager.loadImage(0x83, true);
            canvas.drawImage(icon, counters[0], 0);
        }

        if (counters[1] == 2) {
            icon = ResourceManager.loadImage(0x89, true);
            canvas.drawImage(icon, 326, 0);
        }

        if (counters[1] >= 3) {
            icon = ResourceManager.loadImage(0x87, true);
            canvas.drawImage(icon, 326, 0);
        }

        if (counters[1] >= 1) {
            icon = ResourceManager.loadImage(0xa5, true);
            if (LanguageSelector.languageId == 0) {
                canvas.drawImage(icon, -10, 168);
            } else {
                canvas.drawImage(icon, -10, 188);
            }
            icon = ResourceManager.loadImage(0x81, true);
            canvas.drawImage(icon, 102, SpriteRenderer.screenHeight - 19);
        }

        int len = menuButtonImages.length;
        int startX = SpriteRenderer.screenWidth - 180;
        int startY = 20;

        // 언어에 따른 버튼모습 얻기
        int index = 0;
        if (LanguageSelector.languageId == 0) {
            index = 0;
        } else if (LanguageSelector.languageId == 1) {
            index = 1;
        }

        int res;
        for (int i = 0; i < len; i++) {
            // counters[2] : 채워진 버튼의 개수
            if (counters[2] - 1 < i) {
                break;
            }

            res = menuButtonImages[i];
            // The highlighted button uses the image 10 ids below its normal one and is drawn at
            // highlightScale.
            if (buttonHighlighted && menuCursor == i) {
                res = res - 10;
            }

            if (counters[2] > 2) {
                if (res == 0x54 || res == 0x4a)
                {
                    // This gray color is not reset inside this method, so it stays in effect for
                    // the buttons drawn after it.
                    if (!allowContinue) {
                        canvas.setColor(255, 150, 150, 150); // gray
                    }
                }
            }

            // Flag 0x20 is set only for the last drawn button. drawFlags is cleared to 0 after
            // every draw, so the flag never carries over to the next button.
            if (counters[2] - 1 == i) { // 마지막 버튼에는 그리기 플래그 추가
                icon = resources.loadImage(res + 0x80, true);
                canvas.drawFlags |= 0x20;
            } else {
                icon = resources.loadImage(res + 0x80, true);
            }
            if (buttonHighlighted && menuCursor == i) {
                canvas.setScale(highlightScale, highlightScale);
            }

            canvas.drawImage(icon, startX + buttonOffsets[index][i], startY);
            canvas.drawFlags = 0x0;

            startY += 58;
        }
    }

    public final void releaseResources(boolean clearEffects) {
        if (clearEffects) {
            backLayer.reset();
            camera.reset();
        }

        for (int i = 0; i < 128; i++) {
            ResourceManager.releaseSprite(i);
        }

        System.gc();

        // 리소스 파일들만 제거
        ResourceManager.tilData = null;
        ResourceManager.objData = null;

        for (int i = 4095; i >= 0; i--) {
            if (ResourceManager.imageCache[i] != null) {
                ResourceManager.imageCache[i].release();
            }
            ResourceManager.imageCache[i] = null;
        }

        // Glyphs are cleared only after the image cache is emptied. Each stage is followed by a gc
        // request so the freed memory can be reclaimed.
        System.gc();

        font.clearGlyphs();
        captionFont.clearGlyphs();

        System.gc();
    }

    /**
     * 버튼 영역 배치
     */
    public final void layoutTopButtons() {
        redrawNeeded = false;
        int x, y;
        // One ButtonDef is reused for every addButton call, so each field is assigned again before
        // every push.
        ButtonDef button = new ButtonDef();
        inputState.clearAll();
        button.reset();

        int[] ids = { 7, 8, 9, 10, 11, 13 };

        // Only the first 5 ids are used. Their y values are 64, 112, 160, 208 and 256, all at
        // screenWidth - 64.
        for (int i = 0; i < 5; i++) {
            int id = ids[i];
            button.flags = 0x80100000;
            button.index = id;
            x = SpriteRenderer.screenWidth - 64;
            y = 48 + i * 48 + 16;
            button.x = x;
            button.y = y;
            button.width = 100;
            button.height = 24;
            inputState.addButton(button);
        }

        button.flags = 0x80100000;
        button.index = 14;
        x = SpriteRenderer.screenWidth - 64;
        button.x = x;
        button.y = 20;
        button.width = 50;
        button.height = 24;
        inputState.addButton(button);

        button.flags = 0x80100000;
        button.index = 15;
        x = SpriteRenderer.screenWidth - 64;
        button.x = x;
        button.y = SpriteRenderer.screenHeight - 15;
        button.width = 50;
        button.height = 24;
        inputState.addButton(button);

        button.flags = 0x80100000;
        button.index = 16;
        button.x = 40;
        button.y = 40;
        button.width = 60;
        button.height = 60;
        inputState.addButton(button);
    }

    public final void layoutBottomButtons() {
        redrawNeeded = false;
        int x, y;
        ButtonDef button = new ButtonDef();
        inputState.clearAll();
        button.reset();

        int[] ids = { 7, 8, 9, 10, 11, 13 };

        // The y values here are 48, 102, 156, 210 and 264, spaced 54 apart with no extra 16 pixel
        // offset.
        for (int i = 0; i < 5; i++) {
            int id = ids[i];
            button.flags = 0x80100000;
            button.index = id;
            x = SpriteRenderer.screenWidth - 64;
            y = 48 + i * 54;
            button.x = x;
            button.y = y;
            button.width = 100;
            button.height = 24;
            inputState.addButton(button);
        }

        button.flags = 0x80100000;
        button.index = 54;
        button.x = 40;
        button.y = 25;
        button.width = 40;
        button.height = 60;
        inputState.addButton(button);
    }

    /**
     * 남은 틱이 있으면 하나 줄이고 true
     */
    public final boolean consumeTick() {
        if (this.waitTicks > 0) {
            this.waitTicks--;
            return true;
        }
        return false;
    }

    public final void addSpriteAndPlaySound(UnitData unit, int x, int y, int facing, int location, int spriteIndex) {
        // This is a 17-byte record passed to spawnUnit. Byte 5 carries the sprite index, and
        // bytes 2 to 4 are filled in below.
        byte[] data = { 90, 0, 0, 0, 0, (byte) spriteIndex, 0, 0, 16, 1, 0, 0, 0, 0, 0, 0, 0 };

        int baseVal = 64;
        int modifier = 65536;

        int flags;
        // When bit 0 of extraFlags is set, the int written at offset 13 is 65600 instead of 64.
        if ((unit.extraFlags & 0x1) != 0) {
            flags = baseVal + modifier;
        } else {
            flags = baseVal;
        }

        AssetCache.writeInt(flags, data, 0xD);

        // Pixel amounts are converted to cell units. Integer division truncates, and a cellWidth
        // or cellHeight of 0 throws ArithmeticException.
        data[2] = (byte) (x / cellWidth);
        data[3] = (byte) (y / cellHeight);
        data[4] = (byte) facing;
        int slotIndex = spawnUnit(0, data);
        // Negative locations are clamped to 0. The sound is played only when location was 0 or
        // less; heldItemSlot values 1, 3 and 4 play sound 62, and 2 and 5 play sound 63.
        if (location <= 0) {
            location = 0;
        }
        sprites[slotIndex].itemUses = (byte) location;

        if (location <= 0) {
            if (unit.heldItemSlot == 1 || unit.heldItemSlot == 3 || unit.heldItemSlot == 4) {
                soundManager.playSound(62, false);
            } else if (unit.heldItemSlot == 2 || unit.heldItemSlot == 5) {
                soundManager.playSound(63, false);
            }
        }
    }

    public final void moveCameraTo(int x, int y, int speed, int targetMode) {
        this.cameraUnit = null;
        this.cameraMode = targetMode;
        this.cameraSpeed = speed;

        cameraMoveFrames = -1;

        this.lastCameraX = this.cameraX;
        this.lastCameraY = this.cameraY;

        // The shift by 27 happens before the negative check, so with mode 1 any y below 27
        // keeps the current row.
        y = y - 27;

        // With mode 1, cameraX and cameraY keep their old values. Other modes
        // store the new target in them.
        if (targetMode == 1) { // 음수 좌표는 현재 위치 유지
            if (x < 0) {
                x = this.lastCameraX;
                this.targetX = this.lastCameraX;
            } else {
                this.targetX = x;
            }
            if (y < 0) {
                y = this.lastCameraY;
                this.targetY = this.lastCameraY;
            } else {
                this.targetY = y;
            }

        } else {
            this.targetX = this.cameraX = x;
            this.targetY = this.cameraY = y;
        }

        // cameraStepX is positive when the target is equal to or right of the current column.
        // cameraStepY is positive only when the target is strictly below the current row, so an
        // equal row gives -speed.
        if (this.lastCameraX - this.targetX <= 0) {
            this.cameraStepX = speed;
        } else {
            this.cameraStepX = -speed;
        }

        if (this.lastCameraY < this.targetY) {
            this.cameraStepY = speed;
        } else {
            this.cameraStepY = -speed;
        }
    }

    public final int createSpriteRecord(UnitData unit, int spriteListId, int xOff, int yOff) {
        byte data[] = { 0, 0, 0, 0, 0, 0x15, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

        int baseVal = 8;
        int modifier = 65536;
        int val = baseVal + modifier;
        // The int written at offset 13 is 65544 when bit 0 of extraFlags is set, and 8 otherwise.
        int flags = (unit.extraFlags & 0x1) != 0 ? val : baseVal;

        AssetCache.writeInt(flags, data, 0xd);
        data[0] = 0x50;

        data[1] = (byte) spriteListId;
        data[2] = (byte) ((xOff / cellWidth));
        data[3] = (byte) ((yOff / cellHeight));

        // Byte 5 takes the low byte of entry 5 in this list's GameData.offsets row, so
        // spriteListId must be a valid row index.
        data[5] = (byte) (GameData.items[spriteListId][5] & 0xff);
        data[6] = 120;
        // The slot index returned by spawnUnit is passed back to the caller.
        return spawnUnit(0, data);
    }
    /**
     * Sets up the stage whose row is found through stages[index][0]; a negative index returns
     * after only turning sound on. On a fresh start the player's counters, bit flags and savedBitFlags
     * are reset before the stage data is read.
     */
    public final void startLevel(int index) {
        scriptsEnabled = true;

        if (index < 0) return;
        chargeFullFrame = 0;
        // Every later lookup uses this indirected row, not index itself.
        int levelRecord = GameData.stages[index][0];
        retreatDelay = 0;
        overlayMapId = GameData.stages[levelRecord][2];
        backLayerId  = GameData.stages[levelRecord][3];
        middleLayerId  = GameData.stages[levelRecord][4];
        this.levelRecord = levelRecord;

        // Releases the previous stage's resources before the new layers and images are loaded
        // below.
        releaseResources(false);
        worldPaused = false; projectilesActive = false; stageFlags = 0;
        currentStage = levelRecord;

        // Stage flags (column 12)
        stageFlags = AssetCache.unsignedShort(GameData.stages[levelRecord][12]);

        player.targetUnit = null;
        chainActive = false;
        if (newGameStarting) {
            player.heroType = 3;
            for (int j = 0; j < bitFlags.length; j++) {
                bitFlags[j] = 0;
                player.savedBitFlags[j] = 0;
            }
            player.activeUnit = null; player.targetUnit = null;
            player.level = 1;
            player.points = 0; player.experience = 0; player.savedHealth = 0;
            player.savedMaxHealth = 0; player.stageAttack = 0; player.stageMoveSpeed = 0;
            player.savedCharge = 0; player.savedChargeMax = 0;
            player.stageRank = 0; player.flagS = 0; player.savedItemUses = 0;
            player.flagJ = 0;
            int id = player.heroType;
            short[] rec = dataStore.readMiscRecord(id, 1);
            if (rec != null) {
                // The first field of the record is stored times ten, e.g. 12 becomes 120.
                player.nextLevelExperience = rec[0] * 10;
                player.savedChargeMax = rec[3]; player.stageRank = (byte) rec[4];
                player.shieldSlots = (byte) rec[5];
                player.accessorySlots = (byte) rec[6];
            }
            player.flagH = 0;
            player.flagG = GameData.format;
            player.pendingPoints = 0;
            player.shortE0 = 0;   player.flagF0 = 0;
            player.shortG0 = 0; player.flagH0 = 0;
            player.shortI0 = 0; player.flagJ0 = 0;
            player.shortK0 = 0;
            player.countV0  = 0;
        }
        player.killCount = 0;        player.killTarget = 0; player.killTargetTalkId = 0;
        player.countV1 = 0;      player.countW1 = 0;  player.countX = 0;
        player.countY1 = 0;   player.countZ1 = 0;  player.countA = 0;
        player.countP0 = 0;    player.countQ0 = 0;      player.flagS0 = 0;

        // Collect the misc.dat records that match player.heroType (misc.dat is loaded once and cached)
        byte[] misc = GameData.miscData;
        if (misc == null) {
            misc = inputState.readAssetBytes("misc.dat");
            GameData.miscData = misc;
        }
        short off = AssetCache.readShort(14, misc);
        // The byte is read as unsigned: adding 256 and masking with 0xFF maps -1 to 255, so the
        // count ranges over 0..255.
        int count = misc[off + 2] + 256 & 0xFF;
        GameData.heroSkillCount = 0;
        // Sized for every record, three shorts each; only the first selected*3 entries are filled,
        // the rest stay zero.
        GameData.heroSkills = new short[count * 3];
        // Each record is 12 bytes after the 3-byte header: 2 skipped, a 2-byte id, then three
        // shorts and 2 more bytes. The loop adds 2 + 2 + 6 per record.
        int p = 3;
        for (int i = 0; i < count; i++) {
            p += 2;
            int id = AssetCache.readShort(off + p, misc); p += 2;
            // Only records whose id matches player.heroType are kept; with heroType set to 3 on a
            // fresh start, only the records for id 3 are collected.
            if (id == player.heroType) {
                GameData.heroSkills[GameData.heroSkillCount * 3]     = AssetCache.readShort(off + p, misc);
                GameData.heroSkills[GameData.heroSkillCount * 3 + 1] = AssetCache.readShort(off + p + 2, misc);
                GameData.heroSkills[GameData.heroSkillCount * 3 + 2] = AssetCache.readShort(off + p + 4, misc);
                GameData.heroSkillCount++;
            }
            p += 6;
        }
        player.flagT0 = false; player.flagU0 = false;

        // Column 9 is also the unit's facing below; values of 2 or more select menu 8 and set bit
        // 0x8000 on the unit.
        if (GameData.stages[levelRecord][9] >= 2) {
            showMenu(8);
        } else {
            showMenu(1);
        }

        // Load the map layers
        if (GameData.stages[levelRecord][3] != 0) {
            // Layers load back, middle, overlay, so cellWidth and cellHeight end up from the last
            // non-empty layer; the cell math that follows depends on that order.
            backLayer.loadLevel(GameData.stages[levelRecord][3]);
            backLayer.setViewBounds(0, backLayer.pixelWidth, backLayer.pixelHeight);
            backLayer.setViewport(SpriteRenderer.offsetX, SpriteRenderer.offsetY);
            cellWidth = backLayer.halfTileW;
            cellHeight = backLayer.halfTileH;
        }
        if (GameData.stages[levelRecord][4] != 0) {
            camera.loadLevel(GameData.stages[levelRecord][4]);
            camera.setViewBounds(0, camera.pixelWidth, camera.pixelHeight);
            camera.setViewport(SpriteRenderer.offsetX, SpriteRenderer.offsetY);
            cellWidth = camera.halfTileW;
            cellHeight = camera.halfTileH;
        }
        if (GameData.stages[levelRecord][2] != 0) {
            overlayLayer.loadLevel(GameData.stages[levelRecord][2]);
            overlayLayer.setViewBounds(0, overlayLayer.pixelWidth, overlayLayer.pixelHeight);
            overlayLayer.setViewport(SpriteRenderer.offsetX, SpriteRenderer.offsetY);
            cellWidth = overlayLayer.halfTileW;
            cellHeight = overlayLayer.halfTileH;
        }

        // Horizontal clip bounds with a 320 px margin on each side of the screen
        cullLeft = SpriteRenderer.offsetX - 320;
        // With offsetX 0 and screenWidth 480, the range is -320 to 800.
        cullRight = SpriteRenderer.offsetX + SpriteRenderer.screenWidth + 320;
        blockerCount = 0;

        // Save the unit's stats before the stage script runs
        if (player.activeUnit != null) {
            player.savedMaxHealth = player.activeUnit.maxHealth;
            player.savedHealth = player.activeUnit.health;
            player.stageAttack = player.activeUnit.attack;
            player.stageDefense = player.activeUnit.defense;
            player.stageMoveSpeed = player.activeUnit.moveSpeed;
            player.animSteps = player.activeUnit.statusFlags;
            player.savedCharge = player.activeUnit.charge;
            player.savedChargeMax = player.activeUnit.chargeMax;
            player.stageRank = player.activeUnit.rank;
            player.flagS = player.activeUnit.flagM;
            player.savedItemUses = player.activeUnit.itemUses;
            player.savedHeldItemType = player.activeUnit.heldItemType;
            player.savedHeldItemSlot = player.activeUnit.heldItemSlot;
            player.savedExtraFlags = player.activeUnit.extraFlags;
            // Clears the first 200 flag bits (bytes 0..24): i >> 3 picks the byte and 255 -
            // bitMasks[i & 7] masks out one bit.
            for (int i = 0; i < 200; i++)
                bitFlags[i >> 3] = (byte) (bitFlags[i >> 3] & (255 - bitMasks[i & 7]));
            for (int j = 0; j < bitFlags.length; j++)
                player.savedBitFlags[j] = bitFlags[j];
        }

        // Stage script
        int scriptIdx = GameData.stages[levelRecord][6];
        if (scriptIdx > 0) {
            clearActiveUnits(); runAiScript(0); runAiScript(scriptIdx);
        }

        // Restore the saved stats, or take them from the unit when none were saved
        if (player.activeUnit != null) {
            // A savedMaxHealth above zero means stats were saved, from the copy above or an earlier stage;
            // otherwise the unit's own values become the saved ones.
            if (player.savedMaxHealth > 0) {
                player.activeUnit.maxHealth = player.savedMaxHealth;
                player.activeUnit.health = player.savedHealth;
                player.activeUnit.attack = player.stageAttack;
                player.activeUnit.defense = player.stageDefense;
                player.activeUnit.moveSpeed = player.stageMoveSpeed;
                int anims = player.activeUnit.statusFlags = player.animSteps;
                player.activeUnit.charge = player.savedCharge;
                player.activeUnit.chargeMax = player.savedChargeMax;
                player.activeUnit.rank = player.stageRank;
                player.activeUnit.flagM = player.flagS;
                player.activeUnit.itemUses = player.savedItemUses;
                int startA = player.activeUnit.heldItemType = player.savedHeldItemType;
                player.activeUnit.heldItemSlot = player.savedHeldItemSlot;
                player.activeUnit.extraFlags = player.savedExtraFlags;
                if (player.tableH < 0) {
                    if ((anims & 16) != 0) {
                        player.activeUnit.animFrame.sub = startA + 23;
                    }
                }
                for (int i = 0; i < bitFlags.length; i++)
                    bitFlags[i] = player.savedBitFlags[i];
            } else {
                player.savedMaxHealth = player.activeUnit.maxHealth;
                player.savedHealth = player.activeUnit.health;
                player.stageAttack = player.activeUnit.attack;
                player.stageMoveSpeed = player.activeUnit.moveSpeed;
                player.animSteps = player.activeUnit.statusFlags;
                player.savedCharge = player.activeUnit.charge;
                player.savedChargeMax = player.activeUnit.chargeMax;
                player.stageRank = player.activeUnit.rank;
                player.flagS = player.activeUnit.flagM;
                player.savedItemUses = player.activeUnit.itemUses;
                for (int i = 0; i < bitFlags.length; i++)
                    player.savedBitFlags[i] = bitFlags[i];
            }
            // Start cell from stages[levelRecord][7..8], facing from [9]
            player.activeUnit.homeX = player.activeUnit.posX =
                    AssetCache.unsignedShort(GameData.stages[levelRecord][7]) * cellWidth + (cellWidth >> 1);
            player.activeUnit.homeY = player.activeUnit.posY =
                    AssetCache.unsignedShort(GameData.stages[levelRecord][8]) * cellHeight + (cellHeight >> 1);
            player.activeUnit.facing = (byte) GameData.stages[levelRecord][9];
            player.activeUnit.flags &= ~0x8000;
            if (GameData.stages[levelRecord][9] >= 2)
                player.activeUnit.flags |= 0x8000;
            // With tableH non-negative, startA is the table weight minus 2; values 20..24 pick
            // statB0, and heldItemSlot = startA - 19 falls in 1..5, which indexes heldItemStats[heldItemSlot - 1].
            // Other weights would leave statB0 unchanged and may index outside heldItemStats.
            if (player.tableH >= 0) {
                if ((player.activeUnit.statusFlags & 16) != 0)
                    takeOrDropItem(player.activeUnit, 2);
                int startA = GameData.itemEffects[GameData.items[player.countL1][7]][0];
                player.activeUnit.statusFlags |= 16;
                startA -= 2;
                player.activeUnit.animFrame.sub = startA + 23;
                player.activeUnit.itemUses = 2;
                player.activeUnit.heldItemType = startA;
                if (startA == 20) player.activeUnit.statB0 = 2;
                else if (startA == 21) player.activeUnit.statB0 = 3;
                else if (startA == 22) player.activeUnit.statB0 = 2;
                else if (startA == 23) player.activeUnit.statB0 = 2;
                else if (startA == 24) player.activeUnit.statB0 = 3;
                player.activeUnit.heldItemSlot = startA - 19;
                player.activeUnit.moveSpeed += GameData.heldItemStats[player.activeUnit.heldItemSlot - 1][1];
            }

            // Clears the low bit of depth and replaces it with the low bit of the facing.
            player.activeUnit.animFrame.sub = ((player.activeUnit.animFrame.sub / 2) << 1) + (player.activeUnit.facing & 1);
            animator.runScript(player.activeUnit.animFrame, null);
            moveCameraTo(player.activeUnit.posX, player.activeUnit.posY, player.activeUnit.moveSpeed, 0);

            // Mode 1 only sets the destination, so the camera steps toward the unit instead of
            // jumping.
            setTarget(player.activeUnit, 1);
        }

        // Zone records (type 5) that belong to this stage
        byte[] zoneData = GameData.miscData;
        // Reads from the cached misc.dat at GameData.cursor, so misc.dat must have been loaded by
        // the code above.
        int zoneIdx = GameData.cursor;
        int zoneCount = zoneData[zoneIdx + 2] + 256 & 0xFF;
        int q = 3;
        exitZoneCount = 0;
        for (int i = 0; i < zoneCount; i++) {
            int id = AssetCache.readShort(zoneIdx + q, zoneData); q += 2;
            // Records are assumed grouped, so scanning stops at the first record whose type is not
            // 5; it also stops when exitZones is full.
            if (id != 5) break;
            if (exitZoneCount >= exitZones.length) break;
            if ((zoneData[zoneIdx + q + 0] + 256 & 0xFF) == levelRecord) {
                // Zone bounds are stored in pixels, cell coordinates times the cell size; the
                // fifth byte is kept as is.
                exitZones[exitZoneCount][0] = (zoneData[zoneIdx + q + 1] + 256 & 0xFF) * cellWidth;
                exitZones[exitZoneCount][1] = (zoneData[zoneIdx + q + 2] + 256 & 0xFF) * cellHeight;
                exitZones[exitZoneCount][2] = (zoneData[zoneIdx + q + 3] + 256 & 0xFF) * cellWidth;
                exitZones[exitZoneCount][3] = (zoneData[zoneIdx + q + 4] + 256 & 0xFF) * cellHeight;
                exitZones[exitZoneCount][4] = (zoneData[zoneIdx + q + 5] + 256 & 0xFF);
                exitZoneCount++;
            }
            q += 6;
        }

        clearEffects();
        clearActors();
        releaseTalkingUnits();

        // Loads image ids 1236..1255 (384 + 980 - 128 up to 384 + 999 - 128).
        for (int i = 980; i <= 999; i++) {
            resources.loadImage(384 + i - 128, false);
        }

        skillParticles.count = 0;
        stageParticles.count = 0;
        particleSystem.count = 0;

        if ((stageFlags & 8) != 0) {
            stageParticles.count = 0;
            // Stage flag bit 8 fills sprites in 240 px steps from -240 up to past the map width
            // plus 960.
            for (int j = -240; j < camera.pixelWidth + 960; j += 240) {
                spawnParticleColumn(j);
            }
        }

    }

    /**
     * Sets the camera target 27 px above the unit. Mode 1 keeps the camera where it is and only
     * sets the destination; other modes move it there at once.
     */
    public final void setTarget(UnitData targetUnit, int targetMode) {
        this.cameraUnit = targetUnit;
        this.cameraMode = targetMode;
        cameraSpeed = targetUnit.moveSpeed;
        cameraMoveFrames = -1;
        int lastX = lastCameraX = cameraX;
        int lastY = lastCameraY = cameraY;
        if (targetMode == 1) {
            targetX = targetUnit.posX;
            targetY = targetUnit.posY - 27;
        } else {
            cameraX = targetX = targetUnit.posX;
            cameraY = targetY = targetUnit.posY - 27;
        }
        // Step a quarter cell per move towards the destination
        if (lastX - targetX <= 0) {
            cameraStepX = cellWidth >> 2;
        } else {
            cameraStepX = -(cellWidth >> 2);
        }
        if (lastY < targetY) {
            cameraStepY = cellHeight >> 2;
        } else {
            cameraStepY = -(cellHeight >> 2);
        }
    }

    public final void spawnParticles() {
        // Spawns 15 particles 127 px above the first block position.
        particleSystem.spawn(chainPoints[0][0], chainPoints[0][1] - 127, 15);
        particleSystem.setDelay(2);
        particleSystem.jitter(-10, 110,-10, 10);
        particleSystem.randomizeAngle(0, 40, true);
        particleSystem.setLifetime(8, 10);
        particleSystem.randomizeVelocity();
    }

    /**
     * Rebuilds the button list with three buttons, ids 10..12, centred horizontally at y 114, 181
     * and 248.
     */
    public final void initButtons() {
        redrawNeeded = false;
        inputState.clearAll();

        for (int i = 0; i < 3; i++) {
            int id = 10 + i;
            int x = SpriteRenderer.screenWidth / 2;
            int y = 114 + i * 67;
            int bw = 110;
            int bh = 30;
            AssetCache cache = inputState;
            int slot = cache.buttonCount;
            // At most 32 buttons
            if (slot < 32) {
                ButtonDef[] buttons = cache.buttons;
                buttons[slot] = null;
                ButtonDef button = new ButtonDef();
                buttons[slot] = button;
                button.flags = -2146435072;
                // Never true for these flag values
                if ((0x1000000 & 0x80100000) != 0) {
                    x -= 110;
                    y -= 30;
                    bw = 110 * 2;
                    bh = 30 * 2;
                }
                button.x = x;
                button.y = y;
                button.width = bw;
                button.height = bh;
                // Fields are set twice in a row with the same values, so the second assignment
                // changes nothing.
                button.flags = -2146435072;
                button.index = id;
                button.x = x;
                button.y = y;
                button.width = bw;
                button.height = bh;
                button.direction = 0;
                slot++;
                cache.buttonCount = slot;
            }
        }
    }


    // Two 43x43 buttons along the bottom edge of the screen
    public static void initMenuButtons() {
        ButtonDef btn = new ButtonDef();
        AssetCache kb = inputState;
        kb.clearAll();

        btn.reset();
        btn.flags = -2146435072;
        btn.index = 10;
        btn.x = 440;
        btn.y = SpriteRenderer.screenHeight - 43;
        btn.width = 43;
        btn.height = 43;
        kb.addButton(btn);

        btn.flags = -2146435072;
        btn.index = 54;
        btn.x = 140;
        btn.y = SpriteRenderer.screenHeight - 43;
        btn.width = 43;
        btn.height = 43;
        kb.addButton(btn);
    }

    public static void addHealth(UnitData unit, int amount) {
        unit.health += amount;
        if (unit.health < 0) unit.health = 0;
        // health is kept within 0..maxHealth; it is raised to 0 first, so when maxHealth is
        // negative the result is maxHealth.
        if (unit.health >= unit.maxHealth) unit.health = unit.maxHealth;
    }

    public static int enqueueEvent(int level) {
        // The queue takes at most 99 entries; when it is full, -1 is returned and nothing is
        // written.
        if (player.recordCount >= 99) {
            return -1;
        }

        int[] entry = player.records[player.recordCount];
        entry[0] = level;
        entry[1] = GameData.items[level][0];
        entry[2] = 1;
        // recordCount is stored as a byte, but it never goes past 99, so the cast cannot wrap.
        player.recordCount = (byte) (player.recordCount + 1);
        return 0;
    }

    public final boolean handleNavKeys() {
        int[] navKeys = {7, 8, 9, 10, 11, 13};
        boolean confirmPressed = false;

        // Stops at the first key that confirms. cursor takes that key's position in navKeys, not
        // its key code.
        for (int i = 0; i < 6; i++) {
            if (inputState.justPressed(navKeys[i])) {
                cursor = i;
                soundManager.playSound(30, false);
            }
            if (inputState.justReleased(navKeys[i])) {
                cursor = i;
                soundManager.playSound(31, false);
                confirmPressed = true;
                break;
            }
        }

        return confirmPressed;
    }

    public final void drawActor(final Sprite actor, int offsetX, int offsetY, final int depth) {
        if (actor == null) {
            return;
        }

        int totalTransform = actor.mask;
        int imageId = actor.imageId;

        // Images 768..999 are loaded lazily from 1.obj
        if (imageId >= 768 && imageId < 1000) {
            ImageTexture nativeImg = null;
            int imageIndex = imageId - 768;
            // Index 0 (imageId 768) never loads, so nativeImg stays null and nothing is drawn.
            if (imageIndex > 0) {
                // Lazily loaded images live in the cache at 3500 and up, so they stay apart from
                // the slots loadImage fills.
                int cacheIndex = 3500 + imageIndex;
                ImageTexture[] cache = ResourceManager.imageCache;
                nativeImg = cache[cacheIndex];
                if (nativeImg == null) {
                    // The asset bytes are read once and kept in objData for every later image
                    // in this range.
                    if (ResourceManager.objData == null) {
                        ResourceManager.objData = ResourceManager.assetCache.readAssetBytes("1.obj");
                    }
                    // The file starts with a table of 4-byte entries, one per image, each holding
                    // a 24-bit offset; entry 5 is read at byte 20.
                    int dataOffset = AssetCache.readInt(imageIndex << 2, ResourceManager.objData);
                    if (dataOffset == -1) {
                        cache[cacheIndex] = null;
                    } else {
                        // Stored offsets count from the end of the 1024-byte header; the size sits
                        // there and the image data starts 4 bytes later.
                        dataOffset += 1024;
                        int size = AssetCache.readInt(dataOffset, ResourceManager.objData);
                        cache[cacheIndex] = new ImageTexture(ResourceManager.objData, dataOffset + 4, size, false);
                    }
                    nativeImg = cache[cacheIndex];
                }
            }
            // While darkOverlay is set, the image is drawn with the fixed color set here, and
            // drawFlags is cleared afterwards.
            if (darkOverlay) {
                canvas.setColor(0xFF, 0x96, 0x96, 0x96);
            }

            if (nativeImg != null) {
                int drawX = offsetX + actor.offsetX;
                int drawY = offsetY + actor.offsetY;
                canvas.drawTexture(nativeImg, 0, 0, nativeImg.getWidth(), nativeImg.getHeight(), drawX, drawY, actor.mask);
            }
            if (darkOverlay) {
                canvas.drawFlags = 0;
            }
            return;
        }

        int originX = 0 - camera.scrollX;
        int originY = 0 - camera.scrollY;

        // Every emitter slot is scanned from 127 down to 0, so spriteCopies must hold at least 128
        // entries. Children attached to this actor are drawn before the actor itself.
        for (int i = 127; i >= 0; i--) {
            PathNode emitter = spriteCopies[i];
            if (emitter != null && emitter.source == actor) {
                int effectX = originX + emitter.x;
                int effectY = originY + emitter.y;
                Sprite child = emitter.copy;
                // The child's state is set to 0 each time its emitter is drawn.
                child.state = 0;

                boolean hasDebuff = (emitter.flags & 0x1) != 0;

                if (hasDebuff) {
                    int debuff = emitter.life;
                    // A stronger debuff gives a more opaque, darker tint. With life 2, alpha
                    // is 220 and red and green-blue are both 80. Alpha stops at 255, and red and
                    // green-blue fall to 10 once they would reach 0.
                    int alpha = 200 + debuff * 10;
                    if (alpha > 255) alpha = 255;
                    int r = 120 - debuff * 20;
                    if (r <= 0) r = 10;
                    int gb = 120 - debuff * 20;
                    if (gb <= 0) gb = 10;

                    canvas.drawFlags |= 0x10;
                    canvas.color = (alpha << 24) | (r << 16) | (gb << 8) | 0xFF;

                    // colorFilters needs an entry for every priority value that reaches this
                    // point, or the lookup throws.
                    ColorFilter filter = colorFilters[debuff];
                    drawActor(child, effectX, effectY, 0);
                    // Clearing bit 0x10 after the child is drawn keeps the tint from carrying over
                    // into the next draw.
                    canvas.drawFlags &= -0x11;
                } else {
                    drawActor(child, effectX, effectY, 0);
                }
            }
        }

        Sprite mirrorLink = actor.child;
        if (mirrorLink != null) {
            // The linked sprite is drawn at the parent's offset plus its own link offset, with the
            // same depth.
            drawActor(mirrorLink, offsetX + mirrorLink.linkX, offsetY + mirrorLink.linkY, depth);
        }

        short spriteType = (short) actor.imageId;
        // Ids 1001..2047 are drawn through StringUtil.drawSpriteAt. Each depth step moves the slot by
        // 3, so id 1002 at depth 2 uses slot 8.
        if (spriteType > 1000 && spriteType < 2048) {
            ResourceManager rm = resources;

            short slotArg = (short) actor.frame;
            int screenX = offsetX + actor.offsetX;
            int slot = depth * 3 + (spriteType - 1000);

            StringUtil.drawSpriteAt(offsetY, actor.offsetY, rm, slot, slotArg, screenX, totalTransform);
        } else {
            ImageTexture image;

            if ((actor.mask & 0x100000) != 0) {
                float rotation = actor.rotation;

                // With pivotMode 1, rotation turns around the actor's on-screen position;
                // otherwise only the angle is set.
                if (actor.pivotMode == 1) {
                    int pivotX = offsetX + actor.offsetX;
                    int pivotY = offsetY + actor.offsetY;
                    canvas.rotation = rotation;
                    canvas.pivotX = pivotX;
                    canvas.pivotY = pivotY;

                    canvas.drawFlags |= 0x100000 | 0x4000;
                } else {
                    canvas.rotation = rotation;
                    canvas.drawFlags |= 0x100000;
                }
            }

            if ((actor.mask & 0x1000) != 0) {
                if (actor.pivotMode == 1) {
                    int cx = offsetX + actor.offsetX;
                    int cy = offsetY + actor.offsetY;
                    canvas.setScaleAndPivot(actor.scaleX, actor.scaleY, cx, cy);
                } else {
                    canvas.setScale(actor.scaleX, actor.scaleY);
                }
            }

            // Any bit in 0xF0 makes the actor draw with its colour.
            if ((actor.mask & 0xF0) != 0) {
                int blend = actor.colour;
                canvas.drawFlags |= 0x10;
                canvas.color = blend;
            }

            image = ResourceManager.loadImage(actor.imageId, true);
            ResourceManager.renderer.drawFrame(image, actor.frame, actor.frameWidth, actor.frameHeight, offsetX + actor.offsetX, offsetY + actor.offsetY, totalTransform);
        }

        // The actor's sound plays once, only while offsetX lies inside
        // cullLeft..cullRight. It is then cleared so it does not play again on later
        // frames.
        if (offsetX >= cullLeft && offsetX <= cullRight && actor.soundId > 0) {
            soundManager.playSound(actor.soundId, false);
            actor.soundId = 0;
        }
    }

    public final boolean handleArrowKeys() {
        AssetCache kb = inputState;

        if (kb.isHeld(7)) {
            dialogChoice = 0;
        }
        if (kb.isHeld(8)) {
            dialogChoice = 1;
        }

        // Key 7 chooses option 0 and key 8 chooses option 1. A single press plays sound 30 and
        // bumps choiceScale to 1.2; a high state plays sound 31, resets the zoom and confirms.
        if (kb.justPressed(7) || kb.justPressed(8)) {
            soundManager.playSound(30, false);
            choiceScale = 1.2f;
        }

        if (kb.justReleased(7) || kb.justReleased(8)) {
            choiceScale = 1.0f;
            soundManager.playSound(31, false);
            return true;
        }

        return false;
    }

	/**
	 * Only acts when splashStep is 3; any other state leaves the loaded data and the player's slot
	 * tables untouched.
	 */
	public final void loadAssets() {
		if (splashStep == 3) {
			clearEquippedWeapon();
			releaseResources(true);
			releaseLayers();
			// -1 marks an empty slot; every slot index and both slot tables are cleared so no
			// selection survives a reload.
			player.selectedSlot = -1;
			player.hoverSlot = -1;
			player.dragSlot = -1;
			player.lockedSlot = -1;
			for (int i = 0; i < player.slotUnits.length; i++) {
				player.slotUnits[i] = -1;
				player.slotOwners[i] = -1;
			}
			for (int i = 0; i < player.bonusSlots.length; i++) {
				player.bonusSlots[i] = -1;
				player.bonusSlotsById[i] = -1;
			}
			aiData = null;
			// Each buffer is set to null before the read so the old array can be collected during
			// the read instead of being held alongside the new one.
			aiData = inputState.readAssetBytes("AI.dat");
			mapsData = null;
			mapsData = inputState.readAssetBytes("/maps.dat");
			splash = null;
			// Set last, so dataLoaded is true only once both data files have been read.
			dataLoaded = true;
		}
	}

	/**
	 * New game: no weapon is equipped until setUpNewGame loads one, so the weapon slot and id go
	 * back to -1, the same empty mark setUpNewGame gives the special slot (tableH, countL1).
	 */
	public final void clearEquippedWeapon() {
		player.weaponRecord = -1;
		player.weaponId = -1;
	}

	/**
	 * Drops the tiles, tile sprites and map data cached by the three layers; the next loadLevel
	 * reads them again.
	 */
	public final void releaseLayers() {
		backLayer.reset();
		camera.reset();
		overlayLayer.reset();
	}

	public final void drawTextBanner(int x, int y, String text) {
		int sliceX;
		if (text == null) {
			return;
		}
		// textBannerFrames acts as a per-call budget; once it drops below zero no further banners are
		// drawn until it is refilled.
		if (--textBannerFrames < 0) {
			return;
		}
		int textWidth = this.font.measureString(text);
		// The banner is the text width plus 30, built from a 26-pixel left cap, 77-pixel middle
		// slices and a 26-pixel right cap taken from image 370.
		int bannerWidth = this.font.measureString(text) + 30;
		ImageTexture resImg = ResourceManager.loadImage(370, true);
		canvas.drawImageClip(resImg, 0, 0, 26, resImg.getHeight(), x, y);
		sliceX = 26;
		// The two caps are removed before tiling, e.g. text width 120 gives 150 - 52 = 98, so one
		// full 77 slice and a 21-pixel remainder.
		bannerWidth -= 52;
		for (int i = bannerWidth / 77; i > 0; i--) {
			canvas.drawImageClip(resImg, 16, 0, 77, resImg.getHeight(), x + sliceX, y);
			sliceX += 77;
		}
		// A remainder of 0 draws a zero-width clip, so the right cap then follows the last full
		// slice directly.
		bannerWidth %= 77;
		canvas.drawImageClip(resImg, 16, 0, bannerWidth, resImg.getHeight(),
				x + sliceX, y);
		sliceX += bannerWidth;
		canvas.drawImageClip(resImg, 100, 0, 26, resImg.getHeight(), x + sliceX, y);

		// Text is centred over the whole banner (nPaste + 26) and vertically on the image height,
		// raised 4 pixels; 16777215 is white.
		this.font.drawTextWithShadow(text,
				(sliceX + 26 - textWidth) / 2 + x,
				(resImg.getHeight() - this.font.fontSize) / 2 + (y - 4),
				16777215, 0);
	}

	/**
	 * eventId 8 only resets the menu layout counters and marks overlayStep 9999, skipping
	 * every event, music and save step.
	 */
	public final void startScene(int eventId, boolean isMenu) {
		this.buttonHighlighted = false;
		this.countdown = 2;
		this.menuEntriesShown = true;
		this.titleMenu = isMenu;
		menuCursor = 0;
		menuBoxRows = 10;
		menuBoxCols = 10;
		if (eventId == 8) {
			this.overlayStep = 9999;
			return;
		}
		triggerEvent(301);
		triggerEvent(302);
		triggerEvent(208);
		this.overlayActive = true;
		if (this.titleMenu) {
			releaseResources(false);
			// The three counters are cleared before the options menu is built so it starts from
			// zero.
			counters[2] = 0;
			counters[1] = 0;
			counters[0] = 0;
			buildTitleButtons();
			soundManager.startMusic(0, true, false);
			player.resumeUnit = null;
			this.overlayStep = 0;
			menuCursor = 0;
			this.allowContinue = false;
			// When a save exists the cursor starts on entry 1 instead of 0.
			if (loadSave() > 0) {
				this.allowContinue = true;
				menuCursor = 1;
			}
			this.highlightScale = 1.0F;
			menuEntryCount = 7;
			this.gameOver = false;
			return;
		}
		if (this.adManager.ready) {
			// The loader only starts when the manager reports ready; otherwise the HUD is built
			// without it.
			new BannerShowThread(this.adManager).start();
		}
		buildPauseButtons();
		this.highlightScale = 1.0F;
		this.worldPaused = true;
		this.menuEntriesShown = false;
		this.overlayStep = 20;
		this.pauseMusicId = soundManager.currentMusicId;
		// A locked state shows 4 entries and plays no sound; otherwise 5 entries and sound 34.
		if (this.locked) {
			menuEntryCount = 4;
		} else {
			soundManager.playSound(34, false);
			menuEntryCount = 5;
		}
	}

	/**
	 * overlayStep selects the screen: 9999, 60, 90 and 65 are special screens, and 0..20 draws
	 * the growing main menu box.
	 */
	public final void drawMenu() {
		if (overlayStep == 9999) {
			if (this.titleMenu) {
				return;
			}
		} else if (overlayStep == 60) {
			if (this.titleMenu) {
				drawMenuIcons();
			}
			drawOptionsScreen();
			return;
		} else if (overlayStep == 90) {
			drawChoiceDialog(153);
			return;
		} else if (overlayStep == 65) {
			if (this.titleMenu) {
				drawMenuIcons();
			}
			// Box width in 18-pixel tiles: the text width in tiles plus 7 of padding, e.g.
			// 180-pixel text gives 10 + 7 = 17 tiles.
			int boxCols = font.measureString(this.playerName) / 18 + 2 + 5;
			int drawX = (SpriteRenderer.screenWidth - boxCols * 18) / 2;
			int drawY = (SpriteRenderer.screenHeight
					- 9 * 18) / 2;
			Gfx.drawBoxTiles(
					drawX,
					drawY, boxCols, 9, 0, 16);
			font.drawTextWithShadow(this.playerName,
					(SpriteRenderer.screenWidth - font.measureString(this.playerName)) / 2,
					drawY + 18, 16777215, 0);
			// The two buttons span 204 pixels; the second sits 165 pixels right of the first and 2
			// lower.
			drawX = (SpriteRenderer.screenWidth - 204) / 2;
			drawY = drawY + 110;
			ImageTexture menuImg = ResourceManager.loadImage(364, true);
			// The selected button is drawn at choiceScale about its centre; the other is tinted;
			// drawFlags is reset so the effect does not leak into later draws.
			if (this.dialogChoice == 0) {
				canvas.setScaleAndPivot(this.choiceScale,
						this.choiceScale, drawX + 15, drawY + 15);
				canvas.drawImage(menuImg, drawX, drawY);
				canvas.drawFlags = 0;
			} else {
				canvas.setColor(255, 150, 150,
						150);
				canvas.drawImage(menuImg, drawX, drawY);
				canvas.drawFlags = 0;
			}
			menuImg = ResourceManager.loadImage(366, true);
			drawX += 165;
			drawY += 2;
			if (this.dialogChoice == 1) {
				canvas.setScaleAndPivot(this.choiceScale,
						this.choiceScale, drawX + 15, drawY + 15);
				canvas.drawImage(menuImg, drawX, drawY);
				canvas.drawFlags = 0;
			} else {
				canvas.setColor(255, 150, 150,
						150);
				canvas.drawImage(menuImg, drawX, drawY);
				canvas.drawFlags = 0;
			}
			return;
		} else if (overlayStep != 50 && overlayStep != 70
				&& (overlayStep < 80 || overlayStep >= 90)
				&& overlayStep >= 0 && overlayStep <= 20) {
			if (this.titleMenu) {
				canvas.fillRectIfVisible(0, 0,
						SpriteRenderer.designWidth,
						SpriteRenderer.designHeight, 0);
				drawMenuIcons();
			} else {
				int[] entryFrames = { 0, 1, 3, 4, 7 };
				int[] lockedFrames = { 0, 3, 26, 7, 0 };
				// grow the menu box towards its full size of 27 x 15 tiles
				int cols = menuBoxCols + 2;
				if (cols >= 27) {
					menuBoxCols = 27;
				} else if (cols < 27) {
					menuBoxCols = cols;
				}
				int rows = menuBoxRows + 2;
				if (rows >= 15) {
					menuBoxRows = 15;
				} else if (rows < 15) {
					menuBoxRows = rows;
				}
				int width = menuBoxCols;
				// Entries are drawn only once both axes reach full size.
				if (width >= 27 && menuBoxRows >= 15) {
					this.menuEntriesShown = true;
				}
				int drawX = SpriteRenderer.screenWidth - width * 18 >> 1;
				int height = menuBoxRows;
				int top = SpriteRenderer.screenHeight - height * 18 >> 1;
				// Entries are 45 pixels apart and centred in the 270-pixel inner height, e.g. 5
				// entries start (270 - 225) / 2 = 22 below the box top.
				int entryY = (270 - menuEntryCount * 45 >> 1) + top;
				Gfx.drawBoxTiles(drawX,
						top, width, height, 0, 15);
				if (this.menuEntriesShown) {
					if (this.locked) {
						// The locked state uses the second frame table; both tables have 5
						// entries, matching the largest menuEntryCount set in startScene.
						entryFrames = lockedFrames;
					}
					for (int i = 0; i < menuEntryCount; i++) {
						int highlight = !this.locked && this.buttonHighlighted && menuCursor == i ? 1 : 0;
						int frameId = entryFrames[i];
						int entryX = (486 - ResourceManager.getSpriteWidth(5, frameId)) / 2 + drawX - 160;
						if (this.buttonHighlighted && menuCursor == i) {
							frameId += 30;
							canvas.setScaleAndPivot(this.highlightScale,
									this.highlightScale, entryX + 40, entryY + 14);
						}
						StringUtil.drawSpriteAt(highlight, entryY, resources, 5, frameId, entryX, 0);
						if (this.buttonHighlighted && menuCursor == i) {
							canvas.drawFlags = 0;
						}
						entryY += 45;
					}
				}
			}
		}
		// Reached on every path but the early returns, so menuEntriesShown must be set again by the
		// growing box on each frame.
		this.menuEntriesShown = false;
	}

	/**
	 * Draws nothing unless worldVisible; stageIntroStep values 0 and 30 and mainState below 18 clear the
	 * screen to black instead.
	 */
	public final void drawWorld() {
		if (!this.worldVisible) {
			return;
		}
		if (this.stageIntroStep != 0 && this.stageIntroStep != 30) {
			if (mainState == 30) {
				player.effectTimer = 0;
			} else if (mainState >= 18) {
				int jitterX;
				int jitterY;
				if (this.shaking) {
					// Shake offset 0..4 on each axis while shaking is set, applied to every layer
					// so they move together.
					jitterX = randomBelowUnsigned(5) + 0;
					jitterY = randomBelowUnsigned(5) + 0;
				} else {
					jitterX = 0;
					jitterY = 0;
				}
				// While cutsceneTimer counts down the cutscene frame is drawn instead of the normal
				// world.
				if (this.cutsceneTimer > 0) {
					this.cutsceneTimer = this.cutsceneTimer - 1;
					canvas.fillRect(0, 0, SpriteRenderer.screenWidth, SpriteRenderer.screenHeight,
							SpriteRenderer.packRgb(0, 0, 0));
					if (this.cutsceneLevel > 0) {
						ImageTexture imgMech = ResourceManager.loadImage(297, true);
						canvas.drawImage(imgMech, (SpriteRenderer.screenWidth - imgMech.getWidth()) / 2,
								(SpriteRenderer.screenHeight - imgMech.getHeight()) / 2);
					}
					if (this.cutsceneLevel > 0) {
						// Number of 137-pixel strips to cover the screen plus 10 extra, rounded
						// up, e.g. width 480 gives 1850 / 137 = 13 with remainder, so 14.
						int stripCount = (SpriteRenderer.screenWidth + 1370) / 137;
						if ((SpriteRenderer.screenWidth + 1370) % 137 > 0) {
							++stripCount;
						}
						ImageTexture stripImg = ResourceManager.loadImage(298, false);
						int stripY = ((SpriteRenderer.screenHeight - 12) / 2) - 20;
						for (int i = 0; i < stripCount; i++) {
							// cutsceneScroll modulo 137 shifts the strips, and starting one strip left
							// keeps the left edge covered while they scroll.
							canvas.drawImage(stripImg, i * 137 + (this.cutsceneScroll % 137) - 137,
									stripY);
							canvas.drawImage(stripImg, i * 137 + (this.cutsceneScroll % 137) - 137,
									stripY + 18);
							canvas.drawImage(stripImg, i * 137 + (this.cutsceneScroll % 137) - 137,
									stripY + 36);
							canvas.drawImage(stripImg, i * 137 + (this.cutsceneScroll % 137) - 137,
									stripY + 54);
							canvas.drawImageClip(stripImg, 0, 0, 137, 2, i * 137 + (this.cutsceneScroll % 137)
									- 137, stripY + 72);
						}
						ImageTexture imgCar = ResourceManager.loadImage(299, true);
						canvas.drawImage(imgCar, this.carX, stripY);
						canvas.fillRectIfVisible(0, stripY, SpriteRenderer.screenWidth, 3,
								SpriteRenderer.packRgb(87, 8, 1));
						canvas.fillRectIfVisible(0, stripY + 1, SpriteRenderer.screenWidth, 1,
								SpriteRenderer.packRgb(248, 248, 168));
						canvas.fillRectIfVisible(0, stripY + 72, SpriteRenderer.screenWidth, 3,
								SpriteRenderer.packRgb(87, 8, 1));
						canvas.fillRectIfVisible(0, stripY + 72 + 1, SpriteRenderer.screenWidth, 1,
								SpriteRenderer.packRgb(248, 184, 72));
					}
					drawSprites(jitterX, jitterY, 0);
					drawChain();
					drawSprites(jitterX, jitterY, 1);
					drawParticles();
					drawEffects(jitterX, jitterY);
					if (this.cutsceneLevel > 0) {
						ImageTexture portrait = ResourceManager.loadImage(player.portraitId + 2048, true);
						UnitData leader = player.activeUnit;
						int headX = leader.screenX - camera.scrollX;
						int headY = leader.screenY - camera.scrollY - 45;
						canvas.setScaleAndPivot(2.0F, 2.0F, headX, headY);
						canvas.drawFlags |= 0x20;
						canvas.drawImage(portrait, headX - portrait.getWidth() / 2,
								headY - portrait.getHeight() / 2);
						canvas.drawFlags = 0;
					}
					drawUnitPanel();
					return;
				}
				short background = GameData.stages[this.levelIndex][5];
				if (background >= 0) {
					canvas.fillRect(0, 0, SpriteRenderer.screenWidth, SpriteRenderer.screenHeight,
							GameData.colors[0]);
					int frameHeight = 0;
					int frameWidth = 0;
					// two parallax layers, the far one first
					for (int layer = 1; layer >= 0; layer--) {
						int set = GameData.backgrounds[background][layer];
						if (set >= 0) {
							int[] rates = GameData.pairs[set];
							// Parallax rates are scaled by 1.5; a rate of 0 or less pins the
							// layer.
							int rateX = rates[0] * 150 / 100;
							int rateY = rates[1] * 150 / 100;
							if (rateX <= 0) {
								this.scrollOffset = 0;
							} else {
								this.scrollOffset = camera.scrollX / rateX + jitterX;
							}
							int frameCount = 0;
							// A layer uses at most 10 frames; a 0 entry ends the list.
							for (int f = 0; f < 10 && GameData.layerFrames[set][f] != 0; f++) {
								frameCount++;
							}
							ImageTexture firstFrame = ResourceManager.loadImage(
									GameData.layerFrames[set][0], false);
							if (firstFrame != null) {
								frameWidth = firstFrame.getWidth();
								frameHeight = firstFrame.getHeight();
							}
							int clipY;
							if (rateY <= 0) {
								clipY = frameHeight - SpriteRenderer.screenHeight
										- (camera.pixelHeight - SpriteRenderer.screenHeight - camera.scrollY);
							} else {
								clipY = frameHeight - SpriteRenderer.screenHeight
										- (camera.pixelHeight - SpriteRenderer.screenHeight - camera.scrollY) / rateY;
							}
							if (clipY <= 0) {
								this.clipTop = 0;
							} else {
								this.clipTop = clipY;
							}
							// frameWidth keeps the value from an earlier layer if this layer's
							// first frame fails to load; it must be non-zero here.
							int startFrame = this.scrollOffset / frameWidth;
							int shift = this.scrollOffset % frameWidth;
							// Two extra columns cover the partial tiles at both edges after the
							// shift.
							int columns = SpriteRenderer.screenWidth / frameWidth + 2;
							int tileX = 0;
							for (int column = 0; column < columns; column++) {
								ImageTexture resImg = ResourceManager.loadImage(
										GameData.layerFrames[set][(column + startFrame) % frameCount], false);
								canvas.drawImageClip(resImg, 0, this.clipTop,
										frameWidth, SpriteRenderer.screenHeight, tileX - shift, 0);
								tileX += frameWidth;
							}
						}
					}
				}
				if (this.middleLayerId > 0) {
					if ((this.stageFlags & 0x10) != 0) {
						camera.draw(jitterX, jitterY, true);
					} else {
						camera.draw(jitterX, jitterY, false);
					}
				}
				if (this.backLayerId > 0 || this.overlayMapId > 0) {
					int originX = jitterX - camera.scrollX;
					int originY = jitterY - camera.scrollY;
					drawCount = 0;
					if (this.middleLayerId > 0) {
						// Tiles are only queued while cutsceneTimer is 0 or less.
						for (int i = 0; i < camera.visibleCount && this.cutsceneTimer <= 0; i++) {
							drawQueue[drawCount++] = camera.visibleSprites[i];
						}
					}
					// Sorting by depth before drawing makes nearer sprites paint over farther
					// ones.
					sortByDepth(drawQueue, drawCount);
					for (int i = drawCount; i > 0; i--) {
						Sprite sprite = drawQueue[drawCount - i];
						drawActor(sprite, sprite.posX + originX, sprite.posY + originY, sprite.frameMode);
					}
				}
				if (this.backLayerId > 0) {
					backLayer.draw(jitterX, jitterY, false);
				}
				int[] darkAreas = { 1, 1, 1, 0, 1, 1, 0, 1, 1 };
				this.darkOverlay = false;
				if (player.darkened
						&& darkAreas[this.skillIds[player.areaIndex] - 1] > 0) {
					canvas.setAlpha(128);
					canvas.fillRect(0, 0,
							SpriteRenderer.screenWidth,
							SpriteRenderer.screenHeight, SpriteRenderer.packRgb(0, 0, 0));
					canvas.drawFlags = 0;
					this.darkOverlay = true;
				}

				drawSprites(jitterX, jitterY, 0);
				drawChain();
				drawSprites(jitterX, jitterY, 1);
				drawParticles();
				drawEffects(jitterX, jitterY);
				if (this.overlayMapId > 0) {
					overlayLayer.draw(jitterX, jitterY, false);
				}
				drawUnitPanel();
			}
			return;
		}
		canvas.fillRect(0, 0, SpriteRenderer.screenWidth, SpriteRenderer.screenHeight,
				SpriteRenderer.packRgb(0, 0, 0));
	}

	public final void initOptions() {
		this.buttonHighlighted = false;
		this.buttonScales[0] = this.buttonScales[1] = 1.0F;
		this.optionsStep = 0;
		this.savedMusicId = soundManager.currentMusicId;
		// Stores the current sound and language settings so cancelling the options screen can
		// restore them.
		this.savedSoundEnabled = soundEnabled;
		this.savedLanguageId = LanguageSelector.languageId;
	}

	public final void showMenu(int menuMode) {
		if (menuMode == 8) {
			this.redrawNeeded = false;
			this.unitPanelState = 80;
		} else {
			this.redrawNeeded = true;
			this.unitPanelOpen = true;
			this.unitPanelState = 0;
		}
	}

	/**
	 * Options screen state machine driven by optionsStep; returns true only once, when it finishes at
	 * state 100.
	 */
	public final boolean updateOptions() {
		switch (this.optionsStep) {
		case 0: {
			this.optionsStep = 10;
			this.redrawNeeded = false;
			ButtonDef b = new ButtonDef();
			inputState.clearAll();
			b.reset();
			// One ButtonDef is reused; each field is set again before every addButton.
			b.flags = -2146435072;
			b.index = 8;
			b.x = 70;
			b.y = 273;
			b.width = 40;
			b.height = 25;
			inputState.addButton(b);
			b.flags = -2146435072;
			b.index = 10;
			b.x = 412;
			b.y = 273;
			b.width = 40;
			b.height = 25;
			inputState.addButton(b);
			b.flags = -2146435072;
			b.index = 12;
			b.x = 239;
			b.y = 107;
			b.width = 60;
			b.height = 24;
			inputState.addButton(b);
			b.flags = -2146435072;
			b.index = 13;
			b.x = 364;
			b.y = 107;
			b.width = 60;
			b.height = 24;
			inputState.addButton(b);
			b.flags = -2146435072;
			b.index = 14;
			b.x = 239;
			b.y = 161;
			b.width = 60;
			b.height = 24;
			inputState.addButton(b);
			b.flags = -2146435072;
			b.index = 15;
			b.x = 364;
			b.y = 161;
			b.width = 60;
			b.height = 24;
			inputState.addButton(b);
			b.flags = -2146435072;
			b.index = 29;
			b.x = 240;
			b.y = 214;
			b.width = 60;
			b.height = 24;
			inputState.addButton(b);
			b.flags = -2146435072;
			b.index = 30;
			b.x = 364;
			b.y = 214;
			b.width = 60;
			b.height = 24;
			inputState.addButton(b);
			soundManager.startMusic(2, true,
					false);
			break;
		}
		case 10: {
			this.buttonScales[0] = 1.0F;
			if (inputState.isHeld(8)) {
				this.buttonScales[0] = 1.1F;
			}
			// Confirm grows button 8 to 1.5 in state 90, then applies strings and frees the image
			// chunks.
			if (inputState.justReleased(8)) {
				this.buttonScales[0] = 1.1F;
				saveConfig();
				this.optionsStep = 90;
				soundManager.playSound(31, false);
				break;
			}
			this.buttonScales[1] = 1.0F;
			if (inputState.isHeld(10)) {
				this.buttonScales[1] = 1.1F;
			}
			// Cancel restores the saved sound and language in state 80.
			if (inputState.justReleased(10)) {
				this.buttonScales[1] = 1.1F;
				soundManager.playSound(31, false);
				this.optionsStep = 80;
				break;
			}
			if (inputState.justPressed(12)) {
				soundManager.playSound(30, false);
				languageSelector.setLanguage(1);
			}
			if (inputState.justPressed(13)) {
				soundManager.playSound(30, false);
				languageSelector.setLanguage(2);
			}
			if (inputState.justPressed(14)) {
				soundManager.playSound(30, false);
				languageSelector.setLanguage(0);
			}
			if (inputState.justPressed(15)) {
				soundManager.playSound(30, false);
				languageSelector.setLanguage(4);
			}
			if (inputState.justPressed(29) || inputState.justPressed(30)) {
				soundManager.playSound(30, false);
				if (inputState.justPressed(29)) {
					soundEnabled = true;
				}
				if (inputState.justPressed(30)) {
					soundEnabled = false;
				}
				// Turning sound off stops all playback and disables the player before leaving the
				// case.
				if (!soundEnabled) {
					soundManager.stopAll();
					soundManager.enabled = false;
					break;
				}
				soundManager.enabled = true;
				soundManager.startMusic(2, true, false);
			}
			break;
		}
		case 80: {
			this.optionsStep = 95;
			if (!(soundEnabled = this.savedSoundEnabled)) {
				soundManager.stopAll();
				soundManager.enabled = false;
			} else {
				soundManager.enabled = true;
			}
			languageSelector.setLanguage(this.savedLanguageId);
			break;
		}
		case 90: {
			// The button scales by 0.2 a frame, so it passes 1.5 after 3 frames from 1.1.
			if ((this.buttonScales[0] += 0.2F) > 1.5F) {
				this.optionsStep = 100;
				GameData.loadStrings(messageBox);
				releaseResources(false);
				int i;
				for (i = 0; i < 8; ++i) {
					ResourceManager.imageChunks[i] = null;
				}
				for (i = 0; i < 20; ++i) {
					ResourceManager.pakChunks[i] = null;
				}
				return false;
			}
			break;
		}
		case 95: {
			if ((this.buttonScales[1] += 0.2F) > 1.5F) {
				this.optionsStep = 100;
			}
			break;
		}
		case 100: {
			soundManager.startMusic(this.savedMusicId, true,
					false);
			this.cursorMode = 0;
			return true;
		}
		}
		return false;
	}

   public final void reset() {
      this.checkNetwork();

      // Releases image slots 1 to 9; slot 0 and higher slots stay loaded.
      for (int n = 1; n < 10; ++n) {
         resources.getClass();
         ResourceManager.releaseImage(n);
      }

      this.stageIntroStep = 0;
      int[] values = counters;
      // counters[0] and counters[1] are overwritten; the array must have at least two elements.
      values[0] = SpriteRenderer.screenWidth;
      values[1] = 16;
      this.worldVisible = false;
   }

   public final void drawSprites(int x, int y, int layer) {
      if (layer == 1 && !this.chainActive) {
         return;
      }

      // badge offsets by rank
      int[] rankOffsetX = new int[]{0, -21, -30, -49};
      int[] rankOffsetY = new int[]{0, -7, -10, -19};
      TileMap view = camera;
      int originX = x - view.scrollX;
      int originY = y - view.scrollY;
      drawCount = 0;
      // once a tile lies past the threshold, the following ones count as behind as well
      boolean behind = false;
      if (this.backLayerId > 0) {
         for (int n = 0; n < backLayer.visibleCount && this.blockingCount <= 0; ++n) {
            Sprite tile = backLayer.visibleSprites[n];
            boolean skip;
            if (this.chainActive) {
               int threshold = this.chainPhase == 2 ? this.headY + 40 : this.anchorY;
               if (tile.posY > threshold) {
                  behind = true;
               }

               // Layer 0 takes tiles in front of the threshold and layer 1 takes the ones behind
               // it; without an active chain every tile goes to layer 0 only.
               skip = behind ? layer == 0 : layer == 1;
            } else {
               skip = layer == 1;
            }

            if (!skip) {
               drawQueue[drawCount] = tile;
               ++drawCount;
            }
         }
      }

      // Camera tiles are queued only when there is no back layer and the stage index is 0, so the
      // two tile passes never both fill the queue in one call.
      boolean noBackLayer = this.backLayerId == 0 && this.overlayMapId == 0;
      if (this.middleLayerId > 0 && noBackLayer) {
         for (int n = 0; n < camera.visibleCount && this.blockingCount <= 0; ++n) {
            Sprite tile = camera.visibleSprites[n];
            boolean skip;
            if (this.chainActive) {
               int threshold = this.chainPhase == 2 ? this.headY + 40 : this.anchorY;
               if (tile.posY > threshold) {
                  behind = true;
               }

               skip = behind ? layer == 0 : layer == 1;
            } else {
               skip = layer == 1;
            }

            if (!skip) {
               drawQueue[drawCount] = tile;
               ++drawCount;
            }
         }
      }

      for (int n = spriteCount; n > 0; --n) {
         // Walks sprites in index order from 0 up to spriteCount-1, counting n down.
         UnitData unit = sprites[spriteCount - n];
         int unitFlags = unit.flags;
         // Units with any of the 0xa000 bits set are never queued, whatever their layer.
         if ((0xa000 & unitFlags) == 0 && unit.layer == layer) {
            int posX = unit.posX;
            int offsetX = unit.offsetX;
            int screenX = originX + posX + offsetX;
            int posY = unit.posY;
            if (screenX >= cullLeft && screenX <= cullRight
                  && ((0x2000000 & unitFlags) == 0 || (unit.extraFlags & 4) != 0 || (unit.animFrame.lockFlags & 1) != 1)) {
               int blocking = this.blockingCount;
               // While blockingCount is positive, only units with bit 1 or 2 in unitFlags and
               // without spriteFlags bit 4 are queued.
               if (blocking <= 0 || (unitFlags & 3) != 0 && (4 & unit.extraFlags) == 0) {
                  Sprite sprite = unit.animFrame;
                  drawQueue[drawCount] = sprite;
                  sprite.posX = posX;
                  sprite.posY = posY;
                  sprite.unitOffsetX = offsetX;
                  sprite.yBase = unit.baseY;
                  sprite.facing = unit.facing;
                  sprite.frameMode = unit.frameMode;
                  sprite.stateFlags = unit.statusFlags;
                  sprite.unitFlags = unitFlags;
                  int spriteFlags = unit.extraFlags;
                  sprite.spriteFlags = spriteFlags;
                  sprite.baseFlags = spriteFlags;
                  sprite.hp = unit.health;
                  sprite.maxHp = unit.maxHealth;
                  sprite.kindCode = unit.kindCode;
                  sprite.rank = unit.rank;
                  // Bit 1 is cleared on the drawn copy while blocking or when 0x10000000 is set;
                  // baseFlags keeps the unmasked value for the badge logic.
                  if ((0x10000000 & spriteFlags) != 0 || blocking > 0) {
                     sprite.spriteFlags = spriteFlags & ~1;
                  }

                  if ((0x10000 & unitFlags) != 0 && unit.animTimer > 17) {
                     sprite.spriteFlags &= ~1;
                  }

                  // sorted far down, restored before drawing
                  if ((spriteFlags & 0x20) != 0) {
                     // Pushing posY to twice the screen height makes the depth sort place this
                     // sprite last; the real posY is kept in savedY and must be put back before
                     // screenY is computed in the draw loop.
                     sprite.savedY = posY;
                     sprite.posY = SpriteRenderer.screenHeight * 2;
                  }

                  ++drawCount;
               }
            }
         }
      }

      this.sortByDepth(drawQueue, drawCount);

      for (int n = drawCount; n > 0; --n) {
         Sprite sprite = drawQueue[drawCount - n];
         if (this.darkOverlay && (sprite.unitFlags & 3) == 0) {
            canvas.setColor(255, 150, 150, 150);
         }

         int spriteFlags = sprite.spriteFlags;
         if ((spriteFlags & 0x20) != 0) {
            // Restores the row hidden for sorting, so the position math below uses the true posY.
            sprite.posY = sprite.savedY;
         }

         int screenX = sprite.posX + originX + sprite.unitOffsetX;
         int screenY = sprite.posY + originY;
         if ((spriteFlags & 0x200000) != 0) {
            sprite.imageId = 1012;
         }

         if ((sprite.unitFlags & 0x43) != 0) {
            int rank = sprite.rank;
            if (rank > 0) {
               // Ranks 1 to 3 index the offset tables; a rank above 3 would run past their four
               // entries.
               int badgeX = rankOffsetX[rank];
               int badgeY = rankOffsetY[rank];
               ResourceManager res = resources;
               // Badge images sit at 23 to 25 for ranks 1 to 3.
               rank += 22;
               res.getClass();
               ImageTexture badge = ResourceManager.loadImage(rank, true);
               SpriteRenderer renderer = canvas;
               if (!SpriteRenderer.scaleToFit) {
                  int baseFlags = sprite.baseFlags;
                  if ((baseFlags & 1) == 0) {
                     if ((baseFlags & 0x10000000) != 0) {
                        renderer.drawImage(badge, badgeX + screenX, sprite.yBase + originY + badgeY);
                     } else {
                        renderer.drawImage(badge, badgeX + screenX, badgeY + screenY);
                     }
                  }
               } else {
                  int baseFlags = sprite.baseFlags;
                  if ((0x10000000 & baseFlags) != 0) {
                     // Scale shrinks linearly with the distance of yBase from originY, capped at
                     // 60, so scale ranges from 1.0 down to 0.4.
                     float distance = Math.abs(sprite.yBase - originY);
                     if (distance > 60.0F) {
                        distance = 60.0F;
                     }

                     float scale = (100.0F - distance) / 100.0F;
                     if ((sprite.baseFlags & 1) != 0) {
                        this.drawShadow(sprite, screenX, sprite.yBase + originY, scale, 1);
                     } else {
                        this.drawShadow(sprite, screenX, sprite.yBase + originY, scale, 0);
                     }
                  } else if ((baseFlags & 1) != 0) {
                     this.drawShadow(sprite, screenX, screenY, 1.0F, 1);
                  } else {
                     this.drawShadow(sprite, screenX, screenY, 1.0F, 0);
                  }
               }
            }
         }

         if ((sprite.stateFlags & 0x20) != 0) {
            int extraX = sprite.extraX;
            if ((sprite.spriteFlags & 0x10000000) != 0) {
               this.drawSelector(sprite.labelX + screenX + extraX, sprite.labelY + screenY + sprite.extraY);
            } else if ((sprite.unitFlags & 0x10000) == 0) {
               this.drawSelector(sprite.labelX + screenX + extraX, sprite.labelY + screenY + sprite.extraY);
            }
         }

         int unitFlags = sprite.unitFlags;
         if ((unitFlags & 0xc3) != 0) {
            int flags = sprite.spriteFlags;
            if ((flags & 1) != 0) {
               if ((unitFlags & 0xc0) == 0 && (flags & 8) == 0 && (sprite.stateFlags & 0x10) == 0) {
                  if ((unitFlags & 0x2010000) != 0) {
                     StringUtil.drawSpriteAt(screenY, -12, resources, 54, (tickCount & 2) + 9, screenX, 0);
                  } else {
                     StringUtil.drawSpriteAt(screenY, -12, resources, 54, (tickCount & 2) + 5, screenX, 0);
                  }
               } else {
                  int kind = sprite.kindCode;
                  if (kind != 2 && kind != 5 && (flags & 8) == 0) {
                     StringUtil.drawSpriteAt(screenY, -12, resources, 54, (tickCount & 2) + 9, screenX, 0);
                  } else {
                     StringUtil.drawSpriteAt(screenY, -12, resources, 54, (tickCount & 2) + 13, screenX, 0);
                  }
               }
            }
         }

         if ((sprite.spriteFlags & 0x4000000) != 0) {
            ResourceManager res = resources;
            int frame = tickCount % 3 + 53;
            res.getClass();
            ResourceManager.drawSpriteGroup(1, frame, screenX - 10, screenY, 0);
         }

         int flagsForAlpha = sprite.unitFlags;
         // Units with bit 1 in the shield state blink at quarter alpha on even shieldTimer ticks.
         if ((flagsForAlpha & 1) != 0 && (flagsForAlpha & 0x10000000) == 0 && (sprite.spriteFlags & 0x1000000) == 0
               && (sprite.stateFlags & 4) != 0 && sprite.sub < 16 && (player.shortK0 & 1) == 0) {
            canvas.setAlpha(64);
         }

         if ((sprite.spriteFlags & 0x40) != 0) {
            this.drawActor(sprite, screenX, screenY, sprite.frameMode);
         } else {
            this.drawActor(sprite, screenX, screenY, sprite.frameMode);
         }

         SpriteRenderer renderer = canvas;
         renderer.drawFlags = 0;
         int barFlags = sprite.unitFlags;
         // health bar
         if ((0x800000 & barFlags) != 0 && (sprite.spriteFlags & 6) == 0 && (barFlags & 0xd) == 0) {
            int barX = screenX - 24;
            int barY = screenY - 60;
            int hp = sprite.hp;
            int maxHp = sprite.maxHp;
            // Bar width grows 2 pixels per 100 max hp on top of 36; maxHp 500 gives 10+36 = 46
            // wide, inner fill 44.
            int width = (maxHp / 100 << 1) + 36;
            renderer.fillRectIfVisible(barX, barY - 10, width, 6, 16777215);
            int innerWidth = width - 2;
            int innerX = barX + 1;
            int innerY = barY + 1 - 10;
            renderer.fillRectIfVisible(innerX, innerY, innerWidth, 4, 0);
            // The +1 on both sides keeps the division defined when maxHp is 0 and gives a full bar
            // when hp equals maxHp; for example hp 49, maxHp 99, innerWidth 36 fills 50*36/100 =
            // 18 pixels.
            renderer.fillRectIfVisible(innerX, innerY, (hp + 1) * innerWidth / (maxHp + 1), 4, 16711680);
         }

         int overlayFlags = sprite.unitFlags;
         if ((overlayFlags & 0xc3) != 0) {
            int flags = sprite.spriteFlags;
            if ((flags & 1) != 0) {
               int heavy;
               // heavy is always 0 inside this branch, so the first inner case is never taken.
               if ((overlayFlags & 0xc0) == 0 && (heavy = flags & 8) == 0 && (sprite.stateFlags & 0x10) == 0) {
                  if (heavy != 0) {
                     StringUtil.drawSpriteAt(screenY, -12, resources, 54, (tickCount & 2) + 12, screenX, 0);
                  } else if ((overlayFlags & 0x2010000) != 0) {
                     StringUtil.drawSpriteAt(screenY, -12, resources, 54, (tickCount & 2) + 8, screenX, 0);
                  } else {
                     StringUtil.drawSpriteAt(screenY, -12, resources, 54, (tickCount & 2) + 4, screenX, 0);
                  }
               } else {
                  int kind = sprite.kindCode;
                  if (kind != 2 && kind != 5 && (flags & 8) == 0) {
                     StringUtil.drawSpriteAt(screenY, -12, resources, 54, (tickCount & 2) + 8, screenX, 0);
                  } else {
                     StringUtil.drawSpriteAt(screenY, -12, resources, 54, (tickCount & 2) + 12, screenX, 0);
                  }
               }
            }

            if ((sprite.spriteFlags & 0x40000) != 0) {
               ResourceManager res = resources;
               int frame = (tickCount & 2) >> 1;
               int iconX = screenX - sprite.unitOffsetX;
               res.getClass();
               ResourceManager.drawSpriteGroup(7, frame, iconX, screenY + 20, 0);
            }

            if ((sprite.spriteFlags & 0x2000000) != 0) {
               int numberX = screenX + 15 - 20;
               GameState state = player;
               int numberY = state.popupOffset[0] + screenY - 12;
               this.drawNumberAligned(numberX, numberY, state.coinGain, 9, 2);
               this.drawGoldMark(numberX + 3, numberY);
            }

            if ((sprite.spriteFlags & 0x1000000) != 0) {
               int iconDx;
               int iconDy;
               if ((sprite.stateFlags & 0x10) != 0) {
                  int kind = sprite.kindCode;
                  if (kind != 2 && kind != 5) {
                     iconDx = 0;
                     iconDy = -20;
                  } else {
                     if (sprite.facing == 0) {
                        iconDx = 11;
                     } else {
                        iconDx = -11;
                     }

                     iconDy = -40;
                  }
               } else {
                  iconDx = 0;
                  iconDy = 0;
               }

               this.drawActor(statusSprite, screenX + iconDx, screenY + iconDy + 8, 0);
               screenX += 8;
               screenY -= 100;
               // shieldTimer/24 is shown; a timer of 60 shows 2.
               this.drawNumberAligned(screenX + iconDx, screenY + iconDy, player.shortK0 / 24, 9, 2);
            }
         }

         // status icon above the head
         int status = sprite.stateFlags & 0xf0000;
         if (status != 0) {
            int iconY = sprite.posY + originY + sprite.labelY - sprite.heightOffset - 18;
            int statusKind = status >> 16;
            int baseX = sprite.posX + originX;
            int iconX = baseX - 22;
            int flip;
            // A unit facing the odd direction mirrors the icon to the other side, except for
            // status 2, which keeps its side and is never flipped.
            if ((sprite.facing & 1) == 1 && statusKind != 2) {
               iconX = baseX + 22;
               flip = 1;
            } else {
               flip = 0;
            }

            if (statusKind == 1) {
               ResourceManager res = resources;
               int frame = ((2 & tickCount) >> 1) + 6;
               res.getClass();
               ResourceManager.drawSpriteGroup(6, frame, iconX, iconY, flip);
            } else if (statusKind == 2) {
               ResourceManager res = resources;
               int frame = ((tickCount & 2) >> 1) + 4;
               res.getClass();
               ResourceManager.drawSpriteGroup(6, frame, iconX, iconY, 0);
            } else if (statusKind == 3) {
               ResourceManager res = resources;
               // Status 3 cycles three frames, advancing every second tick.
               int frame = (tickCount >> 1) % 3;
               res.getClass();
               ResourceManager.drawSpriteGroup(6, frame, iconX, iconY, flip);
            } else if (statusKind == 4) {
               ResourceManager res = resources;
               int frame = ((tickCount & 2) >> 1) + 8;
               res.getClass();
               ResourceManager.drawSpriteGroup(6, frame, iconX, iconY, flip);
            } else if (statusKind == 5) {
               ResourceManager res = resources;
               int frame = ((tickCount & 2) >> 1) + 10;
               res.getClass();
               ResourceManager.drawSpriteGroup(6, frame, iconX, iconY, flip);
            }
         }

         if (this.darkOverlay && (sprite.unitFlags & 3) == 0) {
            renderer.drawFlags = 0;
         }

         // Clears the slot after drawing so the queue holds no stale sprite references between
         // frames; drawCount itself is reset at the start of the next call.
         drawQueue[drawCount - n] = null;
      }
   }

   public final void initScene(int alignMode, int anchor, int cooldown) {
      this.messageId = anchor;
      this.messageStep = 0;
      this.alignMode = alignMode;
      this.messageFlags = cooldown;
      this.sceneReady = false;
      // Language 0 uses a frame step and delay of 1; every other language uses 2.
      if (LanguageSelector.languageId == 0) {
         Gfx gfx = messageBox;
         gfx.typeTimer = 1;
         gfx.typeDelay = 1;
      } else {
         Gfx gfx = messageBox;
         gfx.typeTimer = 2;
         gfx.typeDelay = 2;
      }

      this.scriptsEnabled = false;
      Gfx gfx = messageBox;
      TextRenderer textFont = this.font;
      gfx.getClass();
      Gfx.textRenderer = textFont;
   }

   public final void drawSelector(int x, int y) {
      UnitData hero = player.activeUnit;
      // Without a hero there is nothing to point at, so the selector is skipped.
      if (hero == null) {
         return;
      }

      byte facing = hero.facing;
      Sprite cursor = markerSprites[1];
      cursor.index = 181;
      // Frame follows the hero's facing, offset by 2.
      cursor.sub = facing + 2;
      animator.getClass();
      ScriptRunner.runScript(cursor, null);
      if ((player.activeUnit.extraFlags & 0x10000) != 0) {
         markerSprites[1].imageId = 356;
      }

      this.drawActor(markerSprites[1], x, y - 23, 0);
   }

   public final void setScale(int scaleX, int scaleY, int factor) {
      this.cameraUnit = null;
      this.cameraSpeed = 0;
      this.cameraMoveFrames = factor;
      this.cameraStepX = scaleX;
      this.cameraStepY = scaleY;
      // Both targets are the product of the stored cooldown or combo value, the axis scale and the
      // factor; cameraX 3, scaleX 2, factor 4 gives 24.
      this.targetX = this.lastCameraX = this.cameraX * scaleX * factor;
      this.targetY = this.lastCameraY = this.cameraY * scaleY * factor;
   }

   public final void runAiScript(int index) {
      byte[] record = new byte[18];
      // Each index owns a 4-byte slot in the table at the start of mapsData; its first 3 bytes give
      // the offset of that index's entry list.
      int pos = AssetCache.readInt(index * 4, mapsData);

      while (true) {
         byte[] data = mapsData;
         if (pos >= data.length) {
            return;
         }

         short tag = AssetCache.readShort(pos, data);
         pos += 2;
         // end of the entry list
         if (tag == 32767) {
            break;
         }

         // Indices above 120 decode their records in mode 1, all others in mode 0.
         if (index > 120) {
            // Each entry is a 2-byte tag followed by a 17-byte record copied into an 18-byte
            // buffer whose last byte stays 0; an entry cut short by the end of mapsData makes
            // arraycopy throw.
            System.arraycopy(mapsData, pos, record, 0, 17);
            this.spawnUnit(1, record);
         } else {
            System.arraycopy(mapsData, pos, record, 0, 17);
            this.spawnUnit(0, record);
         }

         pos += 17;
      }
   }

   public final int collectPickup(UnitData unit) {
      // Searches from the newest sprite back to the oldest, so the most recently added overlapping
      // pickup wins; -1 means none overlaps.
      int index = spriteCount - 1;

      while (true) {
         if (index < 0) {
            index = -1;
            break;
         }

         UnitData other = sprites[index];
         if ((other.flags & 8) != 0) {
            int posY = unit.posY;
            if (this.overlapsRow(unit.rowTop + posY, posY + unit.rowBottom, other) && this.overlaps(unit, other)) {
               break;
            }
         }

         --index;
      }

      if (index >= 0) {
         if ((unit.statusFlags & 0x10) == 0) {
            Sprite sprite = unit.animFrame;
            sprite.sub = (unit.facing & 1) + 12;
            unit.extraFlags |= 0x40000000;
            animator.getClass();
            ScriptRunner.runScript(sprite, unit);
         }

         short typeId = sprites[index].variant;
         int[] entry = GameData.items[typeId];
         int effectId = entry[7];
         int kindFlags = entry[0];
         // A unit with stateFlags bit 0x10 cannot take kinds with bit 0x10; it returns 0 without
         // removing the pickup.
         if ((unit.statusFlags & 0x10) != 0 && (kindFlags & 0x10) != 0) {
            return 0;
         }

         // The pickup is removed before its effect applies, so index refers to a slot that has
         // already been released.
         this.removeActiveAt(index);
         short[] params = GameData.itemEffects[effectId];
         short action = params[0];
         short amount = params[1];
         short extra = params[2];
         if ((kindFlags & 0x10) != 0) {
            GameState state = player;
            state.activeUnit.extraFlags |= 0x80000000;
            state.pendingItem = effectId;
            state.pendingAmount = extra;
            return index;
         }

         if ((kindFlags & 4) == 0) {
            GameState state = player;
            byte count = state.droppedCount;
            // count is a byte, so this test always passes; items past the array length would
            // throw.
            if (count < 128) {
               state.droppedItems[count] = typeId;
               state.droppedCount = (byte) (count + 1);
            }

            return index;
         }

         if (action == 0) {
            GameState state = player;
            // Lives are capped at 99.
            if (++state.lives >= 99) {
               state.lives = 99;
            }
         } else if (action == 1) {
            soundManager.playSound(28, false);
            this.addHealth(unit, amount);
            this.spawnPresetEffect(unit, 142, 0, 10, unit.posX, unit.posY);
         } else if (action == 2) {
            this.addCharge(unit, amount);
            // Raises capacity by extra and copies the new value into baseCapacity.
            unit.baseCapacity = unit.capacity += extra;
            this.spawnPresetEffect(unit, 144, 0, 10, unit.posX, unit.posY);
         } else if (action == 3) {
            GameState state = player;
            // Timers are extra*15, stored as short; extra 4 gives 60.
            state.shortE0 = (short) (extra * 15);
            byte bonus = state.flagF0 = (byte) amount;
            int flags = unit.statusFlags;
            // The bonus is added only the first time; while the flag stays set, a repeat pickup
            // refreshes the timer and bonus value without stacking stats.
            if ((flags & 8) == 0) {
               unit.moveSpeed += bonus;
            }

            unit.statusFlags = flags | 8;
         } else if (action == 4) {
            if ((unit.extraFlags & 0x1000000) == 0) {
               player.shortK0 = (short) (extra * 15);
               unit.statusFlags |= 4;
            }
         } else if (action == 5) {
            GameState state = player;
            state.shortG0 = (short) (extra * 15);
            byte bonus = state.flagH0 = (byte) amount;
            int flags = unit.statusFlags;
            if ((flags & 2) == 0) {
               unit.attack += bonus;
            }

            unit.statusFlags = flags | 2;
         } else if (action == 6) {
            GameState state = player;
            state.shortI0 = (short) (extra * 15);
            byte bonus = state.flagJ0 = (byte) amount;
            int flags = unit.statusFlags;
            if ((flags & 0x100) == 0) {
               unit.defense += bonus;
            }

            unit.statusFlags = flags | 0x100;
         } else if (action == 7) {
            unit.attack += amount;
         } else if (action == 8) {
            unit.defense += amount;
         } else if (action == 9) {
            this.addCoins(amount);
            unit.extraFlags |= 0x2000000;
            GameState state = player;
            state.popupTimer = 20;
            state.coinGain = amount;
            state.popupOffset[0] = 0;
         } else if (action == 10) {
            GameState state = player;
            state.tokenCount++;
            state.tokenTotal++;
            this.spawnPresetEffect(unit, 181, 5, 0, unit.posX, unit.posY);
            Effect[] list = effects;
            int count = effectCount;
            // Adjusts the effect just created by spawnPresetEffect, which is assumed to be at the end of
            // the effect list.
            list[count - 1].offsetX = -28;
            list[count - 1].offsetY = -62;
         } else if (action == 11) {
            this.addHealth(unit, unit.maxHealth);
            this.spawnPresetEffect(unit, 142, 0, 10, unit.posX, unit.posY);
         } else if (action == 12) {
            this.addHealth(unit, amount);
            this.addCharge(unit, extra);
            this.spawnPresetEffect(unit, 142, 1, 10, unit.posX, unit.posY);
         } else if (action == 13) {
            unit.maxHealth += amount;
         } else if (action == 14) {
            unit.chargeMax += amount;
         }
      }

      return index;
   }

   public final void drawParticles() {
      // Nothing is drawn, and the image is not loaded, when the batch is empty.
      if (this.particleSystem.count <= 0) {
         return;
      }

      TileMap view = camera;
      int offsetX = -view.scrollX;
      int offsetY = -view.scrollY;
      resources.getClass();
      ImageTexture image = ResourceManager.loadImage(26, true);

      int n = 0;
      while (true) {
         ParticleSystem system = this.particleSystem;
         if (n >= system.count) {
            return;
         }

         ParticleSystem.Particle particle = system.particles[n];
         // Particles still waiting out their delay are skipped but stay in the batch.
         if (particle.delay <= 0) {
            // frame row 0..4 from the remaining lifetime
            int span = (particle.lifeMax << 10) / 5;
            // Clamps the divisor so a lifeMax of 0 does not divide by zero below; with span 1 the
            // frame row becomes 4 minus lifeLeft*1024.
            if (span < 1) {
               span = 1;
            }

            // Worked example: lifeMax 50 gives span 50*1024/5 = 10240; lifeLeft 50 gives
            // 51200/10240 = 5, so frame 4-5 = -1; lifeLeft 30 gives frame 4-3 = 1; lifeLeft 0
            // gives frame 4. A particle at full life therefore reads row -1, and the rows run from
            // high life to low as 0 to 4.
            int frame = 4 - (particle.lifeLeft << 10) / span;
            canvas.drawImageClip(image, 0, frame * 24, 24, 24, particle.posX + offsetX, particle.posY + offsetY);
         }

         ++n;
      }
   }

    // Advances one unit's attack and behaviour state machine by a single frame.
    public final void updateActor(UnitData unit) {
        // The timer is clamped at zero so that repeated calls on an idle unit do not keep pushing
        // it negative.
        if (--unit.comboTimer <= 0) {
            unit.comboTimer = 0;
            unit.comboStep = 0;
        }
        int flags = unit.flags;
        if ((0x20000 & flags) == 0) {
            return;
        }
        switch (unit.state) {
            // Melee swing. Animation rows come in facing pairs: the even index faces one way and
            // the next odd index faces the other. Each combo step moves two rows further. With
            // comboStep 2 and facing 1, a unit with flag 2 gets index 2*2+10+1 = 15; any other
            // unit gets 2*2+16+1 = 21.
            case 10:
                {
                    if ((flags & 2) != 0) {
                        unit.animFrame.sub = (unit.comboStep << 1) + 10 + (unit.facing & 1);
                    } else {
                        unit.animFrame.sub = (unit.comboStep << 1) + 16 + (unit.facing & 1);
                    }
                    animator.runScript(unit.animFrame, unit);
                    // The hit test runs every frame of the swing, so a target overlapping the box
                    // on several frames can be tested several times. The last two false arguments
                    // differ from the dash and jump states below.
                    attackNearby(unit, unit.posX + unit.hitLeft, unit.posY + unit.hitTop, unit.posX + unit.hitRight, unit.posY + unit.hitBottom, false, false);
                    int events = unit.animFrame.flags;
                    // Animation event 0x40 turns the swing into a ranged attack (state 30). Units
                    // with flag 1 switch to attack slot 1 for that attack. This check comes before
                    // the end-of-animation check, so it wins when both events fire on the same
                    // frame.
                    if ((events & 0x40) != 0) {
                        if ((unit.flags & 1) != 0) {
                            unit.skillIndex = 1;
                        }
                        unit.state = 30;
                        break;
                    }
                    if ((events & 1) != 0) {
                        unit.state = 100;
                    }
                    break;
                }
            // Same as state 10, but the animation index that is already set is kept.
            case 11:
                {
                    animator.runScript(unit.animFrame, unit);
                    attackNearby(unit, unit.posX + unit.hitLeft, unit.posY + unit.hitTop, unit.posX + unit.hitRight, unit.posY + unit.hitBottom, false, false);
                    int events = unit.animFrame.flags;
                    if ((events & 0x40) != 0) {
                        if ((unit.flags & 1) != 0) {
                            unit.skillIndex = 1;
                        }
                        unit.state = 30;
                        break;
                    }
                    if ((events & 1) != 0) {
                        unit.state = 100;
                    }
                    break;
                }
            // This swing only tests for hits when event 1 or 4 fires (mask 5), and then goes
            // straight to the recovery state 90 instead of the reset state 100.
            case 12:
                {
                    Sprite anim = unit.animFrame;
                    anim.sub = (unit.comboStep << 1) + 16 + (unit.facing & 1);
                    animator.runScript(anim, unit);
                    int events = unit.animFrame.flags;
                    if ((events & 0x40) != 0) {
                        if ((unit.flags & 1) != 0) {
                            unit.skillIndex = 1;
                        }
                        unit.state = 30;
                        break;
                    }
                    if ((events & 5) != 0) {
                        attackNearby(unit, unit.posX + unit.hitLeft, unit.posY + unit.hitTop, unit.posX + unit.hitRight, unit.posY + unit.hitBottom, false, false);
                        unit.state = 90;
                    }
                    break;
                }
            // Dash set-up. With flag 2 the unit turns toward the hero and covers a quarter of the
            // gap per frame for 4 frames. Otherwise it dashes straight ahead at 22 for 12 frames.
            // The casts to byte wrap quarter-gaps beyond -128..127: a gap of 600 gives 150, which
            // is stored as -106.
            case 20:
                {
                    unit.timer = 4;
                    int homing = flags & 2;
                    if (homing != 0) {
                        unit.facing = 0;
                        if (unit.posX - player.activeUnit.posX < 0) {
                            unit.facing = 1;
                        }
                    }
                    if (homing != 0) {
                        UnitData hero = player.activeUnit;
                        unit.speedX = (byte) ((hero.posX - unit.posX) / 4);
                        unit.speedY = (byte) ((hero.posY - unit.posY) / 4);
                    } else {
                        unit.timer = 12;
                        byte facing = unit.facing;
                        // Facing 0 selects -1 (moving left) and facing 1 selects +1. This only
                        // works if facing holds exactly 0 or 1; any other value goes outside the
                        // two-element array.
                        unit.speedX = (byte) ((new int[]{-1, 1})[facing] * 22);
                        unit.speedY = 0;
                    }
                    Sprite anim = unit.animFrame;
                    // Clearing the low bit and then adding the facing bit keeps the current row
                    // pair and only flips its direction: index 17 with facing 0 becomes 16.
                    anim.sub = anim.sub / 2 * 2 + (unit.facing & 1);
                    // The list of units caught by the dash is cleared here. State 22 reads it when
                    // the dash ends, and the hit code fills it in between.
                    activeCount = 0;
                    unit.state = 21;
                    break;
                }
            // Wind-up that waits for animation event 1 or 0x20 before the dash actually moves.
            case 21:
                {
                    animator.runScript(unit.animFrame, unit);
                    int events = unit.animFrame.flags;
                    if ((events & 1) == 0 && (events & 0x20) == 0) {
                        break;
                    }
                    unit.state = 22;
                    break;
                }
            case 22:
                {
                    animator.runScript(unit.animFrame, unit);
                    // The unit moves before the hit test, so hits are checked at the new position.
                    // The two true arguments are assumed to make this call record caught units
                    // into hitUnitIndices.
                    moveEntityWithCollision(unit, unit.speedX, unit.speedY);
                    attackNearby(unit, unit.posX + unit.hitLeft, unit.posY + unit.hitTop, unit.posX + unit.hitRight, unit.posY + unit.hitBottom, true, true);
                    // When the dash ends, a unit with flag 1 releases every unit it dragged along.
                    // Each one is turned to face the same way as the dasher, and gets hit state 22
                    // unless it has flag 0x100, then is knocked by applyHit. Entries that have
                    // become null are skipped.
                    if (--unit.timer <= 0) {
                        if ((unit.flags & 1) != 0) {
                            for (int i = 0; i < activeCount; i++) {
                                UnitData target = sprites[hitUnitIndices[i]];
                                if (target != null) {
                                    target.facing = (byte) (unit.facing & 1);
                                    if ((target.flags & 0x100) == 0) {
                                        target.action = 22;
                                    }
                                    applyHit(unit, target, 0, true);
                                }
                            }
                        }
                        activeCount = 0;
                        unit.comboStep = 0;
                        unit.comboTimer = 0;
                        unit.timer = 0;
                        unit.speedX = 0;
                        unit.speedY = 0;
                        Sprite anim = unit.animFrame;
                        anim.sub = (unit.facing & 1) + 26;
                        animator.runScript(anim, unit);
                        unit.state = 90;
                    }
                    break;
                }
            // Homing dash that always targets the hero. The timer is first set to 4 and then
            // overwritten with 8, so the dash lasts 8 frames.
            case 25:
                {
                    unit.timer = 4;
                    unit.facing = 0;
                    int x = unit.posX;
                    UnitData hero = player.activeUnit;
                    int heroX = hero.posX;
                    if (x - heroX < 0) {
                        unit.facing = 1;
                    }
                    unit.speedX = (byte) ((heroX - x) / 4);
                    unit.speedY = (byte) ((hero.posY - unit.posY) / 4);
                    unit.timer = 8;
                    Sprite anim = unit.animFrame;
                    anim.sub = anim.sub / 2 * 2 + (unit.facing & 1);
                    activeCount = 0;
                    unit.state = 21;
                    break;
                }
            // Ranged attack. It waits for event 1, 0x20 or 0x40, then clears events 0x20 and 0x40
            // (mask 96) so the same event does not fire again on a later frame.
            case 30:
                {
                    animator.runScript(unit.animFrame, unit);
                    Sprite anim = unit.animFrame;
                    int events = anim.flags;
                    if ((events & 1) == 0 && (events & 0x60) == 0) {
                        break;
                    }
                    anim.flags = events & AssetCache.invert(96);
                    byte facing = unit.facing;
                    int attack = unit.skillIndex;
                    byte type = unit.skillTypes[attack];
                    int basePower = unit.skillPowers[attack];
                    short power = unit.power;
                    // Damage is the slot's base power plus the unit's power. Note that
                    // effect.damage is stored as a byte below, so a total above 127 wraps around.
                    int damage = basePower + power;
                    // Type 8 does not create a single effect. It scatters 2 or 3 projectiles and
                    // then waits in state 32 until they are gone.
                    if (type == 8) {
                        projectilesActive = true;
                        spawnProjectiles(unit, randomBelowUnsigned(2) + 2, damage);
                        unit.state = 32;
                        break;
                    }
                    int range = unit.skillData[attack][3];
                    // The distance is kept in eighths of a pixel: a range of 10 gives speed 80,
                    // which is 10 px once shifted back with >> 3. Zero in column 3 of the offset
                    // table means the default range is used.
                    int speed = (range == 0 ? defaultAttackRange : range) << 3;
                    Effect effect = new Effect();
                    Sprite effectFrame = new Sprite();
                    effect.sprite = effectFrame;
                    effect.flags = 2;
                    // A unit with flag 1 and the top bit of extraFlags set is firing the player's
                    // selected skill. Skill kinds 104 and 105 override the effect type, damage
                    // comes from the power table, and the selection is used up here.
                    if ((unit.flags & 1) != 0 && (unit.extraFlags & 0x80000000) != 0) {
                        int[][] skills = GameData.items;
                        GameState state = player;
                        int[] skill = skills[state.selectedIndex];
                        int skillType = skill[5];
                        if (skillType == 104) {
                            type = 2;
                        } else if (skillType == 105) {
                            type = 3;
                        }
                        damage = GameData.itemEffects[skill[7]][1] + power;
                        state.selectedIndex = 0;
                    }
                    int riseSpeed;
                    if (type == 1) {
                        effect.flags = 578;
                        effect.life = 15;
                        effect.damage = (byte) damage;
                        effectFrame.index = 121;
                        riseSpeed = 0;
                    } else if (type == 2) {
                        effect.flags = 66;
                        speed = 135;
                        effect.life = 12;
                        effect.damage = (byte) damage;
                        effectFrame.index = 122;
                        riseSpeed = 0;
                    } else if (type == 3) {
                        effect.flags = 6;
                        effect.life = 12;
                        effect.param = 20;
                        speed = 135;
                        riseSpeed = -42;
                        effect.accelX = 0;
                        effect.accelY = (short) 12;
                        effect.damage = (byte) damage;
                        effectFrame.index = 123;
                    } else if (type == 4) {
                        effect.flags = 578;
                        effect.life = 12;
                        effect.damage = (byte) damage;
                        effectFrame.index = 124;
                        riseSpeed = 0;
                    } else if (type == 5) {
                        effect.flags = 562;
                        effect.life = 8;
                        effect.param = unit.effectParam;
                        // Type 5 lands on the hero. Its reach is the horizontal gap to the hero
                        // minus 2 px, scaled by 8 to match the units of speed.
                        speed = Math.abs(unit.posX - player.activeUnit.posX) - 2 << 3;
                        effect.damage = (byte) damage;
                        effect.sprite.index = 125;
                        riseSpeed = 0;
                    } else if (type == 6) {
                        effect.flags = 66;
                        effect.life = 15;
                        effect.damage = (byte) damage;
                        effectFrame.index = 126;
                        riseSpeed = 0;
                    } else if (type == 7) {
                        effect.flags = 33474;
                        effect.life = 10;
                        speed = 192;
                        effect.accelX = 0;
                        effect.accelY = (short) 12;
                        effect.damage = (byte) damage;
                        effectFrame.index = 127;
                        // The child effect copies target before target is set further down, so
                        // child.target gets whatever value effect.target held at this point rather
                        // than the unit. For type 7 the groundY set here is also overwritten
                        // further down.
                        effect.groundY = effect.y;
                        Effect child = new Effect();
                        Sprite childFrame = new Sprite();
                        child.sprite = childFrame;
                        childFrame.index = 94;
                        childFrame.sub = 1;
                        animator.execute(childFrame);
                        child.life = 99;
                        child.velocityX = 0;
                        child.velocityY = 0;
                        child.accelY = 0;
                        Sprite shape = child.sprite;
                        // The child's hit box is centred on the frame that animator.execute has
                        // just prepared. A 40×20 frame gives a box of -20..20 by -10..10, with
                        // each edge stored in a byte.
                        int halfWidth = shape.frameWidth >> 1;
                        child.offsetX = (byte) -halfWidth;
                        int halfHeight = shape.frameHeight >> 1;
                        child.offsetY = (byte) -halfHeight;
                        child.halfWidth = (byte) halfWidth;
                        child.halfHeight = (byte) halfHeight;
                        child.flags = 18464;
                        child.target = effect.target;
                        child.damage = effect.damage;
                        effect.source = child;
                        riseSpeed = 0;
                    } else if (type == 9) {
                        effect.flags = 738;
                        effect.life = 8;
                        effect.accelX = 8;
                        effect.accelY = 32;
                        effect.damage = (byte) damage;
                        effectFrame.index = 128;
                        Effect child = new Effect();
                        Sprite childFrame = new Sprite();
                        child.sprite = childFrame;
                        childFrame.index = 128;
                        childFrame.sub = 2;
                        animator.execute(childFrame);
                        child.life = 10;
                        child.velocityX = 0;
                        child.velocityY = 0;
                        child.accelY = 0;
                        Sprite shape = child.sprite;
                        int halfWidth = shape.frameWidth >> 1;
                        child.offsetX = (byte) -halfWidth;
                        int halfHeight = shape.frameHeight >> 1;
                        child.offsetY = (byte) -halfHeight;
                        child.halfWidth = (byte) halfWidth;
                        child.halfHeight = (byte) halfHeight;
                        child.flags = 18976;
                        child.target = effect.target;
                        child.damage = effect.damage;
                        effect.source = child;
                        speed = 192;
                        riseSpeed = -48;
                    } else {
                        riseSpeed = 0;
                    }
                    // Facing 1 spawns to the right of the unit and moves right. Effects with flag
                    // 0x10 do not move; they are placed out at the full reach (speed >> 3)
                    // instead. Offsets from the table are scaled by 150/100, the same 1.5× used
                    // for movement elsewhere in this method.
                    if ((facing & 1) == 1) {
                        if ((effect.flags & 0x10) != 0) {
                            effect.x = unit.posX - unit.animFrame.offsetX + (speed >> 3) - unit.skillData[unit.skillIndex][1] * 150 / 100;
                        } else {
                            effect.x = unit.posX - unit.animFrame.offsetX - unit.skillData[unit.skillIndex][1] * 150 / 100;
                            effect.velocityX = speed;
                        }
                        // The casts through byte keep only the low 8 bits of accelX. Facing left
                        // negates it, so it mirrors along with the direction of travel.
                        effect.accelX = (short) (byte) effect.accelX;
                        effect.sprite.sub = 1;
                    } else {
                        if ((effect.flags & 0x10) != 0) {
                            int originX = unit.posX + unit.animFrame.offsetX - (speed >> 3);
                            effect.x = StringUtil.scaleAndOffset(unit.skillData[unit.skillIndex][1], 150, 100, originX);
                        } else {
                            int originX = unit.posX + unit.animFrame.offsetX;
                            effect.x = StringUtil.scaleAndOffset(unit.skillData[unit.skillIndex][1], 150, 100, originX);
                            effect.velocityX = -speed;
                        }
                        effect.accelX = (short) (byte) -effect.accelX;
                        effect.sprite.sub = 0;
                    }
                    // Stationary (0x10) effects are placed at the hero's height; moving effects
                    // start at the height of the caster's own animation offset.
                    if ((effect.flags & 0x10) != 0) {
                        UnitData hero = player.activeUnit;
                        int originY = hero.posY + hero.animFrame.offsetY;
                        effect.y = StringUtil.scaleAndOffset(unit.skillData[unit.skillIndex][2], 150, 100, originY);
                    } else {
                        int originY = unit.posY + unit.animFrame.offsetY;
                        effect.y = StringUtil.scaleAndOffset(unit.skillData[unit.skillIndex][2], 150, 100, originY);
                    }
                    // The ground line sets how far below its spawn point each falling type stops.
                    // Type 9 shares its ground line with its child.
                    if (type == 4) {
                        effect.groundY = effect.y + 88;
                    } else if (type == 5) {
                        effect.groundY = effect.y + 40;
                    } else if (type == 7) {
                        effect.groundY = effect.y + 78;
                    } else if (type == 9) {
                        int groundY = effect.groundY = effect.y + 98;
                        effect.source.groundY = groundY;
                    }
                    effect.target = unit;
                    effect.velocityY = riseSpeed;
                    addEffect(effect);
                    // A skill shot goes on to state 31, which clears the skill bit and restores
                    // the player's default animation when the animation ends.
                    if ((unit.extraFlags & 0x80000000) != 0) {
                        unit.state = 31;
                        break;
                    }
                    unit.state = 90;
                    break;
                }
            case 31:
                {
                    animator.runScript(unit.animFrame, unit);
                    Sprite anim = unit.animFrame;
                    if ((anim.flags & 1) != 0) {
                        unit.state = 100;
                        unit.extraFlags &= 0x7fffffff;
                        anim.index = player.defaultAnimId;
                    }
                    break;
                }
            // The state waits until no effect with animation id 166 at index 0 is left alive. That
            // is taken here to mean the projectiles from type 8 are all gone, after which the
            // global projectile flag is cleared.
            case 32:
                {
                    int remaining = 0;
                    for (int i = 0; i < effectCount; i++) {
                        Sprite frame = effects[i].sprite;
                        if (frame.index == 166 && frame.sub == 0) {
                            remaining++;
                        }
                    }
                    if (remaining == 0) {
                        projectilesActive = false;
                        unit.state = 90;
                    }
                    break;
                }
            // Lunge toward the hero. The quarter-gap step is first cut down to a byte, then scaled
            // by 1.5: a step of 40 becomes 60. The timer is set twice; the final value is 3
            // frames.
            case 40:
                {
                    int x = unit.posX;
                    UnitData hero = player.activeUnit;
                    int heroX = hero.posX;
                    if (x - heroX < 0) {
                        unit.facing = 1;
                    } else {
                        unit.facing = 0;
                    }
                    unit.timer = 4;
                    byte stepX = (byte) (unit.speedX = (byte) ((heroX - x) / 4));
                    byte stepY = (byte) (unit.speedY = (byte) ((hero.posY - unit.posY) / 4));
                    unit.speedX = stepX * 150 / 100;
                    unit.speedY = stepY * 150 / 100;
                    unit.animFrame.sub = unit.skillIndex * 2 + 16 + (unit.facing & 1);
                    unit.timer = 3;
                    unit.state = 41;
                    break;
                }
            case 41:
                {
                    animator.runScript(unit.animFrame, unit);
                    moveEntityWithCollision(unit, unit.speedX, unit.speedY);
                    if (--unit.timer <= 0) {
                        unit.comboStep = 0;
                        unit.comboTimer = 0;
                        unit.timer = 0;
                        unit.speedX = 0;
                        unit.speedY = 0;
                        // Clearing events 1 and 0x20 (mask 33) ensures that state 42 reacts only
                        // to events raised by the new animation.
                        unit.animFrame.flags &= AssetCache.invert(33);
                        unit.animFrame.sub = (unit.facing & 1) + 20;
                        unit.state = 42;
                    }
                    break;
                }
            case 42:
                {
                    animator.runScript(unit.animFrame, unit);
                    Sprite anim = unit.animFrame;
                    int events = anim.flags;
                    // On event 1 or 4, the hero is hit once if its box overlaps the hero and the
                    // hero does not have flag 0x40000000.
                    if ((events & 5) != 0) {
                        anim.flags = AssetCache.invert(32) & events;
                        UnitData hero = player.activeUnit;
                        if ((hero.flags & 0x40000000) == 0) {
                            int x = unit.posX;
                            int left = unit.hitLeft + x;
                            int right = x + unit.hitRight;
                            int y = unit.posY;
                            if (intersectsView(left, unit.hitTop + y, right, unit.hitBottom + y, hero)) {
                                if ((hero.flags & 0x100) == 0) {
                                    hero.action = 22;
                                }
                                applyHit(unit, hero, 0, true);
                            }
                        }
                        unit.state = 90;
                    }
                    break;
                }
            // Jump attack. Velocities are in eighths of a pixel per frame and are scaled by 1.5
            // when applied: -180 upward becomes 22 px per frame rising, and gravity of 45 adds
            // about 8 px per frame back each frame. Flag 0x10000000 in extraFlags marks the unit as
            // airborne until landing.
            case 50:
                {
                    if (unit.posX - player.activeUnit.posX < 0) {
                        unit.facing = 1;
                    } else {
                        unit.facing = 0;
                    }
                    unit.baseY = unit.posY;
                    unit.timer = 7;
                    unit.speedX = 135;
                    byte facing = unit.facing;
                    if (facing == 0) {
                        unit.speedX = -135;
                    }
                    unit.speedY = -180;
                    unit.accelX = 0;
                    unit.accelY = (short) 45;
                    unit.extraFlags |= 0x10000000;
                    unit.animFrame.sub = unit.skillIndex * 2 + 16 + (facing & 1);
                    unit.state = 51;
                    break;
                }
            case 51:
                {
                    animator.runScript(unit.animFrame, unit);
                    int velX = unit.speedX += unit.accelX;
                    int velY = unit.speedY += unit.accelY;
                    // The horizontal move is applied only when isPassable returns a positive
                    // value. Vertical movement is always applied, so a wall stops the arc sideways
                    // but not its rise or fall.
                    if (isPassable(unit, (velX >> 3) * 150 / 100, (velY >> 3) * 150 / 100) > 0) {
                        int oldX = unit.posX;
                        unit.posX = StringUtil.scaleAndOffset(unit.speedX >> 3, 150, 100, oldX);
                    }
                    int oldY = unit.posY;
                    int y = StringUtil.scaleAndOffset(unit.speedY >> 3, 150, 100, oldY);
                    unit.posY = y;
                    int x = unit.posX;
                    int left = unit.hitLeft + x;
                    int right = x + unit.hitRight;
                    attackNearby(unit, left, y + unit.hitTop, right, y + unit.hitBottom, false, true);
                    if (--unit.timer <= 0) {
                        unit.comboStep = 0;
                        unit.comboTimer = 0;
                        unit.timer = 0;
                        unit.speedX = 0;
                        unit.speedY = 0;
                        unit.extraFlags &= AssetCache.invert(268435456);
                        unit.animFrame.flags &= AssetCache.invert(33);
                        unit.animFrame.sub = (unit.facing & 1) + 20;
                        unit.state = 52;
                    }
                    break;
                }
            case 52:
                {
                    animator.runScript(unit.animFrame, unit);
                    attackNearby(unit, unit.posX + unit.hitLeft, unit.posY + unit.hitTop, unit.posX + unit.hitRight, unit.posY + unit.hitBottom, false, true);
                    Sprite anim = unit.animFrame;
                    int events = anim.flags;
                    if ((events & 1) != 0) {
                        anim.flags = events & AssetCache.invert(32);
                        unit.baseY = unit.posY;
                        unit.state = 100;
                    }
                    break;
                }
            case 60:
                unit.animFrame.sub = unit.skillIndex * 2 + 16 + (unit.facing & 1);
                unit.state = 61;
                break;
            case 61:
                {
                    animator.runScript(unit.animFrame, unit);
                    attackNearby(unit, unit.posX + unit.hitLeft, unit.posY + unit.hitTop, unit.posX + unit.hitRight, unit.posY + unit.hitBottom, false, true);
                    Sprite anim = unit.animFrame;
                    int events = anim.flags;
                    if ((events & 0x20) != 0) {
                        anim.flags = events & AssetCache.invert(32);
                        projectilesActive = true;
                        spawnProjectiles(unit, randomBelowUnsigned(2) + 2, unit.skillPowers[unit.skillIndex]);
                    }
                    if ((1 & unit.animFrame.flags) != 0) {
                        projectilesActive = false;
                        unit.state = 90;
                    }
                    break;
                }
            // Leap off screen. In this state and the next, speedX is reused as a height counter, not
            // a speed. It starts at 300 and falls by 24 less 3 each frame until it reaches 0;
            // heightStage changes once it drops below 240. Flag 0x200 is set while the unit is
            // away.
            case 65:
                {
                    Sprite anim = unit.animFrame;
                    anim.sub = unit.skillIndex * 2 + 16 + (unit.facing & 1);
                    animator.runScript(anim, unit);
                    attackNearby(unit, unit.posX + unit.hitLeft, unit.posY + unit.hitTop, unit.posX + unit.hitRight, unit.posY + unit.hitBottom, false, true);
                    unit.flags |= 0x200;
                    spawnPresetEffect(unit, 91, 0, 12, unit.posX, unit.posY);
                    unit.extraFlags |= 0x10000000;
                    unit.baseY = unit.posY;
                    unit.speedX = 300;
                    unit.speedY = -24;
                    unit.accelY = (short) 3;
                    unit.state = 66;
                    break;
                }
            case 66:
                {
                    animator.runScript(unit.animFrame, unit);
                    attackNearby(unit, unit.posX + unit.hitLeft, unit.posY + unit.hitTop, unit.posX + unit.hitRight, unit.posY + unit.hitBottom, false, true);
                    int height = unit.speedX;
                    if (height > 0) {
                        int rise = unit.speedY;
                        int newHeight = unit.speedX = height + rise;
                        unit.posY += rise;
                        if (newHeight < 240) {
                            unit.heightStage = 1;
                        }
                        break;
                    }
                    // Once the height counter is used up, the unit reappears above the hero's
                    // position and falls again, with the hero's y as its landing line.
                    unit.animFrame.sub = unit.skillIndex * 2 + 18 + (unit.facing & 1);
                    unit.state = 67;
                    UnitData hero = player.activeUnit;
                    unit.posX = hero.posX;
                    unit.baseY = hero.posY;
                    unit.speedX = 0;
                    unit.speedY = 36;
                    unit.accelY = (short) 6;
                    break;
                }
            case 67:
                {
                    animator.runScript(unit.animFrame, unit);
                    attackNearby(unit, unit.posX + unit.hitLeft, unit.posY + unit.hitTop, unit.posX + unit.hitRight, unit.posY + unit.hitBottom, false, true);
                    int height = unit.speedX;
                    int fall = unit.speedY;
                    int newHeight = height + fall;
                    unit.speedX = newHeight;
                    unit.posY += fall;
                    unit.speedY = fall + unit.accelY;
                    // On the way down, the height counter passes 195, then 240, raising
                    // heightStage to 1 and then 2. At 300 or more the unit snaps to its landing
                    // line and clears the airborne and 0x200 flags.
                    if (newHeight > 195) {
                        unit.heightStage = 1;
                    }
                    if (newHeight > 240) {
                        unit.heightStage = 2;
                    }
                    if (newHeight >= 300) {
                        unit.extraFlags &= 0xefffffff;
                        unit.posY = unit.baseY;
                        unit.flags &= ~0x200;
                        unit.animFrame.sub = unit.skillIndex * 2 + 20 + (unit.facing & 1);
                        unit.state = 68;
                    }
                    break;
                }
            case 68:
                {
                    animator.runScript(unit.animFrame, unit);
                    attackNearby(unit, unit.posX + unit.hitLeft, unit.posY + unit.hitTop, unit.posX + unit.hitRight, unit.posY + unit.hitBottom, false, true);
                    if ((unit.animFrame.flags & 1) != 0) {
                        unit.state = 100;
                    }
                    break;
                }
            // Cutscene triggers (states 70–72). Each one waits until no other cutscene is running,
            // so two units cannot start one at the same time. State 75 then holds the unit until
            // cutsceneType goes back to 0.
            case 70:
                if (cutsceneType == 0) {
                    cutsceneType = 1;
                    unit.state = 75;
                    cutsceneTimer = 48;
                }
                break;
            case 71:
                if (cutsceneType == 0) {
                    cutsceneType = 8;
                    cutsceneArg = 1;
                    unit.state = 75;
                }
                break;
            case 72:
                if (cutsceneType == 0) {
                    cutsceneType = 8;
                    cutsceneArg = 3;
                    unit.state = 75;
                }
                break;
            case 75:
                if (cutsceneType == 0) {
                    unit.state = 100;
                }
                break;
            case 76:
                {
                    Sprite anim = unit.animFrame;
                    anim.sub = unit.skillIndex * 2 + 16 + (unit.facing & 1);
                    animator.runScript(anim, unit);
                    attackNearby(unit, unit.posX + unit.hitLeft, unit.posY + unit.hitTop, unit.posX + unit.hitRight, unit.posY + unit.hitBottom, false, true);
                    unit.state = 77;
                    unit.timer = 30;
                    unit.originX = unit.posX;
                    unit.originY = unit.posY;
                    break;
                }
            case 77:
                {
                    animator.runScript(unit.animFrame, unit);
                    attackNearby(unit, unit.posX + unit.hitLeft, unit.posY + unit.hitTop, unit.posX + unit.hitRight, unit.hitBottom + unit.posY, false, true);
                    // Particles are emitted every third frame, from the point where the charge
                    // started.
                    if (tickCount % 3 == 0) {
                        int originX = unit.originX;
                        int originY = unit.originY;
                        particleSystem.spawn(originX, originY, 16);
                        particleSystem.setDelay(2);
                        particleSystem.jitter(-90, 75, 0, 20);
                        particleSystem.randomizeAngle(0, 5, true);
                        particleSystem.setLifetime(20, 22);
                        particleSystem.setSpeed(7, 9);
                    }
                    int timer = unit.timer - 1;
                    unit.timer = timer;
                    // For the last few frames the unit is held 300 px above the hero, so that the
                    // drop in state 78 starts off screen.
                    if (timer < 5) {
                        unit.posY = player.activeUnit.posY - 300;
                    }
                    if (timer > 0) {
                        break;
                    }
                    unit.heightStage = 0;
                    unit.flags |= 0x200;
                    unit.extraFlags |= 0x10000000;
                    Sprite anim = unit.animFrame;
                    anim.sub = (unit.facing & 1) + 22;
                    animator.runScript(anim, unit);
                    UnitData hero = player.activeUnit;
                    unit.posX = hero.posX;
                    unit.baseY = hero.posY;
                    unit.speedX = 0;
                    unit.speedY = 24;
                    unit.accelY = 4;
                    unit.heightStage = 1;
                    unit.state = 78;
                    break;
                }
            // Same drop as state 67, but with smaller thresholds (130/160/200) and a faster
            // starting speed and gravity.
            case 78:
                {
                    animator.runScript(unit.animFrame, unit);
                    attackNearby(unit, unit.posX + unit.hitLeft, unit.posY + unit.hitTop, unit.posX + unit.hitRight, unit.posY + unit.hitBottom, false, true);
                    int height = unit.speedX;
                    int fall = unit.speedY;
                    int newHeight = height + fall;
                    unit.speedX = newHeight;
                    unit.posY += fall;
                    unit.speedY = fall + unit.accelY;
                    if (newHeight > 130) {
                        unit.heightStage = 1;
                    }
                    if (newHeight > 160) {
                        unit.heightStage = 2;
                    }
                    if (newHeight >= 200) {
                        unit.extraFlags &= 0xefffffff;
                        unit.posY = unit.baseY;
                        unit.flags &= ~0x200;
                        unit.animFrame.sub = (unit.facing & 1) + 24;
                        unit.state = 79;
                    }
                    break;
                }
            case 79:
                {
                    animator.runScript(unit.animFrame, unit);
                    attackNearby(unit, unit.posX + unit.hitLeft, unit.posY + unit.hitTop, unit.posX + unit.hitRight, unit.posY + unit.hitBottom, false, true);
                    if ((unit.animFrame.flags & 1) != 0) {
                        unit.state = 100;
                    }
                    break;
                }
            // Start of the special move. Input is locked, and flag 0x40000000 is set; state 42
            // uses that flag to skip the hero. A 0x40000000 unit reaching state 100 scores 5
            // unless bit 0x1000000 of extraFlags is set. The state is set to 81 and then overwritten
            // with 82 in the same frame, so state 81's wait for the banner is skipped.
            case 80:
                {
                    inputEnabled = false;
                    Sprite anim = unit.animFrame;
                    anim.sub = (unit.facing & 1) + 28;
                    anim.flags &= AssetCache.invert(33);
                    unit.flags |= 0x40000000;
                    unit.statusFlags &= AssetCache.invert(32);
                    unit.damageTimer = 0;
                    blockingCount = 99;
                    unit.state = 81;
                    bannerOffset = -80;
                    resetPhase();
                    animator.runScript(unit.animFrame, unit);
                    player.fadeLevel = 1;
                    blockingCount = 99;
                    bannerTime = 1;
                    bannerOffset = -30;
                    unit.state = 82;
                    break;
                }
            case 81:
                {
                    // The screen fade level is offset by 2048 when passed to getImage, and goes
                    // up by 1 each frame.
                    int fade = player.fadeLevel + 2048;
                    resources.getImage(fade);
                    player.fadeLevel++;
                    animator.runScript(unit.animFrame, unit);
                    if (isBannerActive()) {
                        break;
                    }
                    blockingCount = 99;
                    bannerTime = 1;
                    bannerOffset = -30;
                    unit.state = 82;
                    break;
                }
            case 82:
                {
                    int fade = player.fadeLevel + 2048;
                    resources.getImage(fade);
                    player.fadeLevel++;
                    animator.runScript(unit.animFrame, unit);
                    bannerScroll += 12;
                    int offset = bannerOffset += 3;
                    GameState state = player;
                    if (state.fadeLevel >= 16) {
                        state.fadeLevel = 16;
                    }
                    // The banner slides 3 px per frame from -30. The next step waits until it has
                    // moved past 20 and the fade has reached its 16 cap: at least 17 frames for
                    // the offset, and 16 for the fade when it starts from 1.
                    if (offset > 20 && state.fadeLevel >= 16) {
                        state.fadeLevel = 16;
                        blockingCount = 0;
                        bannerTime = 0;
                        unit.state = 85;
                        releaseSprites();
                    }
                    break;
                }
            // Multi-hit flurry. The opening hit uses 60% of power, and one hit is used up straight
            // away. With comboHits 5, the first hit deals 60% and the count left becomes 4.
            case 85:
                {
                    Sprite anim = unit.animFrame;
                    anim.sub = (unit.facing & 1) + 32;
                    anim.flags &= AssetCache.invert(33);
                    byte hits = unit.comboHitsLeft = unit.comboHits;
                    unit.skillIndex = 0;
                    int[] powers = unit.skillPowers;
                    powers[0] = unit.power * 60 / 100;
                    powers[1] = 0;
                    unit.comboHitsLeft = (byte) (hits - 1);
                    unit.state = 86;
                    unit.speedX = 0;
                    break;
                }
            case 86:
                {
                    animator.runScript(unit.animFrame, unit);
                    attackNearby(unit, unit.posX + unit.hitLeft, unit.posY + unit.hitTop, unit.posX + unit.hitRight, unit.posY + unit.hitBottom, false, false);
                    if ((unit.statusFlags & 0x10) != 0) {
                        playStepSound(unit.soundId);
                    }
                    if (unit.comboHitsLeft <= 0) {
                        Sprite anim = unit.animFrame;
                        int events = anim.flags;
                        if ((events & 1) != 0) {
                            anim.flags = events & AssetCache.invert(33);
                            unit.animFrame.sub = (unit.facing & 1) + 30;
                            if ((unit.statusFlags & 0x10) != 0) {
                                unit.state = 88;
                                break;
                            }
                            unit.state = 87;
                        }
                        break;
                    }
                    Sprite anim = unit.animFrame;
                    int events = anim.flags;
                    if ((events & 1) != 0) {
                        anim.flags = events & AssetCache.invert(33);
                        Sprite current = unit.animFrame;
                        // Slot -1 is set before the row is switched, presumably so the animator
                        // starts the new row from scratch.
                        current.slot = -1;
                        byte hitsLeft = unit.comboHitsLeft;
                        current.sub = (hitsLeft & 1) * 2 + 32 + (unit.facing & 1);
                        byte remaining = unit.comboHitsLeft = (byte) (hitsLeft - 1);
                        int[] powers = unit.skillPowers;
                        short power = unit.power;
                        // Each later hit is stronger. With comboHits 5 and 3 hits left after this
                        // one, power is ((5-3)*10+50) = 70% of unit power. Each hit also raises
                        // the player's combo count, and lets the combo display run for 75 more
                        // frames.
                        powers[0] = ((unit.comboHits - remaining) * 10 + 50) * power / 100;
                        attackNearby(unit, unit.posX + unit.hitLeft, unit.posY + unit.hitTop, unit.posX + unit.hitRight, unit.posY + unit.hitBottom, false, false);
                        GameState state = player;
                        int combo = state.comboCount + 1;
                        state.comboCount = combo;
                        if (state.countB < combo) {
                            state.countB = combo;
                        }
                        state.comboTimer = (byte) 75;
                    }
                    break;
                }
            case 87:
                {
                    animator.runScript(unit.animFrame, unit);
                    attackNearby(unit, unit.posX + unit.hitLeft, unit.posY + unit.hitTop, unit.posX + unit.hitRight, unit.posY + unit.hitBottom, false, false);
                    if ((unit.animFrame.flags & 1) != 0) {
                        unit.state = 88;
                    }
                    break;
                }
            case 88:
                {
                    animator.runScript(unit.animFrame, unit);
                    attackNearby(unit, unit.posX + unit.hitLeft, unit.posY + unit.hitTop, unit.posX + unit.hitRight, unit.posY + unit.hitBottom, false, false);
                    // At the end of the flurry, input comes back and the sprite cache is reloaded.
                    // If status 0x10 is set, the units being dragged are released in the same way
                    // as at the end of a dash. Both attack powers are zeroed so that stale damage
                    // does not carry into the next attack.
                    if ((unit.animFrame.flags & 1) != 0) {
                        releaseSprites();
                        inputEnabled = true;
                        if ((unit.statusFlags & 0x10) != 0) {
                            if ((unit.flags & 1) != 0) {
                                for (int i = 0; i < activeCount; i++) {
                                    UnitData target = sprites[hitUnitIndices[i]];
                                    if (target != null) {
                                        target.facing = (byte) (unit.facing & 1);
                                        if ((target.flags & 0x100) == 0) {
                                            target.action = 22;
                                        }
                                        applyHit(unit, target, 0, true);
                                    }
                                }
                            }
                            activeCount = 0;
                            unit.comboStep = 0;
                            unit.comboTimer = 0;
                            unit.timer = 0;
                            unit.speedX = 0;
                            unit.speedY = 0;
                        }
                        int[] powers = unit.skillPowers;
                        powers[1] = 0;
                        powers[0] = 0;
                        unit.animFrame.flags &= AssetCache.invert(33);
                        unit.state = 90;
                    }
                    break;
                }
            case 90:
                {
                    animator.runScript(unit.animFrame, unit);
                    if ((unit.animFrame.flags & 1) != 0) {
                        unit.state = 100;
                    }
                    break;
                }
            // Return to idle. A unit with 0x40000000 that has not been excluded by extraFlags bit
            // 0x1000000 scores 5 and gets status 4, unless status 0x400 cancels that straight
            // away. A combo of 5 or more steps resets.
            case 100:
                {
                    if ((flags & 0x40000000) != 0 && (unit.extraFlags & 0x1000000) == 0) {
                        player.score += 5;
                        unit.statusFlags |= 4;
                    }
                    int status = unit.statusFlags;
                    if ((status & 0x400) != 0) {
                        unit.statusFlags = status & AssetCache.invert(4);
                    }
                    if (unit.comboStep >= 5) {
                        unit.comboTimer = 0;
                        unit.comboStep = 0;
                    }
                    unit.state = 0;
                    // Clears flags 0x40000000 and 0x20000. With 0x20000 gone, later calls return
                    // early until something turns this unit's state machine on again.
                    unit.flags &= AssetCache.invert(1073872896);
                    unit.animFrame.flags &= AssetCache.invert(97);
                    Sprite anim = unit.animFrame;
                    anim.sub = (unit.facing & 1) + 0;
                    animator.runScript(anim, unit);
                    break;
                }
            default:
                break;
        }
    }

    // The special-move banner still runs while blockingCount (the banner type) is set.
    public final boolean isBannerActive() {
        return blockingCount > 0;
    }

    /**
     * Advances every live unit by one frame. Returns at once while the player unit has flag
     * 0x4000, so nothing moves, counts down or scores during that state.
     */
    public final void tickObjects() {
        UnitData playerUnit = player.activeUnit;
        if ((playerUnit.flags & 0x4000) != 0) {
            return;
        }

        // 최고 우선 순위 카운트다운
        if (player.pendingTalkId > 0) {
            player.pendingTalkDelay--;
            if (player.pendingTalkDelay <= 0) {
                player.pendingTalkDelay = 0;
                addTalk(playerUnit, player.pendingTalkId);
                return;
            }
        }
        // 보조 대기열
        if (player.waitUnitId > 0) {
            UnitData waitUnit = findUnitById(player.waitUnitId);
            if (waitUnit == null) {
                player.waitUnitId = 0;
                addTalk(player.activeUnit, player.waitTalkId);
                return;
            }
        }
        // 업데이트 시작
        retreatDelay--;
        if (retreatDelay <= 0) {
            retreatDelay = 0;
        }

        // Iterates from the end so units removed from the array during the loop do not shift
        // entries that have not been visited yet.
        for (int idx = spriteCount - 1; idx >= 0; idx--) {
            UnitData unit = sprites[idx];
            if (unit.alive <= 0) {
                continue;
            }
            int startFacing;
            int skipRemainingLogic = 0;

            // 부활 대기 처리
            if (unit.respawnTime != 0 && (unit.flags & 0xE) != 0) {
                // Flag 0x200000 marks a unit whose respawn is due. A positive respawnTime restores
                // the start position, direction and sprite; the unit does no other work this frame
                // either way.
                if ((unit.flags & 0x200000) != 0) {
                    if (unit.respawnTime > 0) {
                        unit.timer = unit.respawnTime;
                        unit.statusFlags &= 0xfffffffe;
                        unit.flags &= ~0x208000;
                        startFacing = unit.facing = unit.startFacing;
                        unit.posX = unit.startX;
                        unit.posY = unit.startY;
                        unit.motionTick = 0;
                        boolean keepsHealth = (unit.flags & 8) != 0;
                        // A unit with flag 8 keeps its current hp on respawn; all others are
                        // refilled to maxHealth.
                        if (!keepsHealth) {
                            unit.health = unit.maxHealth;
                        }
                        // Keeps only the low 16 flag bits, which drops death, removal and state
                        // bits above 0xffff before the unit comes back.
                        unit.flags &= 0xffff;
                        Sprite sprite = unit.animFrame;
                        sprite.flags &= 0xfffffffe;
                        sprite.sub = 0 + (startFacing & 1);
                        animator.runScript(sprite, unit);
                    }
                    skipRemainingLogic = 1;
                } else if ((unit.statusFlags & 1) != 0) {
                    unit.timer--;
                    if (unit.timer <= 0) {
                        unit.statusFlags &= 0xfffffffe;
                        unit.flags |= 0x200000;
                        skipRemainingLogic = 1;
                    }
                }
            }

            if (skipRemainingLogic == 1) {
                continue;
            }

            if ((unit.flags & 0x200000) == 0) {
                // Flag 8 with a positive timer is a fading unit. It is removed when the timer
                // reaches zero.
                if ((unit.flags & 8) != 0 && unit.timer > 0) {
                    // 사라지기 직전에는 깜빡임
                    unit.timer--;
                    // Blinks over the last 40 frames by clearing and setting the hidden bit
                    // 0x2000. From 40 to 21 it shows every 4th frame; at 20 and below it shows
                    // every 2nd frame, so the blink speeds up.
                    if (unit.timer <= 40) {
                        unit.flags &= 0xffffdfff;
                        if (unit.timer <= 20) {
                            if ((tickCount & 1) == 0) {
                                unit.flags |= 0x2000;
                            }
                        } else if ((tickCount & 3) == 0) {
                            unit.flags |= 0x2000;
                        }
                    }
                    if (unit.timer <= 0) {
                        removeActiveUnit(unit);
                    }
                } else if ((unit.flags & 0x2000000) != 0 && (unit.flags & 0x1000000) == 0) {
                    {
                        ScriptRunner runner = animator;
                        Sprite sprite = unit.animFrame;
                        runner.runScript(sprite, unit);
                    }

                    if ((unit.animFrame.flags & 1) != 0) {
                        if ((unit.flags & 2) != 0) {
                            short rewardScore = unit.score;
                            // Rewards of 1000 or more go to largeScore and smaller ones to
                            // smallScore.
                            if (rewardScore >= 1000) {
                                player.largeScore += rewardScore;
                            } else {
                                player.smallScore += rewardScore;
                            }
                            // With the player flag 0x08000000 the bonus is scaled by 150/100
                            // through scaleAndOffset. For example, a bonus of 10 adds about 15
                            // points.
                            if ((player.activeUnit.extraFlags & 0x08000000) != 0) {
                                player.energy = StringUtil.scaleAndOffset(unit.bonus, 150, 100, player.energy);
                            } else {
                                player.energy += unit.bonus;
                            }
                            // Only units that give a score or a bonus count toward kills and
                            // combo. Each such kill resets the combo window to 75 frames.
                            if (rewardScore > 0 || unit.bonus > 0) {
                                player.killCount++;
                                player.totalKills++;
                                player.battleScore++;
                                player.comboCount++;
                                if (player.countB < player.comboCount) {
                                    player.countB = player.comboCount;
                                }
                                player.comboTimer = 75;
                            }
                        }
                        if ((unit.flags & 0x00000800) != 0
                                && (unit.flags & 0x10000000) == 0) {
                            unit.flags &= 0xfdffffff;
                            addTalk(unit, unit.id);
                        }
                        if (player.killTarget > 0 && player.killCount >= player.killTarget) {
                            addTalk(unit, player.killTargetTalkId);
                        }
                        // With a respawn time, units with flag 0x10 or 0x40 are still removed.
                        // Others go into the statusFlags respawn countdown and keep flag 0x8000, so the
                        // rest of the frame logic skips them.
                        if (unit.respawnTime > 0) {
                            if ((unit.flags & 0x50) != 0) {
                                unit.flags |= 0x01000000;
                            } else {
                                unit.flags &= 0xfdffffff;
                                unit.flags |= 0x00008000;
                                unit.statusFlags |= 1;
                                unit.action = 0;
                                Sprite sprite = unit.animFrame;
                                sprite.sub = 0 + (unit.facing & 1);
                                animator.runScript(sprite, unit);
                            }
                        } else {
                            unit.flags |= 0x01000000;
                        }
                    }
                    skipRemainingLogic = 1;
                } else if ((unit.flags & 0x1000000) != 0) {
                    removeActiveUnit(unit);
                    skipRemainingLogic = 1;
                }
            }

            if (skipRemainingLogic == 1) {
                continue;
            }

            // 포물선 이동: 바닥에 닿을 때까지 나머지 처리는 건너뜀
            if ((unit.extraFlags & 0x00080000) != 0) {
                unit.posX += unit.speedX;
                unit.posY += unit.speedY;
                unit.speedX += unit.accelX;
                unit.speedY += unit.accelY;
                if (unit.posY <= unit.floorY) {
                    continue;
                }
                unit.posY = unit.floorY;
                unit.extraFlags &= 0xeff7ffff;
            }

            if ((unit.flags & 0x8000) != 0) {
                continue;
            }

            int bestEffectIndex = -1;
            // Only units without any of flags 0x40808018 or 0x40 can be hit. matchMask keeps an
            // effect from hitting units on its owner's side: mask 1 for units with flag 1,
            // otherwise 6.
            if ((unit.flags & 0x40808018) == 0 && (unit.flags & 0x40) == 0) {
                int matchMask = (unit.flags & 1) != 0 ? 1 : 6;
                for (int ei = effectCount - 1; ei >= 0; ei--) {
                    Effect fx = effects[ei];
                    if ((2 & fx.flags) != 0) {
                        // An effect with no owner hits only units that have flag 1.
                        if (fx.target != null ? (fx.target.flags & matchMask) == 0 : (unit.flags & 1) != 0) {
                            if (intersectsView(fx.x + fx.offsetX, fx.y + fx.offsetY,
                                    fx.x + fx.halfWidth, fx.y + fx.halfHeight, unit)) {
                                // Effect flag 4 is a one-shot hit. Flags 2 and 4 are cleared so it
                                // cannot hit again, and it restarts its own animation.
                                if ((fx.flags & 4) != 0) {
                                    fx.flags &= -7;
                                    fx.life = 0;
                                    fx.hideTimer = 0;
                                    if ((unit.flags & 0x100) == 0) {
                                        unit.action = 22;
                                    }
                                    spawnEffects(fx.target, fx.x, fx.y, fx.damage);
                                }
                                if ((fx.flags & 32) != 0
                                        && (unit.flags & 0x100) == 0
                                        && (unit.extraFlags & 0x04000000) == 0) {
                                    unit.action = 22;
                                }
                                bestEffectIndex = ei;
                                // Only the newest effect that overlaps the unit applies, because
                                // the scan runs from the end of the list.
                                break;
                            }
                        }
                    }
                }
            }
            if (bestEffectIndex >= 0) {
                Effect fx = effects[bestEffectIndex];
                boolean phaseHit = (fx.sprite.flags & 0x10000000) == 0;

                if (fx.target == null) {
                    // An effect with no owner is applied as if the unit had hit itself.
                    applyHit(unit, unit, fx.damage, phaseHit);
                } else {
                    applyHit(fx.target, unit, fx.damage, phaseHit);
                }

                // Reads the effect again from the array because applyHit may have replaced the
                // entry.
                fx = effects[bestEffectIndex];
                // Effect flag 64 is used up after one hit: flag 2 is cleared and frame is set to
                // -1.
                if ((fx.flags & 64) != 0) {
                    if ((fx.flags & 0x8000) != 0) {
                        fx.source = null;
                    }
                    fx.flags &= -3;
                    fx.life = -1;
                }
            }

            if (unit.scriptId != 0) {
                runAiScript(unit);
            }
            updateActor(unit);

            // 피격 반응 처리
            hitReaction:
            if ((unit.flags & 0x810000) != 0
                    && ((unit.flags & 7) != 0 || (unit.extraFlags & 4) != 0)) {
                if ((unit.extraFlags & 4) != 0) {
                    unit.action = 0;
                }
                unit.flags &= -131073;
                unit.slide = 0;
                unit.flags |= 0x8000000;
                unit.extraFlags &= -268435457;
                unit.offsetX = 0;
                unit.offsetY = 0;
                // A fresh hit, with action 22 or above, starts a 21-frame knockback unless
                // the unit is already stunned or has extraFlags 0x04000000.
                if ((unit.extraFlags & 0x04000000) == 0
                        && unit.action >= 22
                        && (unit.flags & 0x10000) == 0) {
                    unit.actionTimer = 21;
                    unit.action = 21;
                    unit.flags |= 0x810000;
                    if ((unit.flags & 3) != 0) {
                        unit.animFrame.sub = 6 + (unit.facing & 1);
                    }
                }

                boolean isStunned;
                if ((unit.flags & 0x10000) != 0) {
                    isStunned = true;
                    unit.flags |= 0x00800000;

                    if ((unit.statusFlags & 16) != 0) {
                        if ((unit.flags & 1) != 0) {
                            unit.remaining--;
                            takeOrDropItem(unit, 0);
                        }
                    }

                    // States 22 down to 18 push the unit through the offsets in knockbackX and
                    // knockbackY, indexed by (state+2)&3. For example, state 22 uses index 0 and
                    // state 21 uses index 3. The x offset is mirrored when facing bit 1 is
                    // clear.
                    if (unit.action >= 18 && unit.action <= 22) {
                        int offsetIndex = (unit.action + 2) & 3;
                        int moveX = knockbackX[offsetIndex];
                        int moveY = knockbackY[offsetIndex];
                        if ((unit.facing & 1) != 0) {
                            moveEntityWithCollision(unit, moveX, moveY);
                        } else {
                            moveEntityWithCollision(unit, -moveX, moveY);
                        }
                    } else if (unit.health <= 0) {
                        unit.action = 0;
                    }
                    unit.action--;
                    // Once the knockback states run out, stun ends and action is left at -1.
                    // The timer branch below uses -1 to detect the end of stun.
                    if (unit.action < 0) {
                        unit.flags &= 0xfffeffff;
                        unit.action = -1;
                    }
                } else if (unit.health <= 0) {
                    // A unit that is not stunned and has no hp left goes to startUnitDeath and skips
                    // the rest of the hit reaction.
                    startUnitDeath(unit);
                    break hitReaction;
                } else {
                    isStunned = false;
                }

                unit.actionTimer--;
                if (unit.actionTimer <= 0) {
                    int prevState = unit.flags;
                    int prevFlags = unit.extraFlags;

                    // When a player-type unit (flag 1) recovers from stun, it starts 15 frames of
                    // hurt time unless extraFlags 0x01000000 is set.
                    if (unit.action < 0) {
                        if ((prevState & 1) != 0) {
                            if ((prevFlags & 0x01000000) == 0) {
                                player.hurtTimer = 15;
                                unit.statusFlags |= 4;
                            }
                        }
                        unit.action = 0;
                    }

                    unit.actionTimer = 0;
                    unit.flags &= 0xff7fffff;

                    // An enemy (flag 2) that was not stunned may counterattack when its box
                    // overlaps the player, with a chance of attackChance in 100.
                    if ((unit.flags & 2) != 0 && !isStunned) {
                        UnitData linkedPlayer = player.activeUnit;
                        if ((linkedPlayer.flags & 0x40000000) == 0) {
                            int w = unit.halfWidth;
                            int h = unit.halfHeight;
                            int cx = unit.posX;
                            int cy = unit.posY;
                            if (intersectsView(cx - w, cy - h, cx + w, cy + h, linkedPlayer)
                                    && randomBelowUnsigned(100) < unit.attackChance) {
                                unit.attackTick = 0;
                                unit.attackTime = unit.attackDuration;
                                applyActorState(unit, 0);
                                unit.statusFlags |= 0x404;
                            }
                        }
                    }

                    // statusFlags bit 0x400, set by the counterattack, keeps the attack pose. Otherwise
                    // the facing and the hit flags are reset.
                    if ((unit.statusFlags & 0x400) == 0) {
                        unit.animFrame.sub = 0 + (unit.facing & 1);
                        unit.flags &= 0xff7dffff;
                    }
                }

                if ((unit.extraFlags & 4) == 0) {
                    ScriptRunner runner = animator;
                    Sprite sprite = unit.animFrame;
                    runner.runScript(sprite, unit);
                }
            }

            if ((unit.flags & 0xc) != 0 || (unit.extraFlags & 4) != 0) {
                ScriptRunner runner = animator;
                Sprite sprite = unit.animFrame;
                runner.runScript(sprite, unit);
            }

            if ((unit.flags & 0x00001000) != 0
                    && (unit.flags & 0x10000000) == 0
                    && overlaps(playerUnit, unit)) {
                addTalk(unit, unit.id);
            }

            // Sprite flags 0x200, 0x80, 0x10 and 0x2000 are one-shot requests from the animation.
            // Each one is cleared once it has been handled.
            if ((unit.animFrame.flags & 0x200) != 0) {
                packExactCells = unit.animFrame.sourceIndex;
                unit.animFrame.flags &= -513;
            }

            if ((unit.animFrame.flags & 0x1800) != 0) {
                queueSpriteCopy(unit.animFrame, unit.posX, unit.posY);
            }

            if ((unit.animFrame.flags & 0x80) != 0) {
                unit.animFrame.flags &= -129;
                moveEntityWithCollision(unit, unit.animFrame.moveX, unit.animFrame.moveY);
            }

            if ((unit.animFrame.flags & 0x10) != 0) {
                unit.animFrame.flags &= -17;
                int sx = unit.posX;
                int sy = unit.posY;
                int dir = (unit.facing & 1) == 0 ? 0 : 1;
                // Spawns effect 147 at the unit, which is expected to append to effects. It then
                // sets the speed of the last effect: horizontal 8 away from the facing side,
                // vertical 2.
                spawnPresetEffect(unit, 147, dir, 0, sx, sy);
                if (dir == 0) {
                    effects[effectCount - 1].velocityX = 8;
                } else {
                    effects[effectCount - 1].velocityX = -8;
                }
                effects[effectCount - 1].velocityY = 2;
            }

            if ((unit.animFrame.flags & 0x2000) != 0) {
                unit.animFrame.flags &= -8193;
                canvas.drawFlags = 0;
            }

            unit.belowLine = 0;
            // belowLine compares y with headY+40 in phase 2 and with anchorY otherwise. It
            // stays 0 while the mode is inactive.
            if (chainActive) {
                int yBound;
                if (chainPhase == 2) {
                    yBound = headY + 40;
                } else {
                    yBound = anchorY;
                }
                if (unit.posY > yBound) {
                    unit.belowLine = 1;
                } else {
                    unit.belowLine = 0;
                }
            }
        }
    }

    /**
     * Advances every line mover once and copies its start position into chainPoints. Returns true
     * only when all of them report ready, and also when there are none.
     */
    public final boolean allTriggersReady() {

        int ready = 0;

        for (int i = 0; i < chainLength; i ++) {

            if (chainMovers[i].advance()) ready ++;

            chainPoints[i][0] = chainMovers[i].posX;

            chainPoints[i][1] = chainMovers[i].posY;

        }

        return ready >= chainLength;

    }

    /**
     * Releases the first active entity with the given id and clears the link flags on both it and
     * the player. Does nothing when the id is not found.
     */
    public final void releaseObjectById(int id) {
        if (talkingUnits == null) {
            return;
        }

        int slot;
        for (slot = 0; slot < talkingUnits.length; slot++) {
            UnitData unit = talkingUnits[slot];
            if (unit != null && unit.id == id) {
                break;
            }
        }

        if (slot < talkingUnits.length) {
            UnitData unit = talkingUnits[slot];
            unit.linked = 0;
            unit.flags &= 0xefffffff;
            player.activeUnit.flags &= 0xefffffff;
            unit.extraFlags &= 0xfffdffff;
            player.activeUnit.extraFlags &= 0xfffdffff;
            setTarget(player.activeUnit,  1);
            showMenu(1);
            // The layer view bounds are restored only while the player is not locked.
            if (player.lockState == 0) {
                backLayer.restoreViewBounds();
                camera.restoreViewBounds();
                overlayLayer.restoreViewBounds();
            }
            talkingUnits[slot] = null;
        }
    }

    /**
     * 완전한 월드 상태를 버퍼에 기록하여 직렬화합니다.
     */
    public final void saveSlot(int slot) {
        // Slots at or beyond saveSlots.length are ignored without any error.
        if (slot >= saveSlots.length) return;
        try {
            byte[] buf = new byte[4096];
            int p = 0;

            AssetCache.openSaveFile("save_75sp_" + slot);

            // 헤더: 저장된 바이트 수 (마지막에 덮어씀)
            AssetCache.writeInt(0, buf, p);
            p += 4;
            AssetCache.writeInt(currentStage, buf, p);
            p += 4;
            // Field order and widths here define the save layout; any reader must consume them in
            // exactly this order, so insert new fields only at the end and keep the 4096-byte
            // buffer large enough.
            buf[p] = (byte) player.heroType;
            p++;

            buf[p++] = player.level;
            buf[p++] = player.flagG;
            buf[p++] = player.flagH;
            buf[p++] = player.flagI;
            buf[p++] = player.flagJ;
            AssetCache.writeInt(player.experience, buf, p);
            p += 4;
            AssetCache.writeInt(player.nextLevelExperience, buf, p);
            p += 4;
            AssetCache.writeInt(player.countQ, buf, p);
            p += 4;

            // Pending pendingPoints is folded into points and cleared as a side effect of saving, so
            // the in-memory player state changes even if the file write later fails.
            player.points += player.pendingPoints;
            player.pendingPoints = 0;

            AssetCache.writeInt(player.points, buf, p);
            p += 4;
            AssetCache.writeShort(player.shortE0, buf, p);
            p += 2;
            buf[p++] = player.flagF0;
            AssetCache.writeShort(player.shortG0, buf, p);
            p += 2;
            buf[p++] = player.flagH0;
            AssetCache.writeShort(player.shortI0, buf, p);
            p += 2;
            buf[p++] = player.flagJ0;
            AssetCache.writeShort(player.shortK0, buf, p);
            p += 2;
            AssetCache.writeShort((short) player.activeUnit.health, buf, p);
            p += 2;
            AssetCache.writeShort((short) player.activeUnit.maxHealth, buf, p);
            p += 2;
            AssetCache.writeShort(player.activeUnit.attack, buf, p);
            p += 2;
            AssetCache.writeShort(player.activeUnit.defense, buf, p);
            p += 2;
            buf[p++] = player.activeUnit.moveSpeed;
            AssetCache.writeInt(player.activeUnit.statusFlags, buf, p);
            p += 4;
            AssetCache.writeShort(player.activeUnit.charge, buf, p);
            p += 2;
            AssetCache.writeShort(player.activeUnit.chargeMax, buf, p);
            p += 2;
            buf[p++] = player.activeUnit.rank;
            buf[p++] = player.activeUnit.itemUses;
            AssetCache.writeInt(player.activeUnit.heldItemType, buf, p);
            p += 4;

            // Writes a fixed 99 by 4 grid of ints, 1584 bytes, which is the largest single block
            // in the layout.
            for (int i = 0; i < 99; i++) {
                for (int j = 0; j < 4; j++) {
                    AssetCache.writeInt(player.records[i][j], buf, p);
                    p += 4;
                }
            }

            buf[p++] = player.recordCount;
            AssetCache.writeInt(player.weaponRecord, buf, p);
            p += 4;
            AssetCache.writeInt(player.weaponId, buf, p);
            p += 4;

            // The layout reserves 10 slots of two ints, but only the first 8 hold data; slots 8
            // and 9 stay as the zero bytes of the new buffer, 16 bytes of padding in total.
            for (int i = 0; i < 10; i++) {
                if (i < 8) {
                    AssetCache.writeInt(player.shieldRecords[i], buf, p);
                    p += 4;
                    AssetCache.writeInt(player.shieldIds[i], buf, p);
                    p += 4;
                } else {
                    p += 8; // 0x00 패딩
                }
            }

            for (int i = 0; i < 8; i++) {
                AssetCache.writeInt(player.accessoryRecords[i], buf, p);
                p += 4;
                AssetCache.writeInt(player.accessoryIds[i], buf, p);
                p += 4;
            }

            AssetCache.writeInt(player.tableH, buf, p);
            p += 4;

            AssetCache.writeInt(player.countL1, buf, p);
            p += 4;

            // keyStates, tableL0 and bitFlags are written with their current lengths and no length
            // prefix, so a reader must already know those lengths for the offsets that follow to
            // line up.
            for (int i = 0; i < player.keyStates.length; i++) {
                buf[p++] = player.keyStates[i];
            }
            for (int i = 0; i < player.tableL0.length; i++) {
                AssetCache.writeInt(player.tableL0[i], buf, p);
                p += 4;
            }

            buf[p++] = player.flagM0;
            AssetCache.writeInt(player.countN0, buf, p);
            p += 4;
            AssetCache.writeInt(player.countO0, buf, p);
            p += 4;
            for (int i = 0; i < bitFlags.length; i++) {
                buf[p++] = bitFlags[i];
            }
            AssetCache.writeInt(player.gold, buf, p);
            p += 4;

            buf[p++] = player.shieldSlots;
            buf[p++] = player.accessorySlots;
            AssetCache.writeInt(player.countB, buf, p);
            p += 4;
            AssetCache.writeInt(player.countS, buf, p);
            p += 4;
            AssetCache.writeInt(player.countC, buf, p);
            p += 4;

            if (gameOver) {
                buf[p++] = (byte) 1;
            } else {
                buf[p++] = (byte) 0;
            }

            AssetCache.writeInt(player.activeUnit.heldItemSlot, buf, p);
            p += 4;
            AssetCache.writeInt(player.activeUnit.extraFlags, buf, p);
            p += 4;

            // The header int at offset 0 is overwritten with the final byte count p before
            // writing; a save that reaches the full 4096 bytes is silently not written at all.
            if (p < buf.length) {
                AssetCache.writeInt(p, buf, 0);
                AssetCache.writeSaveFile(p, buf);
            }

        } catch (Exception e) {
            // Ignore
        }
    }

    /**
     * 스테이지 진입 연출을 한 단계 진행합니다. 연출이 끝나면 true를 반환합니다.
     */
    public final boolean updateStage() {
        // stageIntroStep is the step counter of the stage intro: 0 starts music and effect 14, 15 waits
        // for it, 20 to 25 slide the reward panel across the screen, 30 to 32 are an input loop,
        // and 100 releases images and finishes.
        switch (stageIntroStep) {
            case 0:
                soundManager.startMusic(11, true, false);
                screenTransition.start(14);

                stageIntroStep = 15;
                break;
            case 15:
                worldVisible = true;

                if (screenTransition.isDone()) {
                    short rewardItem = GameData.stages[currentStage][1];
                    // A positive value in column 1 of the stage row marks a reward to show;
                    // otherwise the panel steps are skipped and the sequence goes straight to the
                    // cleanup step.
                    if (rewardItem > 0) {
                        player.countC = rewardItem;
                        // The panel starts one full screen width to the left and moves 64 pixels
                        // per frame until its offset passes zero.
                        counters[0] = -SpriteRenderer.screenWidth;
                        counters[1] = 0;
                        stageIntroStep = 20;
                    } else {
                        stageIntroStep = 100;
                    }
                }
                break;
            case 20: // 패널이 왼쪽에서 밀려 들어옴
                counters[0] += 64;
                if (counters[0] > 0) {
                    counters[0] = 0;
                    counters[1] = 0;
                    stageIntroStep = 21;
                    colorIndex = 20;
                }
                break;
            case 21:
                counters[1]++;
                // The panel stays in step 21 while consumeTick() returns true; counters[1] = 1 on
                // leaving makes drawResult draw the item without the flip bit.
                if (!consumeTick()) {
                    stageIntroStep = 22;
                    counters[1] = 1;
                }
                break;
            case 22: // 패널이 오른쪽으로 빠져나감
                counters[1] = 0;
                counters[0] += 64;
                if (counters[0] >= SpriteRenderer.screenWidth) {
                    counters[0] = SpriteRenderer.screenWidth;
                    stageIntroStep = 25;
                }
                break;
            case 25:
                stageIntroStep = 100;
                break;
            case 30:
                updateEquipMenu();
                screenTransition.start(14);
                stageIntroStep = 31;
                break;
            case 31:
                if (screenTransition.isDone()) {
                    boolean finished = updateEquipMenu();
                    if (finished) {
                        scriptsEnabled = true;
                        screenTransition.start(15);
                        stageIntroStep = 32;
                    }
                }
                break;
            case 32:
                if (screenTransition.isDone()) {
                    screenTransition.start(14);
                    stageIntroStep = 15;
                }
                break;
            case 100:
                // Step 110 is not handled by the switch, so after this frame the method only
                // returns false.
                stageIntroStep = 110;

                // 연출에 쓰인 이미지 해제
                for (int i = 861; i <= 869; i++) {
                    resources.releaseImage(i + 384 - 2 * 64);
                }
                for (int i = 901; i <= 909; i++) {
                    resources.releaseImage(i + 384 - 2 * 64);
                }
                resources.releaseImage(357);

                short talkId = GameData.stages[currentStage][10];
                if (talkId > 0) {
                    addTalk(player.activeUnit, talkId);
                }

                return true;
        }
        return false;
    }

    public final void showMessageDialog(String title, String message) {
        new AlertDialog.Builder(appContext).setTitle(title).setMessage(message)
                .setNeutralButton("\u78ba\u5b9a", new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                GameRenderer.soundManager.stopAll();
                GameRenderer.this.setState(3);
                GameRenderer.this.game.finish();
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                GameRenderer.this.setState(2);
            }
        }).show();
    }

    public final void drawResult() {
        // Steps 30 to 39 draw the inventory instead of the reward panel, so this test must come
        // before the 20 to 79 range that contains it.
        if (stageIntroStep >= 30 && stageIntroStep < 40) {
            drawInventory();
            return;
        }
        if (stageIntroStep >= 20 && stageIntroStep < 80) {
            // Column 1 of the stage row is a 1-based item index; it is only meaningful in steps
            // where updateStage found it positive.
            int itemRow = GameData.stages[currentStage][1] - 1;
            int spriteId = GameData.itemIndexes[itemRow][0];
            int spriteCat = GameData.itemIndexes[itemRow][1] + 44;

            ImageTexture panelIcon = ResourceManager.loadImage(357, true);
            int panelX = (SpriteRenderer.screenWidth - panelIcon.getWidth()) / 2;
            int panelY = (SpriteRenderer.screenHeight - panelIcon.getHeight()) / 2;
            canvas.drawImage(panelIcon, panelX + counters[0], panelY);

            if (counters[1] > 0) {
                int w = ResourceManager.getSpriteWidth(spriteId, spriteCat);
                int bx = (SpriteRenderer.screenWidth - w) / 2;
                int by = SpriteRenderer.screenHeight / 2 + 8;

                ImageTexture charBackground = ResourceManager.loadImage(358, true);
                canvas.drawImage(charBackground, bx - 28, by - 43);

                // Only while counters[1] is below 2, which is during step 21, flip bit 0x20 is set
                // for this one sprite draw and then cleared.
                if (counters[1] < 2) {
                    canvas.drawFlags |= 0x20;
                }

                StringUtil.drawSpriteAt(by, -23, resources, spriteId, spriteCat, bx, 0);

                canvas.drawFlags = 0;
            }
            return;
        }
        // 위에서 같은 범위가 이미 반환되므로 도달하지 않음
        if (stageIntroStep >= 20 && stageIntroStep < 80) {
            int itemRow = GameData.stages[currentStage][1] - 1;
            int spriteId = GameData.itemIndexes[itemRow][0];
            int spriteCat = GameData.itemIndexes[itemRow][1] + 44;

            int w = ResourceManager.getSpriteWidth(spriteId, spriteCat);
            int bx = (SpriteRenderer.screenWidth - w) / 2;
            int by = (SpriteRenderer.screenHeight - 20) / 2 + 8;

            int offset = counters[0];
            ResourceManager.drawSpriteClipped(spriteId, spriteCat, bx, by - offset, w, offset, 0);

            ImageTexture panelIcon2 = ResourceManager.loadImage(357, true);
            int paneW = (SpriteRenderer.screenWidth - w) / 2;
            int paneY = by - 2;
            int origW = panelIcon2.getWidth();
            int origH = panelIcon2.getHeight();
            if (w < origW) {
                canvas.drawImageClip(panelIcon2, 0, 0, w, origH, paneW, paneY);
            } else {
                canvas.drawImage(panelIcon2, paneW, paneY);
            }
            if (w > origW) {
                canvas.drawImageClip(panelIcon2, 0, 0, w - origW, origH, paneW + origW, paneY);
            }
        }
    }

    /**
     * 메시지 화면을 한 단계 진행합니다. 끝나면 저장 후 true를 반환합니다.
     */
    public final boolean updateEndingText() {
        // endingStep drives the scrolling message: 10 waits for the effect, 0 and 5 scroll the text, 1
        // waits for key 7, and 2 saves with gameOver set and ends.
        switch (endingStep) {
            case 0: // 글자 스크롤
                redrawNeeded = false;
                if (inputState.isHeld(7)) {
                    // Holding key 7 scrolls nine times faster; endingScroll only decreases, moving
                    // the text start upward.
                    endingScroll -= 9;
                } else {
                    endingScroll--;
                }
                // counters[0] is the number of lines drawEndingText drew on the last frame, so
                // scrolling switches to step 5 once any line is visible.
                if (counters[0] <= 0) {
                    break;
                }
                endingStep = 5;
                break;
            case 1:
                counters[1]++;

                if (!inputState.justReleased(7)) {
                    break;
                }
                endingStep = 2;
                break;
            case 2:
                // gameOver must be set before saveSlot so that the flag byte in slot 0 is written
                // as 1.
                gameOver = true;
                saveSlot(0);

                return true;
            case 5: // 글자 스크롤 (그려진 줄이 없어지면 대기로)
                if (inputState.isHeld(7)) {
                    endingScroll -= 9;
                } else {
                    endingScroll--;
                }
                // When no line is drawn any more, the text has scrolled off; after more than 15
                // such frames the screen waits for a key press.
                if (counters[0] == 0) {
                    counters[1]++;
                }
                if (counters[1] <= 15) {
                    break;
                }
                endingStep = 1;
                counters[1] = 0;
                counters[0] = 0;
                break;
            case 10:
                if (!screenTransition.isDone()) {
                    break;
                }
                endingStep = 0;

                break;
        }
        return false;
    }

    public final void drawEndingText() {
        if (endingStep == 10) {
            screenTransition.draw();
            return;
        }
        canvas.fillRect(0, 0, SpriteRenderer.screenWidth, SpriteRenderer.screenHeight, 0);
        if (endingStep == 1) {
            ImageTexture dialogWindow = ResourceManager.loadImage(198, true);
            canvas.drawImage(dialogWindow, SpriteRenderer.screenWidth - dialogWindow.getWidth(), SpriteRenderer.screenHeight - dialogWindow.getHeight());
            return;
        }
        // Only the scrolling steps 0 and 5 draw text; other values leave just the cleared screen.
        if (endingStep != 0 && endingStep != 5) {
            return;
        }

        // "%Q"로 줄을 나누고 폭에 맞춰 줄바꿈하며 화면 안의 줄만 그림
        TextRenderer font = this.font;
        String text = GameData.title;
        int width = endingTextWidth;
        int maxLines = endingLineCount;
        int left = (SpriteRenderer.screenWidth - width) / 2;
        int top = endingScroll + SpriteRenderer.screenHeight;
        int color = messageTextColor;
        int drawnLines;
        if (text == null) {
            drawnLines = 0;
        } else {
            int x = (int) (left + font.offsetX);
            int y = (int) (top + font.offsetY);
            int line = 0;
            int start = 0;
            drawnLines = 0;
            int end;
            do {
                // Negative line indices only advance start past their text without drawing; with
                // line starting at 0 this branch is not reached.
                if (line < 0) {
                    end = text.indexOf("%Q", start);
                    int brk = font.fitTextLength(start, (end != -1 ? end : text.length()) - start, width, text);
                    if (brk >= 0) {
                        // fitTextLength returns a length within the segment; end is set 2 before
                        // the break so that start = end + 2 resumes exactly at the break, the same
                        // step used to skip a two-character "%Q".
                        end = start + brk - 2;
                    }
                    start = end + 2;
                } else if (line < maxLines) {
                    end = text.indexOf("%Q", start);
                    int length = (end != -1 ? end : text.length()) - start;
                    int brk = font.fitTextLength(start, length, width, text);
                    if (brk >= 0) {
                        end = start + brk - 2;
                        length = brk;
                    }
                    // Lines are drawn only when non-empty and with y from -20 up to 359, each line
                    // 20 pixels below the previous; drawnLines counts only these, which
                    // updateEndingText uses to detect the end of the text.
                    if (length > 0 && y >= -20 && y < 360) {
                        int stop = length + start;
                        // The line is centered within width; for example width 300 and text width
                        // 200 gives lineX = x + 50.
                        int lineX = (width - font.measureString(text.substring(start, stop)) >> 1) + x;
                        drawnLines++;
                        String part = text.substring(start, stop);
                        font.layout(part);
                        int mode = font.effectMode;
                        // Mode 3 draws a shadow one pixel down at x and x+1 under the text; mode 6
                        // draws the outline colour at five offsets before the text colour on top.
                        if (mode == 3) {
                            int shadow = font.effectColor;
                            float px = lineX;
                            float py = y + 1;
                            font.drawString(shadow, part, px, py);
                            lineX++;
                            font.drawString(shadow, part, lineX, py);
                            font.drawString(color, part, px, y);
                        } else if (mode == 6) {
                            int outline = font.effectColor;
                            float px = lineX;
                            font.drawString(outline, part, px, y - 1);
                            float leftX = lineX - 1;
                            float py = y;
                            font.drawString(outline, part, leftX, py);
                            float below = y + 1;
                            font.drawString(outline, part, leftX, below);
                            font.drawString(outline, part, px, below);
                            lineX++;
                            font.drawString(outline, part, lineX, below);
                            font.drawString(color, part, px, py);
                        } else {
                            font.drawString(color, part, lineX, y);
                        }
                    }
                    start = end + 2;
                    y += 20;
                } else {
                    // Lines at or past effectColor end the loop even if more text remains.
                    end = -1;
                }
                line++;
            } while (end != -1);
        }
        counters[0] = drawnLines;
    }

    /**
     * Brings the app to a playable start: resets input and timing, reads the saved config, loads
     * sounds, images, fonts and the misc.dat, shops.dat and color.dat tables, then restores end
     * records. Each stage uses state set by the stages before it, so the order matters.
     */
    public final void startApp() {
        Log.d("SpExSangoSP_CN", "start app:");
        activityPaused = false;
        AssetCache io = GameRenderer.inputState;
        io.reset();
        if (!initialized) {
            initialized = true;
        }
        game = SpExSangoSP.instance;
        dataLoaded = false;
        Clock clock = GameRenderer.clock;
        AssetCache.context = GameRenderer.appContext;
        // Clears all 128 key slots so no key from a previous run is still seen as held or pressed.
        for (int i = 0; i < 128; i++) {
            io.states[i] = 0;
            io.keys[i] = 0L;
            io.timers[i] = 0;
            io.widths[i] = 0;
            io.flags[i] = 0;
        }
        for (int i = 0; i < 4; i++) {
            io.stickDirections[i] = 0;
        }
        // Every touch slot gets a fresh SpriteSlot, so no slot is left null and no old touch data
        // survives.
        for (int i = 0; i < 32; i++) {
            SpriteSlot[] touchPoints = io.touchPoints;
            touchPoints[i] = null;
            touchPoints[i] = new SpriteSlot();
        }
        io.touchCount = 0;
        AssetCache.clock = clock;
        // Identity key mapping: key code i maps to slot i.
        for (int i = 0; i < 128; i++) {
            AssetCache.keyMap[i] = i;
        }
        for (int i = 0; i < 128; i++) {
            AssetCache.keyMap[i] = i;
        }
        SoundManager sound = GameRenderer.soundManager;
        Context context = GameRenderer.appContext;
        sound.muted = false;
        sound.context = context;
        sound.resourceBase = com.wagame.SpExSangoSPCN.R.raw.m00;
        // At most 5 streams play at once. Stream type 3 is AudioManager.STREAM_MUSIC, and quality
        // 0 is the default.
        sound.soundPool = new SoundPool(5, 3, 0);
        sound.soundIds = new HashMap<>();
        // Sound effects that are loaded up front
        int[] preloadIds = {21, 24, 38, 39, 50, 51, 52, 53, 54, 57, 66};
        // Each effect loads from the raw resource at resourceBase + id, so the raw sounds must be
        // numbered one after another from m00. The soundLoaded array must have room for id 66.
        for (int i = 0; i < 11; i++) {
            SoundManager preloadSound = GameRenderer.soundManager;
            int soundId = preloadIds[i];
            preloadSound.soundLoaded[soundId] = true;
            preloadSound.soundIds.put(soundId, preloadSound.soundPool.load(preloadSound.context, preloadSound.resourceBase + soundId, 1));
        }
        Clock.running = false;
        Clock.startTime = 0L;
        Clock.lastTime = 0L;
        Clock.elapsed = 0L;
        Clock.pauseStart = 0L;
        Clock.pauseTotal = 0L;
        Clock.frameTick = 0;
        Clock.frameInterval = 40L;
        LanguageSelector language = GameRenderer.languageSelector;
        LanguageSelector.context = GameRenderer.appContext;
        language.autoDetectLanguage();
        Log.d("SpExSangoSP_CN", "check cfg file");
        // The cfg record fills configBytes: byte 0 is the sound flag (1 means on), byte 1 the
        // language and byte 2 the mode. The record is read even when it does not exist yet; the
        // defaults below then overwrite bytes 0 to 2.
        int length = configBytes.length;
        boolean hasConfig = AssetCache.openSaveFile("cfg");
        byte[] config = configBytes;
        AssetCache.readSaveFile(config.length, config);
        if (!hasConfig) {
            byte[] defaults = configBytes;
            // Defaults for a first run: sound on, mode 3, and the language found on the device.
            defaults[0] = 1;
            defaults[2] = 3;
            language.autoDetectLanguage();
            configBytes[1] = (byte) LanguageSelector.languageId;
        }
        byte[] loadedConfig = configBytes;
        if (loadedConfig[0] == 1) {
            soundEnabled = true;
        } else {
            soundEnabled = false;
        }
        // The language is chosen before any text or image is loaded, so those loads pick the
        // selected language.
        language.setLanguage(loadedConfig[1]);
        mode = configBytes[2];
        // The first run stores its defaults, so the next start reads them instead of the zeros
        // that openSaveFile created.
        if (!hasConfig) {
            saveConfig();
        }
        GameRenderer.dataStore = new GameData();
        SoundManager soundSettings = GameRenderer.soundManager;
        soundSettings.stopAll();
        soundSettings.enabled = soundEnabled;
        AssetCache imageIo = GameRenderer.inputState;
        SpriteRenderer imageGraphics = GameRenderer.canvas;
        // ResourceManager needs its io, graphics and language set before the sprite sheets below are
        // initialised.
        ResourceManager.assetCache = imageIo;
        ResourceManager.renderer = imageGraphics;
        ResourceManager.languageSelector = language;
        ImageTexture.appContext = AssetCache.context;
        int imageSlot = 0;
        while (true) {
            ImageTexture[] imageSlots = ResourceManager.imageCache;
            if (imageSlot >= 4096) {
                break;
            }
            imageSlots[imageSlot] = null;
            imageSlot++;
        }
        // Every image group is released before garbage collection, so the old bitmaps can be
        // freed.
        for (int group = 0; group < 128; group++) {
            ResourceManager.releaseSprite(group);
        }
        System.gc();
        for (int palette = 0; palette < 8; palette++) {
            ResourceManager.imageChunks[palette] = null;
        }
        int dataSlot = 0;
        while (true) {
            byte[][] imageData = ResourceManager.pakChunks;
            if (dataSlot >= 20) {
                break;
            }
            imageData[dataSlot] = null;
            dataSlot++;
        }
        // Per-channel weights used to turn colours into grey
        ResourceManager.greyWeights = null;
        ResourceManager.greyWeights = new int[3][256];
        for (int level = 0; level < 256; level++) {
            int[][] table = ResourceManager.greyWeights;
            // Each channel gets a fixed share of the level: 11, 59 and 30 percent. For level 200
            // these are 22, 118 and 60, which add up to 200. Integer truncation can lose a little,
            // for example 255 gives 28 + 150 + 76 = 254.
            table[0][level] = level * 11 / 100;
            table[1][level] = level * 59 / 100;
            table[2][level] = level * 30 / 100;
        }
        try {
            System.gc();
            // An interrupted sleep is ignored, and loading goes on.
            Thread.sleep(50L);
        } catch (Exception ignored) {}
        SceneTable effectPlayer = GameRenderer.screenTransition;
        SpriteRenderer animGraphics = GameRenderer.canvas;
        ResourceManager animImages = GameRenderer.resources;
        SceneTable.graphics = animGraphics;
        SceneTable.images = animImages;
        effectPlayer.bandCount = 10;
        TileMap sheet = GameRenderer.backLayer;
        AssetCache assets = GameRenderer.inputState;
        sheet.attach(GameRenderer.resources);
        camera.attach(GameRenderer.resources);
        overlayLayer.attach(GameRenderer.resources);
        ScriptRunner.script = null;
        ScriptRunner.script = assets.readAssetBytes("/ACT.bin");
        font = null;
        this.captionFont = null;
        // The fonts must exist before the message boxes are initialised with them.
        font = new TextRenderer(20.0F);
        this.captionFont = new TextRenderer(16.0F);
        messageBox.attach(font, GameRenderer.resources, animator);
        hud.attach(font, GameRenderer.resources, animator);
        GameData data = GameRenderer.dataStore;
        Gfx messages = messageBox;
        GameData.miscData = null;
        // misc.dat: a header of table offsets; each table holds a row count byte,
        // then rows that start with a marker value
        byte[] misc = assets.readAssetBytes("misc.dat");
        GameData.miscData = misc;
        // Header slots of misc.dat, each a 2-byte value: 0 settings, 2 stages, 4 map count, 6 hero
        // count, 8 units, 10 item count, 12 items, 14 skills, 16 prices, 20 troops, 22 colours, 24
        // sprite offsets, 26 flags, 28 effects, 30 regions, 32 positions, 34 origin, 36 links, 38
        // icon offsets.
        short settingsBase = AssetCache.readShort(0, misc);
        GameData.settings = new int[15];
        // The 15 settings start 2 bytes past the settings base.
        int settingsPos = 2;
        for (int n = 0; n < 15; n++) {
            GameData.settings[n] = AssetCache.readShort(settingsBase + settingsPos, misc);
            settingsPos += 2;
        }
        int[] settings = GameData.settings;
        GameData.format = (byte) settings[7];
        GameData.cursor = settings[8];
        short stageBase = AssetCache.readShort(2, misc);
        // The row count is the unsigned byte at base + 2. Because of precedence this is (b + 256)
        // & 0xff, so a byte of -1 reads as 255. Rows start at base + 3.
        int stageCount = misc[stageBase + 2] + 256 & 0xff;
        GameData.stages = new short[stageCount][];
        int stagePos = 3;
        for (int row = 0; row < stageCount; row++) {
            short marker = AssetCache.readShort(stageBase + stagePos, misc);
            stagePos += 2;
            // Rows end at the first wrong marker. Rows after that stay null here, or stay
            // zero-filled in tables that are allocated in full.
            if (marker != 1) {
                break;
            }
            GameData.stages[row] = new short[14];
            for (int col = 0; col < 14; col++) {
                GameData.stages[row][col] = AssetCache.readShort(stageBase + stagePos, misc);
                stagePos += 2;
            }
        }
        GameData.heroSkillCount = AssetCache.readShort(4, misc);
        GameData.unitStatsOffset = AssetCache.readShort(6, misc);
        short positionBase = AssetCache.readShort(32, misc);
        int positionCount = misc[positionBase + 2] + 256 & 0xff;
        GameData.pairs = new int[positionCount][2];
        int positionPos = 3;
        for (int row = 0; row < positionCount; row++) {
            short marker = AssetCache.readShort(positionBase + positionPos, misc);
            int xPos = positionPos + 2;
            if (marker != 91) {
                break;
            }
            GameData.pairs[row][0] = AssetCache.readShort(positionBase + xPos, misc);
            int yPos = xPos + 2;
            GameData.pairs[row][1] = AssetCache.readShort(positionBase + yPos, misc);
            positionPos = yPos + 2;
        }
        short originBase = AssetCache.readShort(34, misc);
        GameData.origin = new int[2];
        // The first value at the origin base is read and skipped.
        AssetCache.readShort(originBase + 0, misc);
        GameData.origin[0] = AssetCache.readShort(originBase + 2, misc);
        GameData.origin[1] = AssetCache.readShort(originBase + 4, misc);
        short regionBase = AssetCache.readShort(30, misc);
        int regionCount = misc[regionBase + 2] + 256 & 0xff;
        GameData.backgrounds = new int[regionCount][6];
        int regionPos = 3;
        for (int row = 0; row < regionCount; row++) {
            short marker = AssetCache.readShort(regionBase + regionPos, misc);
            regionPos += 2;
            if (marker != 95) {
                break;
            }
            for (int col = 0; col < 6; col++) {
                GameData.backgrounds[row][col] = AssetCache.readShort(regionBase + regionPos, misc);
                // Columns 2 and 3 are relative to the origin
                if (col == 2) {
                    GameData.backgrounds[row][col] += GameData.origin[0];
                } else if (col == 3) {
                    GameData.backgrounds[row][col] += GameData.origin[1];
                }
                regionPos += 2;
            }
        }
        short linkBase = AssetCache.readShort(36, misc);
        int linkCount = misc[linkBase + 2] + 256 & 0xff;
        GameData.frames = new short[linkCount][2];
        int linkPos = 3;
        for (int row = 0; row < linkCount; row++) {
            short marker = AssetCache.readShort(linkBase + linkPos, misc);
            linkPos += 2;
            if (marker != 96) {
                break;
            }
            for (int col = 0; col < 2; col++) {
                GameData.frames[row][col] = AssetCache.readShort(linkBase + linkPos, misc);
                linkPos += 2;
            }
        }
        short effectBase = AssetCache.readShort(28, misc);
        int effectCount = misc[effectBase + 2] + 256 & 0xff;
        GameData.itemEffects = new short[effectCount][3];
        int effectPos = 3;
        for (int row = 0; row < effectCount; row++) {
            short marker = AssetCache.readShort(effectBase + effectPos, misc);
            int firstPos = effectPos + 2;
            if (marker != 120) {
                break;
            }
            GameData.itemEffects[row][0] = AssetCache.readShort(effectBase + firstPos, misc);
            int secondPos = firstPos + 2;
            GameData.itemEffects[row][1] = AssetCache.readShort(effectBase + secondPos, misc);
            int thirdPos = secondPos + 2;
            GameData.itemEffects[row][2] = AssetCache.readShort(effectBase + thirdPos, misc);
            effectPos = thirdPos + 2;
        }
        short flagBase = AssetCache.readShort(26, misc);
        int flagCount = misc[flagBase + 2] + 256 & 0xff;
        GameData.chunks = new byte[flagCount][];
        int flagPos = 3;
        for (int row = 0; row < flagCount; row++) {
            short marker = AssetCache.readShort(flagBase + flagPos, misc);
            flagPos += 2;
            if (marker != 90) {
                break;
            }
            GameData.chunks[row] = new byte[2];
            for (int col = 0; col < 2; col++) {
                GameData.chunks[row][col] = misc[flagBase + flagPos];
                flagPos++;
            }
        }
        short unitBase = AssetCache.readShort(8, misc);
        int unitCount = misc[unitBase + 2] + 256 & 0xff;
        GameData.items = new int[unitCount][];
        int unitPos = 3;
        for (int row = 0; row < unitCount; row++) {
            short marker = AssetCache.readShort(unitBase + unitPos, misc);
            unitPos += 2;
            if (marker != 20) {
                break;
            }
            GameData.items[row] = new int[10];
            for (int col = 0; col < 10; col++) {
                GameData.items[row][col] = AssetCache.readShort(unitBase + unitPos, misc);
                if (col == 2) {
                    // Column 2 of each unit row is kept ten times the stored value, so a stored 15
                    // becomes 150.
                    GameData.items[row][col] *= 10;
                }
                unitPos += 2;
            }
        }
        short itemBase = AssetCache.readShort(12, misc);
        int itemRows = misc[itemBase + 2] + 256 & 0xff;
        GameData.heldItemStats = new short[itemRows][];
        int itemPos = 3;
        for (int row = 0; row < itemRows; row++) {
            short marker = AssetCache.readShort(itemBase + itemPos, misc);
            itemPos += 2;
            if (marker != 30) {
                break;
            }
            GameData.heldItemStats[row] = new short[3];
            for (int col = 0; col < 3; col++) {
                GameData.heldItemStats[row][col] = AssetCache.readShort(itemBase + itemPos, misc);
                itemPos += 2;
            }
        }
        GameData.maxRecords = AssetCache.readShort(10, misc);
        short skillBase = AssetCache.readShort(14, misc);
        int skillCount = misc[skillBase + 2] + 256 & 0xff;
        GameData.skills = new short[skillCount][];
        int skillPos = 3;
        for (int row = 0; row < skillCount; row++) {
            // Skill rows have no marker check. Each row skips 4 bytes before its three values, so
            // each row takes 10 bytes.
            int valuePos = skillPos + 2 + 2;
            short[] skill = GameData.skills[row] = new short[3];
            int at = skillBase + valuePos;
            skill[0] = AssetCache.readShort(at, misc);
            GameData.skills[row][1] = AssetCache.readShort(at + 2, misc);
            GameData.skills[row][2] = AssetCache.readShort(at + 4, misc);
            skillPos = valuePos + 6;
        }
        short priceBase = AssetCache.readShort(16, misc);
        int priceCount = misc[priceBase + 2] + 256 & 0xff;
        GameData.levelCounts = new int[priceCount];
        int pricePos = 3;
        for (int row = 0; row < priceCount; row++) {
            // Price rows skip a 2-byte lead and then hold a 4-byte int, so each row takes 6 bytes.
            int valuePos = pricePos + 2;
            GameData.levelCounts[row] = AssetCache.readInt(priceBase + valuePos, misc);
            pricePos = valuePos + 4;
        }
        short troopBase = AssetCache.readShort(20, misc);
        int troopCount = misc[troopBase + 2] + 256 & 0xff;
        GameData.layerFrames = new int[troopCount][10];
        int troopPos = 3;
        for (int row = 0; row < troopCount; row++) {
            short marker = AssetCache.readShort(troopBase + troopPos, misc);
            troopPos += 2;
            if (marker != 70) {
                break;
            }
            for (int col = 0; col < 10; col++) {
                GameData.layerFrames[row][col] = AssetCache.readShort(troopBase + troopPos, misc);
                troopPos += 2;
            }
        }
        short colorBase = AssetCache.readShort(22, misc);
        int colorCount = misc[colorBase + 2] + 256 & 0xff;
        GameData.colors = new int[colorCount];
        int colorPos = 3;
        for (int row = 0; row < colorCount; row++) {
            short marker = AssetCache.readShort(colorBase + colorPos, misc);
            colorPos += 2;
            if (marker != 75) {
                break;
            }
            int[] colors = GameData.colors;
            int at = colorBase + colorPos;
            short red = AssetCache.readShort(at, misc);
            short green = AssetCache.readShort(at + 2, misc);
            // Packed as 0xRRGGBB. For example red 255, green 128, blue 0 gives 0xFF8000.
            colors[row] = AssetCache.readShort(at + 4, misc) | (red << 16 | green << 8);
            colorPos += 6;
        }
        short spriteOffsetBase = AssetCache.readShort(24, misc);
        int spriteOffsetCount = misc[spriteOffsetBase + 2] + 256 & 0xff;
        GameData.itemIndexes = new int[spriteOffsetCount][2];
        int spriteOffsetPos = 3;
        for (int row = 0; row < spriteOffsetCount; row++) {
            short marker = AssetCache.readShort(spriteOffsetBase + spriteOffsetPos, misc);
            int firstPos = spriteOffsetPos + 2;
            if (marker != 76) {
                break;
            }
            int[] offset = GameData.itemIndexes[row];
            // Offsets are read as signed bytes, so each one is in the range -128 to 127.
            offset[0] = misc[spriteOffsetBase + firstPos];
            int secondPos = firstPos + 1;
            offset[1] = misc[spriteOffsetBase + secondPos];
            spriteOffsetPos = secondPos + 1;
        }
        short iconOffsetBase = AssetCache.readShort(38, misc);
        int iconOffsetCount = misc[iconOffsetBase + 2] + 256 & 0xff;
        GameData.levelIndexes = new int[iconOffsetCount][2];
        int iconOffsetPos = 3;
        for (int row = 0; row < iconOffsetCount; row++) {
            short marker = AssetCache.readShort(iconOffsetBase + iconOffsetPos, misc);
            int firstPos = iconOffsetPos + 2;
            if (marker != 77) {
                break;
            }
            int[] offset = GameData.levelIndexes[row];
            offset[0] = misc[iconOffsetBase + firstPos];
            int secondPos = firstPos + 1;
            offset[1] = misc[iconOffsetBase + secondPos];
            iconOffsetPos = secondPos + 1;
        }
        data.shopData = assets.readAssetBytes("shops.dat");
        // color.dat: up to 20 palettes of (from, to) colour pairs; 32767 marks an empty palette
        byte[] colorData = assets.readAssetBytes("color.dat");
        GameData.paletteSwaps = new int[20][][];
        for (int palette = 0; palette < 20; palette++) {
            // Each palette has a 2-byte pointer at palette * 2. A palette whose first value is
            // 32767 stays null.
            short paletteBase = AssetCache.readShort(palette * 2, colorData);
            if (AssetCache.readShort(paletteBase, colorData) != 32767) {
                short swapCount = AssetCache.readShort(paletteBase + 2, colorData);
                int[][][] swaps = GameData.paletteSwaps;
                swaps[palette] = new int[swapCount][2];
                int swapPos = 4;
                // Each swap holds a 2-byte marker (10), then 3 unsigned bytes for the colour to
                // replace and 3 for its replacement. Bytes FF 80 00 become 0xFF8000. A wrong
                // marker ends the palette, and any pairs after it stay 0.
                for (int swap = 0; swap < swapCount; swap++) {
                    short marker = AssetCache.readShort(paletteBase + swapPos, colorData);
                    swapPos += 2;
                    if (marker != 10) {
                        break;
                    }
                    int[] pair = GameData.paletteSwaps[palette][swap];
                    int at = paletteBase + swapPos;
                    pair[0] = (colorData[at + 0] + 256 & 0xff) << 16 | (colorData[at + 1] + 256 & 0xff) << 8
                            | colorData[at + 2] + 256 & 0xff;
                    int toRed = colorData[at + 3] + 256 & 0xff;
                    int toGreen = colorData[at + 4] + 256 & 0xff;
                    pair[1] = colorData[at + 5] + 256 & 0xff | (toRed << 16 | toGreen << 8);
                    swapPos += 6;
                }
            }
        }
        // Split text 3 into the parts that come before each "%Q" placeholder
        String text = Gfx.loadMessage(3);
        if (text != null) {
            char[] chars = text.toCharArray();
            int partCount = 0;
            // First pass: count the "%Q" placeholders. A '%' as the last character ends the scan.
            for (int index = 0; index < chars.length; index++) {
                if (chars[index] == '%') {
                    int next = index + 1;
                    if (next >= chars.length) {
                        break;
                    }
                    if (chars[next] == 'Q') {
                        partCount++;
                        index = next;
                    }
                }
            }
            if (partCount >= 0) {
                GameData.labels = new String[partCount];
                int start = 0;
                int part = 0;
                // Second pass: store the text before each placeholder. For "A%QB%QC" the parts are
                // "A" and "B". Text after the last placeholder is not kept.
                for (int index = 0; index < chars.length; index++) {
                    if (chars[index] == '%') {
                        int next = index + 1;
                        if (next >= chars.length) {
                            break;
                        }
                        if (chars[next] == 'Q') {
                            GameData.labels[part] = text.substring(start, index);
                            part++;
                            start = next + 1;
                            index = next;
                        }
                    }
                }
            }
        }
        // The texts load only after the message boxes are initialised.
        GameData.loadStrings(messages);
        int entry = 0;
        while (true) {
            Sprite[] list = markerSprites;
            if (entry >= list.length) {
                break;
            }
            list[entry] = new Sprite();
            entry++;
        }
        try {
            byte[] record = new byte[64];
            if (AssetCache.openSaveFile("end_61")) {
                AssetCache.readSaveFile(64, record);
                int target = 0;
                int source = 0;
                // Copies no more than the 64 bytes read, and no more than header can hold.
                while (true) {
                    byte[] records = header;
                    if (target >= records.length || source >= 64) {
                        break;
                    }
                    records[target] = record[source];
                    source++;
                    target++;
                }
                for (int index = 1; index < 6 && header[index] > 0; index++) {}
            } else {
                resetEndRecords();
            }
        } catch (Exception ignored) {}
        // The list geometry arrays hold up to 99 entries.
        listRecords = new int[99];
        listItemIds = new int[99];
        listPrices = new int[99];
        listFlags = new int[99];
        SpriteRenderer.makeTintFilter(88, 88, 88);
        SpriteRenderer.makeSrcAtopFilter(2130706432);
        SpriteRenderer.makeTintFilter(255, 255, 255);
        SpriteRenderer.makeTintFilter(60, 0, 0);
        SpriteRenderer.makeSrcAtopFilter(-16777216);
        colorFilters[0] = SpriteRenderer.makeSrcAtopFilter(-16777120);
        colorFilters[1] = SpriteRenderer.makeSrcAtopFilter(-1358954400);
        colorFilters[2] = SpriteRenderer.makeSrcAtopFilter(-1627389856);
        colorFilters[3] = SpriteRenderer.makeSrcAtopFilter(1593835616);
        colorFilters[4] = SpriteRenderer.makeSrcAtopFilter(1056964704);
        colorFilters[5] = SpriteRenderer.makeSrcAtopFilter(520093792);
        mainState = 0;
        Log.d("SpExSangoSP_CN", "Start");
        // The manager is taken from the running SpExSangoSP instance.
        adManager = SpExSangoSP.instance.adManager;
    }

    /**
     * Clears slots 127 down to 0, so spriteCopies must hold at least 128 entries.
     */
    public final void clearActors() {
        for (int i = 127; i >= 0; i--) {
            spriteCopies[i] = null;
        }
    }

    /**
     * Clears the end records (header) when "end_61" holds no valid record.
     */
    public static void resetEndRecords() {
        Arrays.fill(header, (byte) 0);
    }
}
