package app.render;

import android.graphics.ColorFilter;
import android.opengl.GLSurfaceView;

import app.engine.AssetCache;
import app.engine.ButtonDef;
import app.engine.LanguageSelector;
import app.engine.SpriteRenderer;
import app.engine.TextRenderer;
import com.wagame.SpExSangoSPCN.SpExSangoSP;

public final class GameConfig implements GLSurfaceView.Renderer {
    public static int clipLeft;
    public static int clipMaxX;
    public static GameData dataStore;
    public static LanguageSelector displayState = new LanguageSelector();
    public static AssetCache keyState2 = new AssetCache();
    public static ResourceManager resources;
    public static SpriteDrawer animator;
    public static Camera backLayer;
    public static Camera camera;
    public static Camera overlayLayer;
    public static Hud drawBatch;
    public static Hud menuItemB;
    public static final int[] bitMasks;
    public static byte[] bitFlags;
    public static int stageTimer;
    public static int frameCounter;
    public static PlayerState player;
    public static int stageIndex2;
    public static int stageBookmark;
    public static int animationStep;
    public static int[][] cellIndexTable;

    public SpExSangoSP game;
    public int stageIndex;
    public int startY;
    public int startZ;
    public Screen scene;
    public TextRenderer font;
    public TextRenderer iconTexture;
    public int tick;
    public String label;
    public int prevCameraX;
    public int prevCameraY;
    public int destX;
    public int destY;

    public boolean paused = false;
    public boolean soundOn = true;
    public boolean dirty = false;
    public boolean dirty2 = false;
    public boolean locked = false;
    public int speed = 1;
    public boolean busy = false;
    public final int layout;
    public ColorFilter[] colorFilters;
    public Handler handler;
    public String message;

    public boolean visible;
    public byte mode;

    // Map scroll position (camera's top-left on the tile map)
    public int scrollX, scrollY;
    public boolean animating;
    public int selected;
    public int highlight;
    public float[] matrix;
    public final int[] xOffsets2;
    public final int[] yOffsets;

    public int hintIndex, targetX, targetY, selectedIndex, pageIndex;
    public int phase, bumpCount, velocityX;
    public boolean touchActive;
    public boolean touchMoved;
    public float fadeAlpha2, fadeLevel;
    public int[] valueTable;
    public int touchCount;
    public boolean ready;

    public boolean redrawPending;

    public boolean hudVisible;
    public boolean mapVisible;
    public boolean active4;
    public int bonus2;
    public SceneObject[] sceneObjects;
    public final int[] tileCache;
    public final int[] tileFlags;
    public final int[] layerOrder;
    public final int[] drawOrder;
    public final int[] sortKeys;
    public int cursorX;
    public int cursorY;
    public SceneNode sceneNode;
    public int ambientLevel;
    public int ambientTarget;
    public Unit targetUnit;
    public int targetMode;
    public int cameraX;
    public int cameraY;
    public int stepX;
    public int stepY;
    public int targetIndex;
    public int targetLevel;
    public int menuX;
    public int menuY;
    public int dialogX;
    public int dialogY;
    public int[] scriptStack;
    public boolean scriptRunning;
    public boolean scriptPaused;
    public int shakeX;
    public int shakeY;
    public int cellWidth;
    public int cellHeight;
    public int viewLeft;
    public int viewTop;
    public int viewRight;
    public int viewBottom;
    public int keyState;
    public int stageTime;
    public boolean freshStart;
    public int[] itemSlots;
    public final int[] partyOrder;
    public boolean active;
    public Hud batch;
    public int[][] blockPosC;

    /**
     * Sets up the stage whose row is found through shortGrid[index][0]; a negative index returns
     * after only turning sound on. On a fresh start the player's counters, bit flags and tableE
     * are reset before the stage data is read.
     */
    public final void startLevel(int index) {
        soundOn = true;

        if (index < 0) return;
        ambientLevel = 0;
        // Every later lookup uses this indirected row, not index itself.
        int levelRecord = GameData.shortGrid[index][0];
        stageTimer = 0;
        stageIndex = GameData.shortGrid[levelRecord][2];
        startY  = GameData.shortGrid[levelRecord][3];
        startZ  = GameData.shortGrid[levelRecord][4];
        keyState       = levelRecord;

        // Releases the previous stage's resources before the new layers and images are loaded
        // below.
        releaseResources(false);
        dirty = false; active4 = false; bonus2 = 0;
        stageIndex2 = levelRecord;

        // Stage flags (column 12)
        bonus2 = AssetCache.unsignedShort(GameData.shortGrid[levelRecord][12]);

        player.unitL0 = null;
        active = false;
        if (freshStart) {
            player.countO = 3;
            for (int j = 0; j < bitFlags.length; j++) {
                bitFlags[j] = 0;
                player.tableE[j] = 0;
            }
            player.unitK0 = null; player.unitL0 = null;
            player.flagF = 1;
            player.countB1 = 0; player.countZ = 0; player.countK = 0;
            player.countL = 0; player.countM = 0; player.savedFlagW = 0;
            player.shortP = 0; player.shortQ = 0;
            player.limitR = 0; player.flagS = 0; player.flagT = 0;
            player.flagJ = 0;
            int id = player.countO;
            short[] rec = dataStore.readMiscRecord(id, 1);
            if (rec != null) {
                // The first field of the record is stored times ten, e.g. 12 becomes 120.
                player.countA1 = rec[0] * 10;
                player.shortQ = rec[3]; player.limitR = (byte) rec[4];
                player.flagC = (byte) rec[5];
                player.flagD = (byte) rec[6];
            }
            player.flagH = 0;
            player.flagG = GameData.format;
            player.countC1 = 0;
            player.shortE0 = 0;   player.flagF0 = 0;
            player.shortG0 = 0; player.flagH0 = 0;
            player.shortI0 = 0; player.flagJ0 = 0;
            player.shortK0 = 0;
            player.countV0  = 0;
        }
        player.countR = 0;        player.countT = 0; player.countU1 = 0;
        player.countV1 = 0;      player.countW1 = 0;  player.countX = 0;
        player.countY1 = 0;   player.countZ1 = 0;  player.countA = 0;
        player.countP0 = 0;    player.countQ0 = 0;      player.flagS0 = 0;

        // Collect the misc.dat records that match player.countO (misc.dat is loaded once and cached)
        byte[] misc = GameData.miscData;
        if (misc == null) {
            misc = keyState2.readAsset("misc.dat");
            GameData.miscData = misc;
        }
        short off = AssetCache.readShort(14, misc);
        // The byte is read as unsigned: adding 256 and masking with 0xFF maps -1 to 255, so the
        // count ranges over 0..255.
        int count = misc[off + 2] + 256 & 0xFF;
        GameData.selected = 0;
        // Sized for every record, three shorts each; only the first selected*3 entries are filled,
        // the rest stay zero.
        GameData.bonuses = new short[count * 3];
        // Each record is 12 bytes after the 3-byte header: 2 skipped, a 2-byte id, then three
        // shorts and 2 more bytes. The loop adds 2 + 2 + 6 per record.
        int p = 3;
        for (int i = 0; i < count; i++) {
            p += 2;
            int id = AssetCache.readShort(off + p, misc); p += 2;
            // Only records whose id matches player.countO are kept; with countO set to 3 on a
            // fresh start, only the records for id 3 are collected.
            if (id == player.countO) {
                GameData.bonuses[GameData.selected * 3]     = AssetCache.readShort(off + p, misc);
                GameData.bonuses[GameData.selected * 3 + 1] = AssetCache.readShort(off + p + 2, misc);
                GameData.bonuses[GameData.selected * 3 + 2] = AssetCache.readShort(off + p + 4, misc);
                GameData.selected++;
            }
            p += 6;
        }
        player.flagT0 = false; player.flagU0 = false;

        // Column 9 is also the unit's facing below; values of 2 or more select menu 8 and set bit
        // 0x8000 on the unit.
        if (GameData.shortGrid[levelRecord][9] >= 2) {
            showMenu(8);
        } else {
            showMenu(1);
        }

        // Load the map layers
        if (GameData.shortGrid[levelRecord][3] != 0) {
            // Layers load back, middle, overlay, so cellWidth and cellHeight end up from the last
            // non-empty layer; the cell math that follows depends on that order.
            backLayer.loadLevel(GameData.shortGrid[levelRecord][3]);
            backLayer.setViewBounds(0, backLayer.pixelWidth, backLayer.pixelHeight);
            backLayer.setViewport(SpriteRenderer.offsetX, SpriteRenderer.offsetY);
            cellWidth = backLayer.halfTileW;
            cellHeight = backLayer.halfTileH;
        }
        if (GameData.shortGrid[levelRecord][4] != 0) {
            camera.loadLevel(GameData.shortGrid[levelRecord][4]);
            camera.setViewBounds(0, camera.pixelWidth, camera.pixelHeight);
            camera.setViewport(SpriteRenderer.offsetX, SpriteRenderer.offsetY);
            cellWidth = camera.halfTileW;
            cellHeight = camera.halfTileH;
        }
        if (GameData.shortGrid[levelRecord][2] != 0) {
            overlayLayer.loadLevel(GameData.shortGrid[levelRecord][2]);
            overlayLayer.setViewBounds(0, overlayLayer.pixelWidth, overlayLayer.pixelHeight);
            overlayLayer.setViewport(SpriteRenderer.offsetX, SpriteRenderer.offsetY);
            cellWidth = overlayLayer.halfTileW;
            cellHeight = overlayLayer.halfTileH;
        }

        // Horizontal clip bounds with a 320 px margin on each side of the screen
        clipLeft = SpriteRenderer.offsetX - 320;
        // With offsetX 0 and screenWidth 480, the range is -320 to 800.
        clipMaxX = SpriteRenderer.offsetX + SpriteRenderer.screenWidth + 320;
        frameCounter = 0;

        // Save the unit's stats before the stage script runs
        if (player.unitK0 != null) {
            player.countL = player.unitK0.statC;
            player.countK = player.unitK0.statB;
            player.countM = player.unitK0.statD;
            player.countN = player.unitK0.statE;
            player.savedFlagW = player.unitK0.flagW;
            player.animSteps = player.unitK0.valG;
            player.shortP = player.unitK0.statF;
            player.shortQ = player.unitK0.statG;
            player.limitR = player.unitK0.flagL;
            player.flagS = player.unitK0.flagM;
            player.flagT = player.unitK0.flagN;
            player.countU = player.unitK0.statO;
            player.countV = player.unitK0.statP;
            player.countW = player.unitK0.valF;
            // Clears the first 200 flag bits (bytes 0..24): i >> 3 picks the byte and 255 -
            // bitMasks[i & 7] masks out one bit.
            for (int i = 0; i < 200; i++)
                bitFlags[i >> 3] = (byte) (bitFlags[i >> 3] & (255 - bitMasks[i & 7]));
            for (int j = 0; j < bitFlags.length; j++)
                player.tableE[j] = bitFlags[j];
        }

        // Stage script
        int scriptIdx = GameData.shortGrid[levelRecord][6];
        if (scriptIdx > 0) {
            clearActiveUnits(); runScript(0); runScript(scriptIdx);
        }

        // Restore the saved stats, or take them from the unit when none were saved
        if (player.unitK0 != null) {
            // A countL above zero means stats were saved, from the copy above or an earlier stage;
            // otherwise the unit's own values become the saved ones.
            if (player.countL > 0) {
                player.unitK0.statC = player.countL;
                player.unitK0.statB = player.countK;
                player.unitK0.statD = player.countM;
                player.unitK0.statE = player.countN;
                player.unitK0.flagW = player.savedFlagW;
                int anims = player.unitK0.valG = player.animSteps;
                player.unitK0.statF = player.shortP;
                player.unitK0.statG = player.shortQ;
                player.unitK0.flagL = player.limitR;
                player.unitK0.flagM = player.flagS;
                player.unitK0.flagN = player.flagT;
                int startA = player.unitK0.statO = player.countU;
                player.unitK0.statP = player.countV;
                player.unitK0.valF = player.countW;
                if (player.tableH < 0) {
                    if ((anims & 16) != 0) {
                        player.unitK0.waypointC0.frame = startA + 23;
                    }
                }
                for (int i = 0; i < bitFlags.length; i++)
                    bitFlags[i] = player.tableE[i];
            } else {
                player.countL = player.unitK0.statC;
                player.countK = player.unitK0.statB;
                player.countM = player.unitK0.statD;
                player.savedFlagW = player.unitK0.flagW;
                player.animSteps = player.unitK0.valG;
                player.shortP = player.unitK0.statF;
                player.shortQ = player.unitK0.statG;
                player.limitR = player.unitK0.flagL;
                player.flagS = player.unitK0.flagM;
                player.flagT = player.unitK0.flagN;
                for (int i = 0; i < bitFlags.length; i++)
                    player.tableE[i] = bitFlags[i];
            }
            // Start cell from shortGrid[levelRecord][7..8], facing from [9]
            player.unitK0.valQ = player.unitK0.valS =
                    AssetCache.unsignedShort(GameData.shortGrid[levelRecord][7]) * cellWidth + (cellWidth >> 1);
            player.unitK0.valR = player.unitK0.valT =
                    AssetCache.unsignedShort(GameData.shortGrid[levelRecord][8]) * cellHeight + (cellHeight >> 1);
            player.unitK0.flagV = (byte) GameData.shortGrid[levelRecord][9];
            player.unitK0.valE &= ~0x8000;
            if (GameData.shortGrid[levelRecord][9] >= 2)
                player.unitK0.valE |= 0x8000;
            // With tableH non-negative, startA is the table weight minus 2; values 20..24 pick
            // statB0, and statP = startA - 19 falls in 1..5, which indexes shortRows[statP - 1].
            // Other weights would leave statB0 unchanged and may index outside shortRows.
            if (player.tableH >= 0) {
                if ((player.unitK0.valG & 16) != 0)
                    updateUnitState(player.unitK0, 2);
                int startA = GameData.weights[GameData.offsets[player.countL1][7]][0];
                player.unitK0.valG |= 16;
                startA -= 2;
                player.unitK0.waypointC0.frame = startA + 23;
                player.unitK0.flagN = 2;
                player.unitK0.statO = startA;
                if (startA == 20) player.unitK0.statB0 = 2;
                else if (startA == 21) player.unitK0.statB0 = 3;
                else if (startA == 22) player.unitK0.statB0 = 2;
                else if (startA == 23) player.unitK0.statB0 = 2;
                else if (startA == 24) player.unitK0.statB0 = 3;
                player.unitK0.statP = startA - 19;
                player.unitK0.flagW += GameData.shortRows[player.unitK0.statP - 1][1];
            }

            // Clears the low bit of depth and replaces it with the low bit of the facing.
            player.unitK0.waypointC0.depth = ((player.unitK0.waypointC0.depth / 2) << 1) + (player.unitK0.flagV & 1);
            animator.animate(player.unitK0.waypointC0, null);
            resetScrollState(player.unitK0.valS, player.unitK0.valT, player.unitK0.flagW, 0);

            // Mode 1 only sets the destination, so the camera steps toward the unit instead of
            // jumping.
            setTarget(player.unitK0, 1);
        }

        // Zone records (type 5) that belong to this stage
        byte[] zoneData = GameData.miscData;
        // Reads from the cached misc.dat at GameData.cursor, so misc.dat must have been loaded by
        // the code above.
        int zoneIdx = GameData.cursor;
        int zoneCount = zoneData[zoneIdx + 2] + 256 & 0xFF;
        int q = 3;
        animationStep = 0;
        for (int i = 0; i < zoneCount; i++) {
            int id = AssetCache.readShort(zoneIdx + q, zoneData); q += 2;
            // Records are assumed grouped, so scanning stops at the first record whose type is not
            // 5; it also stops when cellIndexTable is full.
            if (id != 5) break;
            if (animationStep >= cellIndexTable.length) break;
            if ((zoneData[zoneIdx + q + 0] + 256 & 0xFF) == levelRecord) {
                // Zone bounds are stored in pixels, cell coordinates times the cell size; the
                // fifth byte is kept as is.
                cellIndexTable[animationStep][0] = (zoneData[zoneIdx + q + 1] + 256 & 0xFF) * cellWidth;
                cellIndexTable[animationStep][1] = (zoneData[zoneIdx + q + 2] + 256 & 0xFF) * cellHeight;
                cellIndexTable[animationStep][2] = (zoneData[zoneIdx + q + 3] + 256 & 0xFF) * cellWidth;
                cellIndexTable[animationStep][3] = (zoneData[zoneIdx + q + 4] + 256 & 0xFF) * cellHeight;
                cellIndexTable[animationStep][4] = (zoneData[zoneIdx + q + 5] + 256 & 0xFF);
                animationStep++;
            }
            q += 6;
        }

        clearCellCache();
        clearMenuItems();
        updateAllEntities();

        // Loads image ids 1236..1255 (384 + 980 - 128 up to 384 + 999 - 128).
        for (int i = 980; i <= 999; i++) {
            resources.loadImage(384 + i - 128, false);
        }

        drawBatch.count = 0;
        menuItemB.count = 0;
        batch.count = 0;

        if ((bonus2 & 8) != 0) {
            menuItemB.count = 0;
            // Stage flag bit 8 fills sprites in 240 px steps from -240 up to past the map width
            // plus 960.
            for (int j = -240; j < camera.pixelWidth + 960; j += 240) {
                initStageSprites(j);
            }
        }

    }

    /**
     * Sets the camera target 27 px above the unit. Mode 1 keeps the camera where it is and only
     * sets the destination; other modes move it there at once.
     */
    public final void setTarget(Unit targetUnit, int targetMode) {
        this.targetUnit = targetUnit;
        this.targetMode = targetMode;
        targetLevel = targetUnit.flagW;
        targetIndex = -1;
        int lastX = prevCameraX = cameraX;
        int lastY = prevCameraY = cameraY;
        if (targetMode == 1) {
            destX = targetUnit.valS;
            destY = targetUnit.valT - 27;
        } else {
            cameraX = destX = targetUnit.valS;
            cameraY = destY = targetUnit.valT - 27;
        }
        // Step a quarter cell per move towards the destination
        if (lastX - destX <= 0) {
            stepX = cellWidth >> 2;
        } else {
            stepX = -(cellWidth >> 2);
        }
        if (lastY < destY) {
            stepY = cellHeight >> 2;
        } else {
            stepY = -(cellHeight >> 2);
        }
    }

    public final void configureBatch() {
        // Spawns 15 particles 127 px above the first block position.
        batch.spawn(blockPosC[0][0], blockPosC[0][1] - 127, 15);
        batch.setDelay(2);
        batch.jitter(-10, 110,-10, 10);
        batch.randomizeAngle(0, 40, true);
        batch.setLifetime(8, 10);
        batch.randomizeVelocity();
    }

    /**
     * Rebuilds the button list with three buttons, ids 10..12, centred horizontally at y 114, 181
     * and 248.
     */
    public final void initButtons() {
        redrawPending = false;
        keyState2.clearAll();

        for (int i = 0; i < 3; i++) {
            int id = 10 + i;
            int x = SpriteRenderer.screenWidth / 2;
            int y = 114 + i * 67;
            int bw = 110;
            int bh = 30;
            AssetCache cache = keyState2;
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
                button.id = id;
                button.x = x;
                button.y = y;
                button.width = bw;
                button.height = bh;
                button.state = 0;
                slot++;
                cache.buttonCount = slot;
            }
        }
    }

}
