package app.render;

import android.graphics.ColorFilter;
import android.opengl.GLSurfaceView;

import app.engine.AssetCache;
import app.engine.ImageTexture;
import app.engine.LanguageSelector;
import app.engine.SoundManager;
import app.engine.SpriteRenderer;
import app.engine.TextRenderer;
import com.wagame.SpExSangoSPCN.SpExSangoSP;

public final class GameRenderer implements GLSurfaceView.Renderer {

    public static LanguageSelector displayState = new LanguageSelector();

    public static SoundManager soundPlayer2 = new SoundManager();

    public static AssetCache keyState2 = new AssetCache();

    public static SpriteRenderer canvas = new SpriteRenderer();

    public static ResourceManager resources;

    public static ScriptRunner animator;

    public static TileMap camera;

    public static int stateTimer;

    public static int spriteCount;

    public static UnitData[] sprites;

    public static GameState player;

    public static int frameCounter;

    public SpExSangoSP game;

    public Scene scene;

    public TextRenderer textRenderer;

    public int colorIndex;

    public String playerName;

    public int selectedUnit;

    public boolean paused = false;

    public boolean soundOn = true;

    public boolean dirty = false;

    public boolean dirty2 = false;

    public boolean locked = false;

    public boolean dirty3 = false;

    public final int maxSprites;

    public ColorFilter[] colorFilters;

    public Callback listener;

    public String label;

    public byte mode;

    public int offsetX;

    public int offsetY;

    public boolean animating;

    public int velocityX;

    public int velocityY;

    public float[] matrix;

    public final int[] offsetsX;

    public final int[] offsetsY;

    public int frameCount;

    public int comboCount;

    public int[] buttonIds;

    public int actionState;

    public boolean dialogOpen;

    public boolean redrawPending;

    public PathNode[] pathNodes;

    public int statusText;

    public int hintIndex;

    public int selected;

    public int selectedSlot;

    public int anchor;

    public byte[] saveBuffer;

    public int buttonState;

    public int alpha;

    public int particleCount;

    public int randomSeed;

    public int dialogCode;

    public int bonusMultiplier;

    public int animStep;

    public boolean animating2;

    public int overlayAlpha;

    public String message;

    public final int[] colorTable;

    public final int[] slotX;

    public final int[] slotY;

    public float zoomScale2;

    public int scrollX;

    public int blockingCount;

    public final int[][] bitmapRows;

    public int[] spawnTable;

    public int[] activeSlots;

    public int activeCount;

    public int clearRow;

    public int animFrame;

    public int activeCount2;

    public int[] blockedFlags;

    public int[] angles;

    public int[] levelCounts;

    public float fadeAlpha;

    public boolean isPaused;

    public float zoomScale;

    public int[] fxSlots;

    public int scrollY;

    public int tickCount;

    public final void updateUnitState(UnitData unit, int mode) {
        SoundManager soundPlayer;
        // Taking an item runs when the unit holds none (stateFlags bit 16 clear) or when mode is
        // neither 0 nor 2; dropping runs only for a holder with mode 0 or 2.
        if (((unit.stateFlags & 16) == 0) || ((mode != 0) && (mode != 2))) {
            int attacker = findBlockingUnit(unit);
            // No pickup unless a blocking unit is found and it still carries a positive amount; a
            // negative index or an empty pile leaves the unit untouched.
            if ((attacker < 0) || (sprites[attacker].itemAmount <= 0)) {
                return;
            }
            if (((unit.flags & 1) != 0)) {
                soundPlayer = GameRenderer.soundPlayer2;
                soundPlayer.playSound(38, false);
            }
            // The picked-up sprite's animation id doubles as the item type, and 20 to 24 map to
            // item slots 1 to 5.
            int itemType = sprites[attacker].anim.animId;
            unit.itemType = itemType;
            unit.stateFlags |= 16;
            if ((itemType == 20)) {
                unit.itemSlot = 1;
                unit.anim.animId = 43;
                unit.attackStyle = 2;
            } else if ((itemType == 21)) {
                unit.itemSlot = 2;
                unit.anim.animId = 44;
                unit.attackStyle = 3;
            } else if ((itemType == 22)) {
                unit.itemSlot = 3;
                unit.anim.animId = 45;
                unit.attackStyle = 2;
            } else if ((itemType == 23)) {
                unit.itemSlot = 4;
                unit.anim.animId = 46;
                unit.attackStyle = 2;
            } else if ((itemType == 24)) {
                unit.itemSlot = 5;
                unit.anim.animId = 47;
                unit.attackStyle = 3;
            }
            // Any other item type leaves itemSlot at its old value, so the table lookup below
            // depends on itemSlot already being 1 or more; slot 0 would index row -1.
            int itemSlot = unit.itemSlot;
            unit.strength += GameData.itemTable[itemSlot - 1][1];
            // The script runs after the animation id is switched so the holding animation starts
            // from the new id.
            ScriptRunner.runScript(unit.anim, unit);
            // The amount is copied before removeActiveAt, because the removal can shift or reuse
            // the sprites entry that attacker points at.
            unit.itemAmount = sprites[attacker].itemAmount;
            removeActiveAt(attacker);
        } else {
            if ((mode == 0) && ((unit.flags & 1) != 0)) {
                soundPlayer = GameRenderer.soundPlayer2;
                soundPlayer.playSound(38, false);
            }
            // The strength bonus is subtracted using the player unit's slot rather than this
            // unit's, and the slot is reset to 0 at the end, so a second drop without a pickup in
            // between would read row -1.
            unit.stateFlags &= ~16;
            int itemSlot = player.playerUnit.itemSlot;
            unit.strength -= GameData.itemTable[itemSlot - 1][1];
            AnimState anim = unit.anim;
            anim.animId = 3;
            ScriptRunner.runScript(anim, unit);
            unit.attackStyle = 1;
            // Mode 2 drops the item without spawning it in the world; only mode 0 plays the sound.
            if ((mode != 2)) {
                dropItem(unit, unit.x, unit.y, unit.facing, unit.itemAmount, unit.itemType);
            }
            player.playerUnit.itemSlot = 0;
        }
    }

    /**
     * Advances the roster menu by one step per call and returns true only on the frames that leave
     * the menu (rows 33 and 100). clearRow is the step; values with no case, such as 25, wait
     * until set from outside.
     */
    public final boolean updateState3() {
        if (!player.menuActive) {
            return false;
        }
        switch (clearRow) {
            case 0:
                player.menuStep = 0;
                clearRow = 20;
                break;
            case 20:
                // A key that newly went down selects the slot; pressing the key of the slot
                // already selected confirms it, unless bit 0 of its blocked flag is set.
                for (int index = 0; index < activeCount2; index++) {
                    if (keyState2.isSingleState(29 + index)) {
                        int current = player.selectedIndex;
                        if (current == index) {
                            if (((blockedFlags[current] & 1) == 0)) {
                                clearRow = 22;
                                soundPlayer2.playSound(23, false);
                                fadeAlpha = 1;
                            }
                        } else {
                            soundPlayer2.playSound(30, false);
                            player.selectedIndex = index;
                            // The break stops the scan after a change of selection, so one frame
                            // never both moves and confirms.
                            break;
                        }
                    }
                }
                // Key 10 cancels: the button grows from 1.05 by 0.08 per frame and closes the menu
                // once past 1.3, which takes four frames.
                if (keyState2.isSingleState(10)) {
                    zoomScale2 = 1.05f;
                    clearRow = 21;
                }
                break;
            case 21:
                zoomScale2 += 0.08f;
                if ((zoomScale2 > 1.3f)) {
                    clearRow = 100;
                }
                break;
            case 22:
                // Confirming starts fadeAlpha at 1 and also uses it as the zoom of the selected
                // slot in render; four steps of 0.08 pass 1.3 and hand over to stateTimer 51 in
                // row 25.
                this.fadeAlpha += 0.08f;
                if ((this.fadeAlpha > 1.3f)) {
                    clearRow = 25;
                    stateTimer = 51;
                }
                break;
            case 30:
                clearRow = 31;
                break;
            case 31:
                colorIndex = 12;
                clearRow = 32;
                break;
            case 32:
                // wait here until the triggers are done
                if ((!allTriggersReady())) {
                    clearRow = 33;
                }
                break;
            case 33:
                blockingCount = 0;
                clearRow = 80;
                this.soundOn = true;
                return true;
            case 80:
                animFrame += 15;
                // Clamped at 30 so the step of 15 reaches it in two frames and never overshoots.
                if ((animFrame >= 30)) {
                    animFrame = 30;
                    clearRow = 100;
                }
                break;
            case 100:
                player.menuActive = false;
                clearRow = 0;
                stateTimer = 20;
                buildMenuButtons();
                soundOn = true;
                // Releases the images loaded for the menu, ids 971+256 to 973+256 plus 346 and
                // sprite 4, so they are reloaded next time the menu opens.
                for (int i = 971; i <= 973; i++) {
                    AssetCache activity = ResourceManager.activity;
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
    public final void prepareUnit(UnitData unit) {
        final SoundManager ac2;
        GameState ac0;
        if (((unit.flags & 2) != 0)) {
            soundPlayer2.playSound(35, false);
            if (((unit.stateFlags & 16) != 0)) {
                unit.stateFlags &= ~16;
                // One less than the held amount goes back to the world when the unit dies.
                dropItem(unit, unit.x, unit.y, unit.facing, unit.itemAmount - 1, unit.itemType);
            }
        }
        // The mask clears several state bits at once and sets bit 25; the bits set here are the
        // ones attack checks skip over.
        unit.flags = (unit.flags & ~10682368) | 33554432;
        if (((unit.flags & 4) != 0)) {
            unit.anim.orientation = 2;
        } else {
            // Not-flag-4 units take pose 8 or 9 by facing.
            unit.anim.orientation = 8 + (unit.facing & 1);
        }
        ScriptRunner.runScript(unit.anim, unit);
        if (((unit.flags & 1) != 0)) {
            ac2 = soundPlayer2;
            ac2.playSound(29, false);
            ac0 = player;
            ++ac0.deathCount;
            --ac0.lives;
            // Lives never go below 0; reaching 0 starts music 4 and moves stateTimer to 1000 with
            // dialogCode 0, otherwise play resumes after timer 70.
            if ((ac0.lives < 0)) {
                ac0.lives = 0;
                ac2.startMusic(4, false, false);
                dialogCode = 0;
                stateTimer = 1000;
            } else {
                stateTimer = 70;
            }
        } else {
            // The roll is 0 to 99, so a chance byte of 30 drops on 30 of 100 rolls, and 0 never
            // drops.
            int roll = randomBelowUnsigned(100);
            byte[] drop = unit.dropInfo;
            // dropInfo[0] is the drop chance in percent, dropInfo[1] the dropped item
            if (roll < drop[0]) {
                spawnDrop(unit, drop[1], unit.x, unit.y);
            }
        }
    }

    /**
     * Draws the menu overlay and the bonus popup; nothing is drawn while clearRow is 0 or less.
     */
    public final void render() {
        if ((clearRow <= 0)) {
            return;
        }
        redrawPending = false;

        // The bonus picture is drawn only on the one frame when row 25 and stateTimer 56 meet, at
        // double size 110 pixels above the player.
        if ((clearRow == 25
                && stateTimer == 56
                && player.bonusIndex > 0)) {
            AssetCache activity = ResourceManager.activity;
            int imgRes = 2048 + (player.bonusIndex + 35);

            ImageTexture tex = ResourceManager.loadImage(imgRes, true);

            UnitData unit = player.playerUnit;
            int drawX = unit.x - camera.scrollX;
            int drawY = (unit.y - camera.scrollY) - 110;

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
        if ((clearRow >= 30 && clearRow < 50)) {
            // Centres the 156 by 61 frame on the screen; rows 31 and 33 show frame 13, row 32 adds
            // the selected slot's angle.
            int x = (SpriteRenderer.screenWidth - 156) / 2;
            int y = (SpriteRenderer.screenHeight - 61) / 2;
            switch (clearRow) {
                case 31:
                case 33: {
                    ResourceManager.drawSpriteFlipped(51, 13, x, y, 0);
                    break;
                }
                case 32: {
                    int frame = 13 + angles[player.selectedIndex];
                    ResourceManager.drawSpriteFlipped(51, frame, x, y, 0);
                    break;
                }
            }
        } else if ((clearRow <= 22)) {
            short[] icons = GameData.iconTable;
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
                int cx = i / 4 * 214 + (slotX[column] + 20);
                int y = slotY[column] + 32;

                if (i > activeCount2 - 1) {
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
                    int imageId = icons[GameData.unitTable[player.roster[i]][7] * 3] - 1;
                    if ((blockedFlags[i] & 1) != 0) {
                        canvas.setColor(0xFF, 80, 80, 80);
                    }

                    if (current == i) {
                        // The selected slot is scaled by fadeAlpha, which grows while a choice is
                        // confirmed.
                        canvas.setScaleAndPivot(fadeAlpha, fadeAlpha, cx - 15, y - 25);
                        ResourceManager.drawSpriteFlipped(4, 32, cx - 18 - 35, y - 16 - 55 + 6, 0);
                    }
                    int renderX = cx - 18;
                    DrawUtil.drawFrameOffset(y, -16, resources, 4, imageId, renderX, 0);
                    ResourceManager.drawSpriteFlipped(4, imageId + 10, renderX, y - 11, 0);
                    drawNumberAligned(cx + 4, y - 25, levelCounts[i], 3, 2);
                    canvas.drawFlags = 0;
                }
            }
            if ((zoomScale2 > 1.0f)) {
                canvas.setScaleAndPivot(1.2f, 1.2f, 440, 290);
                ResourceManager.drawSpriteFlipped(4, 31, 410, 270, 0);
                canvas.drawFlags = 0;
            } else {
                ResourceManager.drawSpriteFlipped(4, 30, 410, 270, 0);
            }
        }
    }

    /**
     * Applies a hit box to targets: a unit with flag 1 strikes every other sprite in range, any
     * other unit strikes only the player unit.
     */
    public final void attackNearby(UnitData unit, int left, int right, int bottom, int top, boolean trackTargets, boolean causesStun) {
        byte fightstyle;
        UnitData u;
        if ((unit.anim.flags & 256) != 0) {
            causesStun = true;
        }
        if ((unit.flags & 1) != 0) {
            int i = spriteCount;
            boolean flag = false;
            while (i > 0) {
                // i counts down, so spriteCount - i walks the sprites from index 0 up.
                UnitData sprite = sprites[spriteCount - i];
                if (sprite != unit) {
                    int spriteFlags = sprite.flags;
                    // The mask skips targets in states that cannot be hit; a sprite with bit 30 is
                    // struck only by an attacker that also has bit 30.
                    if ((spriteFlags & 33652824) == 0
                            && ((unit.flags & 1073741824) != 0 || (spriteFlags & 1073741824) == 0)) {
                        int unitY = unit.y;
                        boolean overlap = overlapsRow(unit.rangeTop + unitY, unitY + unit.rangeBottom, sprite);

                        if (overlap && intersectsView(left, right, bottom, top, sprite)) {
                            int targetFlags = sprite.flags;
                            // Flag-4 targets are only knocked 4 pixels away and up, with no
                            // damage.
                            if ((targetFlags & 4) != 0) {
                                sprite.flags = targetFlags | 8388608;
                                sprite.moveTimer = 0;
                                sprite.moveStep = 0;
                                if (unit.facing == 0) {
                                    sprite.x -= 4;
                                } else {
                                    sprite.x += 4;
                                }
                                sprite.y -= 4;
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
                                    if (causesStun && (targetFlags & 8388608) == 0 && activeCount < activeSlots.length) {
                                        boolean exists = false;
                                        for (int slot = 0; slot < activeCount; slot++) {
                                            if (activeSlots[slot] == spriteCount - i) {
                                                exists = true;
                                                break;
                                            }
                                        }
                                        if (!exists) {
                                            activeSlots[activeCount] = spriteCount - i;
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
                                    if (!flag) {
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
                                            flag = true;
                                        }

                                        unit.comboTimer = 18;
                                    }

                                    target = sprites[index];
                                    if ((causesStun && (target.flags & 256) == 0)) {
                                        if (unit.x > target.x) {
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
            u = player.playerUnit;
            if ((u.flags & 1073807360) != 0 || (u.stateFlags & 4) != 0) {
                return;
            }
            int sp = unit.y;
            boolean overlap = overlapsRow(unit.rangeTop + sp, sp + unit.rangeBottom, u);
            if (overlap && intersectsView(left, right, bottom, top, u)) {
                // An attack pattern style of 2 or 3 stuns the player on every (style+1)-th hit in
                // a row.
                if ((fightstyle = unit.attackPattern[unit.attackIndex][0]) > 1 && fightstyle < 4) {
                    unit.comboDelay = 0;
                    unit.comboCount++;
                    if (unit.comboCount > fightstyle) {
                        if ((u.flags & 256) == 0) {
                            u.stunTimer = 22;
                        }
                        unit.comboCount = 0;
                    }
                }
                unit.comboTimer = 6;
                // Bit 26 of extraFlags blocks the stun from causesStun, though applyHit still
                // runs.
                if ((u.extraFlags & 67108864) == 0) {
                    if (causesStun && (u.flags & 256) == 0) {
                        u.stunTimer = 22;
                    }
                }
                applyHit(unit, u, 0, true);
            }
        }
    }
}
