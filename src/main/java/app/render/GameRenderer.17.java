package app.render;

import android.graphics.ColorFilter;
import android.opengl.GLSurfaceView;

import app.engine.AssetCache;
import app.engine.ButtonDef;
import app.engine.LanguageSelector;
import app.engine.SoundManager;
import app.engine.SpriteRenderer;
import app.engine.TextRenderer;
import com.wagame.SpExSangoSPCN.SpExSangoSP;
import java.lang.reflect.Array;

public final class GameRenderer implements GLSurfaceView.Renderer {
    public static GameData dataStore;

    public static LanguageSelector displayState = new LanguageSelector();
    public static SoundManager soundPlayer2 = new SoundManager();
    public static AssetCache keyState2 = new AssetCache();

    public static SpriteDrawer animator;

    public static Camera camera;
    public static Camera overlayLayer;
    public static int spriteCount;
    public static Unit[] sprites;

    public static PlayerState player;

    public static int frameCounter;

    public static Sprite commandA;
    public static Sprite commandB;

    public SpExSangoSP game;

    public int scrollX;
    public int scrollY;
    public int bgScrollX;

    public Screen scene;
    public TextRenderer textRenderer;
    public String playerName;

    public int[] cellIds;
    public int[] cellLevels;
    public int[] hitY;
    public int[] slotFlags;
    public int hitTotal;

    public boolean paused = false;
    public boolean muted = true;
    public boolean animating = false;
    public boolean uiFading = false;
    public boolean loaded = false;

    public int speed = 1;
    public boolean isZoom = false;
    public final int maxSprites;
    public ColorFilter[] colorFilters;
    public Callback listener;

    public String label;
    public String levelPath;
    public boolean locked;
    public byte mode;

    public int touchX;
    public int touchY;
    public boolean touching;
    public int accelX;
    public int accelY;
    public float[] matrix;

    public final int[] xOffsets;
    public final int[] yOffsets;

    public int selectedIndex;
    public int pageIndex;
    public int cursorX;
    public int cursorY;
    public int ammo;
    public int frameCount;
    public int offsetY;
    public int hitCount;
    public int itemSpacing;
    public boolean hasBonus;
    public boolean canRedo;
    public float fadeAlpha2;
    public float fadeLevel;
    public int[] bars;
    public int buttonState;
    public boolean isPaused;
    public boolean refresh;

    public Frame[] particles;
    public final int[] anchorsX;
    public final int[] anchorsY;
    public final int[] colorTable;

    public int ambientLevel;
    public int bumpCount;
    public Unit currentUnit;
    public int comboCount;
    public int anchor;
    public int actionState;
    public int bossHp;
    public int bannerScroll;
    public int velocityX;
    public String statusText;

    public final int[] bonusX;
    public final int[][] buttonOffsets;
    public final int[] buttonIds;

    public int selected;
    public int cellWidth;
    public int cellHeight;
    public int animStep;
    public int menuTimer;
    public boolean bonusReady;
    public int bonusCount;
    public int bonusReadyIndex;
    public int[] scores;
    public int bonusIndex;

    public boolean active;
    public int phase;
    public int blockTimer;
    public int anchorX;
    public int anchorY;
    public Unit focusUnit;

    public final int decodeSprite(int data, byte[] data2) {
        // The unit table holds at most 256 entries; a full table makes every further record a
        // no-op that returns -1.
        if (spriteCount >= 256) {
            return -1;
        }

        short count;
        int count2;
        // Mode 1 reads the cell coordinates as signed bytes so records can sit left of or above
        // the origin; any other mode reads them as unsigned 0..255. Either way the position is the
        // cell centre, e.g. cell 3 with a 24-pixel cell gives 3*24+12 = 84.
        if (data == 1) {
            count = (short) ((data2[2] * this.cellWidth) + (this.cellWidth / 2));
            count2 = (data2[3] * this.cellHeight) + (this.cellHeight / 2);
        } else {
            count = (short) ((((data2[2] + 256) & 255) * this.cellWidth) + (this.cellWidth / 2));
            count2 = (((data2[3] + 256) & 255) * this.cellHeight) + (this.cellHeight / 2);
        }
        short count3 = (short) count2;

        // Records flagged 0x20 only set a camera marker and spawn no unit.
        if ((AssetCache.readShort(13, data2) & 32) != 0) {
            if (data2[1] > 0) {
                Camera camera = GameRenderer.camera;
                // Markers are stored per 24-pixel column, so x = 84 lands in column 3; positions
                // outside the camera width are dropped rather than indexed.
                if (count >= 0 && count < camera.width) {
                    int column = count / 24;
                    camera.markerTypes[column] = data2[1];
                    camera.markerParams[column] = data2[4];
                }
            }
            return -1;
        }

        // Mode 1 positions are relative to the current leader, so they are shifted only after the
        // marker check, which needs the raw in-level x.
        if (data == 1) {
            count = (short) (count + player.leader.posX);
        }

        // Reusing a slot releases whatever unit still occupied it before the new unit is stored
        // there.
        Unit unit = sprites[spriteCount];
        if (unit != null) {
            releaseUnit(unit);
        }
        Unit unit2 = new Unit();
        unit2.sprite = new Sprite();
        Sprite sprite = unit2.sprite;
        GameRenderer.animator.resetSprite(sprite);

        unit2.type = (short) (((data2[0] + 256) & 255));
        unit2.variant = (short) (((data2[1] + 256) & 255));
        unit2.posX = count;
        unit2.homeX = count;
        unit2.posY = count3;
        unit2.homeY = count3;
        unit2.startFacing = data2[4];
        unit2.facing = data2[4];
        sprite.imageId = (data2[5] + 256) & 255;
        sprite.frame = 0;
        unit2.moveSpeed = (byte) (data2[7] / 1);
        unit2.baseMoveSpeed = (byte) (data2[7] / 1);
        unit2.group = data2[8];
        unit2.itemId = (short) (((data2[9] + 256) & 255));
        unit2.dropId = (short) (((data2[10] + 256) & 255));
        unit2.tags[0] = data2[11];
        unit2.tags[1] = data2[12];

        // The same 32-bit value read at offset 13 holds two halves: the low 16 bits become flags
        // and the high 16 bits become extFlags, e.g. 0x04000010 gives flags 0x0010 and extFlags
        // 0x0400.
        int readInt = AssetCache.readInt(13, data2);
        unit2.flags = 65535 & readInt;
        // Masking before the shift keeps the high half intact; the arithmetic shift still carries
        // the sign bit, so a value with bit 31 set yields a negative extFlags.
        unit2.extFlags = (readInt & -65536) >> 16;
        // Units flagged 0x400 become the focus target with two command markers.
        if ((unit2.extFlags & 1024) != 0) {
            this.focusUnit = unit2;
            this.anchorX = unit2.posX;
            this.anchorY = unit2.posY;
            this.active = true;
            this.blockTimer = 0;
            this.phase = 0;
            GameRenderer.animator.resetSprite(GameRenderer.commandA);
            GameRenderer.animator.resetSprite(GameRenderer.commandB);
            Sprite sprite2 = GameRenderer.commandA;
            sprite2.imageId = 152;
            sprite2.frame = 4;
            Sprite sprite3 = GameRenderer.commandB;
            sprite3.imageId = 152;
            sprite3.frame = 2;
        }
        unit2.baseAiMode = (short) (((data2[6] + 256) & 255));
        unit2.aiMode = (short) (((data2[6] + 256) & 255));
        // Units with flag 4 or 8 take their frame from extFlags bit 0; all others add the facing
        // parity to the base frame, so an odd facing selects the next frame.
        if ((unit2.flags & 12) != 0) {
            if ((unit2.extFlags & 1) == 0) {
                sprite.frame = 0;
            } else {
                sprite.frame = 1;
            }
        } else {
            sprite.frame += unit2.facing & 1;
        }
        // The default boxes below read the bound sprite's size, so binding must come first.
        GameRenderer.animator.bindSprite(sprite, unit2);
        // An all-zero hit box is treated as unset and replaced by one centred on x, as wide as the
        // sprite and as tall as it, ending at the feet; a 40x60 sprite gives -20,-60,20,0. The
        // byte casts wrap sizes beyond the range -128..127.
        if (unit2.hitLeft == 0 && unit2.hitTop == 0 && unit2.hitRight == 0 && unit2.hitBottom == 0) {
            Sprite bound = unit2.sprite;
            int i2 = bound.width >> 1;
            unit2.hitLeft = (short) (byte) -i2;
            unit2.hitTop = (short) (byte) -bound.height;
            unit2.hitRight = (short) (byte) i2;
            unit2.hitBottom = 0;
        }

        // The touch box follows the same rule but covers only the upper third of the sprite's
        // height, so a 60-pixel-tall sprite gets a top of -20.
        if (unit2.touchLeft == 0 && unit2.touchTop == 0 && unit2.touchRight == 0 && unit2.touchBottom == 0) {
            Sprite bound = unit2.sprite;
            int i3 = bound.width >> 1;
            unit2.touchLeft = (short) (byte) -i3;
            unit2.touchTop = (short) (byte) -(bound.height / 3);
            unit2.touchRight = (short) (byte) i3;
            unit2.touchBottom = 0;
        }

        if ((unit2.extFlags & 2048) != 0) {
            unit2.extFlags |= 32;
        }

        short variant = unit2.variant;
        if (variant != 0) {
            // With flag 16 the variant indexes a table of 6-byte records in miscData that starts
            // just past its count byte; the first four bytes of the record scale the hit box by
            // 150%, so 10 becomes 15. A variant beyond the table count falls back to
            // loadUnitStats.
            if ((unit2.flags & 16) != 0) {
                byte[] bArr = GameData.miscData;
                int i5 = GameData.loaded;
                int i6 = ((bArr[i5 + 2] + 256) & 255);
                int i7 = i5 + 3;
                if (variant <= i6) {
                    int i8 = variant * 6 + 2 + i7;
                    unit2.hitLeft = (short) ((bArr[i8 + 0] * 150) / 100);
                    unit2.hitTop = (short) ((bArr[i8 + 1] * 150) / 100);
                    unit2.hitRight = (short) ((bArr[i8 + 2] * 150) / 100);
                    unit2.hitBottom = (short) ((bArr[i8 + 3] * 150) / 100);
                } else {
                    loadUnitStats(unit2, variant);
                }
            } else if ((unit2.flags & 3) != 0 || (unit2.extFlags & 4) != 0) {
                loadUnitStats(unit2, variant);
            }
        }

        // Flag 64 derives an image index from the image id, e.g. 21 gives 2; indices 2 and 5 take
        // three steps instead of two.
        if ((unit2.flags & 64) != 0) {
            unit2.moveMode = 2;
            unit2.stepCount = 2;
            unit2.imageIndex = unit2.sprite.imageId - 19;
            if (unit2.imageIndex == 2 || unit2.imageIndex == 5) {
                unit2.stepCount = 3;
            }
        }

        // The leader takes its charge limit and rank from the hero's record; morale and tactic are
        // set from it only at stage 1 or below, so later stages keep the values already earned.
        if ((unit2.flags & 1) != 0) {
            short[] lookupData = dataStore.readMiscRecord(player.heroId, 1);
            player.leader = unit2;
            unit2.charge = 0;
            unit2.chargeMax = (short) lookupData[3];
            unit2.rank = (byte) lookupData[4];
            unit2.baseRank = (byte) lookupData[4];
            if (player.stage <= 1) {
                player.morale = (byte) lookupData[5];
                player.tactic = (byte) lookupData[6];
            }
            player.leader = unit2;
        } else {
            unit2.idleTimer = 0;
            unit2.moveTimer = 0;
            unit2.attackTimer = 0;
            unit2.waitTimer = 0;
        }
        // The returned value is the slot the unit was stored in, counted before the increment.
        sprites[spriteCount] = unit2;
        spriteCount++;
        return spriteCount - 1;
    }

    public final int countVisibleEntries() {
        // A zero or negative entry count returns 0 without touching hitTotal.
        if (player.entryCount <= 0) {
            return 0;
        }
        this.hitTotal = player.entryCount;
        int k = 0;
        for (int i = 0; i < this.hitTotal; i++) {
            this.cellLevels[k] = player.entries[i][0];
            this.cellIds[k] = i;
            this.hitY[k] = GameData.offsets[this.cellLevels[k]][2] / 10;
            this.slotFlags[k] = 0;

            // Every entry is written at slot k, but k advances only when none of the mask bits are
            // set, so a rejected entry is overwritten by the next one and only accepted entries
            // are counted in the result.
            if ((player.entries[i][1] & 24117248) == 0) {
                k++;
            }
        }
        return k;
    }

    public final void buildHudSprites() {
        this.refresh = false;
        keyState2.clearAll();

        for (int i = 0; i < 5; i++) {
            int id = i + 7;
            int left = SpriteRenderer.screenWidth / 2 - 160;
            int top = (i * 45) + 61;
            int width = 110;
            int height = 21;
            AssetCache keys = keyState2;
            int slot = keys.slotCount;
            // Fills the next free button slot directly, up to 32 slots.
            if (slot < 32) {
                ButtonDef[] slots = keys.slots;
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
                button.id = id;
                button.x = left;
                button.y = top;
                button.width = width;
                button.height = height;
                button.state = 0;
                slot++;
                keys.slotCount = slot;
            }
        }
    }

    public final void advanceTimer(Unit unit, int i) {
        // extFlags bit 0x10000 adds half again to the gain, so 10 becomes 25 in total.
        int i2 = (unit.extFlags & 65536) != 0 ? i + ((short) ((i * 150) / 100)) : i;
        short s = unit.charge;
        unit.charge = (short) (unit.charge + i2);
        if (unit.charge < 0) {
            unit.charge = 0;
        }
        // The sound and the ambient reset fire only on the step that crosses the limit, never
        // while the charge stays full; the charge is then clamped to chargeMax.
        if (unit.charge >= unit.chargeMax) {
            if (s < unit.chargeMax) {
                this.soundPlayer2.playSound(70, false);
                this.bumpCount = 1;
                this.ambientLevel = 0;
            }
            unit.charge = unit.chargeMax;
        }
    }

    public final void buildMainMenu() {
        ButtonDef buttonDef = new ButtonDef();
        this.refresh = false;
        keyState2.clearAll();
        buttonDef.reset();

        int k2 = 16;
        buttonDef.flags = -2146435072;
        buttonDef.id = k2;
        buttonDef.x = SpriteRenderer.screenWidth / 2;
        buttonDef.y = SpriteRenderer.screenHeight / 2;
        buttonDef.width = buttonDef.x;
        buttonDef.height = buttonDef.y;

        // The same ButtonDef is refilled and pushed for each button, so every later field must be
        // set again before each push.
        keyState2.pushSlot(buttonDef);

        int k4 = 7;
        for (int i = 0; i < 3; i++) {
            buttonDef.flags = -2146435072;
            buttonDef.id = i + k4;
            int k5 = 35;
            buttonDef.x = k5;
            buttonDef.y = (i * 80) + 83;
            buttonDef.width = 32;
            buttonDef.height = 34;

            keyState2.pushSlot(buttonDef);
        }
        int k7 = 29;
        for (int k8 = 0; k8 < 8; k8++) {
            buttonDef.flags = -2146435072;
            buttonDef.id = k8 + k7;
            buttonDef.x = ((k8 % 4) * 71) + 201;
            buttonDef.y = ((k8 / 4) * 75) + 87;
            buttonDef.width = 36;
            buttonDef.height = 36;
            keyState2.pushSlot(buttonDef);
        }

        buttonDef.flags = -2146435072;

        int k10 = 52;
        buttonDef.id = k10;
        buttonDef.x = 451;
        buttonDef.y = 33;
        buttonDef.width = 30;
        buttonDef.height = 18;
        keyState2.pushSlot(buttonDef);

        buttonDef.flags = -2146435072;
        buttonDef.id = 53;
        buttonDef.x = 451;
        buttonDef.y = 224;
        buttonDef.width = 30;
        buttonDef.height = 18;
        keyState2.pushSlot(buttonDef);
    }

    public final int loadLevelEntries(int state) {
        // Up to 99 records fit in the temporary list; more would overflow it.
        int[][] tempSprites = (int[][]) Array.newInstance(Integer.TYPE, new int[]{99, 3});
        int k = 0;
        int k2 = 0;
        int k3 = 0;
        int k4 = 0;
        // Each owned entry is counted in the first matching category, tested in the order 1, 8, 2,
        // 32; a category holding ten or more entries hides further items of that kind.
        for (int i = 0; i < player.entryCount; i++) {
            if ((player.entries[i][1] & 1) != 0) {
                k4++;
            } else if ((player.entries[i][1] & 8) != 0) {
                k3++;
            } else if ((player.entries[i][1] & 2) != 0) {
                k2++;
            } else if ((player.entries[i][1] & 32) != 0) {
                k++;
            }
        }
        byte[] bArr = dataStore.buffer;
        int k5 = 0;
        if (!(bArr == null || tempSprites == null)) {
            boolean z = true;
            // The record list offset comes from a table of 2-byte offsets indexed by state; each
            // record is 11 bytes long and starts with a marker of 1, and Short.MAX_VALUE ends the
            // list.
            int readShort = AssetCache.unsignedShort(AssetCache.readShort(state << 1, bArr));
            while (z) {
                short count = AssetCache.readShort(readShort, bArr);
                if (count != 1) {
                    // An unknown record marker discards the whole list.
                    if (count != Short.MAX_VALUE) {
                        k5 = 0;
                        break;
                    }
                    z = false;
                } else {
                    tempSprites[k5][0] = AssetCache.readInt(readShort + 2, bArr);
                    tempSprites[k5][1] = AssetCache.readInt(readShort + 6, bArr);
                    tempSprites[k5][2] = bArr[readShort + 10];
                    k5++;
                    readShort += 11;
                }
            }
        }
        this.hitTotal = k5;
        int k6 = 0;
        for (int i2 = 0; i2 < this.hitTotal; i2++) {
            this.cellLevels[k6] = tempSprites[i2][0];
            // Type 2 entries take their price from the record and are always kept; type 1 entries
            // get price 1 and flag 2; every other type takes its price from the offsets table.
            if (tempSprites[i2][2] == 2) {
                this.hitY[k6] = tempSprites[i2][1];
                this.slotFlags[k6] = 4;
            } else if (tempSprites[i2][2] != 1) {
                this.hitY[k6] = GameData.offsets[this.cellLevels[k6]][2];
                this.slotFlags[k6] = 0;
                for (int k7 = 0; k7 < player.entryCount; k7++) {
                    if (this.cellLevels[k6] == player.entries[k7][0]) {
                        this.slotFlags[k6] = 1;
                    }
                }
                if ((GameData.offsets[this.cellLevels[k6]][0] & 1) != 0) {
                    if (k4 >= 10) {
                        int[] iArr = this.slotFlags;
                        iArr[k6] = iArr[k6] | 1;
                    }
                } else if ((GameData.offsets[this.cellLevels[k6]][0] & 8) != 0) {
                    if (k3 >= 10) {
                        int[] iArr2 = this.slotFlags;
                        iArr2[k6] = iArr2[k6] | 1;
                    }
                } else if ((GameData.offsets[this.cellLevels[k6]][0] & 2) != 0) {
                    if (k2 >= 10) {
                        int[] iArr3 = this.slotFlags;
                        iArr3[k6] = iArr3[k6] | 1;
                    }
                } else if ((GameData.offsets[this.cellLevels[k6]][0] & 32) != 0) {
                    if (k >= 10) {
                        int[] iArr4 = this.slotFlags;
                        iArr4[k6] = iArr4[k6] | 1;
                    }
                }
                // Flag 8 marks an item the player cannot afford; such an item is still listed,
                // unlike one carrying flag 1.
                if (player.money < this.hitY[k6]) {
                    int[] iArr5 = this.slotFlags;
                    iArr5[k6] = iArr5[k6] | 8;
                }
                // Flag 1 items are hidden and their slot is overwritten by the next item.
                if ((this.slotFlags[k6] & 1) == 0) {
                    k6++;
                }
            } else {
                this.hitY[k6] = 1;
                this.slotFlags[k6] = 2;
                k6++;
            }
        }
        return k6;
    }

    public final void buildPauseMenu() {
        this.refresh = false;
        ButtonDef buttonDef = new ButtonDef();
        keyState2.clearAll();
        buttonDef.reset();

        int k = 16;
        buttonDef.flags = -2146435072;
        buttonDef.id = k;
        buttonDef.x = SpriteRenderer.padX / 2;
        buttonDef.y = SpriteRenderer.padY / 2;
        buttonDef.width = SpriteRenderer.padX;
        buttonDef.height = SpriteRenderer.padY;
        keyState2.pushSlot(buttonDef);
        buttonDef.flags = -2146435072;
        buttonDef.id = 10;
        buttonDef.x = SpriteRenderer.padX - 39;
        buttonDef.y = 25;
        buttonDef.width = 60;
        buttonDef.height = 80;
        keyState2.pushSlot(buttonDef);
    }

    public final boolean updateMenuState() {
        switch (this.selectedIndex) {
            case 0:
                this.selectedIndex = 10;
                this.hitCount = 0;
                this.offsetY = 0;
                this.ammo = 0;
                break;
            case 10:
                this.fadeLevel = 1.0f;
                if (this.canRedo && !this.isPaused) {
                    if (keyState2.isActive(10)) {
                        this.fadeLevel = 1.2f;
                    }
                    if (keyState2.hasHighState(10)) {
                        this.selectedIndex = 80;
                        this.fadeLevel = 1.2f;
                        this.soundPlayer2.playSound(31, false);
                        return false;
                    }
                }
                // While dragging, the page follows the finger; movement past the first or last
                // page is halved for a rubber-band feel.
                if (this.offsetY > 0 && this.hitCount == 0) {
                    int delta = (this.ammo - this.offsetY);
                    int safeHitCount = this.pageIndex;
                    boolean shouldDampen = false;
                    if (safeHitCount <= 0) {
                        if (this.buttonState < 0) {
                            shouldDampen = true;
                        }
                    } else if (safeHitCount + 1 < this.cursorX || this.buttonState <= (this.cursorX - 1) * SpriteRenderer.screenWidth) {
                        shouldDampen = false;
                    } else {
                        shouldDampen = true;
                    }
                    if (shouldDampen) {
                        delta /= 2;
                    }
                    this.buttonState += delta;
                    this.ammo = this.offsetY;
                    this.hasBonus = false;
                    // A drag of more than 10 pixels from its start counts as a swipe and blocks
                    // the tap handling at the top of this case.
                    if (Math.abs(this.cursorY - this.offsetY) > 10) {
                        this.isPaused = true;
                    } else {
                        this.isPaused = false;
                    }
                }
                if (this.ammo > 0 && this.hitCount > 0) {
                    if (!this.hasBonus) {
                        this.hasBonus = true;
                        this.soundPlayer2.playSound(33, false);
                    }
                    if (Math.abs(this.buttonState) % SpriteRenderer.screenWidth > 0) {
                        int state = this.buttonState;
                        int offset = state % SpriteRenderer.screenWidth;
                        int direction = 1;
                        boolean toLeft;
                        // On release the page snaps toward the nearer edge unless frameCount gives
                        // a direction; at either end the direction is forced back toward a valid
                        // page.
                        if (this.frameCount == 0) {
                            toLeft = offset < SpriteRenderer.screenWidth / 2;
                        } else {
                            toLeft = this.frameCount > 0;
                        }
                        if (toLeft) {
                            direction = -1;
                        }
                        int page = this.pageIndex;
                        if (page <= 0) {
                            if (state < 0) {
                                direction = 1;
                            }
                        } else if (page + 1 >= this.cursorX && state > (this.cursorX - 1) * SpriteRenderer.screenWidth) {
                            direction = -1;
                        }

                        this.itemSpacing = direction * 80;
                        this.canRedo = false;
                        // The step shrinks by 10 per frame in magnitude but never drops below 16,
                        // so the snap always finishes.
                        if (this.itemSpacing > 0) {
                            this.itemSpacing -= 10;
                            if (this.itemSpacing <= 16) {
                                this.itemSpacing = 16;
                            }
                            int pageRaw = state >= 0 ? state / SpriteRenderer.screenWidth : -1;

                            this.buttonState = state + this.itemSpacing;
                            if (this.buttonState < -240) {
                                this.buttonState = -240;
                            }
                            if (this.buttonState >= (pageRaw + 1) * SpriteRenderer.screenWidth) {
                                this.buttonState = (pageRaw + 1) * SpriteRenderer.screenWidth;
                                this.canRedo = true;
                                this.pageIndex = this.buttonState / SpriteRenderer.screenWidth;
                            }
                        } else {
                            this.itemSpacing += 10;
                            if (this.itemSpacing >= -16) {
                                this.itemSpacing = -16;
                            }
                            int currentPage = state / SpriteRenderer.screenWidth;
                            this.buttonState = state + this.itemSpacing;
                            // The upper bound uses a fixed 480-pixel page width, unlike the other
                            // bounds, which use screenWidth.
                            if (this.buttonState > (this.cursorX - 1) * 480 + 240) {
                                this.buttonState = (this.cursorX - 1) * 480 + 240;
                            }
                            if (this.buttonState <= currentPage * SpriteRenderer.screenWidth) {
                                this.buttonState = currentPage * SpriteRenderer.screenWidth;
                                this.canRedo = true;
                                this.pageIndex = this.buttonState / SpriteRenderer.screenWidth;
                            }
                        }
                        // Once the snap reaches a page boundary, all drag state is cleared so the
                        // next touch starts from rest.
                        if (this.canRedo) {
                            this.frameCount = 0;
                            this.hitCount = 0;
                            this.offsetY = 0;
                            this.ammo = 0;
                            this.isPaused = false;
                        }
                    }
                }
                break;
            case 40:
                if (!keyState2.isSingleState(8)) {
                    if (keyState2.isSingleState(10)) {
                        this.selectedIndex = 45;
                        this.fadeLevel = 1.2f;
                        this.soundPlayer2.playSound(31, false);
                        break;
                    }
                } else {
                    this.label = "Information";
                    this.levelPath = "No Internet Connection.";
                    this.listener.sendEmptyMessage(14);
                    break;
                }
                break;
            case 45:
            case 80:
                this.fadeAlpha2 += 0.3f;
                // Either fade value reaching 1.5 moves to state 100, which frees resources and
                // returns true exactly once.
                if (this.fadeAlpha2 >= 1.5f) {
                    this.selectedIndex = 100;
                } else {
                    this.fadeLevel += 0.3f;
                    if (this.fadeLevel >= 1.5f) {
                        this.selectedIndex = 100;
                        break;
                    }
                }
                break;
            case 100:
                this.fadeLevel = 1.0f;
                this.fadeAlpha2 = 1.0f;
                releaseResources(false);
                this.muted = true;
                return true;
        }
        return false;
    }

    public final void buildOptionsMenu() {
        ButtonDef buttonDef = new ButtonDef();
        keyState2.clearAll();
        buttonDef.reset();

        int langId = LanguageSelector.languageIndex;
        // Any language index other than 1 uses the offset row for index 0.
        int lang = (langId == 0 || langId != 1) ? 0 : 1;
        for (int i = 0; i < 5; i++) {
            buttonDef.flags = -2146435072;
            buttonDef.id = i + 7;
            buttonDef.x = (SpriteRenderer.screenWidth - 160) + this.buttonOffsets[lang][i] + 60;
            buttonDef.y = (i * 58) + 22 + 22;
            buttonDef.width = 110;
            buttonDef.height = 28;
            keyState2.pushSlot(buttonDef);
        }

        buttonDef.flags = -2146435072;
        buttonDef.id = 54;
        buttonDef.x = 43;
        buttonDef.y = 43;
        buttonDef.width = 43;
        buttonDef.height = 43;
        keyState2.pushSlot(buttonDef);

        int i2 = 29;

        buttonDef.flags = -2146435072;
        buttonDef.id = i2;
        buttonDef.x = 43;
        buttonDef.y = SpriteRenderer.screenHeight - 43;
        buttonDef.width = 43;
        buttonDef.height = 43;
        keyState2.pushSlot(buttonDef);
    }

    public final void queueSpriteCopy(Sprite sprite, int i, int z) {
        // A zero cost together with a zero heuristic queues nothing.
        if (i != 0 || z != 0) {
            Frame frame = new Frame();
            frame.childLink = new Sprite();
            frame.parentLink = sprite;
            frame.childLink.imageId = sprite.imageId;
            frame.childLink.frame = sprite.frame;
            frame.childLink.width = sprite.width;
            frame.childLink.height = sprite.height;
            frame.childLink.originX = sprite.originX;
            frame.childLink.originY = sprite.originY;
            frame.childLink.x = sprite.x;
            frame.childLink.y = sprite.y;
            frame.childLink.scaleX = sprite.scaleX;
            frame.childLink.scaleY = sprite.scaleY;
            frame.childLink.alpha = sprite.alpha;
            frame.childLink.tint = sprite.tint;
            frame.cost = i;
            frame.heuristic = z;
            frame.priority = sprite.layer;
            if ((sprite.flags & 2048) != 0) {
                frame.kind |= 1;
            }
            // Takes the highest free particle slot.
            for (int i2 = 127; i2 >= 0; i2--) {
                if (this.particles[i2] == null) {
                    this.particles[i2] = frame;
                    return;
                }
            }
        }
    }
}
