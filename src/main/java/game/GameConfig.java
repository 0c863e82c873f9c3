package game;

import android.content.Context;
import android.graphics.ColorFilter;
import android.media.SoundPool;
import android.opengl.GLSurfaceView;
import android.util.Log;

import com.wagame.SpExSangoSPCN.SpExSangoSP;
import core.GameState;
import engine.DeviceIO;
import engine.Graphics;
import engine.Image;
import app.engine.LanguageSelector;
import app.engine.SoundManager;
import app.engine.TextRenderer;
import engine.TouchPoint;
import java.lang.reflect.Array;
import java.util.HashMap;

public final class GameConfig implements GLSurfaceView.Renderer {
    public static boolean appPaused;
    public static Context appContext;
    public static GameData dataStore;
    public static LanguageSelector language = new LanguageSelector();
    public static GameState gameState = new GameState();
    public static SoundManager sound = new SoundManager();
    public static DeviceIO io = new DeviceIO();
    public static Graphics graphics = new Graphics();
    public static ImageManager images;
    public static ActionTable actions;
    public static SpriteSheet mainSheet;
    public static SpriteSheet unitSheet;
    public static SpriteSheet iconSheet;
    public static Animator animator;
    public static Controller controller;
    public static int sceneState;
    public static byte[] configBytes;
    public static boolean loadFinished;
    public static boolean soundEnabled;
    public static byte[] endRecords;
    public static MessageBox mainMessages;
    public static MessageBox extraMessages;
    public static Entry[] entries;
    public static int stateTimer;
    public static int mapId;
    public SpExSangoSP game;
    public GameSurface surface;
    public TextRenderer font;
    public TextRenderer smallFont;
    public int selectedIndex;
    public String statusText;
    public int[] listX;
    public int[] listY;
    public int[] listWidth;
    public int[] listHeight;
    public boolean initialized = false;
    public boolean firstFrame = true;
    public boolean exiting = false;
    public boolean needsRedraw = false;
    public boolean dirty = false;
    public int scale = 1;
    public boolean running = false;
    public final int maxSprites;
    public ColorFilter[] colorFilters;
    public Listener listener;
    public String label;
    public String levelPath;
    public boolean paused;
    public byte mode;
    public int scrollX;
    public int scrollY;
    public boolean visible;
    public int cursorX;
    public int cursorY;
    public float[] matrix;
    public final int[] anchorsX;
    public final int[] anchorsY;
    public int offsetX;
    public int offsetY;
    public int viewWidth;
    public int viewHeight;
    public int frameCount;
    public boolean layoutDirty;
    public Actor[] actors;
    public final int[] slotX;
    public final int[] slotY;
    public final int[] slotWidth;
    public final int[] slotHeight;
    public int selected;
    public int tickCount;
    public byte[] saveBuffer;
    public boolean soundOn;
    public final int[] dropSpeeds;
    public int countdown;
    public int turnCount;
    public int[] levelCells;
    public int animStep;
    public int colorSeed;

    /**
     * Brings the app to a playable start: resets input and timing, reads the saved config, loads
     * sounds, images, fonts and the misc.dat, shops.dat and color.dat tables, then restores end
     * records. Each stage uses state set by the stages before it, so the order matters.
     */
    public final void startApp() {
        Log.d("SpExSangoSP_CN", "start app:");
        exiting = false;
        appPaused = false;
        DeviceIO io = GameConfig.io;
        io.resetInput();
        if (!initialized) {
            initialized = true;
        }
        game = SpExSangoSP.instance;
        running = true;
        tickCount = 0;
        loadFinished = false;
        GameState gameState = GameConfig.gameState;
        DeviceIO.context = GameConfig.appContext;
        // Clears all 128 key slots so no key from a previous run is still seen as held or pressed.
        for (int i = 0; i < 128; i++) {
            io.keyStates[i] = 0;
            io.keyTimes[i] = 0L;
            io.keyPressed[i] = 0;
            io.keyReleased[i] = 0;
            io.keyHeld[i] = 0;
        }
        for (int i = 0; i < 4; i++) {
            io.pointerStates[i] = 0;
        }
        // Every touch slot gets a fresh TouchPoint, so no slot is left null and no old touch data
        // survives.
        for (int i = 0; i < 32; i++) {
            TouchPoint[] touchPoints = io.touchPoints;
            touchPoints[i] = null;
            touchPoints[i] = new TouchPoint();
        }
        io.touchCount = 0;
        DeviceIO.gameState = gameState;
        // Identity key mapping: key code i maps to slot i.
        for (int i = 0; i < 128; i++) {
            DeviceIO.keyMap[i] = i;
        }
        for (int i = 0; i < 128; i++) {
            DeviceIO.keyMap[i] = i;
        }
        SoundManager sound = GameConfig.sound;
        Context context = GameConfig.appContext;
        sound.released = false;
        sound.context = context;
        sound.baseSoundId = com.wagame.SpExSangoSPCN.R.raw.m00;
        // At most 5 streams play at once. Stream type 3 is AudioManager.STREAM_MUSIC, and quality
        // 0 is the default.
        sound.soundPool = new SoundPool(5, 3, 0);
        sound.soundIds = new HashMap<>();
        // Sound effects that are loaded up front
        int[] preloadIds = {21, 24, 38, 39, 50, 51, 52, 53, 54, 57, 66};
        // Each effect loads from the raw resource at baseSoundId + id, so the raw sounds must be
        // numbered one after another from m00. The preloaded array must have room for id 66.
        for (int i = 0; i < 11; i++) {
            SoundManager preloadSound = GameConfig.sound;
            int soundId = preloadIds[i];
            preloadSound.preloaded[soundId] = true;
            preloadSound.soundIds.put(soundId, preloadSound.soundPool.load(preloadSound.context, preloadSound.baseSoundId + soundId, 1));
        }
        GameState.running = false;
        GameState.startTime = 0L;
        GameState.lastTime = 0L;
        GameState.elapsed = 0L;
        GameState.pauseStart = 0L;
        GameState.pauseTotal = 0L;
        GameState.frameCount = 0;
        GameState.frameInterval = 40L;
        LanguageSelector language = GameConfig.language;
        LanguageSelector.context = GameConfig.appContext;
        language.detect();
        Log.d("SpExSangoSP_CN", "check cfg file");
        // The cfg record fills configBytes: byte 0 is the sound flag (1 means on), byte 1 the
        // language and byte 2 the mode. The record is read even when it does not exist yet; the
        // defaults below then overwrite bytes 0 to 2.
        int length = configBytes.length;
        boolean hasConfig = DeviceIO.openRecord("cfg");
        byte[] config = configBytes;
        DeviceIO.readRecord(config.length, config);
        if (!hasConfig) {
            byte[] defaults = configBytes;
            // Defaults for a first run: sound on, mode 3, and the language found on the device.
            defaults[0] = 1;
            defaults[2] = 3;
            language.detect();
            configBytes[1] = (byte) LanguageSelector.current;
        }
        byte[] loadedConfig = configBytes;
        if (loadedConfig[0] == 1) {
            soundEnabled = true;
        } else {
            soundEnabled = false;
        }
        // The language is chosen before any text or image is loaded, so those loads pick the
        // selected language.
        language.select(loadedConfig[1]);
        mode = configBytes[2];
        GameConfig.dataStore = new GameData();
        SoundManager soundSettings = GameConfig.sound;
        soundSettings.reset();
        soundSettings.enabled = soundEnabled;
        DeviceIO imageIo = GameConfig.io;
        Graphics imageGraphics = GameConfig.graphics;
        // ImageManager needs its io, graphics and language set before the sprite sheets below are
        // initialised.
        ImageManager.io = imageIo;
        ImageManager.graphics = imageGraphics;
        ImageManager.language = language;
        Image.context = DeviceIO.context;
        int imageSlot = 0;
        while (true) {
            Image[] imageSlots = ImageManager.images;
            if (imageSlot >= 4096) {
                break;
            }
            imageSlots[imageSlot] = null;
            imageSlot++;
        }
        // Every image group is released before garbage collection, so the old bitmaps can be
        // freed.
        for (int group = 0; group < 128; group++) {
            ImageManager.release(group);
        }
        System.gc();
        for (int palette = 0; palette < 8; palette++) {
            ImageManager.palettes[palette] = null;
        }
        int dataSlot = 0;
        while (true) {
            byte[][] imageData = ImageManager.imageData;
            if (dataSlot >= 20) {
                break;
            }
            imageData[dataSlot] = null;
            dataSlot++;
        }
        // Per-channel weights used to turn colours into grey
        ImageManager.grayTable = null;
        ImageManager.grayTable = (int[][]) Array.newInstance(int.class, 3, 256);
        for (int level = 0; level < 256; level++) {
            int[][] table = ImageManager.grayTable;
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
        Animator animator = GameConfig.animator;
        Graphics animGraphics = GameConfig.graphics;
        ImageManager animImages = GameConfig.images;
        Animator.graphics = animGraphics;
        Animator.images = animImages;
        animator.layerCount = 10;
        SpriteSheet sheet = GameConfig.mainSheet;
        DeviceIO assets = GameConfig.io;
        sheet.init(GameConfig.images);
        unitSheet.init(GameConfig.images);
        iconSheet.init(GameConfig.images);
        ActionTable.data = null;
        ActionTable.data = assets.loadAsset("/ACT.bin");
        font = null;
        this.smallFont = null;
        // The fonts must exist before the message boxes are initialised with them.
        font = new TextRenderer(20.0F);
        this.smallFont = new TextRenderer(16.0F);
        mainMessages.init(font, GameConfig.images, actions);
        extraMessages.init(font, GameConfig.images, actions);
        GameData data = GameConfig.dataStore;
        MessageBox messages = mainMessages;
        GameData.miscData = null;
        // misc.dat: a header of table offsets; each table holds a row count byte,
        // then rows that start with a marker value
        byte[] misc = assets.loadAsset("misc.dat");
        GameData.miscData = misc;
        // Header slots of misc.dat, each a 2-byte value: 0 settings, 2 stages, 4 map count, 6 hero
        // count, 8 units, 10 item count, 12 items, 14 skills, 16 prices, 20 troops, 22 colours, 24
        // sprite offsets, 26 flags, 28 effects, 30 regions, 32 positions, 34 origin, 36 links, 38
        // icon offsets.
        short settingsBase = DeviceIO.readShort(0, misc);
        GameData.settings = new int[15];
        // The 15 settings start 2 bytes past the settings base.
        int settingsPos = 2;
        for (int n = 0; n < 15; n++) {
            GameData.settings[n] = DeviceIO.readShort(settingsBase + settingsPos, misc);
            settingsPos += 2;
        }
        int[] settings = GameData.settings;
        GameData.startMode = (byte) settings[7];
        GameData.startAmount = settings[8];
        short stageBase = DeviceIO.readShort(2, misc);
        // The row count is the unsigned byte at base + 2. Because of precedence this is (b + 256)
        // & 0xff, so a byte of -1 reads as 255. Rows start at base + 3.
        int stageCount = misc[stageBase + 2] + 256 & 0xff;
        GameData.stageTable = new short[stageCount][];
        int stagePos = 3;
        for (int row = 0; row < stageCount; row++) {
            short marker = DeviceIO.readShort(stageBase + stagePos, misc);
            stagePos += 2;
            // Rows end at the first wrong marker. Rows after that stay null here, or stay
            // zero-filled in tables that are allocated in full.
            if (marker != 1) {
                break;
            }
            GameData.stageTable[row] = new short[14];
            for (int col = 0; col < 14; col++) {
                GameData.stageTable[row][col] = DeviceIO.readShort(stageBase + stagePos, misc);
                stagePos += 2;
            }
        }
        GameData.mapCount = DeviceIO.readShort(4, misc);
        GameData.heroCount = DeviceIO.readShort(6, misc);
        short positionBase = DeviceIO.readShort(32, misc);
        int positionCount = misc[positionBase + 2] + 256 & 0xff;
        int[] positionDims = new int[2];
        positionDims[1] = 2;
        positionDims[0] = positionCount;
        GameData.positions = (int[][]) Array.newInstance(int.class, positionDims);
        int positionPos = 3;
        for (int row = 0; row < positionCount; row++) {
            short marker = DeviceIO.readShort(positionBase + positionPos, misc);
            int xPos = positionPos + 2;
            if (marker != 91) {
                break;
            }
            GameData.positions[row][0] = DeviceIO.readShort(positionBase + xPos, misc);
            int yPos = xPos + 2;
            GameData.positions[row][1] = DeviceIO.readShort(positionBase + yPos, misc);
            positionPos = yPos + 2;
        }
        short originBase = DeviceIO.readShort(34, misc);
        GameData.origin = new int[2];
        // The first value at the origin base is read and skipped.
        DeviceIO.readShort(originBase + 0, misc);
        GameData.origin[0] = DeviceIO.readShort(originBase + 2, misc);
        GameData.origin[1] = DeviceIO.readShort(originBase + 4, misc);
        short regionBase = DeviceIO.readShort(30, misc);
        int regionCount = misc[regionBase + 2] + 256 & 0xff;
        int[] regionDims = new int[2];
        regionDims[1] = 6;
        regionDims[0] = regionCount;
        GameData.regions = (int[][]) Array.newInstance(int.class, regionDims);
        int regionPos = 3;
        for (int row = 0; row < regionCount; row++) {
            short marker = DeviceIO.readShort(regionBase + regionPos, misc);
            regionPos += 2;
            if (marker != 95) {
                break;
            }
            for (int col = 0; col < 6; col++) {
                GameData.regions[row][col] = DeviceIO.readShort(regionBase + regionPos, misc);
                // Columns 2 and 3 are relative to the origin
                if (col == 2) {
                    GameData.regions[row][col] += GameData.origin[0];
                } else if (col == 3) {
                    GameData.regions[row][col] += GameData.origin[1];
                }
                regionPos += 2;
            }
        }
        short linkBase = DeviceIO.readShort(36, misc);
        int linkCount = misc[linkBase + 2] + 256 & 0xff;
        int[] linkDims = new int[2];
        linkDims[1] = 2;
        linkDims[0] = linkCount;
        GameData.linkTable = (short[][]) Array.newInstance(short.class, linkDims);
        int linkPos = 3;
        for (int row = 0; row < linkCount; row++) {
            short marker = DeviceIO.readShort(linkBase + linkPos, misc);
            linkPos += 2;
            if (marker != 96) {
                break;
            }
            for (int col = 0; col < 2; col++) {
                GameData.linkTable[row][col] = DeviceIO.readShort(linkBase + linkPos, misc);
                linkPos += 2;
            }
        }
        short effectBase = DeviceIO.readShort(28, misc);
        int effectCount = misc[effectBase + 2] + 256 & 0xff;
        int[] effectDims = new int[2];
        effectDims[1] = 3;
        effectDims[0] = effectCount;
        GameData.effectTable = (short[][]) Array.newInstance(short.class, effectDims);
        int effectPos = 3;
        for (int row = 0; row < effectCount; row++) {
            short marker = DeviceIO.readShort(effectBase + effectPos, misc);
            int firstPos = effectPos + 2;
            if (marker != 120) {
                break;
            }
            GameData.effectTable[row][0] = DeviceIO.readShort(effectBase + firstPos, misc);
            int secondPos = firstPos + 2;
            GameData.effectTable[row][1] = DeviceIO.readShort(effectBase + secondPos, misc);
            int thirdPos = secondPos + 2;
            GameData.effectTable[row][2] = DeviceIO.readShort(effectBase + thirdPos, misc);
            effectPos = thirdPos + 2;
        }
        short flagBase = DeviceIO.readShort(26, misc);
        int flagCount = misc[flagBase + 2] + 256 & 0xff;
        GameData.flagTable = new byte[flagCount][];
        int flagPos = 3;
        for (int row = 0; row < flagCount; row++) {
            short marker = DeviceIO.readShort(flagBase + flagPos, misc);
            flagPos += 2;
            if (marker != 90) {
                break;
            }
            GameData.flagTable[row] = new byte[2];
            for (int col = 0; col < 2; col++) {
                GameData.flagTable[row][col] = misc[flagBase + flagPos];
                flagPos++;
            }
        }
        short unitBase = DeviceIO.readShort(8, misc);
        int unitCount = misc[unitBase + 2] + 256 & 0xff;
        GameData.unitStats = new int[unitCount][];
        int unitPos = 3;
        for (int row = 0; row < unitCount; row++) {
            short marker = DeviceIO.readShort(unitBase + unitPos, misc);
            unitPos += 2;
            if (marker != 20) {
                break;
            }
            GameData.unitStats[row] = new int[10];
            for (int col = 0; col < 10; col++) {
                GameData.unitStats[row][col] = DeviceIO.readShort(unitBase + unitPos, misc);
                if (col == 2) {
                    // Column 2 of each unit row is kept ten times the stored value, so a stored 15
                    // becomes 150.
                    GameData.unitStats[row][col] *= 10;
                }
                unitPos += 2;
            }
        }
        short itemBase = DeviceIO.readShort(12, misc);
        int itemRows = misc[itemBase + 2] + 256 & 0xff;
        GameData.itemTable = new short[itemRows][];
        int itemPos = 3;
        for (int row = 0; row < itemRows; row++) {
            short marker = DeviceIO.readShort(itemBase + itemPos, misc);
            itemPos += 2;
            if (marker != 30) {
                break;
            }
            GameData.itemTable[row] = new short[3];
            for (int col = 0; col < 3; col++) {
                GameData.itemTable[row][col] = DeviceIO.readShort(itemBase + itemPos, misc);
                itemPos += 2;
            }
        }
        GameData.itemCount = DeviceIO.readShort(10, misc);
        short skillBase = DeviceIO.readShort(14, misc);
        int skillCount = misc[skillBase + 2] + 256 & 0xff;
        GameData.skillTable = new short[skillCount][];
        int skillPos = 3;
        for (int row = 0; row < skillCount; row++) {
            // Skill rows have no marker check. Each row skips 4 bytes before its three values, so
            // each row takes 10 bytes.
            int valuePos = skillPos + 2 + 2;
            short[] skill = GameData.skillTable[row] = new short[3];
            int at = skillBase + valuePos;
            skill[0] = DeviceIO.readShort(at, misc);
            GameData.skillTable[row][1] = DeviceIO.readShort(at + 2, misc);
            GameData.skillTable[row][2] = DeviceIO.readShort(at + 4, misc);
            skillPos = valuePos + 6;
        }
        short priceBase = DeviceIO.readShort(16, misc);
        int priceCount = misc[priceBase + 2] + 256 & 0xff;
        GameData.priceTable = new int[priceCount];
        int pricePos = 3;
        for (int row = 0; row < priceCount; row++) {
            // Price rows skip a 2-byte lead and then hold a 4-byte int, so each row takes 6 bytes.
            int valuePos = pricePos + 2;
            GameData.priceTable[row] = DeviceIO.readInt(priceBase + valuePos, misc);
            pricePos = valuePos + 4;
        }
        short troopBase = DeviceIO.readShort(20, misc);
        int troopCount = misc[troopBase + 2] + 256 & 0xff;
        int[] troopDims = new int[2];
        troopDims[1] = 10;
        troopDims[0] = troopCount;
        GameData.troopTable = (int[][]) Array.newInstance(int.class, troopDims);
        int troopPos = 3;
        for (int row = 0; row < troopCount; row++) {
            short marker = DeviceIO.readShort(troopBase + troopPos, misc);
            troopPos += 2;
            if (marker != 70) {
                break;
            }
            for (int col = 0; col < 10; col++) {
                GameData.troopTable[row][col] = DeviceIO.readShort(troopBase + troopPos, misc);
                troopPos += 2;
            }
        }
        short colorBase = DeviceIO.readShort(22, misc);
        int colorCount = misc[colorBase + 2] + 256 & 0xff;
        GameData.colorTable = new int[colorCount];
        int colorPos = 3;
        for (int row = 0; row < colorCount; row++) {
            short marker = DeviceIO.readShort(colorBase + colorPos, misc);
            colorPos += 2;
            if (marker != 75) {
                break;
            }
            int[] colors = GameData.colorTable;
            int at = colorBase + colorPos;
            short red = DeviceIO.readShort(at, misc);
            short green = DeviceIO.readShort(at + 2, misc);
            // Packed as 0xRRGGBB. For example red 255, green 128, blue 0 gives 0xFF8000.
            colors[row] = DeviceIO.readShort(at + 4, misc) | (red << 16 | green << 8);
            colorPos += 6;
        }
        short spriteOffsetBase = DeviceIO.readShort(24, misc);
        int spriteOffsetCount = misc[spriteOffsetBase + 2] + 256 & 0xff;
        int[] spriteOffsetDims = new int[2];
        spriteOffsetDims[1] = 2;
        spriteOffsetDims[0] = spriteOffsetCount;
        GameData.spriteOffsets = (int[][]) Array.newInstance(int.class, spriteOffsetDims);
        int spriteOffsetPos = 3;
        for (int row = 0; row < spriteOffsetCount; row++) {
            short marker = DeviceIO.readShort(spriteOffsetBase + spriteOffsetPos, misc);
            int firstPos = spriteOffsetPos + 2;
            if (marker != 76) {
                break;
            }
            int[] offset = GameData.spriteOffsets[row];
            // Offsets are read as signed bytes, so each one is in the range -128 to 127.
            offset[0] = misc[spriteOffsetBase + firstPos];
            int secondPos = firstPos + 1;
            offset[1] = misc[spriteOffsetBase + secondPos];
            spriteOffsetPos = secondPos + 1;
        }
        short iconOffsetBase = DeviceIO.readShort(38, misc);
        int iconOffsetCount = misc[iconOffsetBase + 2] + 256 & 0xff;
        int[] iconOffsetDims = new int[2];
        iconOffsetDims[1] = 2;
        iconOffsetDims[0] = iconOffsetCount;
        GameData.iconOffsets = (int[][]) Array.newInstance(int.class, iconOffsetDims);
        int iconOffsetPos = 3;
        for (int row = 0; row < iconOffsetCount; row++) {
            short marker = DeviceIO.readShort(iconOffsetBase + iconOffsetPos, misc);
            int firstPos = iconOffsetPos + 2;
            if (marker != 77) {
                break;
            }
            int[] offset = GameData.iconOffsets[row];
            offset[0] = misc[iconOffsetBase + firstPos];
            int secondPos = firstPos + 1;
            offset[1] = misc[iconOffsetBase + secondPos];
            iconOffsetPos = secondPos + 1;
        }
        data.shopData = assets.loadAsset("shops.dat");
        // color.dat: up to 20 palettes of (from, to) colour pairs; 32767 marks an empty palette
        byte[] colorData = assets.loadAsset("color.dat");
        GameData.paletteSwaps = new int[20][][];
        for (int palette = 0; palette < 20; palette++) {
            // Each palette has a 2-byte pointer at palette * 2. A palette whose first value is
            // 32767 stays null.
            short paletteBase = DeviceIO.readShort(palette * 2, colorData);
            if (DeviceIO.readShort(paletteBase, colorData) != 32767) {
                short swapCount = DeviceIO.readShort(paletteBase + 2, colorData);
                int[][][] swaps = GameData.paletteSwaps;
                int[] swapDims = new int[2];
                swapDims[1] = 2;
                swapDims[0] = swapCount;
                swaps[palette] = (int[][]) Array.newInstance(int.class, swapDims);
                int swapPos = 4;
                // Each swap holds a 2-byte marker (10), then 3 unsigned bytes for the colour to
                // replace and 3 for its replacement. Bytes FF 80 00 become 0xFF8000. A wrong
                // marker ends the palette, and any pairs after it stay 0.
                for (int swap = 0; swap < swapCount; swap++) {
                    short marker = DeviceIO.readShort(paletteBase + swapPos, colorData);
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
        String text = MessageBox.getText(3);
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
                GameData.textParts = new String[partCount];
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
                            GameData.textParts[part] = text.substring(start, index);
                            part++;
                            start = next + 1;
                            index = next;
                        }
                    }
                }
            }
        }
        // The texts load only after the message boxes are initialised.
        GameData.loadTexts(messages);
        int entry = 0;
        while (true) {
            Entry[] list = entries;
            if (entry >= list.length) {
                break;
            }
            list[entry] = new Entry();
            entry++;
        }
        try {
            byte[] record = new byte[64];
            if (DeviceIO.openRecord("end_61")) {
                DeviceIO.readRecord(64, record);
                int target = 0;
                int source = 0;
                // Copies no more than the 64 bytes read, and no more than endRecords can hold.
                while (true) {
                    byte[] records = endRecords;
                    if (target >= records.length || source >= 64) {
                        break;
                    }
                    records[target] = record[source];
                    source++;
                    target++;
                }
                for (int index = 1; index < 6 && endRecords[index] > 0; index++) {}
            } else {
                resetEndRecords();
            }
        } catch (Exception ignored) {}
        // The list geometry arrays hold up to 99 entries.
        listX = new int[99];
        listY = new int[99];
        listWidth = new int[99];
        listHeight = new int[99];
        Graphics.rgbFilter(88, 88, 88);
        Graphics.argbFilter(2130706432);
        Graphics.rgbFilter(255, 255, 255);
        Graphics.rgbFilter(60, 0, 0);
        Graphics.argbFilter(-16777216);
        colorFilters[0] = Graphics.argbFilter(-16777120);
        colorFilters[1] = Graphics.argbFilter(-1358954400);
        colorFilters[2] = Graphics.argbFilter(-1627389856);
        colorFilters[3] = Graphics.argbFilter(1593835616);
        colorFilters[4] = Graphics.argbFilter(1056964704);
        colorFilters[5] = Graphics.argbFilter(520093792);
        sceneState = 0;
        Log.d("SpExSangoSP_CN", "Start");
        // The surface is taken from the running SpExSangoSP instance.
        surface = SpExSangoSP.instance.surface;
    }

    /**
     * Clears slots 127 down to 0, so actors must hold at least 128 entries.
     */
    public final void clearActors() {
        for (int i = 127; i >= 0; i--) {
            actors[i] = null;
        }
    }
}
