package app.render;

import android.graphics.ColorFilter;
import android.opengl.GLSurfaceView;
import app.engine.AssetCache;
import app.engine.ImageTexture;
import app.engine.LanguageSelector;
import app.engine.SoundManager;
import app.engine.SpriteRenderer;
import app.engine.TextRenderer;
import app.scoring.ScoreBoard;

// This file shows one part of the class GameRenderer. This part updates the state of the
// player's unit each frame and draws the unit panel with its bars and numbers. The other
// parts hold the remaining members, which may be declared, assigned or used there.
// Used here, declared in other parts:
//   public static void spawnObject(UnitData t, int a1, int b1, int i, int l, int m)
//   public static void drawBar(int i, int i1, int i2)
//   public static void drawNumber(int i, int i1, int i2, int i3, int i4)
//   public static void drawNumberAligned(int i, int i1, int i2, int i3, int i4)
//   public static int findBlockingUnit(UnitData f0_)
//   public final void initLevel(int i, boolean z1)
//   public final boolean updateState3()
//   public final void applyScroll(int p0, int q0)
//   public final void buildMenuButtons()
//   the nested type Callback
public final class GameRenderer implements GLSurfaceView.Renderer {

    public static GameData dataStore;
    public static int frameCounter2;
    public static LanguageSelector displayState = new LanguageSelector();
    public static SoundManager soundPlayer2 = new SoundManager();
    public static SpriteRenderer canvas = new SpriteRenderer();
    public static SpriteCache resources;
    public static ScriptRunner animator;
    public static TileMap camera;
    public static Controller effectPlayer;
    public static int delayCounter;
    public static AnimFrame menuItemC;
    public static int stateTimer;
    public static UnitData[] sprites;
    public static GameState player;
    public static int effectCount;
    public static Emitter[] effects;
    public static int stageIndex2;
    public static int bgOffset;
    public static int frameCounter;
    public static int animationStep;
    public static int[][] cellIndexTable;
    public AdManager scene;
    public TextRenderer font;
    public TextRenderer iconTexture;
    public int colorIndex;
    public String statusText;
    public int cursorX;
    public int cursorY;
    public boolean paused = false;
    public boolean visible = true;
    public boolean dirty = false;
    public boolean dirty2 = false;
    public boolean locked = false;
    public int speed = 1;
    public boolean compact = false;
    public ColorFilter[] colorFilters;
    public Callback listener;
    public String label;
    public boolean isPaused;
    public int scrollX;
    public int scrollY;
    public int bannerScroll;
    public int bannerOffset;
    public final int[] xOffsets;
    public final int[] yOffsets;
    public int cursorY2;
    public int cursorCol;
    public int pageIndex;
    public int selectedIndex;
    public int anchor;
    public int offsetY;
    public int selected;
    public int hintIndex;
    public boolean hasBonus;
    public float fadeAlpha2;
    public int[] bars;
    public boolean soundOn;
    public SceneLayer[] layers;
    public final int[] xOffsets2;
    public final int[] anchorsX;
    public final int[] anchorsY;
    public int countdown;
    public int countdown1;
    public SlotState activeSlot;
    public int ambientLevel;
    public int bumpCount;
    public UnitData[] units;
    public int hitCount;
    public int delay;
    public int comboCount;
    public int enemyHealth;
    public int animStep2;
    public boolean dirty3;
    public boolean gameOver;
    public String playerName;
    public int playerObject;
    public int flipSpeed;
    public int bonusCount2;
    public final int[][] cellValues;
    public int[] spawnTable;
    public int frameCount;
    public int[] buttonIds;
    public int flipState;
    public int flipOffset;
    public int flipIndex;
    public boolean dialogOpen;
    public boolean flipLocked;
    public int dealtDamage;
    public float zoomScale;
    public int[] levelCounts;
    public int[] cellValues1;
    public UnitData focusUnit;
    public int actionState;

    /**
     * Per-frame update of the player's unit: animation frames, timed effects, scrolling,
     * level exits, level-ups and rank-ups.
     */
    public final void updateUnitState() {
        // Does nothing when the player has no unit; every later step reads fields of this unit.
        UnitData hero = player.unitK0;
        if (hero == null) return;

        // flipLocked is recomputed from scratch each frame, so it only holds while a blocking unit
        // with flagN above zero exists or while valG bit 0x10 is set.
        flipLocked = false;
        if ((hero.valG & 0x10) == 0) {
            int obstructorSlot = findBlockingUnit(hero);
            if (obstructorSlot >= 0 && sprites[obstructorSlot].flagN > 0) {
                flipLocked = true;
            }
        } else {
            flipLocked = true;
        }

        // Swap the standing frame (3) and frames 43..47 for their variant sets.
        if ((hero.valF & 0x100000) != 0) {
            if (hero.waypointC0.frameId == 3) {
                hero.waypointC0.frameId = 8;
            } else if (hero.waypointC0.frameId >= 43 && hero.waypointC0.frameId <= 47) {
                // Frames 43..47 map to 210..214 under valF bit 0x100000; the bit takes precedence
                // over the tableI modes below.
                hero.waypointC0.frameId += 167;
            }
        } else {
            int mode = player.tableI;
            if (mode == 2) {
                if (hero.waypointC0.frameId == 3) {
                    hero.waypointC0.frameId = 6;
                } else if (hero.waypointC0.frameId >= 43 && hero.waypointC0.frameId <= 47) {
                    // In mode 2, frames 43..47 become 200..204; in mode 3 (below) they become
                    // 205..209, so the three variant sets do not overlap.
                    hero.waypointC0.frameId += 157;
                }
            }
            if (mode == 3) {
                if (hero.waypointC0.frameId == 3) {
                    hero.waypointC0.frameId = 7;
                } else if (hero.waypointC0.frameId >= 43 && hero.waypointC0.frameId <= 47) {
                    hero.waypointC0.frameId += 162;
                }
            }
        }

        if ((hero.valF & 0x400000) != 0) {
            hero.waypointC0.flags |= 0x1000;
            hero.waypointC0.frames = 4;
        }

        // While any of valE bits 0x10000000 or 0x4000000 is set, or valG bit 1, only the flip lock
        // and frame swaps above run; timers, scrolling, exits and level-ups are frozen.
        if ((hero.valE & 0x10004000) != 0) return;
        if ((hero.valG & 1) != 0) return;

        if ((hero.valF & 0x1000000) != 0) {
            menuItemC.frameId = 145;
            menuItemC.mode = 2;
            animator.getClass();
            ScriptRunner.runScript(menuItemC, null);
        }

        // Move pending points from countC1 into countB1: by 100 while more than 100 remain,
        // then by 10, then the remainder at once.
        if (player.countC1 > 0) {
            // Strictly more than 100 is needed for the big step: with countC1 = 100 the transfer
            // goes 10 per frame, so 100 points take 10 frames, while 250 take 100,100, then 10
            // five times.
            if (player.countC1 > 100) {
                player.countB1 += 100;
                player.countC1 -= 100;
            } else if (player.countC1 >= 10) {
                player.countB1 += 10;
                player.countC1 -= 10;
            } else {
                player.countB1 += player.countC1;
                // Only the final remainder step clamps countB1 at zero; the 100 and 10 steps add
                // positive amounts and are not clamped.
                if (player.countB1 < 0) player.countB1 = 0;
                player.countC1 = 0;
            }
        }

        updateState3();

        // countA counts down once per frame and sticks at zero; when it would go negative, countZ1
        // is cleared too, which hides the counter drawn at the end of drawUnitPanel.
        if (--player.countA < 0) {
            player.countZ1 = 0;
            player.countA = 0;
        }

        if ((hero.valF & 0x2000000) != 0) {
            int remaining = --player.countY0;
            // tableB0[0] is decremented together with countY0 but is not clamped here.
            player.tableB0[0]--;
            if (remaining <= 0) {
                hero.valF &= ~0x2000000;
            }
        }

        // Tick the timed status effects; each one removes its flag bit and its stat
        // modifier when its counter runs out.
        if ((hero.valG & 0x04) != 0) {
            // Each timer is decremented only while its flag bit is set, and the stat bonus is
            // subtracted once, when the counter reaches zero or below; clearing the bit first
            // prevents a second subtraction on later frames.
            if (--player.shortK0 <= 0) {
                if ((hero.valF & 0x1000000) != 0) hero.valF &= ~0x1000000;
                player.shortK0 = 0;
                hero.valG &= ~0x04;
            }
        }
        if ((hero.valG & 0x08) != 0) {
            if (--player.shortE0 <= 0) {
                hero.flagW -= player.flagF0;
                player.shortE0 = 0;
                hero.valG &= ~0x08;
            }
        }
        if ((hero.valG & 0x02) != 0) {
            if (--player.shortG0 <= 0) {
                hero.statD -= player.flagH0;
                player.shortG0 = 0;
                hero.valG &= ~0x02;
            }
        }
        if ((hero.valG & 0x100) != 0) {
            if (--player.shortI0 <= 0) {
                hero.statE -= player.flagJ0;
                player.shortI0 = 0;
                hero.valG &= ~0x100;
            }
        }
        // valG bit 0x20 mirrors whether statF has reached statG; drawUnitPanel uses the same
        // comparison to start its full-bar animation.
        if (hero.statF >= hero.statG) {
            if ((hero.valG & 0x20) == 0) {
                hero.valG |= 0x20;
            }
        } else {
            hero.valG &= ~0x20;
        }

        // Scroll values come from the tile map tables, one entry per 24 pixels.
        int tileX = hero.valS;
        byte[] levelIds = camera.bufferA;
        byte levelId;
        // Guards both the map width and the table length, so a unit outside the map or past the
        // table end scrolls with levelId 0.
        if (levelIds != null && tileX >= 0 && tileX < camera.pixelWidth && tileX / 24 < levelIds.length) {
            levelId = levelIds[tileX / 24];
        } else {
            levelId = 0;
        }
        // bufferB is indexed without a length check, unlike bufferA, so it must have at least
        // pixelWidth / 24 entries; e.g. tileX = 50 reads entry 2.
        int posAdj = (tileX >= 0 && tileX < camera.pixelWidth)
                ? camera.bufferB[tileX / 24] : 0;
        applyScroll(levelId, posAdj);

        // Check for a level exit area around the unit's position
        if (player.countP0 == 0) {
            int tileY = hero.valT;
            int foundLevel = -1;
            // Scans entries from animationStep - 1 down to 0, so a later entry wins where
            // rectangles overlap; each entry is {left, top, right, bottom, level}, with inclusive
            // bounds.
            for (int i = animationStep - 1; i >= 0; i--) {
                int[] entry = cellIndexTable[i];
                if (tileX >= entry[0] && tileX <= entry[2] &&
                    tileY >= entry[1] && tileY <= entry[3]) {
                    foundLevel = entry[4];
                    break;
                }
            }
            // A level of 0 in an entry counts as no exit.
            if (foundLevel > 0) {
                scene.showInterstitial();
                stageIndex2 = foundLevel;
                ScoreBoard.addScore(1000);
                // A positive column 11 in the stage row starts the new level directly with a
                // 300-frame timer; otherwise only effect 13 plays and the timer is 30.
                if (GameData.shortGrid[stageIndex2][11] > 0) {
                    gameOver = false;
                    initLevel(-1, true);
                    stateTimer = 300;
                    return;
                }
                effectPlayer.playEffect(13);
                stateTimer = 30;
                return;
            }
        }
        if ((hero.valE & 0x40000000) == 0) {
            // Level-up once enough progress has been collected
            if (player.countZ >= player.countA1) {
                // Only one level is gained per frame; surplus progress stays in countZ and is
                // checked again next frame against the new countA1.
                player.countZ -= player.countA1;
                byte newLevel = (byte) (player.flagF + 1);
                player.flagF = newLevel;
                // At the cap, flagF is set to delayCounter and no stats are applied, so countA1
                // keeps its old value and progress keeps being consumed.
                if (newLevel >= delayCounter) {
                    player.flagF = (byte) delayCounter; // cap at maximum
                } else {
                    dataStore.getClass();
                    short[] stats = GameData.readMiscRecord(player.countO, newLevel);
                    // The record's first value is stored times 10 as the next progress
                    // requirement; e.g. 35 gives a countA1 of 350.
                    player.countA1 = stats[0] * 10;
                    UnitData unit = player.unitK0;
                    unit.statC += stats[1];
                    unit.statD += stats[2];
                    unit.statG += stats[3];
                    unit.flagL += stats[4];
                    // Raising a stat clears the bit 0x20 flag; the next frame sets it again if
                    // statF is still at or above statG.
                    unit.valG &= ~0x20;
                    player.flagC += (byte) stats[5];
                    // flagC and flagD are clamped to at most 8 after each gain.
                    if (player.flagC > 8) player.flagC = 8;
                    player.flagD += (byte) stats[6];
                    if (player.flagD > 8) player.flagD = 8;
                    soundPlayer2.playSound(36, false);
                    // Level-up effect (type 181, variant 4) at the unit's position
                    if (LanguageSelector.languageId == 0) {
                        UnitData target = player.unitK0;
                        // For languageId 0, the effect spawns 160 pixels to the left, with offsetX
                        // -50 instead of -24.
                        spawnObject(target, 181, 4, 0, target.valS - 160, target.valT);
                        // The newest effect is taken to be the last slot, effects[effectCount -
                        // 1], so spawnObject must append exactly one emitter.
                        effects[effectCount - 1].offsetX = -50;
                        effects[effectCount - 1].offsetY = -78;
                    } else {
                        UnitData target = player.unitK0;
                        spawnObject(target, 181, 4, 0, target.valS, target.valT);
                        effects[effectCount - 1].offsetX = -24;
                        effects[effectCount - 1].offsetY = -78;
                    }
                }
            }

            // Rank-up once countB1 reaches the next threshold
            if (player.flagJ < GameData.rankThresholds.length) {
                if (player.countB1 >= GameData.rankThresholds[player.flagJ]) {
                    player.flagJ++;
                    player.flagG++;
                    spawnObject(hero, 181, 5, 0, hero.valS, hero.valT);
                    effects[effectCount - 1].offsetX = -28;
                    effects[effectCount - 1].offsetY = -62;
                }
            }
        }

    }

    // Slides the unit panel in or out and draws it with its bars and counters.
    public final void drawUnitPanel() {
        // Nothing is drawn or advanced while the panel is closed; reaching the hidden state clears
        // dialogOpen, which ends the calls.
        if (!dialogOpen) return;

        // State machine: 0 = sliding in, 80/100 = sliding out
        if (flipState == 0) {
            // Menu buttons are rebuilt on every slide-in frame while the offset is still negative.
            if (flipOffset < 0) buildMenuButtons();
            // Moves 10 pixels a frame, so a slide between -40 and 0 takes 4 frames.
            flipOffset += 10;
            if (flipOffset >= 0) {
                flipOffset = 0;
                flipState = 20; // fully visible
            }
        } else if (flipState == 80 || flipState == 100) {
            flipOffset -= 10;
            if (flipOffset <= -40) {
                flipOffset = -40;
                dialogOpen = false;
                flipState = 100; // fully hidden
            }
        }

        // Draw the panel at the current slide position
        if (flipState < 100) {
            UnitData hero = player.unitK0;
            int py = flipOffset; // slide-in offset
            // The null check comes after the slide state has been updated, so the animation
            // advances even without a unit.
            if (hero == null) return;

            // Panel background frame
            resources.getClass();
            ImageTexture panelBg = SpriteCache.loadImage(4, true);
            canvas.drawImage(panelBg, 4, py);

            resources.getClass();
            ImageTexture portrait = SpriteCache.loadImage(108, true);
            canvas.drawImage(portrait, 20, py + 4);

            if (player.flagG > 0) {
                int rankY = py + 38 + 8;
                drawNumber(24, rankY, 12, 9, 4);
                drawNumber(34, rankY, player.flagG, 9, 0);
            }

            int rowY = py + 10;
            drawNumberAligned(138, rowY, player.countB1, 9, 0);
            if (LanguageSelector.languageId == 0 || LanguageSelector.languageId == 4) {
                resources.getClass();
                SpriteCache.drawSpriteFlipped(2, 12, 69, rowY, 0);
                drawNumberAligned(111, py + 9, player.flagF, 8, 2);
            } else {
                resources.getClass();
                SpriteCache.drawSpriteFlipped(2, 12, 105, py + 6, 0);
                drawNumberAligned(101, py + 7, player.flagF, 0, 2);
            }

            // Status icons, blinking with the frame counter
            if ((hero.valG & 0x02) != 0)
                StringUtil.applyOffsets(py, 61, resources, 2, 0 + ((frameCounter2 & 2) >> 1), 76, 0);
            if ((hero.valG & 0x100) != 0)
                StringUtil.applyOffsets(py, 61, resources, 2, 2 + ((frameCounter2 & 2) >> 1), 97, 0);
            if ((hero.valG & 0x08) != 0)
                StringUtil.applyOffsets(py, 61, resources, 2, 4 + ((frameCounter2 & 2) >> 1), 118, 0);

            int barY = py + 34;
            if ((hero.valE & 0x02) != 0) {
                // Single plain bar
                int hpW = (hero.statC / 100 << 1) + 54;
                canvas.fillRectIfVisible(68, barY - 10, hpW, 6, 0xFFFFFF);
                int innerW = hpW - 2;
                barY++;
                int innerY = barY - 10;
                canvas.fillRectIfVisible(69, innerY, innerW, 4, 0);
                // The +1 on both sides keeps a statC of zero from dividing by zero; statB = 0 of
                // statC = 99 still fills 1 pixel in 64.
                canvas.fillRectIfVisible(69, innerY, (hero.statB + 1) * innerW / (hero.statC + 1), 4, 0xFF0000);
            } else {
                // First bar (statB of statC), then second bar 15 pixels below (statF of statG)
                barY -= 2;
                int maxVal1 = hero.statB;
                int maxVal2 = hero.statC;
                // The bar is 90 pixels plus 2 per 100 of statC, capped at 150; e.g. statC = 1200
                // gives 114.
                int barRight = (maxVal2 / 100 << 1) + 90;
                if (barRight >= 150) barRight = 150;
                // Divides by statC without a guard, so statC must be nonzero here.
                int fillRight1 = maxVal1 * barRight / maxVal2;
                int fillY = barY + 3;
                drawBar(71, fillY, barRight);
                canvas.fillRectIfVisible(71, fillY, fillRight1, 3, SpriteRenderer.packRgb(255, 228, 0));
                canvas.fillRectIfVisible(71, barY + 6, fillRight1, 5, SpriteRenderer.packRgb(253, 186, 0));
                resources.getClass();
                canvas.drawImage(SpriteCache.loadImage(120, false), 68, barY);
                resources.getClass();
                ImageTexture img = SpriteCache.loadImage(121, false);
                // The frame is tiled in 14-pixel pieces, one at 78 and more through the loop, then
                // a clipped remainder and the end cap; e.g. width 114 gives loop end 7 and
                // remainder 2.
                int fillRight2 = barRight / 14 - 1;
                canvas.drawImage(img, 78, barY);
                int seg;
                for (seg = 1; seg < fillRight2; seg++)
                    canvas.drawImage(img, seg * 14 + 78, barY);
                int rest = barRight % 14;
                if (rest > 0)
                    canvas.drawImageClip(img, 0, 0, rest, 14, seg * 14 + 78, barY);
                resources.getClass();
                img = SpriteCache.loadImage(122, false);
                canvas.drawImageClip(img, 6, 0, 14, 14, seg * 14 + 78 + rest, barY);

                int maxVal3 = hero.statF;
                int maxVal4 = hero.statG;
                barY += 15;
                int barRight2 = (maxVal4 / 100 << 1) + 90;
                // Widths of 132 or more drop back to 90, not to 132.
                if (barRight2 >= 132) barRight2 = 90;
                // The +1 terms avoid division by zero when statG is 0.
                int fillRight3 = (maxVal3 + 1) * barRight2 / (maxVal4 + 1);
                int fillY2 = barY + 3;
                drawBar(71, fillY2, barRight2);
                canvas.fillRectIfVisible(71, fillY2, fillRight3, 3, SpriteRenderer.packRgb(148, 219, 64));
                canvas.fillRectIfVisible(71, barY + 6, fillRight3, 5, SpriteRenderer.packRgb(1, 188, 1));
                resources.getClass();
                canvas.drawImage(SpriteCache.loadImage(120, false), 68, barY);
                resources.getClass();
                img = SpriteCache.loadImage(121, false);
                int fillRight4 = barRight2 / 14 - 1;
                canvas.drawImage(img, 78, barY);
                int seg2;
                for (seg2 = 1; seg2 < fillRight4; seg2++)
                    canvas.drawImage(img, seg2 * 14 + 78, barY);
                int rest2 = barRight2 % 14;
                if (rest2 > 0)
                    canvas.drawImageClip(img, 0, 0, rest2, 14, seg2 * 14 + 78, barY);
                resources.getClass();
                img = SpriteCache.loadImage(122, false);
                int barEnd = seg2 * 14 + 78 + rest2;
                canvas.drawImageClip(img, 6, 0, 14, 14, barEnd, barY);

                countdown = 0;

                if (maxVal3 >= maxVal4) {
                    countdown = 1;

                    // Reaching full starts with the steady animation (2); bumpCount 1 only plays
                    // when set elsewhere.
                    if (bumpCount == 0) bumpCount = 2;
                } else {
                    bumpCount = 0; ambientLevel = 0;
                    if (SpriteCache.imageCache[1236] != null) {
                        for (int i = 980; i <= 991; i++) {
                            AssetCache assets = SpriteCache.assetCache;
                            resources.getClass();
                            // Releases images 1236..1247 when the bar is not full, but only while
                            // image 1236 is still cached.
                            SpriteCache.releaseImage(i + 384 - 128);
                        }
                    }
                }
                if (bumpCount == 1) {
                    // Each group of three is left cap, middle tile and right cap; ambientLevel
                    // steps 0, 3, 6, 9 and then switches to state 2.
                    int[] sprite4 = new int[]{122, 126, 122, 123, 127, 123, 124, 128, 124, 125, 129, 125};
                    int[] aframes = new int[]{1, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0};
                    int panelY = barY - 59;
                    int scrollW = barEnd - 68 + 7;
                    canvas.drawFlags |= 32;
                    resources.getClass();
                    SpriteCache.drawSprite(sprite4[ambientLevel], 82, panelY, aframes[ambientLevel]);
                    int lastX = scrollW - 28;
                    int mbSizeX = lastX / 14;
                    int remW = lastX % 14;
                    int k = 0;
                    for (; k < mbSizeX; k++) {
                        resources.getClass();
                        SpriteCache.drawSprite(sprite4[ambientLevel + 1], k * 14 + 82, panelY, aframes[ambientLevel + 1]);
                    }
                    if (remW > 0) {
                        resources.getClass();
                        SpriteCache.drawSpriteClipped(2, sprite4[ambientLevel + 1], k * 14 + 82, panelY, remW, 132, aframes[ambientLevel + 1]);
                    }
                    resources.getClass();
                    SpriteCache.drawSprite(sprite4[ambientLevel + 2], scrollW + 68 - 14, panelY, aframes[ambientLevel + 2]);
                    // drawFlags bit 32 applies only to these sprites and is reset to 0, which
                    // clears any other bits as well.
                    canvas.drawFlags = 0;
                    ambientLevel += 3;
                    if (ambientLevel >= 12) { bumpCount = 2; ambientLevel = 0; }
                } else if (bumpCount == 2) {
                    int[] sprite4 = new int[]{119, 120, 121, 116, 117, 118, 113, 114, 115, 110, 111, 112};
                    int panelY = barY - 20;
                    int scrollW = barEnd - 68 + 7;
                    // A row of -1 skips drawing; the cycle of 8 advances only on even
                    // frameCounter2 values.
                    int[] frameRow = new int[]{-1, 0, 1, 2, 3, 2, 1, 0};
                    int step = ambientLevel % frameRow.length;
                    int first = frameRow[step] * 3;
                    canvas.drawFlags |= 32;
                    if (first >= 0) {
                        resources.getClass();
                        SpriteCache.drawSprite(sprite4[first], 48, panelY, 0);
                        int lastX = scrollW - 28;
                        int mbSizeX = lastX / 14;
                        int remW = lastX % 14;
                        int k = 0;
                        for (; k < mbSizeX; k++) {
                            resources.getClass();
                            SpriteCache.drawSprite(sprite4[first + 1], k * 14 + 82, panelY, 0);
                        }
                        if (remW > 0) {
                            resources.getClass();
                            SpriteCache.drawSpriteClipped(2, sprite4[first + 1], k * 14 + 82, panelY, remW, 132, 0);
                        }
                        resources.getClass();
                        SpriteCache.drawSprite(sprite4[first + 2], scrollW + 68 - 14, panelY, 0);
                    }
                    if (frameCounter2 % 2 == 0) ambientLevel++;
                    canvas.drawFlags = 0;
                }
                if (maxVal3 >= maxVal4) {
                    // Animated image at the end of the second bar
                    resources.getClass();
                    ImageTexture endImg = SpriteCache.loadImage(124, true);
                    barY -= 37;
                    // Uses one of three 56-pixel-wide frames, chosen by frameCounter2.
                    canvas.drawImageRegion(endImg, frameCounter2 % 3, 56, 58, barEnd - 10, barY + 4);
                }
            }

            UnitData judged = player.unitL0;
            if (judged != null) {
                // Draws the target's remaining HP as a right-anchored bar near the screen bottom.
                int maxHp = judged.statB;
                int maxAtk = judged.statC;
                int totalW = 380;
                int barY2 = SpriteRenderer.screenHeight - 45;
                // The target bar keeps 380 pixels unless the formula gives less, which happens
                // only for a negative statC; it divides by statC unguarded.
                int fullW = (maxAtk / 100 << 1) + 380;
                if (fullW < 380) totalW = fullW;
                int filledW = maxHp * totalW / maxAtk;
                int fillY = barY2 + 3;
                drawBar(27, fillY, totalW);
                // The fill is right-anchored: it grows leftward from the bar's right end.
                int fillX = totalW - filledW + 27;
                canvas.fillRectIfVisible(fillX, fillY, filledW, 3, SpriteRenderer.packRgb(223, 95, 233));
                canvas.fillRectIfVisible(fillX, barY2 + 6, filledW, 5, SpriteRenderer.packRgb(167, 36, 223));
                resources.getClass();
                canvas.drawImage(SpriteCache.loadImage(119, false), 25, barY2);
                resources.getClass();
                ImageTexture img;
                img = SpriteCache.loadImage(121, false);
                canvas.drawImage(img, 35, barY2);
                int i = 1;
                // Always 26 tiles are drawn, whatever totalW is; only the remainder and end cap
                // follow totalW.
                for (; i < 26; i++)
                    canvas.drawImage(img, i * 14 + 35, barY2);
                int rest = totalW % 14;
                if (rest > 0)
                    canvas.drawImageClip(img, 0, 0, rest, 14, i * 14 + 35, barY2);
                resources.getClass();
                img = SpriteCache.loadImage(123, false);
                canvas.drawImageClip(img, 6, 0, 14, 14, i * 14 + 35 + rest, barY2);
                barY2 += 11;
                resources.getClass();
                img = SpriteCache.loadImage(118, false);
                canvas.drawImage(img, 392, barY2 - 32);
                resources.getClass();
                SpriteCache.drawSpriteFlipped(2, player.countJ0, 409, barY2 + 11 - 32, 0);
            }

            resources.getClass();
            ImageTexture cImg = SpriteCache.loadImage(28, true);
            canvas.drawImage(cImg, 233, py + 1);
            drawNumber(260, py + 14 + 1, 12, 8, 4);
            drawNumber(271, py + 14 + 1, player.flagH, 8, 0);
            if (player.countZ1 >= 2) {
                // The first frame after countZ1 changes shows image 157; steady frames show 156.
                if (flipIndex != player.countZ1) {
                    flipIndex = player.countZ1;
                    resources.getClass();
                    cImg = SpriteCache.loadImage(157, true);
                    // languageId 0 shifts the counter 34 to 42 pixels left and 8 pixels lower than
                    // other languages.
                    if (LanguageSelector.languageId == 0) {
                        canvas.drawImage(cImg, SpriteRenderer.screenWidth - 53 - 34, py + 81 + 12);
                    } else {
                        canvas.drawImage(cImg, SpriteRenderer.screenWidth - 53, py + 81 + 12 - 8);
                    }
                } else {
                    resources.getClass();
                    cImg = SpriteCache.loadImage(156, true);
                    if (LanguageSelector.languageId == 0) {
                        canvas.drawImage(cImg, SpriteRenderer.screenWidth - 49 - 34, py + 81 + 14);
                    } else {
                        canvas.drawImage(cImg, SpriteRenderer.screenWidth - 49, py + 81 + 14 - 8);
                    }
                }
                if (LanguageSelector.languageId == 0) {
                    drawNumberAligned(SpriteRenderer.screenWidth - 55 - 42, py + 100, player.countZ1, 6, 2);
                } else {
                    drawNumberAligned(SpriteRenderer.screenWidth - 55, py + 100, player.countZ1, 6, 2);
                }
            }
        }
    }
}
