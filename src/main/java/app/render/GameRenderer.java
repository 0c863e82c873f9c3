package app.render;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.ColorFilter;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import app.engine.AssetCache;
import app.engine.LanguageSelector;
import app.engine.SoundManager;
import app.engine.SpriteRenderer;
import app.engine.TextRenderer;
import app.state.GameState;
import com.wagame.SpExSangoSPCN.SpExSangoSP;
import java.lang.reflect.Array;
import java.util.Random;

public final class GameRenderer implements GLSurfaceView.Renderer {
	public static int playerDirection;
	public static int enemyDirection;
	public static boolean urlEnabled;
	public static Context context;
	public static byte[] snapshotBuffer;
	public static byte[] restoreBuffer;
	public static GameData dataStore;
	public static int tickCounter;

	public static LanguageSelector displayState = new LanguageSelector();
	public static GameState gameState = new GameState();
	public static SoundManager soundPlayer2 = new SoundManager();
	public static AssetCache keyState2 = new AssetCache();
	public static SpriteRenderer canvas = new SpriteRenderer();

	static {
		new GameState();
	}

	public static ResourceManager resources = new ResourceManager();
	public static SpriteDrawer animator = new SpriteDrawer();
	public static Camera backLayer = new Camera();
	public static Camera camera = new Camera();
	public static Camera overlayLayer = new Camera();
	public static SceneTable effectPlayer = new SceneTable();
	public static Random random = new Random();
	public static int delayCounter = 60;
	public static Hud drawBatch = new Hud();
	public static Hud menuItemB = new Hud();
	public static Sprite menuItemC = new Sprite();
	public static int[] counters = new int[10];
	public static int[] colorTableB = new int[10];
	public static int stateTimer = 0;
	public static byte[] configBytes = new byte[]{1, -1, 3};
	public static boolean flagA = false;
	public static boolean configFlag = true;
	/**
	 * Single-bit masks for bits 0 to 7, used to test or set one flag bit inside a byte. With
	 * bitFlags at 32 bytes, that gives 256 addressable flags.
	 */
	public static final int[] bitMasks = new int[]{1, 2, 4, 8, 16, 32, 64, 128};
	public static byte[] bitFlags = new byte[32];
	public static byte[] header = new byte[16];
	public static int keyState = 0;
	public static int blockerCount = 0;
	/**
	 * blockLeft, blockTop, blockRight and blockBottom are parallel arrays, each holding one edge
	 * of up to 8 rectangles. Only the first blockerCount entries are meaningful.
	 */
	public static int[] blockLeft = new int[8];
	public static int[] blockTop = new int[8];
	public static int[] blockRight = new int[8];
	public static int[] blockBottom = new int[8];
	public static Gfx soundPlayer = new Gfx();
	public static Gfx hud = new Gfx();
	public static int spriteCount = 0;
	/**
	 * sprites and drawQueue each hold 256 entries; spriteCount and drawCount must stay within that
	 * bound.
	 */
	public static Unit[] sprites = new Unit[256];
	public static int drawCount = 0;
	public static Sprite[] drawQueue = new Sprite[256];
	public static Sprite[] cellListB = new Sprite[10];
	public static PlayerState player = new PlayerState();
	public static int activeEffects = 128;
	public static int effectCount = 0;
	/**
	 * Capacity is 128, the same value as activeEffects, which clearCellCache relies on when it
	 * walks the array.
	 */
	public static Effect[] effects = new Effect[128];
	public static int stageIndex2 = 0;
	public static final int colorKeyA = SpriteRenderer.packRgb(250, 216, 0);
	public static final int colorKeyB = SpriteRenderer.packRgb(179, 44, 0);
	public static int bgOffset = 5;
	public static int menuCursor = 0;
	public static int frameCounter = 9;
	public static int boardCols = 9;
	public static int animationStep = 0;
	public static int[][] cellIndexTable = (int[][]) Array.newInstance(Integer.TYPE, 8, 5);
	public static final byte[] seedBytesA = new byte[]{0, -5, -15, -15};
	public static final byte[] seedBytesB = new byte[]{15, -15, 20, -20};
	public static Sprite commandA = new Sprite();
	public static Sprite commandB = new Sprite();
	public static long lastBlinkTime = 0L;

	public int pageNumber;
	public SpExSangoSP game;
	public int alignMode;
	public int[][] cellGrid;
	public int targetX;
	public int targetY;
	public ProgressDialog loadingDialog;
	public Screen scene;
	public TextRenderer font;
	public TextRenderer iconTexture;
	public int dealtDamage;
	public String statusText;
	public String dataName;
	public int levelFlags;
	public int hintIndex;
	public int colorIndex;
	public int cursorCol;
	public int[] cursorRows;
	public int[] cellValues;
	public int[] dropSpeeds;
	public int[] cellLevels;
	public int hitTotal;
	public boolean paused = false;
	public boolean soundOn = true;
	public boolean dirty = false;
	public boolean dirty2 = false;
	public boolean locked = false;
	public boolean hasStartOption = false;
	public int speed = 1;
	public boolean dirty3 = false;
	public final int maxSprites = 18;
	public ColorFilter[] colorFilters = new ColorFilter[20];
	// Runs UI work (dialogs, loading progress) posted from the render thread
	public Handler listener = new Handler() {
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
									new LoaderThread().start();
									break;
								}
							case 9:
								GameRenderer.this.scene.begin();
								message.what = 10;
								break;
							case 10:
								GameRenderer.this.scene.step();
								message.what = 10;
								break;
							case 11:
								// loadingDialog is only assigned in case 8, so message 11 must
								// never arrive before message 8 or this dereferences null.
								GameRenderer.this.loadingDialog.dismiss();
								break;
							case 12:
								GameRenderer.this.changeState(0);
								GameRenderer.this.showMessage("\u4e0b\u8f09\u5b8c\u7562",
										"\u8acb\u91cd\u65b0\u57f7\u884c\u904a\u6232.");
								break;
							case 13:
								GameRenderer.this.changeState(0);
								GameRenderer.this.showMessage("\u4e0b\u8f09\u5931\u6557",
										"\u8acb\u6aa2\u67e5\u7db2\u8def\u6216\u4f3a\u670d\u5668\u4e0a\u6a94\u6848\u6e05\u55ae\u662f\u5426\u5b58\u5728.");
								break;
							case 14:
								{
									GameRenderer renderer = GameRenderer.this;
									// label and levelPath must be assigned before message 14 is
									// sent; both start as null.
									new AlertDialog.Builder(GameRenderer.context).setTitle(renderer.label).setMessage(renderer.levelPath)
											.setNeutralButton("\u78ba\u5b9a", new MessageOkListener())
											.setOnCancelListener(new MessageCancelListener()).show();
									break;
								}
							default:
								break;
						}
					} else {
						GameRenderer.this.changeState(2);
					}
				} else {
					GameRenderer.this.changeState(0);
					new Bundle();
					message.getData().getString("url");
					boolean enabled = GameRenderer.urlEnabled;
				}
			} else {
				GameRenderer.this.changeState(0);
				GameRenderer renderer = GameRenderer.this;
				// The exit dialog reads entries 7 to 10, so GameData.strings must hold at least 11
				// entries by the time message 1 is handled.
				String[] texts = GameData.strings;
				String title = texts[7];
				String text = texts[8];
				String positive = texts[9];
				String negative = texts[10];
				new AlertDialog.Builder(GameRenderer.context).setTitle(title).setMessage(text)
						.setPositiveButton(positive, new PositiveButtonListener(renderer))
						.setNegativeButton(negative, new NegativeButtonListener(renderer))
						.setOnCancelListener(new ExitCancelListener(renderer)).show();
			}
			// Runs for every message code, including the ones handled above.
			super.handleMessage(message);
		}
	};
	public String label = null;
	public String levelPath = null;
	public boolean visible = false;
	public byte mode = 3;
	public int scrollX = 0;
	public int scrollY = 0;
	public boolean animating = false;
	public int selected = 0;
	public int animStep2 = 0;
	public float[] matrix = new float[]{1.0F, 1.0F};
	/**
	 * xOffsets2 and yOffsets pair up by index to form four positions: (156,71), (282,71),
	 * (156,155) and (282,155).
	 */
	public final int[] xOffsets2 = new int[]{156, 282, 156, 282};
	public final int[] yOffsets = new int[]{71, 71, 155, 155};
	public int selectedIndex = 0;
	public int pageIndex = 0;
	public int cursorX = 0;
	public int cursorY = 0;
	public int ammo = 0;
	public int frameCount = 0;
	public int offsetY = 0;
	public int hitCount = 0;
	public int itemSpacing = 0;
	public boolean hasBonus = false;
	public boolean canRedo = false;
	public float fadeAlpha2 = 1.0F;
	public float fadeLevel = 1.0F;
	public int[] buttonIds = new int[]{184, 185, 186, 187, 188, 189};
	public int buttonState = 0;
	public boolean isPaused = false;
	public boolean redrawNeeded = false;
	public boolean active2 = false;
	public boolean active3 = false;
	public boolean active4 = false;
	public int bonus2 = 0;
	public Frame[] particles = new Frame[128];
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
	public int cursorY2 = 0;
	public SplashState activeSlot = null;
	public int ambientLevel = 0;
	public int bumpCount = 0;
	public Unit currentSprite = null;
	public int fallCounter = 0;
	public int comboCount3 = 0;
	public int attackCooldown2 = 0;
	public int velocityX = 0;
	public int velocityX2 = 0;
	public int velocityY = 0;
	public int accelX = 0;
	public int accelY = 0;
	public Unit[] activeEntities = new Unit[4];
	public byte[] pendingData = null;
	public boolean alarmTriggered = false;
	public int comboCount = -1;
	public int anchor = 0;
	public int attackCooldown = 0;
	public final int capacity = 108;
	public int alpha = 0;
	public int dialogCode = 0;
	public int comboCount2 = 0;
	public int delay = 0;
	public int playerObject = 0;
	public int enemyHealth = 0;
	public int bonus = 0;
	public int hudVisible = 0;
	public int combo = 0;
	public boolean canContinue = true;
	public int zOrder = 0;
	public int startY = 0;
	public int[] cacheIndices = new int[3];
	public int[] cellY = new int[3];
	public int[] cellBadges = new int[10];
	public PlayerState[] buckets = new PlayerState[10];
	public boolean confirmed = true;
	public boolean gameOver = false;
	public boolean allowContinue = false;
	public int bonusMultiplier = 0;
	public String playerName = null;
	public final int[] colorTable = new int[]{81, 84, 83, 86, 89};
	public final int[][] buttonOffsets = new int[][]{{0, -9, -19, -23, -31}, {0, -9, -19, -23, -31}};
	public boolean buttonHighlighted = false;
	public final int[] bonusX = new int[]{140, 207, 140, 73};
	public final int[] colorBuffer = new int[]{102, 164, 218, 164};
	public int bonusIndex = 0;
	public float zoomScale2 = 1.0F;
	public int actionState = 0;
	public int cellWidth = 0;
	public int cellHeight = 0;
	public int blockingCount = 0;
	public int bannerTime = 0;
	public int bannerScroll = 0;
	public int bannerOffset = 0;
	public final int[][] menuOffsetsA = new int[][]{{0, -88, 21, 69, -58, 40}, {80, -18, 61, 9, -68, 20}, {30, -88, 21, 69, -58, 80}};
	public final int[][] bitmapRows = new int[][]{{8, 57, 80, 108, 129, 169}, {4, 40, 80, 108, 129, 169}, {8, 57, 80, 108, 129, 169}};
	public boolean flashActive = false;
	public int[] spawnTable = new int[12];
	public int[] slotStatesB = new int[12];
	public boolean bonusReady = true;
	public int cameraX = 0;
	public int bonusCount = 0;
	public int bonusIndex2 = 0;
	public int frameY = 0;
	public int bonusCount2 = 0;
	public int[] activeSlots = new int[64];
	public int activeCount = 0;
	public int clearRow = 0;
	public int animFrame = 30;
	public int activeCount2 = 8;
	public int[] blockedFlags = new int[8];
	public int[] angles = new int[8];
	public int[] levelCounts = new int[8];
	public int[] coins = new int[40];
	public float fadeAlpha = 1.0F;
	public int flipState = 0;
	public int flipOffset = -40;
	public int flipIndex = 0;
	public boolean dialogOpen = false;
	public boolean flipLocked = false;
	public int flipSpeed = 30;
	public int fxIndex = 0;
	public int fxTimer = 0;
	public int chestCount = 0;
	public int fxMode = 0;
	public int cursor = 0;
	public int fxLevel = 0;
	public boolean fxEnabled = false;
	public float fxScale = 1.0F;
	public int[] fxSlotsA = new int[4];
	public int[] fxSlotsB = new int[4];
	public int[] bars = new int[4];
	public int chunkCount = 0;
	public int baseX = 0;
	public int selectedSlot = 0;
	public int itemTotal = 0;
	public int animStep = 0;
	public int animFrame2 = 0;
	public int radius = 0;
	public int bossHp = 0;
	public int maxStrikes = 15;
	public boolean allowAll = false;
	public final int[] flagBits = new int[]{1, 8, 2, 32};
	public int targetX2 = 0;
	public int targetY2 = 0;
	public int[] slotFlags = new int[4];
	public int[] angles2 = new int[4];
	public int[] slotStatesA = new int[4];
	public int startZ = 0;
	public int bossTimer = 0;
	public int bossState = 0;
	public int totalHits = 0;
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
	public int rotationState = 0;
	public int currentSet = 0;
	public int animTimer = 0;
	public boolean active = false;
	public int phase = 0;
	public int flashTimer = 0;
	public int exitTimer = 0;
	public int key = 0;
	public int blinkCount = 0;
	public int lockLimit = 0;
	public LineMover[] blockList = new LineMover[60];
	public Hud batch = new Hud();
	/**
	 * The indices run 0, 1, 2, 3 and then back through 2 and 1, a ping-pong sequence over four
	 * frames.
	 */
	public final int[] blockOrder = new int[]{0, 1, 2, 3, 2, 1};
	public int blockCount = 0;
	public int blockIndex = 0;
	public int blockTimer = 0;
	/**
	 * blockPosA, blockPosB and blockPosC each have 60 rows of (x, y), matching the 60 slots in
	 * blockList.
	 */
	public int[][] blockPosA = (int[][]) Array.newInstance(Integer.TYPE, 60, 2);
	public int[][] blockPosB = (int[][]) Array.newInstance(Integer.TYPE, 60, 2);
	public int[][] blockPosC = (int[][]) Array.newInstance(Integer.TYPE, 60, 2);
	public int blockScore = 0;
	public int anchorX = 140;
	public int anchorY = 100;
	public Unit focusUnit = null;
	public int randomSeed = 0;
	public int comboTimer = 0;
	public int lastTick = 48;

	public GameRenderer(Context context) {
		float[][] floatTable = (float[][]) Array.newInstance(Float.TYPE, 3, 20);
		int[][] pointTable = (int[][]) Array.newInstance(Integer.TYPE, 70, 2);
		// The context is static and shared, so the most recently constructed renderer replaces it
		// for every user. It is assigned before init() so that init can use it.
		GameRenderer.context = context;
		init();
	}

	/**
	 * Walks every slot from activeEffects - 1 down to 0, so activeEffects must not exceed
	 * effects.length (both are 128 at startup). The source and target links are cleared before the
	 * slot is emptied so the effect no longer references other objects, and effectCount is reset
	 * so the next effect is placed from slot 0 again.
	 */
	public static void clearCellCache() {
		int index = activeEffects;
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

}
