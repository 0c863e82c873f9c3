package app.render;

import android.opengl.GLSurfaceView;
import app.engine.AssetCache;
import app.engine.EngineResource;
import app.engine.ImageTexture;
import app.engine.LanguageSelector;
import app.engine.SoundManager;
import app.engine.SpriteRenderer;

public final class GameRenderer implements GLSurfaceView.Renderer {
    public static int frameCounter2;
    public static LanguageSelector displayState = new LanguageSelector();
    public static SoundManager soundPlayer2 = new SoundManager();
    public static SpriteRenderer canvas = new SpriteRenderer();
    public static ResourceManager resources;
    public static SpriteDrawer animator;
    public static Camera backLayer;
    public static Camera camera;
    public static Camera overlayLayer;
    public static Hud menuItemB;
    public static final int[] bitMasks;
    public static byte[] bitFlags;
    public static byte[] header;
    public static int blockerCount;
    public static int[] blockLeft;
    public static int[] blockTop;
    public static int[] blockRight;
    public static int[] blockBottom;
    public static int spriteCount;
    public static Unit[] sprites;
    public static PlayerState player;
    public static int activeEffects;
    public static int effectCount;
    public static Effect[] effects;
    public static int globalCounter;
    public int[][] levelTable;
    public int startZ;
    public GameContext context;
    public EngineResource primaryResource;
    public EngineResource secondaryResource;
    public int colorIndex;
    public String statusText;
    public String label;
    public int selectionIndex;
    public boolean initialized = false;
    public boolean needsRedraw = true;
    public boolean paused = false;
    public boolean surfaceReady = false;
    public boolean loading = false;
    public int speedScale = 1;
    public boolean menuOpen = false;
    public String dataName;
    public boolean visible;
    public byte mode;
    public int scrollX;
    public int scrollY;
    public int selected;
    public int cursorX;
    public int cursorY;
    public int ammo;
    public int frameCount;
    public int hintIndex;
    public int offsetY;
    public Frame[] particles;
    public final int[] anchorsY;
    public final int[] anchorsX;
    public int focusIndex;
    public int keyCode;
    public Unit selectedUnit;
    public int targetX;
    public int targetY;
    public int viewX;
    public int viewY;
    public final int maxItems;
    public int itemCount;
    public int keyState;
    public int queueHead;
    public int queueTail;
    public int[] timers;
    public boolean menuVisible;
    public final int[] buttonStates;
    public final int[][] grid;
    public boolean dialogOpen;
    public final int[] slotValues;
    public int inputDelay;
    public int optionIndex;
    public int[] scores;
    public int[] stageFlags;
    public int[] itemIds;
    public int messageIndex;
    public boolean messageShown;
    public int[] buffer;
    public int bufferLength;
    public int[] sequence;

    public static void drawInfoPanel(int i, boolean diff) {
        int i2;
        ImageTexture moneyImg = ResourceManager.loadImage(19, true);
        canvas.drawImage(moneyImg, i, 10);

        int languageId = LanguageSelector.languageId;
        // Language ids 0 and 4 share one panel layout; every other language uses the alternate
        // offsets.
        if (languageId == 0 || languageId == 4) {
            ResourceManager.drawSpriteFlipped(2, 12, i + 20, 275, 0);
            drawNumberAligned(i + 70, 274, player.flagF, 8, 2);
            i2 = i + 49;
            drawCursor(i2 + 12, 299);
            drawNumberAligned(i2 + 8, 299, player.countY, 9, 2);
        } else {
            ResourceManager.drawSpriteFlipped(2, 12, i + 49, 274, 0);
            drawNumberAligned(i + 39, 275, player.flagF, 0, 2);
            i2 = i + 49;
            drawCursor(i2 + 4, 299);
            drawNumberAligned(i2, 299, player.countY, 9, 2);
        }

        if (diff) {
            ImageTexture itemButton1 = ResourceManager.loadImage(115, true);
            i2 = i + 84;
            canvas.drawImage(itemButton1, i2, 192);

            drawNumber(i2 + 28, 196, 12, 8, 4);
            drawNumber(i2 + 52, 195, player.flagC, 8, 0);

            ImageTexture itemButton2 = ResourceManager.loadImage(116, true);
            canvas.drawImage(itemButton2, i2, 235);

            drawNumber(i2 + 28, 239, 12, 8, 4);
            drawNumber(i2 + 52, 238, player.flagD, 8, 0);

            for (int i3 = 0; i3 < 4; i3++) {
                if (LanguageSelector.languageId == 0) {
                    ResourceManager.drawSpriteFlipped(2, i3 + 7, i + 79, (i3 * 38) + 27, 0);
                } else {
                    ResourceManager.drawSpriteFlipped(2, i3 + 7, i + 79, (i3 * 38) + 26, 0);
                }
            }

            int i4 = i + 83 + 0;
            drawProgressBar(player.unitK0.statC, 500, i4, 44, SpriteRenderer.packRgb(255, 204, 0));
            drawProgressBar(player.unitK0.statG, 500, i4, 82, SpriteRenderer.packRgb(0, 199, 47));
            drawProgressBar(player.unitK0.statD, 200, i4, 120, SpriteRenderer.packRgb(239, 0, 0));
            drawProgressBar(player.unitK0.statE, 200, i4, 158, SpriteRenderer.packRgb(7, 76, 202));

            int i5 = i + 93 + 56 + 0;
            drawNumberAligned(i5, 28, player.unitK0.statC, 8, 2);
            drawNumberAligned(i5, 66, player.unitK0.statG, 8, 2);
            drawNumberAligned(i5, 104, player.unitK0.statD, 8, 2);
            drawNumberAligned(i5, 142, player.unitK0.statE, 8, 2);
        }
    }

    public static void playStepSound(int dx) {
        if (dx == 1 || dx == 3 || dx == 4) {
            // Bits of frameCounter2 throttle playback: one sound every 4 frames for dx 1, 3 and 4,
            // and one every 8 frames for dx 2 and 5.
            if ((frameCounter2 & 3) == 0) {
                soundPlayer2.playSound(39, false);
            }
        } else if ((dx == 2 || dx == 5) && (frameCounter2 & 7) == 0) {
            soundPlayer2.playSound(57, false);
        }
    }

    public static int computeDamage(Unit unit, Unit unit2) {
        int attack = unit.statD + unit.intsG0[unit.attackIndex];
        int level = unit.level;
        // Levels from 3 upward add 10% per level on top of a 120% base
        int scaled = level >= 3 ? ((level - 3) * 10 + 120) * attack / 100 : attack;
        int rolled = randomBelowUnsigned(4) + scaled;
        // The type bonus applies only when bit 1 of valE and bit 0x10 of valG are both set. statP
        // then indexes typeBonus starting at 1, so statP must be at least 1 here.
        int i = ((unit.valE & 1) != 0 && (unit.valG & 0x10) != 0
                ? rolled * GameData.typeBonus[unit.statP - 1][0] / 100
                : rolled) - unit2.statE;
        // The target's statE is subtracted after the roll. The result is floored at 1, so a hit
        // always does some damage even against high defence.
        return i > 1 ? i : 1;
    }

    public static void clearActiveUnits() {
        // Walks all 256 slots, not just the first spriteCount, so sprites must hold at least 256
        // entries.
        for (int i = 255; i >= 0; i--) {
            releaseUnit(sprites[i]);
        }
        spriteCount = 0;
    }

    public static void clearEffectsFor(Unit unit, int imageId) {
        int effectIdx = activeEffects;
        // Matching effects are not taken out of the array. They are zeroed in place: state, life
        // and phase are all set to 0.
        while (--effectIdx >= 0) {
            Effect effect = effects[effectIdx];
            if (effect != null && unit == effect.owner && effect.sprite.imageId == imageId) {
                effect.state = 0;
                effect.life = 0;
                effect.phase = 0;
            }
        }
    }

    public static void removeActiveAt(int i) {
        // A negative index, such as the -1 returned by findBlockingUnit on no match, leaves the
        // list unchanged.
        if (i >= 0) {
            // Shifts every following slot down by one. It reads sprites[spriteCount], so the array
            // needs one slot beyond spriteCount. The unit released afterwards is the one now
            // sitting in the old last slot, not the unit that was removed.
            while (i < spriteCount) {
                sprites[i] = sprites[i + 1];
                i++;
            }
            int i2 = spriteCount - 1;
            spriteCount = i2;
            releaseUnit(sprites[i2]);
        }
    }

    public static void removeActiveUnit(Unit unit) {
        for (int i = 0; i < spriteCount; i++) {
            if (unit == sprites[i]) {
                removeActiveAt(i);
                return;
            }
        }
    }

    public static long angleDegrees(int i, int i2, int i3, int i4) {
        // Converts the direction from (i,i2) to (i3,i4) into whole degrees in 0..359. Adding 90
        // makes a target straight up read 0 and a target to the right read 90. Example: a target
        // 10 px below gives atan2 = 90 degrees, and (90 + 450) % 360 = 180. The fractional degrees
        // are truncated before the offset is added.
        return ((((long) ((Math.atan2((double) (i4 - i2), (double) (i3 - i)) / 3.141592653589793d) * 180.0d)) + 360 + 90) % 360);
    }

    public static void drawBar2(int i, int i2, int i3) {
        ImageTexture hpBarTex = ResourceManager.loadImage(62, true);
        canvas.drawImageClip(hpBarTex, 0, 0, 12, 12, i, i2);

        int i4 = i + 12;
        for (int i5 = 0; i5 < i3; i5++) {
            canvas.drawImageClip(hpBarTex, 12, 0, 12, 12, i4, i2);
            i4 += 12;
        }
        canvas.drawImageClip(hpBarTex, 24, 0, 12, 12, i4, i2);
    }

    public static void saveHeader() {
        try {
            byte[] data = new byte[64];
            AssetCache.ensureFile("end_61");
            int i = 0;
            for (int idx = 0; idx < header.length; idx++) {
                // Copies header into the front of a 64-byte buffer. The header must not exceed 64
                // bytes, and it is written only when it is shorter than 64.
                data[i++] = header[idx];
            }
            for (int idx = 1; idx < 6 && header[idx] > 0; idx++) {
            }
            if (i < 64) {
                AssetCache.writeFile(i, data);
            }
        } catch (Exception e) {
        }
    }

    // Shell sort by ascending depth
    public static void sortByDepth(Sprite[] spriteArr, int i) {
        // Gap sequence n/2, n/4, ... 1. Not stable: sprites with equal depth may swap order. Only
        // the first i elements are sorted.
        for (int gap = i >> 1; gap > 0; gap >>= 1) {
            for (int j = gap; j < i; j++) {
                for (int off = j - gap; off >= 0; off -= gap) {
                    if (spriteArr[off].depth <= spriteArr[off + gap].depth) {
                        break;
                    }
                    Sprite tmp = spriteArr[off];
                    spriteArr[off] = spriteArr[off + gap];
                    spriteArr[off + gap] = tmp;
                }
            }
        }
    }

    public static void applyItemEffect(int index) {
        PlayerState ps = player;
        Unit unit = ps.unitK0;
        if (unit == null) {
            return;
        }
        int id = GameData.offsets[index][7];
        short[] data = GameData.weights[id];
        int effectId = data[0];
        int amount = data[1];
        int turns = data[2];
        if (effectId == 7) {
            unit.statD = (short) (unit.statD + amount);
        } else if (effectId == 8) {
            unit.statE = (short) (unit.statE + amount);
        } else if (effectId == 13) {
            unit.statC += amount;
        } else if (effectId == 14) {
            unit.statG += amount;
        } else if (effectId == 15) {
            ps.flagI = -1;
        } else if (effectId == 16) {
            unit.flagW += amount;
        } else if (effectId == 17) {
            // Scales by 150%, and revertItemEffect divides by the same factor. Integer truncation
            // can leave the value 1 off after the pair: for example 7 becomes 10, then 6.
            unit.statD = (short) ((unit.statD * 150) / 100);
            unit.valF |= 0x100000;
        } else if (effectId == 18) {
            unit.statE = (short) ((unit.statE * 150) / 100);
            unit.valF |= 0x200000;
        } else if (effectId == 19) {
            unit.flagW = (byte) ((unit.flagW * 150) / 100);
            unit.valF |= 0x400000;
        } else if (effectId == 20) {
            unit.valF |= 0x10000;
        } else if (effectId == 21) {
            unit.valF |= 0x4000000;
        } else if (effectId == 22) {
            unit.valF |= 0x8000000;
        } else if (effectId == 27) {
            unit.statD = (short) (unit.statD + amount);
            unit.valF |= 0x100000;
        }
    }

    // Shell sort of iArr2 ascending, moving iArr along with it
    public static void sortPairs(int[] iArr, int[] iArr2, int i) {
        // Every swap in iArr2 is mirrored in iArr, so pairs stay aligned. Both arrays need at
        // least i elements.
        for (int gap = i >> 1; gap > 0; gap >>= 1) {
            for (int j = gap; j < i; j++) {
                for (int off = j - gap; off >= 0; off -= gap) {
                    if (iArr2[off] <= iArr2[off + gap]) {
                        break;
                    }
                    int tmpB = iArr2[off];
                    iArr2[off] = iArr2[off + gap];
                    iArr2[off + gap] = tmpB;
                    int tmpA = iArr[off];
                    iArr[off] = iArr[off + gap];
                    iArr[off + gap] = tmpA;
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

    public static void spawnEffects(Unit p, int x, int y, int paletteIndex) {
        Effect effect;
        soundPlayer2.playSound(27, false);

        for (int i = 0; i < 3; i++) {
            effect = new Effect();
            effect.sprite = new Sprite();
            effect.sprite.imageId = 148;
            effect.sprite.frame = 0;
            animator.runScript(effect.sprite, null);

            effect.posX = randomBelow(10) + x;
            effect.posY = randomBelow(10) + y;
            effect.velocity = -16;
            // The horizontal drift is cast through byte, keeping it within -128..127.
            effect.velocityX = (short) ((byte) randomBelow(8));
            effect.accel = (short) ((byte) (randomBelowUnsigned(8) + 4));
            effect.life = randomBelowUnsigned(4) + 4;

            Sprite sprite = effect.sprite;
            // Centres the effect on its position using half the sprite size. Sizes above 255 would
            // overflow the byte fields.
            int halfW = sprite.width >> 1;
            effect.offsetX = (byte) (-halfW);
            int halfH = sprite.height >> 1;
            effect.offsetY = (byte) (-halfH);
            effect.halfWidth = (byte) halfW;
            effect.halfHeight = (byte) halfH;

            effect.state = 2;
            effect.paletteIndex = (byte) paletteIndex;
            effect.owner = p;
            addEffect(effect);
        }
    }

    public static void setBit(int i) {
        int offsetIndex = i >> 3;
        // Bit i lives in byte i >> 3 and uses mask bitMasks[i & 7]. Example: i = 19 uses byte 2,
        // mask index 3. bitFlags must hold at least (i >> 3) + 1 bytes.
        bitFlags[offsetIndex] = (byte) (bitFlags[offsetIndex] | bitMasks[i & 7]);
    }

    public static void loadUnitStats(Unit unit, int i) {
        int offset = GameData.total;
        byte[] data = GameData.miscData;
        int count = data[offset + 2] & 255;
        int start = offset + 2 + 1;

        if (i <= count) {
            // Each record is 39 bytes long
            int base = (i * 39) + 2 + start;
            unit.statC = unit.statB = AssetCache.decodeValue(AssetCache.readShort(base + 0, data));
            unit.statD = AssetCache.readShort(base + 2, data);
            unit.valI = AssetCache.readShort(base + 4, data);
            unit.valH = AssetCache.readShort(base + 6, data);
            unit.valJ = data[base + 8];
            unit.valK = 0;
            unit.statE = (short) data[base + 9];
            unit.valH0 = data[base + 10];
            byte b = data[base + 11];
            if (b > 0) {
                unit.statB0 = b;
            }
            unit.flagD0 = data[base + 15];
            // Caps the attack list at 3 entries. Each per-entry field block (16..18, 19..21,
            // 22..36) has room for exactly three.
            if (unit.flagD0 > 3) {
                unit.flagD0 = 3;
            }
            for (int idx = 0; idx < unit.flagD0; idx++) {
                unit.bytesF0[idx] = data[base + 16 + idx];
                unit.intsG0[idx] = data[base + 19 + idx];
                int row = idx * 5;
                unit.bytesE0[idx] = null;
                unit.bytesE0[idx] = new byte[5];
                // Each attack entry holds 5 bytes, laid out consecutively from base + 22.
                unit.bytesE0[idx][0] = data[base + 22 + row];
                unit.bytesE0[idx][1] = data[base + 23 + row];
                unit.bytesE0[idx][2] = data[base + 24 + row];
                unit.bytesE0[idx][3] = data[base + 25 + row];
                unit.bytesE0[idx][4] = data[base + 26 + row];
            }
            // These checks run in order, so when several bits are set the last matching one
            // decides statP and statB0.
            if ((unit.valE & 0x80) != 0) {
                unit.valG |= 0x10;
                unit.flagN = 1;
                unit.statP = 1;
                unit.statB0 = 2;
            }
            if ((unit.valF & 8) != 0) {
                unit.valG |= 0x10;
                unit.flagN = 1;
                unit.statP = 2;
                unit.statB0 = 3;
            }
            if ((unit.valF & 0x10) != 0) {
                unit.valG |= 0x10;
                unit.flagN = 1;
                unit.statP = 3;
                unit.statB0 = 2;
            }
            if ((unit.valF & 0x80) != 0) {
                unit.valG |= 0x10;
                unit.flagN = 1;
                unit.statP = 4;
                unit.statB0 = 2;
            }
            if ((unit.valF & 0x100) != 0) {
                unit.valG |= 0x10;
                unit.flagN = 1;
                unit.statP = 5;
                unit.statB0 = 3;
            }
            // When bit 0x10 of valG is set, waypointC0 must be non-null at this point.
            if ((unit.valG & 0x10) != 0) {
                unit.statO = unit.waypointC0.id;
            }
        }
    }

    public static void revertItemEffect(int index) {
        PlayerState ps = player;
        Unit unit = ps.unitK0;
        if (unit == null) {
            return;
        }
        int id = GameData.offsets[index][7];
        short[] data = GameData.weights[id];
        int effectId = data[0];
        int amount = data[1];
        int turns = data[2];

        // Each branch undoes the matching branch in applyItemEffect. The same index must be passed
        // to both methods, or the stats drift.
        if (effectId == 7) {
            unit.statD = (short) (unit.statD - amount);
        } else if (effectId == 8) {
            unit.statE = (short) (unit.statE - amount);
        } else if (effectId == 13) {
            unit.statC -= amount;
        } else if (effectId == 14) {
            unit.statG -= amount;
        } else if (effectId == 15) {
            ps.flagI = 0;
        } else if (effectId == 16) {
            unit.flagW -= amount;
        } else if (effectId == 17) {
            unit.statD = (short) ((unit.statD * 100) / 150);
            // These masks clear exactly the bits applyItemEffect sets: -1048577 is ~0x100000,
            // -2097153 is ~0x200000, -4194305 is ~0x400000, -65537 is ~0x10000, -67108865 is
            // ~0x4000000, and -134217729 is ~0x8000000.
            unit.valF &= -1048577;
        } else if (effectId == 18) {
            unit.statE = (short) ((unit.statE * 100) / 150);
            unit.valF &= -2097153;
        } else if (effectId == 19) {
            unit.flagW = (byte) ((unit.flagW * 100) / 150);
            unit.valF &= -4194305;
        } else if (effectId == 20) {
            unit.valF &= -65537;
        } else if (effectId == 21) {
            unit.valF &= -67108865;
        } else if (effectId == 22) {
            unit.valF &= -134217729;
        } else if (effectId == 27) {
            unit.statD = (short) (unit.statD - amount);
            unit.valF &= -1048577;
        }
    }

    public static void addCoins(int amount) {
        PlayerState ps = player;
        ps.countY += amount;
        // The coin total is capped at 999999, which fits the six-digit display.
        if (ps.countY > 999999) {
            ps.countY = 999999;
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

    public static void releaseUnit(Unit unit) {
        if (unit == null) {
            return;
        }
        for (int i = 0; i < unit.bytesE0.length; i++) {
            unit.bytesE0[i] = null;
        }
        unit.waypointC0 = null;
    }

    public static boolean isBitSet(int i) {
        int offsetIndex = i >> 3;
        // Uses the same byte and mask layout as setBit.
        return (bitFlags[offsetIndex] & bitMasks[i & 7]) != 0;
    }

    public static void enqueueEvent(int left, int top, int right, int bottom) {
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

    public static void initStageSprites(int i) {
        // Spawns 6 rows on wide maps and 4 otherwise, spaced 80 px apart starting at y = 100.
        int rows = camera.rows2 > 10 ? 6 : 4;
        for (int idx = 0; idx < rows; idx++) {
            menuItemB.spawn(i, (idx * 80) + 100, 1);
            Hud entry = menuItemB;
            int base = 2250 + randomBelowUnsigned(3);
            if (entry.count < 200) {
                for (int off = entry.startIndex; off < entry.endIndex; off++) {
                    Hud.Particle particle = entry.particles[off];
                    particle.flags |= 2;
                    particle.spinSpeed = base;
                    int life = particle.lifeLeft / 1;
                }
            }
            menuItemB.setDelay(2);
            menuItemB.jitter(0, 1, -30, 30);
            menuItemB.randomizeAngle(270, 270, false);
            menuItemB.setLifetime(9999, 9999);
            menuItemB.setSpeed(1, 1);
        }
    }

    public static int findBlockingUnit(Unit unit) {
        // Searches from the last unit backwards, so the most recently added overlapping blocker
        // wins. Returns -1 when none is found.
        for (int i = spriteCount - 1; i >= 0; i--) {
            Unit other = sprites[i];
            if ((other.valE & 0x40) != 0 && overlapsRow(unit.posY + unit.hitLeft, unit.posY + unit.hitTop, other) && overlaps(unit, other)) {
                return i;
            }
        }
        return -1;
    }

    public static void spawnProjectiles(Unit p, int count, int paletteIndex) {
        Effect effect;
        int i = 0;
        for (i = 0; i < count; i++) {
            effect = new Effect();
            effect.sprite = new Sprite();
            effect.sprite.imageId = 166;
            effect.sprite.frame = 0;
            animator.runScript(effect.sprite, null);

            // Spawns in the right half of the screen, 64 px above the visible top.
            int startX = camera.scrollX + (SpriteRenderer.screenWidth >> 1);
            effect.posX = randomBelow(SpriteRenderer.screenWidth >> 1) + startX;
            effect.posY = camera.scrollY - 64;
            effect.velocity = 128;
            effect.velocityX = 0;
            effect.accel = (short) ((byte) (randomBelowUnsigned(8) + 8));
            effect.life = randomBelowUnsigned(6) + 10;
            effect.startX = effect.posX;
            effect.curY = effect.posY;

            // Precompute where the projectile lands after its lifetime
            int vel = effect.velocity;
            for (int f = 0; f < effect.life; f++) {
                vel = effect.accel + vel;
                effect.curY += vel >> 3;
            }
            effect.endY = effect.curY;

            Sprite sprite = effect.sprite;
            int halfW = sprite.width >> 1;
            effect.offsetX = (byte) (-halfW);
            int halfH = sprite.height >> 1;
            effect.offsetY = (byte) (-halfH);
            effect.halfWidth = (byte) halfW;
            effect.halfHeight = (byte) halfH;

            effect.state = 736;
            effect.owner = p;
            effect.paletteIndex = (byte) paletteIndex;

            Effect follower = new Effect();
            follower.sprite = new Sprite();
            follower.sprite.imageId = 166;
            follower.sprite.frame = 2;
            animator.runScript(follower.sprite, null);

            follower.life = 8;
            follower.velocity = 0;
            follower.accel = 0;

            Sprite followSprite = follower.sprite;
            halfW = followSprite.width >> 1;
            follower.offsetX = (byte) (-halfW);
            halfH = followSprite.height >> 1;
            follower.offsetY = (byte) (-halfH);
            follower.halfWidth = (byte) halfW;
            follower.halfHeight = (byte) halfH;

            follower.state = 2082;
            follower.owner = effect.owner;
            follower.paletteIndex = effect.paletteIndex;
            // Only the lead effect is added to the effects array. The follower is reachable only
            // through trail.
            effect.trail = follower;

            addEffect(effect);
        }
    }

    public static void clampScroll(int scale, int contentWidth, int contentHeight) {
        // All three layers receive the same bounds before the player's position is clamped against
        // camera.
        backLayer.setViewBounds(scale, contentWidth, contentHeight);
        camera.setViewBounds(scale, contentWidth, contentHeight);
        overlayLayer.setViewBounds(scale, contentWidth, contentHeight);

        Unit p = player.unitK0;
        if (p == null) {
            return;
        }

        Camera cam = camera;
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

    public static void playMoveEffect(Unit unit, int y, int x, int type, boolean sound) {
        if (type == 0) {
            spawnObject(null, 143, 0, 10, y, x);
            if (sound) {
                // Variant takes the values 0, 2 or 4. It selects sound 71 to 73 and the matching
                // frame of image 150.
                int variant = randomBelowUnsigned(3) * 2;
                soundPlayer2.playSound((variant / 2) + 71, false);
                spawnObject(unit, 150, variant, 11, y, x);
            }
        } else if (type == 1) {
            soundPlayer2.playSound(24, false);
            spawnObject(null, 145, 0, 10, y, x);
        }
    }

    public static Unit findUnitById(int id) {
        int i = spriteCount;
        // Searches from the end, so with duplicate ids the unit with the higher index is returned.
        while (--i >= 0) {
            Unit unit = sprites[i];
            if (unit.unitId == id) {
                return unit;
            }
        }
        return null;
    }
}
