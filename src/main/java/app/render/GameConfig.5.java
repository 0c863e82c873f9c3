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

public final class GameConfig implements GLSurfaceView.Renderer {
    public static LanguageSelector displayState = new LanguageSelector();
    public static SoundManager soundPlayer2 = new SoundManager();
    public static AssetCache keyState2 = new AssetCache();
    public static SpriteRenderer canvas = new SpriteRenderer();
    public static ResourceManager resources;
    public static Camera backLayer;
    public static Camera camera;
    public static int[] counters;
    public static Unit[] sprites;
    public static int menuCursor;
    public static int frameCounter;
    public Screen scene;
    public TextRenderer font;
    public TextRenderer iconTexture;
    public int tickCounter;
    public String statusText;
    public int cursorCol;
    public int hintIndex;
    public int targetX;
    public int targetY;
    public boolean bPause = false;
    public boolean bSound = true;
    public boolean bReload = false;
    public boolean bN = false;
    public boolean bWidget = false;
    public final int maxSprites;
    public ColorFilter[] colorFilters;
    public int scrollX;
    public int scrollY;
    public int selected;
    public final int[] xOffsets2;
    public final int[] yOffsets;
    public boolean bTopLayout;
    public int buttonHeight;
    public Unit currentSprite;
    public int fallCounter;
    public int comboCount3;
    public int attackCooldown2;
    public int velocityX;
    public int velocityX2;
    public int velocityY;
    public int accelX;
    public boolean canSkip;
    public int bonusMultiplier;
    public final int[] colorTable;
    public final int[][] buttonOffsets;
    public boolean buttonHighlighted;
    public float zoomScale2;
    public int cellWidth;
    public int cellHeight;
    public int animFrame2;
    public int blockingCount;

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

        if (bonusMultiplier >= 1) {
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

        int len = colorTable.length;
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

            res = colorTable[i];
            // The highlighted button uses the image 10 ids below its normal one and is drawn at
            // zoomScale2.
            if (buttonHighlighted && menuCursor == i) {
                res = res - 10;
            }

            if (counters[2] > 2) {
                if (res == 0x54 || res == 0x4a)
                {
                    // This gray color is not reset inside this method, so it stays in effect for
                    // the buttons drawn after it.
                    if (!canSkip) {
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
                canvas.setScale(zoomScale2, zoomScale2);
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
            ResourceManager.releaseFrame(i);
        }

        System.gc();

        // 리소스 파일들만 제거
        ResourceManager.fileData = null;
        ResourceManager.fileIndex = null;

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
        iconTexture.clearGlyphs();

        System.gc();
    }

    /**
     * 버튼 영역 배치
     */
    public final void layoutTopButtons() {
        bTopLayout = false;
        int x, y;
        // One ButtonDef is reused for every pushSlot call, so each field is assigned again before
        // every push.
        ButtonDef modeData = new ButtonDef();
        keyState2.clearAll();
        modeData.reset();

        int[] ids = { 7, 8, 9, 10, 11, 13 };

        // Only the first 5 ids are used. Their y values are 64, 112, 160, 208 and 256, all at
        // screenWidth - 64.
        for (int i = 0; i < 5; i++) {
            int id = ids[i];
            modeData.flags = 0x80100000;
            modeData.id = id;
            x = SpriteRenderer.screenWidth - 64;
            y = 48 + i * 48 + 16;
            modeData.x = x;
            modeData.y = y;
            modeData.width = 100;
            modeData.height = 24;
            keyState2.pushSlot(modeData);
        }

        modeData.flags = 0x80100000;
        modeData.id = 14;
        x = SpriteRenderer.screenWidth - 64;
        modeData.x = x;
        modeData.y = 20;
        modeData.width = 50;
        modeData.height = 24;
        keyState2.pushSlot(modeData);

        modeData.flags = 0x80100000;
        modeData.id = 15;
        x = SpriteRenderer.screenWidth - 64;
        modeData.x = x;
        modeData.y = SpriteRenderer.screenHeight - 15;
        modeData.width = 50;
        modeData.height = 24;
        keyState2.pushSlot(modeData);

        modeData.flags = 0x80100000;
        modeData.id = 16;
        modeData.x = 40;
        modeData.y = 40;
        modeData.width = 60;
        modeData.height = 60;
        keyState2.pushSlot(modeData);
    }

    public final void layoutBottomButtons() {
        bTopLayout = false;
        int x, y;
        ButtonDef modeData = new ButtonDef();
        keyState2.clearAll();
        modeData.reset();

        int[] ids = { 7, 8, 9, 10, 11, 13 };

        // The y values here are 48, 102, 156, 210 and 264, spaced 54 apart with no extra 16 pixel
        // offset.
        for (int i = 0; i < 5; i++) {
            int id = ids[i];
            modeData.flags = 0x80100000;
            modeData.id = id;
            x = SpriteRenderer.screenWidth - 64;
            y = 48 + i * 54;
            modeData.x = x;
            modeData.y = y;
            modeData.width = 100;
            modeData.height = 24;
            keyState2.pushSlot(modeData);
        }

        modeData.flags = 0x80100000;
        modeData.id = 54;
        modeData.x = 40;
        modeData.y = 25;
        modeData.width = 40;
        modeData.height = 60;
        keyState2.pushSlot(modeData);
    }

    /**
     * 남은 틱이 있으면 하나 줄이고 true
     */
    public final boolean consumeTick() {
        if (this.tickCounter > 0) {
            this.tickCounter--;
            return true;
        }
        return false;
    }

    public final void addSpriteAndPlaySound(Unit m, int amount, int eff, int idx, int location, int flag) {
        // This is a 17-byte record passed to decodeSprite. Byte 5 carries flag, and bytes 2 to 4
        // are filled in below.
        byte[] defaultData2 = { 90, 0, 0, 0, 0, (byte) flag, 0, 0, 16, 1, 0, 0, 0, 0, 0, 0, 0 };

        byte[] data = defaultData2;

        int baseVal = 64;
        int modifier = 65536;

        int v1;
        // When bit 0 of valF is set, the int written at offset 13 is 65600 instead of 64.
        if ((m.valF & 0x1) != 0) {
            v1 = baseVal + modifier;
        } else {
            v1 = baseVal;
        }

        AssetCache.writeInt(v1, data, 0xD);

        // Pixel amounts are converted to cell units. Integer division truncates, and a cellWidth
        // or cellHeight of 0 throws ArithmeticException.
        data[2] = (byte) (amount / cellWidth);
        data[3] = (byte) (eff / cellHeight);
        data[4] = (byte) idx;
        int slotIndex = decodeSprite(0, data);
        // Negative locations are clamped to 0. The sound is played only when location was 0 or
        // less; statP values 1, 3 and 4 play sound 62, and 2 and 5 play sound 63.
        if (location <= 0) {
            location = 0;
        }
        sprites[slotIndex].flagN = (byte) location;

        if (location > 0) {
        } else {
            if (m.statP == 1 || m.statP == 3 || m.statP == 4) {
                soundPlayer2.playSound(62, false);
            } else if (m.statP == 2 || m.statP == 5) {
                soundPlayer2.playSound(63, false);
            }
        }
    }

    public final void resetScrollState(int x, int y, int speed, int taskType) {
        this.currentSprite = null;
        this.fallCounter = taskType;
        this.accelX = speed;

        velocityY = -1;

        this.cursorCol = this.comboCount3;
        this.hintIndex = this.attackCooldown2;

        // The shift by 27 happens before the negative check, so with taskType 1 any y below 27
        // keeps the current row.
        y = y - 27;

        // With taskType 1, comboCount3 and attackCooldown2 keep their old values. Other task types
        // store the new target in them.
        if (taskType == 1) { // 음수 좌표는 현재 위치 유지
            if (x < 0) {
                x = this.cursorCol;
                this.targetX = this.cursorCol;
            } else {
                this.targetX = x;
            }
            if (y < 0) {
                y = this.hintIndex;
                this.targetY = this.hintIndex;
            } else {
                this.targetY = y;
            }

        } else {
            this.targetX = this.comboCount3 = x;
            this.targetY = this.attackCooldown2 = y;
        }

        // velocityX is positive when the target is equal to or right of the current column.
        // velocityX2 is positive only when the target is strictly below the current row, so an
        // equal row gives -speed.
        if (this.cursorCol - this.targetX <= 0) {
            this.velocityX = speed;
        } else {
            this.velocityX = -speed;
        }

        if (this.hintIndex < this.targetY) {
            this.velocityX2 = speed;
        } else {
            this.velocityX2 = -speed;
        }
    }

    public final int createSpriteRecord(Unit m, int spriteListId, int xOff, int yOff) {
        byte data[] = { 0, 0, 0, 0, 0, 0x15, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

        int baseVal = 8;
        int modifier = 65536;
        int val = baseVal + modifier;
        // The int written at offset 13 is 65544 when bit 0 of valF is set, and 8 otherwise.
        int v1 = (m.valF & 0x1) != 0 ? val : baseVal;

        AssetCache.writeInt(v1, data, 0xd);
        data[0] = 0x50;

        data[1] = (byte) spriteListId;
        data[2] = (byte) ((xOff / cellWidth));
        data[3] = (byte) ((yOff / cellHeight));

        // Byte 5 takes the low byte of entry 5 in this list's GameData.offsets row, so
        // spriteListId must be a valid row index.
        data[5] = (byte) (GameData.offsets[spriteListId][5] & 0xff);
        data[6] = 120;
        // The slot index returned by decodeSprite is passed back to the caller.
        int slot = decodeSprite(0, data);

        return slot;
    }
}
