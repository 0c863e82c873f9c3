package app.render;
import android.graphics.ColorFilter;
import android.opengl.GLSurfaceView;
import app.engine.AssetCache;
import app.engine.ButtonDef;
import app.engine.ImageTexture;
import app.engine.LanguageSelector;
import app.engine.SoundManager;
import app.engine.SpriteRenderer;
import app.engine.TextRenderer;

/**
 * Main game renderer.
 */
public final class GameRenderer implements GLSurfaceView.Renderer {

    public static GameData dataStore;
    public static int frameCounter2;
    public static LanguageSelector languageSelector = new LanguageSelector();
    public static SoundManager soundPlayer2 = new SoundManager();
    public static AssetCache assetCache = new AssetCache();
    public static SpriteRenderer canvas = new SpriteRenderer();
    public static ResourceLoader resources;
    /** Tile map for game levels. */
    public static TileMap camera;
    /** Particle effect system. */
    public static ParticleSystem menuItemB;
    public static int[] counters;
    public static byte[] bitFlags;
    public static TextPanel textPanel;
    public static GameState player;
    public static int PLAYER_IND_Y;
    public static int bgOffset;
    public static int menuCursor;
    public static int menuDepth;
    public int stageNumber;
    public GameHost host;
    /** Text rendering system. */
    public TextRenderer font;
    public TextRenderer labelFont;
    public String messageText;
    public String captionText;
    public int cameraTargetX;
    public int cameraTargetY;
    public boolean surfaceReady = false;
    public boolean soundOn = true;
    public boolean loadingDone = false;
    public boolean withInput = false;
    public boolean gamePaused = false;
    public int speed = 1;
    public boolean keyLocked = false;
    public int columnCount;
    public ColorFilter[] colorFilters;
    public MessageHandler listener;
    public String statusText;
    public boolean menuVisible;
    public boolean needsRedraw;
    public int frameCount;
    public int[] rowOffsets;
    public int[] columnOffsets;
    public int selectedIndex;
    public int pageIndex;
    public int cursorX;
    public int cursorY;
    public int ammo;
    public int itemOffset;
    public int offsetY;
    public int hitCount;
    public int touchState;
    public boolean visible;
    public float fadeAlpha2;
    public float fadeLevel;
    public int[] buttonIds;
    public int buttonState;
    public boolean canRedo;
    public int bonus2;
    public int[] slotValues;
    public int stepCount;
    public UnitData followTarget;
    public int cameraX;
    public int cameraY;
    public int cameraMode;
    public int cameraTimer;
    public UnitData[] units;
    public int dialogTimer;
    public int comboCount2;
    public int delay;
    public int playerObject;
    public int enemyHealth;
    public int bonus;
    public int[] scriptStack;
    public GameState[] buckets;
    public boolean gameOver;
    public boolean animating;
    public String mapName;
    public int[] scoreTable;
    public int[] bonusTable;
    public int overlayTimer;
    public int selectedRow;
    public int spriteCount;
    public int stageWidth;
    public int eventCode;
    public int[] eventArgs;
    public int dialogCode;
    public int fxIndex;
    public int fxMode;
    public int chestCount;
    public boolean copyFilter;
    public float zoomScale;
    public int marqueeWidth;
    public int marqueeOffset;
    public int marqueeDelay;
    public boolean allowAll;
    public int bossTimer;
    public int bossState;
    public int[] cursorRows;
    public int[] cellValues;
    public int[] dropSpeeds;
    public int selectedOption;
    public int lineScore;

    public final boolean isCameraMoving() {
        if (followTarget == null) {
            int timer = this.cameraTimer;
            if (timer != -1) {
                return timer > 0;
            }
        }
        return cameraX != cameraTargetX || cameraY != cameraTargetY;
    }

    /* Draws the caption line and lays out the message text panel below it */
    public final void drawCaption(int x, int y, int width) {
        int screenWidth = SpriteRenderer.screenWidth;
        // scroll the marquee when it is wider than the screen, restarting once it has passed
        if (this.marqueeWidth > screenWidth && --marqueeDelay <= 0 && (marqueeOffset -= 2) < -this.marqueeWidth) {
            marqueeOffset = 12;
            marqueeDelay = 15;
        }
        int columns = screenWidth / columnCount;
        int textY = y + 6;
        int[] captionColors = textColors(captionText);
        int[] messageColors = textColors(this.messageText);
        int shift;
        // Any language other than index 0 raises the caption and the panel text by 4 px.
        if (LanguageSelector.languageIndex != 0) {
            shift = -4;
        } else {
            shift = 0;
        }
        // With a message present, the caption is indented 14 px so it lines up with the panel at x
        // + 14.
        if (this.messageText.length() > 0) {
            this.labelFont.drawString(formatText(captionText), x + 14, shift + textY, captionColors[0], captionColors[1]);
        } else {
            this.labelFont.drawString(formatText(captionText), x, shift + textY, captionColors[0], captionColors[1]);
        }
        // The panel is laid out with labelFont, and font is restored at the end. Any path added
        // between these two lines must also restore TextPanel.font.
        TextPanel.font = this.labelFont;
        TextPanel panel = textPanel;
        String text = formatText(this.messageText);
        int panelX = x + 14;
        int panelHeight = this.font.fontSize * 6;
        int color = messageColors[0];
        if (text != null) {
            panel.text = text;
            panel.textColor = color;
            panel.scrollPos = 0;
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
            panel.x = panelX;
            panel.y = textY;
            panel.columns = cols;
            panel.firstLine = 0;
            panel.lineHeight = 15;
            panel.visibleColumns = cols;
            panel.width = (short) width;
            panel.height = (short) panelHeight;
            // Line spacing follows the label font that was set above, not this.font.
            panel.lineSpacing = TextPanel.font.fontSize + 1;
            panel.flags = 133888;
            panel.refresh();
        }
        TextPanel.font = this.font;
    }

    /*
     * Starts play: a new game when newGame is true, otherwise continues from save slot 0.
     */
    public final void enterGame(boolean newGame) {
        // Resources are released before any state is copied, and gamePaused stays true for the
        // whole setup.
        this.checkNetwork();
        this.releaseResources(false);
        gamePaused = true;
        copyFilter = newGame;
        player.countN0 = 0;
        if (!newGame) {
            // loadSave must run first, because the copies below read buckets[0] as filled by it.
            this.loadSave();
            GameState saved = buckets[0];
            GameState state = player;
            // unitK0 is cleared here and read back only after runScript(0). The hero stats are
            // therefore copied onto whatever unit player.unitK0 holds at that point.
            state.unitK0 = null;
            state.countP = saved.countP;
            state.countO = saved.countO;
            state.flagF = saved.flagF;
            state.flagG = saved.flagG;
            state.flagH = saved.flagH;
            state.flagJ = saved.flagJ;
            state.countK = saved.countK;
            state.countL = saved.countL;
            state.shortM = saved.shortM;
            state.shortN = saved.shortN;
            state.flagO = saved.flagO;
            state.shortP = saved.shortP;
            state.shortQ = saved.shortQ;
            state.flagR = saved.flagR;
            state.flagT = saved.flagT;
            state.countU = saved.countU;
            state.countV = saved.countV;
            state.countQ = saved.countQ;
            state.countS = saved.countS;
            state.countW = saved.countW;
            state.countY = saved.countY;
            state.countZ = saved.countZ;
            state.countA1 = saved.countA1;
            state.countB1 = saved.countB1;
            state.countC = saved.countC;
            state.countD1 = saved.countD1;
            state.shortE0 = saved.shortE0;
            state.flagF0 = saved.flagF0;
            state.shortG0 = saved.shortG0;
            state.flagH0 = saved.flagH0;
            state.shortI0 = saved.shortI0;
            state.flagJ0 = saved.flagJ0;
            state.shortK0 = saved.shortK0;
            // These bounds (99 by 4, and 8 for the paired tables) must match the loops in loadSave
            // that fill buckets[0].
            for (int i = 0; i < 99; i++) {
                for (int j = 0; j < 4; j++) {
                    player.tableA[i][j] = saved.tableA[i][j];
                }
            }
            state.flagB = saved.flagB;
            state.tableE1 = saved.tableE1;
            state.tableI = saved.tableI;
            for (int i = 0; i < 8; i++) {
                player.tableF[i] = saved.tableF[i];
                player.tableJ[i] = saved.tableJ[i];
            }
            for (int i = 0; i < 8; i++) {
                player.tableG[i] = saved.tableG[i];
                player.tableK[i] = saved.tableK[i];
            }
            state.flagC = saved.flagC;
            state.flagD = saved.flagD;
            state.tableH = saved.tableH;
            state.countL1 = saved.countL1;
            state.countB = saved.countB;
            for (int i = 0; i < player.tableD.length; i++) {
                player.tableD[i] = saved.tableD[i];
            }
            for (int i = 0; i < bitFlags.length; i++) {
                bitFlags[i] = saved.tableE[i];
            }
            // Units are cleared before the script runs, so the script starts from an empty unit
            // list.
            this.clearActiveUnits();
            this.runScript(0);
            UnitData hero = player.unitK0;
            hero.statC = player.countL;
            hero.statB = player.countK;
            hero.statD = player.shortM;
            hero.statE = player.shortN;
            hero.flagW = player.flagO;
            hero.valG = player.countD1;
            hero.statF = player.shortP;
            hero.statG = player.shortQ;
            hero.valL = player.flagR;
            hero.valM = player.shortS;
            hero.valN = player.flagT;
            hero.valO = player.countU;
            hero.valP = player.countV;
            hero.valF = player.countW;
            // Bit 4 (value 16) of the restored valG selects updateUnitState(hero, 2).
            if ((hero.valG & 1 << 4) != 0)
                this.updateUnitState(hero, 2);
        }
        if (newGame) {
            this.resetState2();
            gameOver = true;
            // A new game starts with its reset state written to slot 0.
            this.saveSlot(0);
        }
        // 0x0DFFFFFE clears bit 0, bit 25 and bits 28 to 31 of valF. All other bits are kept. This
        // applies to both new and continued games.
        player.unitK0.valF &= 0xdfffffe;
        // clear all variables before start
        copyFilter = false;
        dialogCode = 0;
        fxIndex = 0;
        fxMode = 0;
        chestCount = 0;
        this.withInput = false;
        this.layoutBottomButtons();
        // The events fire in the order 301, 302, 208, after the bottom buttons are laid out.
        triggerEvent(301);
        triggerEvent(302);
        triggerEvent(208);
    }

    /*
     * Each bit of bonus2 selects one particle effect; only the first set bit
     * (checked in the order 1, 2, 8, 4) is drawn.
     */
    public final void drawSprites() {
        // New particles are spawned only on even frames. The system is still updated and drawn
        // every frame.
        if ((bonus2 & 1) != 0) {
            if ((frameCounter2 & 1) == 0) {
                menuItemB.spawn(0, -30, 8);
                menuItemB.setDelay(2);
                menuItemB.jitter(-100, SpriteRenderer.screenWidth, -10, 10);
                menuItemB.randomizeAngle(160, 160, false);
                menuItemB.setLifetime(3, 10);
                menuItemB.setSpeed(50, 55);
            }

            menuItemB.update();
            for (int idx = 0; idx < menuItemB.count; idx++) {
                ParticleSystem.Particle p = menuItemB.particles[idx];
                if (p.delay <= 0) {
                    ImageTexture flame;
                    // In its last three frames a particle steps through images. lifeLeft 2 gives
                    // 2081, 1 gives 2082 and 0 gives 2083. Before that it uses 2080.
                    if (p.lifeLeft < 3) {
                        flame = ResourceLoader.loadImage(2 - p.lifeLeft + 2081, true);
                    } else {
                        flame = ResourceLoader.loadImage(2080, true);
                    }
                    canvas.drawImage(flame, p.posX, p.posY);
                }
            }
            return;
        }
        if ((bonus2 & 2) != 0) {
            if ((frameCounter2 & 1) == 0) {
                menuItemB.spawn(0, -30, 8);
                menuItemB.setDelay(2);
                menuItemB.jitter(0, SpriteRenderer.screenWidth + 240, -10, 10);
                menuItemB.randomizeAngle(224, 226, false);
                menuItemB.setLifetime(15, 25);
                menuItemB.setSpeed(50, 55);
            }
            int idx;
            menuItemB.update();
            for (idx = 0; idx < menuItemB.count; idx++) {
                ParticleSystem.Particle p = menuItemB.particles[idx];
                if (p.delay <= 0) {
                    ImageTexture flame;
                    // In the last 10 frames the particle's motion is zeroed so it stays in place
                    // while image 2132 is shown.
                    if (p.lifeLeft < 10) {
                        p.velocityX = 0;
                        p.accelX = 0;
                        p.velocityY = 0;
                        flame = ResourceLoader.loadImage(2132, true);
                    } else {
                        flame = ResourceLoader.loadImage(2131, true);
                    }
                    canvas.drawImage(flame, p.posX + 209, p.posY - 218);
                }
            }
            return;
        }
        if ((bonus2 & 8) != 0) {
            int remain = camera.pixelWidth + 480;
            // Spawning happens when frameCounter2 is a multiple of half the screen width. A width
            // of 480 gives every 240 frames. A width below 2 makes this a division by zero.
            if (frameCounter2 % (SpriteRenderer.screenWidth / 2) == 0)
                initStageSprites(remain);

            menuItemB.update();

            // Draw particles as ImageTextures with 2x scaling
            int camOffX = -camera.scrollX;
            int camOffY = -camera.scrollY;
            for (int idx = 0; idx < menuItemB.count; idx++) {
                ParticleSystem.Particle p = menuItemB.particles[idx];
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
                        ImageTexture rock = ResourceLoader.loadImage(p.spinSpeed, true);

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
        if ((bonus2 & 4) != 0) {
            int spCount;
            int idx;
            if ((frameCounter2 & 1) == 0) {
                menuItemB.spawn(0, -30, 8);
                menuItemB.setDelay(2);
                menuItemB.jitter(-200, SpriteRenderer.screenWidth + 100, -10, 10);
                menuItemB.randomizeAngle(224, 226, false);
                menuItemB.setLifetime(15, 25);
                menuItemB.setSpeed(50, 55);
            }
            menuItemB.update();
            for (idx = 0; idx < menuItemB.count; idx++) {
                ParticleSystem.Particle p = menuItemB.particles[idx];
                if (p.delay <= 0) {
                    ImageTexture flame;
                    // Below 13 frames the particle is frozen and drawn 115 px lower. The image
                    // cycles through 2140 to 2145 by countY0 % 6. A negative countY0 would give a
                    // negative remainder and a lower image number.
                    if (p.lifeLeft < 13) {
                        p.velocityX = 0;
                        p.accelX = 0;
                        p.velocityY = 0;
                        spCount = player.countY0;
                        flame = ResourceLoader.loadImage(
                                2140 + (spCount % 6),
                                true);
                        canvas.drawImage(flame, p.posX + 209, p.posY + 115 - 218);
                    } else if (p.lifeLeft == 13) {
                        p.velocityX = 0;
                        p.accelX = 0;
                        p.velocityY = 0;
                        flame = ResourceLoader.loadImage(2139, true);
                        canvas.drawImage(flame, p.posX + 209, p.posY + 115 - 218);
                    } else {
                        // Before frame 13 the image cycles through 2133 to 2138 by the same
                        // counter.
                        spCount = player.countY0;
                        flame = ResourceLoader.loadImage(
                                2133 + (spCount % 6),
                                true);
                        canvas.drawImage(flame, p.posX + 209, p.posY - 218);
                    }
                }
            }
        }

    }

    /* Sets up the board state and the menu button layout */
    public final void startGame(boolean firstStart) {
        this.releaseResources(false);

        soundOn = false;

        bossState = 0;
        allowAll = firstStart;
        bossTimer = 0;

        menuCursor = 0;
        bgOffset = 5;
        for (int i2 = 0; i2 < 4; i2++) {
            cursorRows[i2] = 0;
            dropSpeeds[i2] = 0;
        }
        // dropSpeeds[0] is 4 on both paths. Only a first start sets bossTimer to 10.
        if (firstStart) {
            dropSpeeds[0] = 4;
            bossTimer = 10;
        } else
            dropSpeeds[0] = 4;

        // One ButtonDef is reused for every button, so each field is reassigned before every
        // addButton.
        ButtonDef buttonData = new ButtonDef();
        canRedo = false;
        assetCache.clearAll();
        buttonData.clear();

        // Six buttons, ids 7 to 12, form a column at x 35 with a 51 px pitch: y is 32, 83, 134,
        // 185, 236 and 287.
        for (int elseIf = 0; elseIf < 6; elseIf++) {
            buttonData.flags = -2146435072;
            buttonData.buttonId = elseIf + 7;
            buttonData.x = 35;
            buttonData.y = elseIf * 51 + 32;
            buttonData.width = 32;
            buttonData.height = 24;
            assetCache.addButton(buttonData);
        }
        {
            for (int i = 0; i < 8; i++) {
                buttonData.flags = -2146435072;
                buttonData.buttonId = 29 + i;
                // Eight buttons, ids 29 to 36, form a 4-by-2 grid. x is 271, 321, 371 and 421. y
                // is 91 for the first row and 142 for the second.
                buttonData.x = (i % 4) * 50 + 271;
                buttonData.y = (i / 4) * 51 + 91;
                buttonData.width = 24;
                buttonData.height = 24;
                assetCache.addButton(buttonData);
            }
        }
        buttonData.flags = -2146435072;
        buttonData.buttonId = 52;
        buttonData.x = 453;
        buttonData.y = 33;
        buttonData.width = 30;
        buttonData.height = 18;
        assetCache.addButton(buttonData);
        buttonData.flags = -2146435072;
        buttonData.buttonId = 53;
        buttonData.x = 453;
        buttonData.y = 194;
        buttonData.width = 30;
        buttonData.height = 18;
        assetCache.addButton(buttonData);

        // This overrides the zero written to cursorRows[0] in the loop above.
        cursorRows[0] = -1;
        bossState = -1;
        lineScore = 72;
        cursorRows[1] = 0;
        cellValues[1] = 0;
        canRedo = false;
    }

    /*
     * Reads save slot 0 into buckets[0]. Returns the value stored at the start
     * of the save, or 0 if the save cannot be read.
     */
    public final int loadSave() {
        // With no bucket array nothing is read and the result is 0, the same as an unreadable
        // save.
        if (buckets.length <= 0)
            return 0;
        try {
            if (buckets[0] == null) {
                buckets[0] = new GameState();
            }
            GameState slot = buckets[0];
            // The save is read as a fixed 4096-byte image. Field offsets come only from the order
            // of the reads below.
            byte[] bData = new byte[4096];
            String su = "save_75sp_0";
            if (!AssetCache.ensureFile(su))
                return 0;
            AssetCache.readFile(4096, bData);
            int cur = 0;
            // Every readInt24 field takes 4 bytes in the image. The header sits at offset 0,
            // countP at 4, and the single-byte fields start at 8.
            int header = AssetCache.readInt24(cur, bData);
            cur += 4;
            slot.countP = AssetCache.readInt24(cur, bData);
            cur += 4;
            slot.countO = bData[cur++];
            slot.flagF = bData[cur++];
            slot.flagG = bData[cur++];
            slot.flagH = bData[cur++];
            slot.flagI = bData[cur++];
            slot.flagJ = bData[cur++];
            slot.countZ = AssetCache.readInt24(cur, bData);
            cur += 4;
            slot.countA1 = AssetCache.readInt24(cur, bData);
            cur += 4;
            slot.countQ = AssetCache.readInt24(cur, bData);
            cur += 4;
            slot.countB1 = AssetCache.readInt24(cur, bData);
            cur += 4;
            // countC1 is not stored in the save and is always zeroed on load.
            slot.countC1 = 0;
            slot.shortE0 = AssetCache.readShort(cur, bData);
            cur += 2;
            slot.flagF0 = bData[cur++];
            slot.shortG0 = AssetCache.readShort(cur, bData);
            cur += 2;
            slot.flagH0 = bData[cur++];
            slot.shortI0 = AssetCache.readShort(cur, bData);
            cur += 2;
            slot.flagJ0 = bData[cur++];
            slot.shortK0 = AssetCache.readShort(cur, bData);
            cur += 2;
            slot.countK = AssetCache.readShort(cur, bData);
            cur += 2;
            slot.countL = AssetCache.readShort(cur, bData);
            cur += 2;
            slot.shortM = AssetCache.readShort(cur, bData);
            cur += 2;
            slot.shortN = AssetCache.readShort(cur, bData);
            cur += 2;
            slot.flagO = bData[cur++];
            slot.countD1 = AssetCache.readInt24(cur, bData);
            cur += 4;
            slot.shortP = AssetCache.readShort(cur, bData);
            cur += 2;
            slot.shortQ = AssetCache.readShort(cur, bData);
            cur += 2;
            slot.flagR = bData[cur++];
            slot.flagT = bData[cur++];
            slot.countU = AssetCache.readInt24(cur, bData);
            cur += 4;
            int j;
            for (int i = 0; i < 99; i++) {
                for (j = 0; j < 4; j++) {
                    slot.tableA[i][j] = AssetCache.readInt24(cur, bData);
                    cur += 4;
                }
            }
            slot.flagB = bData[cur++];
            slot.tableE1 = AssetCache.readInt24(cur, bData);
            cur += 4;
            slot.tableI = AssetCache.readInt24(cur, bData);
            cur += 4;
            int loopCount = 10;
            for (j = 0; j < loopCount; j++) {
                // entries 8 and 9 are stored but not used
                if (j >= 8) {
                    cur += 4;
                    cur += 4;
                    continue;
                }
                slot.tableF[j] = AssetCache.readInt24(cur, bData);
                cur += 4;
                slot.tableJ[j] = AssetCache.readInt24(cur, bData);
                cur += 4;
            }
            loopCount = 8;
            for (j = 0; j < loopCount; j++) {
                slot.tableG[j] = AssetCache.readInt24(cur, bData);
                cur += 4;
                slot.tableK[j] = AssetCache.readInt24(cur, bData);
                cur += 4;
            }
            slot.tableH = AssetCache.readInt24(cur, bData);
            cur += 4;
            slot.countL1 = AssetCache.readInt24(cur, bData);
            cur += 4;
            // The byte count is taken from player's table length, so slot and player tables are
            // expected to have the same length.
            for (int i = 0; i < player.tableD.length; i++) {
                slot.tableD[i] = bData[cur++];
            }
            for (int i = 0; i < player.tableL0.length; i++) {
                slot.tableL0[i] = AssetCache.readInt24(cur, bData);
                cur += 4;
            }
            slot.flagM0 = bData[cur++];
            slot.countN0 = AssetCache.readInt24(cur, bData);
            cur += 4;
            slot.countO0 = AssetCache.readInt24(cur, bData);
            cur += 4;
            // This loop also stops at the end of the 4096-byte buffer. The reads after it still
            // advance cur past that point.
            for (int i = 0; i < bitFlags.length && cur < 4096; i++) {
                slot.tableE[i] = bData[cur++];
            }
            slot.countY = AssetCache.readInt24(cur, bData);
            cur += 4;
            slot.flagC = bData[cur++];
            slot.flagD = bData[cur++];
            slot.countB = AssetCache.readInt24(cur, bData);
            cur += 4;
            slot.countS = AssetCache.readInt24(cur, bData);
            cur += 4;
            slot.countC = AssetCache.readInt24(cur, bData);
            cur += 4;
            // Only a byte equal to 1 counts as true. Any other value reads as false.
            slot.enabledX = bData[cur++] == 1;
            slot.countV = AssetCache.readInt24(cur, bData);
            cur += 4;
            slot.countW = AssetCache.readInt24(cur, bData);
            cur += 4;
            return header;
        } catch (Exception e) {
            return 0;
        }
    }

    public final void showScreen(int menu) {
        this.canRedo = false;
        ButtonDef btDf = new ButtonDef();
        assetCache.clearAll();
        btDf.clear();
        // Setting button info
        btDf.flags = -2146435072;
        btDf.buttonId = 8;
        btDf.x = 90;
        btDf.y = SpriteRenderer.screenHeight - 37;
        btDf.width = 90;
        btDf.height = 50;
        assetCache.addButton(btDf);
        btDf.flags = -2146435072;
        btDf.buttonId = 10;
        btDf.x = SpriteRenderer.screenWidth - 90;
        btDf.y = SpriteRenderer.screenHeight - 37;
        btDf.width = 90;
        btDf.height = 50;
        assetCache.addButton(btDf);
        // Menu 1 keeps the current page state and only moves the selection to 40. Every other menu
        // releases resources, resets paging and fade to fully visible, and posts message 10.
        if (menu == 1) {
            this.selectedIndex = 40;
        } else {
            this.releaseResources(false);
            this.selectedIndex = 0;
            this.pageIndex = 0;
            // cursorX starts at the button count, one past the last index.
            this.cursorX = this.buttonIds.length;
            this.buttonState = 0;
            this.fadeLevel = 1.0F;
            this.fadeAlpha2 = 1.0F;
            this.hitCount = 0;
            this.offsetY = 0;
            this.ammo = 0;
            this.soundOn = false;
            this.listener.sendEmptyMessage(10);
        }
    }

    /*
     * Returns 1 if the unit can move by (charH, charV), 0 if a map cell blocks it.
     */
    public final int isPassable(UnitData obj, int charH, int charV) {
        // valG bit 0x200 makes every move passable without checking the map.
        if ((obj.valG & 0x200) != 0)
            return 1;
        // With valF bit 28 set, only the horizontal move is tested, against row valY0. charV is
        // ignored.
        if ((obj.valF & 0x10000000) != 0) {
            // Any map cell value above 0 blocks. Zero and negative values are passable.
            if (lookupMapCell(obj.valS + charH, obj.valY0) > 0)
                return 0;
        } else if (lookupMapCell(obj.valS + charH, obj.valT + charV) > 0) {
            return 0;
        }
        return 1;
    }

    public final void resetTimers() {
        this.bonus = 0;
        this.selectedOption = 0;
        this.buildSpriteTable();
        this.zoomScale = 1.0F;
    }

    public final void initMenu() {
        this.delay = 10;
        this.playerObject = 0;
        counters[1] = 0;
        counters[0] = 0;
        soundPlayer2.startMusic(6, true, false);
        this.font.lineCount = 3;
        this.font.maxLines = PLAYER_IND_Y;
        // comboCount2 is set to 20 px short of the screen width.
        this.comboCount2 = SpriteRenderer.screenWidth - 20;
        this.enemyHealth = GameData.countSegments(GameData.title);
        int fontSize = this.font.fontSize;
        this.initOverlay();
    }
}
