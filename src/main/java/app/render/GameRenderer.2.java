package app.render;

import android.graphics.ColorFilter;
import android.opengl.GLSurfaceView;
import app.engine.AssetCache;
import app.engine.ImageTexture;
import app.engine.LanguageSelector;
import app.engine.SpriteRenderer;
import app.engine.TextRenderer;
import java.util.Random;

public final class GameRenderer implements GLSurfaceView.Renderer {
    public static Emitter[] effects;
    public static int effectCount;
    public static Random random;
    public static LanguageSelector displayState = new LanguageSelector();
    public static SpriteRenderer canvas = new SpriteRenderer();
    public static SpriteCache resources;
    public static TileMap camera;
    public static int delayCounter;
    public static int frameSeed;
    public static ScriptRunner animator;
    public static GameState player;

    public AdManager scene;

    public TextRenderer font;
    public TextRenderer iconTexture;
    public Callback listener;
    public String statusText;
    public String playerName;
    public boolean paused = false;
    public boolean soundOn = true;
    public int speed = 1;
    public int colorIndex;
    public boolean dirty = false;
    public boolean dirty2 = false;
    public boolean dirty3 = false;
    public boolean locked = false;
    public boolean dialogOpen;
    public final int maxSprites;
    public final int limit;
    public int pageIndex;
    public int selectedIndex;
    public int anchor;
    public boolean visible;
    public String label;
    public int scrollX;
    public int scrollY;
    public final int[] colorTable;
    public int[] levelCounts;
    public int[] coins;
    public boolean bonusReady;
    public int alpha;
    public int activeCount;
    public int[] spawnTable;
    public int[] angles;
    public byte mode;
    public float[] matrix;
    public ColorFilter[] colorFilters;
    public int bonusCount2;
    public int comboTimer;
    public int enemyHealth;
    public int combo;
    public int bannerOffset;
    public int randomSeed;
    public int anchorX2;
    public int[] cellValues;
    public final int[] xOffsets;
    public final int[] yOffsets;
    public boolean animating;
    public int actionState;
    public int playerObject;
    public int attackCooldown;
    public int capacity;
    public int ammo;
    public int flipIndex;
    public int flipOffset;
    public int cursorX;
    public int cursorY;
    public int animFrame;

    public static void updateObjects() {
        int i;

        if (effectCount <= 0) {
            return;
        }
        final Emitter[] list = effects;

        // Walks from the end so each live effect is aged exactly once per call. Removal happens in
        // the second pass below.
        for (i = effectCount - 1; i >= 0; --i) {
            Emitter effect = list[i];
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
                        if (effect.posY > effect.originY - 60) {
                            effect.flags = (flags | 0x2);
                        }
                        // Landing point: snaps to the origin, stops all motion and drops 0x20000,
                        // so from then on life counts down normally.
                        if (effect.posY > effect.originY) {
                            effect.sprite.variant = 2;
                            effect.posY = effect.originY;
                            effect.accelY = 0;
                            effect.velocityY = 0;
                            effect.flags = 16384;
                        }
                    } else if (effect.posY < effect.originY) {
                        effect.posX = (effect.originX = player.unit.posX);
                        effect.posY = (effect.originY = player.unit.posY) - 420;
                        effect.accelY = 8;
                        effect.velocityY = 184;
                        effect.sprite.variant = 1;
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
                    effect.posX += effect.velocityX >> 3;
                    effect.posY += effect.velocityY >> 3;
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
            Emitter effect = list[i];
            if (effect.life <= 0 && effect.hideTimer <= 0) {
                final int flags = effect.flags;
                // Bit 0x400 keeps a dead effect in the list, so it is never removed here.
                if ((flags & 0x400) == 0x0) {
                    // Bit 0x4 spawns follow-up effects at the final position and depth of the
                    // dying one.
                    if ((flags & 0x4) != 0x0) {
                        int cameraOffset = camera.offset;
                        spawnEffects(effect.owner, effect.posX, effect.posY, effect.depth);
                    }
                    // Bit 0x80 chains the linked effect into the list. Bit 0x800 on the linked
                    // effect starts it where this one ended.
                    if ((effect.flags & 0x80) != 0x0 && effect.linked != null) {
                        Emitter tempMover = effect.linked;
                        if ((tempMover.flags & 0x800) != 0x0) {
                            tempMover.posX = effect.posX;
                            tempMover.posY = effect.posY;
                        }
                        addEffect(tempMover);
                    }
                    // References are cleared so a removed effect no longer holds its sprite or
                    // owner. The tail is then shifted down one slot, keeping the array packed and
                    // in order with no null gaps below effectCount.
                    Emitter removed = effects[i];
                    removed.sprite = null;
                    removed.owner = null;
                    removed.linked = null;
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
    public static void drawObject(final AnimFrame animFrame, final int x, final int y, final float scale, final int style) {
        if (animFrame == null) {
            return;
        }
        int mirror = animFrame.flags;

        // The mirror bit is inverted for every type except 95, because the shadow is rotated 180
        // degrees. Type 95 also keeps its anchor on the other side.
        if (animFrame.type != 95) {
            if ((mirror & 1) != 0x0) {
                mirror &= 0xFFFFFFFE;
            }
            else {
                mirror |= 0x1;
            }
        }
        AnimFrame parent = animFrame.parent;
        if (parent != null) {
            drawObject(parent, parent.offsetX + x, parent.offsetY + y, scale, style);
        }

        canvas.drawFlags = 0;

        // Style 0 gives a dark tinted shadow; any other style uses alpha 88.
        if (style == 0) {
            canvas.setColor(200, 0, 0, 0);
        }
        else {
            canvas.setAlpha(88);
        }

        int posX = x - animFrame.anchorX;
        int posY = y + animFrame.anchorY;
        int tileID = animFrame.frame;
        if (animFrame.type == 95) {
            posX = animFrame.anchorX + x;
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
        if (animFrame.imageId > 1000 && animFrame.imageId < 2048) {
            resources.getClass();
            SpriteCache.drawSpriteFlipped(3 * tileID + (animFrame.imageId - 1000), animFrame.tileIndex, posX, posY, mirror);
        }
        else {
            resources.getClass();
            ImageTexture tex = SpriteCache.loadImage(animFrame.imageId, true);
            SpriteCache.canvas.drawTexture(tex, animFrame.tileIndex, animFrame.tileRow, animFrame.tileCol, posX, posY, mirror, 0);
        }
        canvas.drawFlags = 0;
    }

    public static boolean hasObjectAt(final int targetType, final int targetVariant) {
        for (int i = effectCount - 1; i >= 0; --i) {
            final Emitter emitter = effects[i];
            if (emitter.sprite != null || (emitter.life <= 0 && emitter.hideTimer <= 0)) {
                if (emitter.sprite.type == targetType && emitter.sprite.variant == targetVariant) {
                    return false;
                }
            }
        }
        return true;
    }
    
    public static void drawIcon(final int x, final int y) {
        resources.getClass();
        AssetCache assetCache = SpriteCache.activity;
        resources.getClass();
        // Bits 1 and 2 of frameSeed pick one of four images, 2294 to 2297. Each one stays for two
        // consecutive seed values.
        ImageTexture img = SpriteCache.loadImage(2294 + ((frameSeed & 0x6) >> 1), true);
        canvas.drawImage(img, x, y);
    }

    /**
     * animationIndex selects the motion preset; any value without a case adds nothing.
     * animationState and customSeverity are the x and y of the effect.
     */
    public static void spawnObject(final UnitData tempUnit, final int tempFrameId, final int tempVariant, final int animationIndex, final int animationState, final int customSeverity) {
        int tempDx = 0;
        final Emitter tempMover = new Emitter();
        final AnimFrame tempFrame = new AnimFrame();
        tempMover.sprite = tempFrame;
        tempMover.owner = tempUnit;

        switch (animationIndex) {
        case 10:
            tempFrame.type = tempFrameId;
            tempFrame.variant = tempVariant;
            animator.getClass();
            ScriptRunner.runScript(tempFrame, null);
            tempMover.posX = animationState;
            tempMover.posY = customSeverity;
            tempMover.velocityX = 0;
            tempMover.velocityY = 0;
            tempMover.life = 99;
            tempMover.flags = 16384;
            addEffect(tempMover);
            break;
        
        case 0:
            tempFrame.type = tempFrameId;
            tempFrame.variant = tempVariant;
            animator.getClass();
            ScriptRunner.runScript(tempFrame, null);
            tempMover.posX = animationState;
            tempMover.posY = customSeverity;
            tempMover.velocityX = -14;
            tempMover.velocityY = -58;
            tempMover.life = 99;
            tempMover.flags = 16385;
            addEffect(tempMover);
            break;

        case 1:
            tempFrame.type = tempFrameId;
            tempFrame.variant = tempVariant;
            animator.getClass();
            ScriptRunner.runScript(tempFrame, null);
            // randomBelow can be negative, from -59 to 59. The start is pushed at least 20 away on
            // each axis: 21 to 79, or -79 to -20 when the draw is 0 or below.
            final int randLim1 = randomBelow(60);
            final int randLim2 = randomBelow(60);
            int randX = 0;
            int randY = 0;
            if (randLim1 > 0) {
                randX = randLim1 + 20;
            }
            else {
                randX = randLim1 - 20;
            }
            if (randLim2 > 0) {
                randY = randLim2 + 20;
            }
            else {
                randY = randLim2 - 20;
            }
            tempMover.posX = animationState + randX;
            tempMover.posY = customSeverity + randY;
            // Life is 3 to 8 updates. The velocity is sized so the effect reaches the given point
            // as life runs out. Example: 40 units to the left with life 5 gives velocityX -64,
            // which moves 8 units per update.
            tempMover.life = randomBelowUnsigned(6) + 3;
            tempMover.velocityX = (animationState - tempMover.posX) * 8 / tempMover.life;
            tempMover.velocityY = (customSeverity - tempMover.posY) * 8 / tempMover.life;
            tempMover.flags = 0;
            addEffect(tempMover);
            break;

        case 2:
            tempFrame.type = tempFrameId;
            tempFrame.variant = tempVariant;
            animator.getClass();
            ScriptRunner.runScript(tempFrame, null);
            tempMover.posX = animationState;
            tempMover.posY = customSeverity;
            tempMover.life = 9;
            tempMover.velocityX = 0;
            // Rises and speeds up, since acceleration is also upward, for 9 updates.
            tempMover.velocityY = -128;
            tempMover.accelY = -48;
            tempMover.flags = 0;
            addEffect(tempMover);
            break;

        case 11:
            tempFrame.type = tempFrameId;
            // Bit 0 of the unit's facing picks the next variant, so the sprite matches the unit's
            // direction.
            tempFrame.variant = tempVariant + (tempUnit.facing & 0x1);
            animator.getClass();
            ScriptRunner.runScript(tempFrame, null);
            tempMover.posX = animationState;
            tempMover.posY = customSeverity;
            tempMover.velocityX = 0;
            tempMover.velocityY = 0;
            tempMover.life = 99;
            tempMover.flags = 16384;
            addEffect(tempMover);
            break;

        case 12:
            tempFrame.type = tempFrameId;
            tempFrame.variant = tempVariant;
            animator.getClass();
            ScriptRunner.runScript(tempFrame, null);
            tempMover.posX = animationState;
            tempMover.posY = customSeverity;
            if ((tempUnit.facing & 0x1) == 0x0) {
                tempDx = 4;
            }
            else {
                tempDx = -4;
            }
            tempMover.velocityX = tempDx;
            tempMover.velocityY = 0;
            tempMover.life = 15;
            tempMover.flags = 1;
            addEffect(tempMover);
            break;

        case 13:
            tempMover.kind = tempFrameId;
            tempMover.posX = animationState;
            // Starts at the top of the unit's body. Flags 65537 include 0x10000, so it bounces on
            // the origin offset starting from 0.
            tempMover.posY = customSeverity - tempUnit.body.height;
            tempMover.accelX = 0;
            tempMover.accelY = 24;
            tempMover.velocityX = 0;
            tempMover.velocityY = -96;
            tempMover.originX = 0;
            tempMover.originY = 0;
            tempMover.life = 99;
            tempMover.flags = 65537;
            addEffect(tempMover);
            break;

        case 14:
            tempFrame.type = tempFrameId;
            tempFrame.variant = tempVariant;
            tempMover.kind = tempFrameId;
            tempMover.posX = animationState;
            tempMover.posY = customSeverity;
            tempMover.accelX = 0;
            tempMover.accelY = 0;
            tempMover.velocityX = 0;
            tempMover.velocityY = -176;
            tempMover.originX = 0;
            // Flags 132096 are 0x20000 plus 0x400. The effect ignores life, waits 120 units above
            // the given y and is never removed by updateObjects.
            tempMover.originY = customSeverity - 120;
            tempMover.life = 99;
            tempMover.flags = 132096;
            addEffect(tempMover);
            break;

        }
    }

    /**
     * Strict comparisons mean boxes that only touch edges do not intersect.
     */
    public static boolean intersectsView(final int left, final int top, final int right, final int bottom, final UnitData unitData) {
        final int unitLeft = unitData.posX + unitData.boundLeft;
        final int unitTop = unitData.posY + unitData.boundTop;
        final int unitRight = unitData.posX + unitData.boundRight;
        final int unitBottom = unitData.posY + unitData.boundBottom;
        return unitRight > left && unitBottom > top && unitLeft < right && unitTop < bottom;
    }

    public static boolean overlaps(final UnitData unitData, final UnitData unitData2) {
        // A unit never counts as overlapping itself.
        if (unitData == unitData2) {
            return false;
        }
        final int left = unitData.posX + unitData.boundLeft;
        final int top = unitData.posY + unitData.boundTop;
        final int right = unitData.posX + unitData.boundRight;
        final int bottom = unitData.posY + unitData.boundBottom;
        final int left2 = unitData2.posX + unitData2.boundLeft;
        final int top2 = unitData2.posY + unitData2.boundTop;
        final int right2 = unitData2.posX + unitData2.boundRight;
        final int bottom2 = unitData2.posY + unitData2.boundBottom;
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
        resources.getClass();
        ImageTexture img = SpriteCache.loadImage(120, false);
        canvas.drawImage(img, x, y);
        resources.getClass();
        img = SpriteCache.loadImage(121, false);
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
        resources.getClass();
        img = SpriteCache.loadImage(122, false);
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

    public static void drawCursor(int cursorOriginX, int cursorOriginY) {
        if (LanguageSelector.languageId == 0) {
            cursorOriginX += 0;
            cursorOriginY += 0;
        }
        resources.getClass();
        SpriteCache.drawSpriteFlipped(2, 11, cursorOriginX, cursorOriginY, 0);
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
            GameRenderer.delayCounter = 100;
        }
    }

    public static void drawBackground() {
        canvas.fillRect(0, 0, SpriteRenderer.screenWidth, SpriteRenderer.screenHeight, SpriteRenderer.packRgb(223, 216, 188));
        resources.getClass();
        final ImageTexture img = SpriteCache.loadImage(368, true);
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
            resources.getClass();
            image = SpriteCache.loadImage(41, true);
        }
        else {
            resources.getClass();
            image = SpriteCache.loadImage(fontId + 138, true);
        }
        final int width = widths[fontId];
        final int height = heights[fontId];
        // Exactly 4 means value is a glyph index and is drawn as is, with no digit split.
        if (displayFlags == 4) {
            resources.getClass();
            final ImageTexture img = SpriteCache.loadImage(fontId + 138, true);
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
        AssetCache assetCache = SpriteCache.activity;
        final int[] spacing = {0, -2, 0, 0, 0, 0, 0, 0, 0, 0, 1, -4};
        final int imageId = new int[] {138, 139, 140, 141, 142, 143, 144, 145, 146, 147, 2262, 2292}[fontId];
        resources.getClass();
        int drawn = 0;
        final ImageTexture img = SpriteCache.loadImage(imageId, false);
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
}
