package app.render;

import android.graphics.ColorFilter;
import android.media.MediaPlayer;
import android.opengl.GLSurfaceView;
import app.engine.AssetCache;
import app.engine.ButtonDef;
import app.engine.ImageTexture;
import app.engine.LanguageSelector;
import app.engine.SoundManager;
import app.engine.SpriteRenderer;
import app.engine.TextRenderer;

public final class GameRenderer implements GLSurfaceView.Renderer
{
    public static int frameCounter;

    public static LanguageSelector languageSelector = new LanguageSelector();
    public static SoundManager soundPlayer2 = new SoundManager();
    public static AssetCache inputHandler = new AssetCache();
    public static SpriteRenderer renderer = new SpriteRenderer();

    public static ResourceManager resources;
    public static int[] counters;
    public static Gfx soundPlayer;
    public static PlayerState player;
    public static int frameCounter2;

    public int alignMode;
    public int[][] levelTable;
    public Screen scene;
    public TextRenderer font;
    public TextRenderer hudText;
    public String text;
    public int[] cellLevels;
    public int[] cellFlags;
    public boolean dirty = false;
    public boolean soundOn = true;
    public boolean dirty2 = false;
    public boolean locked = false;
    public boolean dirty3 = false;
    public int speed = 1;
    public boolean dirty4 = false;
    public final int maxSprites;
    public ColorFilter[] colorFilters;
    public String dialogTitle;
    public String dialogMessage;
    public boolean dialogOpen;
    public int screen;
    public int pendingScreen;
    public int tick;
    public float[] matrix;
    public final int[] targetY;
    public final int[] currentY;
    public int state;
    public boolean paused;
    public final int[] colorBuffer;
    public GameAction action;
    public boolean alarmTriggered;
    public int comboCount;
    public int messageId;
    public int attackCooldown;
    public final int capacity;
    public int alpha;
    public int anim;
    public final int[] flashBuffer;
    public float zoomScale;
    public int xpGain;
    public int xpThreshold;
    public float xpOffset;
    public int damageFlash;
    public int lastHitFlash;
    public boolean visible;
    public int regenCounter;
    public int xpBarWidth;
    public int itemOffset;
    public boolean allowAll;
    public int bossTimer;
    public int bossState;
    public int[] cursorRows;
    public int[] cellValues;
    public int[] dropSpeeds;
    public int selectedOption;
    public int columns;

    public final void drawScreen()
    {
        int alpha = this.alpha;

        if (alpha >= 10 && alpha <= 20)
        {
            if (alpha == 10)
            {
                ImageTexture logo = resources.loadImage(195, true);
                renderer.drawImage(logo, (SpriteRenderer.screenWidth - logo.getWidth() >> 1) + 10, (SpriteRenderer.screenHeight - logo.getHeight() >> 1) + 2);
            }
            else
            {
                ImageTexture logo = resources.loadImage(195, true);
                renderer.drawImage(logo, (SpriteRenderer.screenWidth - logo.getWidth() >> 1) + 10, SpriteRenderer.screenHeight - logo.getHeight() >> 1);
            }
        }
        alpha = this.alpha;

        if (alpha >= 30 && alpha < 40) {
            drawBackground();
            drawInfoPanel(16, false);
            ImageTexture title = resources.loadImage(382, true);
            renderer.drawImage(title, 79, 12);
            resources.drawSpriteFlipped(2, 107, 236, 24, 0);

            if (counters[0] >= 1) {
                resources.drawSpriteFlipped(2, 30, 153, 54, 0);
                drawNumberAligned(415, 68, player.firstStat, 9, 2);
            }

            if (counters[0] >= 2) {
                resources.drawSpriteFlipped(2, 31, 153, 85, 0);
                drawNumberAligned(415, 99, player.secondStat, 9, 2);
            }

            if (counters[0] >= 3) {
                resources.drawSpriteFlipped(2, 32, 153, 116, 0);
                drawNumberAligned(415, 130, counters[5], 9, 2);
            }

            if (counters[0] >= 4) {
                resources.drawSpriteFlipped(2, 33, 153, 147, 0);
                drawNumberAligned(415, 161, counters[6], 9, 2);
            }

            if (counters[0] >= 5) {
                resources.drawSpriteFlipped(2, 34, 153, 178, 0);
                drawNumberAligned(415, 192, counters[7], 9, 2);
            }

            if (counters[0] >= 6) {
                resources.drawSpriteFlipped(2, 35, 153, 209, 0);
                drawNumberAligned(415, 223, counters[8], 9, 2);
            }

            if (counters[0] >= 7) {
                resources.drawSpriteFlipped(2, 36, 169, 255, 0);
                ImageTexture rank = resources.loadImage(counters[2] + 178, true);
                renderer.drawImage(rank, 290, 245);
                ImageTexture button = resources.loadImage(61, true);
                float buttonScale;

                // the button grows while it is pressed
                if (inputHandler.isActive(10))
                {
                    buttonScale = 1.2F;
                }
                else
                {
                    buttonScale = 1.0F;
                }
                renderer.drawImageRotated(button, 420, SpriteRenderer.screenHeight - 66, buttonScale, buttonScale);
            }

            if (this.alpha == 32)
            {
                soundPlayer.renderText();
            }
        }

        alpha = this.alpha;

        if (alpha >= 40 && alpha < 50) {
            drawBackground();

            int blink = frameCounter % 4;
            resources.drawSpriteFlipped(2, 85, 11, 11, 0);
            drawInfoPanel(68, true);
            ImageTexture header = resources.loadImage(372, true);
            renderer.drawImage(header, 217, 11);
            drawBar2(224, 36, 18);

            int tab = this.bossState;
            if (tab == 0)
            {
                resources.drawSpriteFlipped(2, 25, 291, 13, 0);
            }
            else if (tab == 1)
            {
                resources.drawSpriteFlipped(2, 26, 291, 13, 0);
            }
            else if (tab == 2)
            {
                resources.drawSpriteFlipped(2, 27, 291, 13, 0);
            }
            else if (tab == 3)
            {
                ImageTexture tabImage = resources.loadImage(168, true);
                renderer.drawImage(tabImage, 291, 13);
            }

            int itemCount = dropSpeeds[1];
            if (itemCount > 0)
            {
                // eight items per page
                int pageCount = itemCount / 8;

                if (itemCount % 8 > 0)
                {
                    ++pageCount;
                }

                drawNumberAligned(417, 21, cellValues[1] + 1, 1, 2);
                drawNumber(419, 19, 13, 9, 4);
                drawNumberAligned(444, 21, pageCount, 1, 2);
            }
            drawTextBanner(90, 2, GameData.hints[6]);
            int selectedIndex = this.cursorRows[1];
            int shown = dropSpeeds[1];

            if (shown > columns)
            {
                shown = columns;
            }

            for (int slot = 0; slot < shown; slot++)
            {
                int index = cellValues[1] * columns + slot;
                int itemId = cellLevels[index];

                if (itemId > 0)
                {
                    int x = slot % 4 * 51 + 256;
                    int y = slot / 4 * 45 + 77;

                    if (cursorRows[1] == index)
                    {
                        Draw.applyOffsets(y, -7, resources, 3, blink + 40, x - 7, 0);
                    }
                    int[] item = GameData.items[itemId];
                    resources.drawSpriteFlipped(item[3], item[4], x, y, 0);
                }
            }
            ImageTexture footer = resources.loadImage(373, true);
            renderer.drawImage(footer, 217, 214);

            if (dropSpeeds[1] > 0)
            {
                int itemId = cellLevels[cursorRows[1]];
                int[] item = GameData.items[itemId];
                resources.drawSpriteFlipped(item[8], item[9], 234, 193, 0);
                if (languageSelector.languageId == 0)
                {
                    drawHud(217, 218, 214);
                }
                else
                {
                    drawHud(217, 226, 214);
                }
            }

            if (dropSpeeds[1] >= 8)
            {
                int bob = (frameCounter & 2) >> 1;
                ImageTexture downArrow = resources.loadImage(362, true);

                if (cellValues[1] < (dropSpeeds[1] - 1) / columns)
                {
                    if (inputHandler.isActive(53))
                    {
                        renderer.drawImageRotated(downArrow, 443, bob + 185, 1.2F, 1.2F);
                    }
                    else
                    {
                        renderer.drawImage(downArrow, 443, bob + 185);
                    }
                }
                ImageTexture upArrow = resources.loadImage(360, true);

                if (cellValues[1] > 0)
                {
                    if (inputHandler.isActive(52))
                    {
                        renderer.drawImageRotated(upArrow, 443, (bob + 1 & 1) + 24, 1.2F, 1.2F);
                    }
                    else
                    {
                        renderer.drawImage(upArrow, 443, (bob + 1 & 1) + 24);
                    }
                }
            }

            if (this.alpha == 42)
            {
                int boxX = (SpriteRenderer.screenWidth - 216) / 2;
                int boxY = (SpriteRenderer.screenHeight - 162) / 2;
                Gfx.drawBoxTiles(boxX, boxY, 12, 9, 0, 16);

                // the option that is not selected is drawn greyed out
                if (this.selectedOption == 1)
                {
                    renderer.setColor(255, 150, 150, 150);
                }
                boxX += 77;
                Draw.applyOffsets(boxY, 27, resources, 2, 21, boxX, 0);
                renderer.drawFlags = 0;

                if (this.selectedOption == 0)
                {
                    renderer.setColor(255, 150, 150, 150);
                }
                Draw.applyOffsets(boxY, 90, resources, 2, 22, boxX, 0);
                renderer.drawFlags = 0;
            }
            else if (this.alpha == 43)
            {
                drawChoiceDialog(153);
            }
            else if (this.alpha == 45)
            {
                Gfx.drawBoxTiles((SpriteRenderer.screenWidth - 342) / 2, (SpriteRenderer.screenHeight - 126) / 2, 19, 7, 0, 16);
                ImageTexture message = resources.loadImage(176, true);
                renderer.drawImage(message, (SpriteRenderer.screenWidth - message.getWidth()) / 2, (SpriteRenderer.screenHeight - 21) / 2);
            }
        }

    }

    public final void drawInventory()
    {
        if (player.unit == null) {
            return;
        }
        if (this.bossTimer < 10) {
            return;
        }
        int boxX = (SpriteRenderer.screenWidth - 252) / 2;
        int boxY = (SpriteRenderer.screenHeight - 200) / 2;
        drawBackground();
        int blink = frameCounter % 4;

        for (int tab = 0; tab < 6; tab++) {
            if (allowAll || tab != 3 && tab != 4) {
                if (this.bossState == tab - 1) {
                    resources.drawSpriteFlipped(2, tab * 5 + 61 + blink, 11, tab * 52 + 9, 0);
                } else {
                    resources.drawSpriteFlipped(2, tab * 5 + 60, 11, tab * 52 + 9, 0);
                }
            }
        }

        drawInfoPanel(68, true);

        if (this.bossState < 0) {
            ImageTexture header = resources.loadImage(374, true);
            renderer.drawImage(header, 217, 5);
            drawBar2(224, 30, 18);
            resources.drawSpriteFlipped(2, 100, 291, 7, 0);
            if (player.mainSlot >= 0) {
                int[] item = GameData.items[player.mainItem];
                resources.drawSpriteFlipped(item[3], item[4], 276, 35, 0);
            } else {
                ImageTexture empty = resources.loadImage(380, true);
                renderer.drawImage(empty, 276, 35);
            }

            int subItem = player.subItem;
            if (subItem >= 0) {
                int[] item = GameData.items[subItem];
                resources.drawSpriteFlipped(item[3], item[4], 385, 35, 0);
            } else {
                ImageTexture empty = resources.loadImage(380, true);
                renderer.drawImage(empty, 385, 35);
            }

            for (int slot = 0; slot < 8; slot++) {
                int x = slot % 4 * 51 + 257;
                int y = slot / 4 * 45 + 82;
                int itemId = player.upperItems[slot];
                if (player.upperSlots[slot] >= 0) {
                    int[] item = GameData.items[itemId];
                    resources.drawSpriteFlipped(item[3], item[4], x, y, 0);
                } else if (slot >= player.upperUnlocked) {
                    ImageTexture lockedSlot = resources.loadImage(378, true);
                    renderer.drawImage(lockedSlot, x, y);
                } else {
                    ImageTexture emptySlot = resources.loadImage(380, true);
                    renderer.drawImage(emptySlot, x, y);
                }
            }

            ImageTexture lowerHeader = resources.loadImage(375, true);
            renderer.drawImage(lowerHeader, 217, 181);
            drawBar2(224, 206, 18);
            resources.drawSpriteFlipped(2, 103, 291, 183, 0);

            for (int slot = 0; slot < 8; slot++) {
                int x = slot % 4 * 51 + 257;
                int y = slot / 4 * 45 + 221;
                int itemId = player.lowerItems[slot];
                if (player.lowerSlots[slot] >= 0) {
                    int[] item = GameData.items[itemId];
                    resources.drawSpriteFlipped(item[3], item[4], x, y, 0);
                } else if (slot >= player.lowerUnlocked) {
                    ImageTexture lockedSlot = resources.loadImage(379, true);
                    renderer.drawImage(lockedSlot, x, y);
                } else {
                    ImageTexture emptySlot = resources.loadImage(381, true);
                    renderer.drawImage(emptySlot, x, y);
                }
            }
        }

        int tab = this.bossState;
        if (tab >= 0 && tab < 4) {
            ImageTexture header = resources.loadImage(372, true);
            renderer.drawImage(header, 217, 11);
            drawBar2(224, 36, 18);
            int tabSprite = new int[]{102, 101, 103, 104}[this.bossState];
            resources.drawSpriteFlipped(2, tabSprite, 291, 13, 0);
            int itemCount = dropSpeeds[1];
            if (itemCount > 0) {
                // eight items per page
                int pageCount = itemCount / 8;
                if (itemCount % 8 > 0) {
                    ++pageCount;
                }

                drawNumberAligned(417, 21, cellValues[1] + 1, 1, 2);
                drawNumber(419, 19, 13, 9, 4);
                drawNumberAligned(444, 21, pageCount, 1, 2);
            }

            drawTextBanner(90, 2, GameData.hints[5]);
            int selectedIndex = this.cursorRows[1];
            int shown = dropSpeeds[1];
            if (shown > columns) {
                shown = columns;
            }

            for (int slot = 0; slot < shown; slot++) {
                int index = cellValues[1] * columns + slot;
                int itemId = cellLevels[index];
                if (index >= dropSpeeds[1]) {
                    break;
                }

                int x = slot % 4 * 51 + 256;
                int y = slot / 4 * 45 + 77;
                if (this.cursorRows[1] == index) {
                    Draw.applyOffsets(y, -7, resources, 3, blink + 40, x - 7, 0);
                }

                // flag bit 0 greys the item out, bit 1 adds a marker in its corner
                if ((cellFlags[index] & 1) != 0) {
                    renderer.setColor(255, 150, 150, 150);
                    int[] item = GameData.items[itemId];
                    resources.drawSpriteFlipped(item[3], item[4], x, y, 0);
                    renderer.drawFlags = 0;
                } else {
                    int[] item = GameData.items[itemId];
                    resources.drawSpriteFlipped(item[3], item[4], x, y, 0);
                }

                if ((cellFlags[index] & 2) != 0) {
                    ImageTexture marker = resources.loadImage(7, true);
                    renderer.drawImage(marker, x - 8, y - 8);
                }
            }

            ImageTexture footer = resources.loadImage(373, true);
            renderer.drawImage(footer, 217, 214);
            if (dropSpeeds[1] > 0) {
                int itemId = this.cellLevels[this.cursorRows[1]];
                int[] item = GameData.items[itemId];
                resources.drawSpriteFlipped(item[8], item[9], 234, 193, 0);
                if (languageSelector.languageId == 0) {
                    drawHud(217, 218, 214);
                } else {
                    drawHud(217, 226, 214);
                }
            }

            if (dropSpeeds[1] >= 8) {
                int bob = (frameCounter & 2) >> 1;
                ImageTexture downArrow = resources.loadImage(362, true);
                if (this.cellValues[1] < (dropSpeeds[1] - 1) / this.columns) {
                    if (inputHandler.isActive(53)) {
                        renderer.drawImageRotated(downArrow, 443, bob + 185, 1.2F, 1.2F);
                    } else {
                        renderer.drawImage(downArrow, 443, bob + 185);
                    }
                }

                ImageTexture upArrow = resources.loadImage(360, true);
                if (this.cellValues[1] > 0) {
                    if (inputHandler.isActive(52)) {
                        renderer.drawImageRotated(upArrow, 443, (bob + 1 & 1) + 24, 1.2F, 1.2F);
                    } else {
                        renderer.drawImage(upArrow, 443, (bob + 1 & 1) + 24);
                    }
                }
            }
        }
    }

    public final void setState(int newState)
    {
        int oldState = speed;
        speed = newState;

        if (newState == 3) {
            return;
        }

        boolean dirtyFlag = ((oldState != 2 ? 1 : 0) & (newState == 2 ? 1 : 0)) != 0;
        if (dirtyFlag) {
            // music is resumed when leaving state 0
            if (oldState == 0) {
                SoundManager soundMgr = soundPlayer2;
                if (soundMgr.enabled) {
                    soundMgr.muted = false;
                    try { soundMgr.startMusic(soundMgr.currentMusicId, soundMgr.looping, true); } catch (Exception ex) {}
                }
            }
            inputHandler.reset();
            return;
        }

        if (newState == 0) {
            SoundManager soundMgr2 = soundPlayer2;
            if (soundMgr2.enabled) {
                soundMgr2.muted = true;
                MediaPlayer mp = soundMgr2.musicPlayers[0];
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
    public final boolean updateState5()
    {
        int flags = this.attackCooldown | 0x8000;
        int step = this.comboCount;

        if (step == 0) {
            this.comboCount = 5;
        } else if (step == 5) {
            int mode = this.alignMode;
            int top;

            if (mode != 0) {
                if (mode != 1) {
                    if (mode != 2) {
                        top = 0;
                    } else {
                        int half = SpriteRenderer.screenHeight >> 1;
                        top = (half - this.capacity >> 1) + half;
                    }
                } else {
                    top = SpriteRenderer.screenHeight - this.capacity >> 1;
                }
            } else {
                top = SpriteRenderer.screenHeight - this.capacity;
            }

            int screenWidth = SpriteRenderer.screenWidth;
            int tileCount = screenWidth / this.maxSprites;

            if (screenWidth % this.maxSprites > 0) {
                ++tileCount;
            }

            tileCount -= 12;
            int boxWidth = tileCount * this.maxSprites;
            int left = screenWidth - boxWidth >> 1;

            if (mode < 4) {
                Gfx box = soundPlayer;
                int message = this.messageId;
                int boxHeight = this.capacity;

                if ((flags & 0x4000) != 0) {
                    for (int n = 0; n < 2; n++) {
                        box.sprites[n] = new Sprite();
                        box.sprites[n].kind = 80;
                        box.waiting[n] = 0;
                    }
                    int[] xPositions = box.xPositions;

                    xPositions[0] = -120;
                    xPositions[1] = SpriteRenderer.screenWidth + 120;
                }

                SpriteDrawer spriteDrawer = Gfx.spriteRenderer;

                box.text = null;
                box.text = box.loadMessage(message);
                box.flags = flags;
                box.mode = 1;
                box.lineSpacing = Gfx.textPainter.fontSize + 1;
                box.width = (short) boxWidth;
                box.height = (short) boxHeight;
                int lines = box.visibleLines = boxWidth / 18;
                if (boxWidth % 18 != 0) {
                    box.visibleLines = lines + 1;
                }
                int rows = box.lineOffset = boxHeight / 18;
                if (boxHeight % 18 != 0) {
                    box.lineOffset = rows + 1;
                }
                box.maxLines = box.visibleLines;
                if ((flags & 0xE0) != 0) {
                    box.visibleLines = 0;
                }
                box.timeLimit = 0L;
                box.elapsedTime = 0L;
                box.originX = left;
                box.originY = top;

                if (box.color == 0 && box.shadowColor == 0) {
                    box.color = Gfx.palette[0];
                    box.shadowColor = Gfx.shadowPalette[0];
                }

                if (box.offsetX == 0 && box.offsetY == 0) {
                    box.offsetX = 15;
                    box.offsetY = 15;
                }

                box.cursor = 0;
                box.maxCursor = 0;
                soundPlayer.frameTimer = 2;
                soundPlayer.frameDelay = 2;
            }

            soundPlayer.mode = 3;
            this.comboCount = 10;
        } else if (step == 10) {
            if ((alignMode & 0xF) < 4) {
                soundPlayer.update();
                if (alarmTriggered && inputHandler.isSingleState(10)) {
                    soundPlayer.reset();
                }

                if ((soundPlayer.flags & 0x1000000) != 0) {
                    comboCount = 80;
                }
            } else {
                comboCount = 80;
            }
        } else if (step == 80 || step == 100) {
            comboCount = -1;
            bossTimer = 0;
            bossState = 0;
            soundOn = true;
            return true;
        }
        return false;
    }

    public final void initOverlay()
    {
        this.paused = false;

        ButtonDef def = new ButtonDef();

        AssetCache input = inputHandler;

        input.clearAll();
        def.clear();

        // full-screen touch area
        def.flags = -2146435072;
        def.type = 7;
        int padX = SpriteRenderer.padX;
        def.x = padX / 2;
        int padY = SpriteRenderer.padY;
        def.y = padY / 2;
        def.width = padX;
        def.height = padY;
        input.pushSlot(def);

        // button in the lower right corner
        def.flags = -2146435072;
        def.type = 10;
        def.x = SpriteRenderer.screenWidth - 40;
        def.y = SpriteRenderer.screenHeight - 20;
        def.width = 50;
        def.height = 40;
        input.pushSlot(def);
    }
}
