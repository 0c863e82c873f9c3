package app.render;

import android.opengl.GLSurfaceView;
import app.engine.AssetCache;
import app.engine.LanguageSelector;

/**
 * OpenGL ES renderer that also drives the game state.
 */
public final class GameRenderer implements GLSurfaceView.Renderer {

    /**
     * Read modulo 3 and 4 by the effect phases to pace key-frame steps and initBatch calls.
     */
    public static int frameCounter2; // frame counter used to pace the effect animation
    public static LanguageSelector languageSelector = new LanguageSelector();
    public static SpriteDrawer animator;
    public static byte[] configBytes;
    public static boolean configFlag;
    public static GameState player;
    public static int effectCount;
    public static Emitter[] effects; // particle pool
    public static int frameCounter;
    public static AnimFrame commandA;
    public static AnimFrame commandB;

    public int countdown;
    public int anchor;
    public int selected;
    public SystemFont font;
    public String statusText;
    public boolean locked = false;
    public boolean visible = true;
    public boolean dirty = false;
    public boolean paused = false;
    public int speed = 1;
    public Callback listener;
    public byte finishState;

    public int scrollX;
    public int scrollY;
    public int velocityX;
    public final int[] bars;
    public int ammo;
    public int fallCounter;
    public int bumpCount;
    public boolean flagR;
    public boolean extraFade;
    public PathNode[] particles;
    public final int[] xOffsets;
    public final int[] yOffsets;
    public final int[] anchorsX;
    public final int[] anchorsY;

    // ── Cursor / control ──────────────────────────────────────────────────
    public int cursorY;
    public int cursorY2;
    public int startY;
    public UnitData currentSprite;
    public int startZ;
    public int alpha;
    public int selectedIndex;
    public int anchor4;
    public int velocityX2;
    public int velocityY;
    public int fallCounter_anim;
    public boolean gameOver;
    public String message;
    public final int[] colorTable;
    public final int[][] buttonOffsets;
    public int delay;
    public int[] dropSpeeds;
    public int kindLabel;
    public int[] cellValues_anim;
    public int scrollX2;
    public int[] spawnTable;
    public int[] scrollOffsets;

    // ── Effect shape animation ───────────────────────────────────────────
    public int[][][] keyFrames;
    public int[][][] frameSets;
    public int[][][] altFrameSets;
    public int rotationState;
    public int currentSet;
    public int pointCount;
    public boolean active;
    public int phase;
    public int exitTimer;
    public int blinkCount;
    public int lockLimit;
    public int anchorX, anchorY;
    public LineMover[] blockList;
    public final int[] cellValues;
    public int blockCount, blockIndex;
    public int blockTimer;
    public int[][] blockPosA;   // rest positions of the shape points
    public int[][] blockPosB;   // target positions of the shape points
    public int[][] blockPosC;   // current positions of the shape points
    public int blockScore;      // number of shape points in use
    public int anchorX2, anchorY2;
    public UnitData focusUnit;

    /**
     * Scales the given points by 150% around the anchor as new targets and
     * starts a mover from each current point to its target.
     */
    public final void scaleAndTriangulate(int count, int[][] points) {
        blockScore = 0;
        blockTimer = 0;
        // Targets are packed from index 0, so blockPosB and blockList need at least count entries.
        // A count of 0 leaves blockScore at 0 and starts no movers.
        for (int i = 0; i < count; i++) {
            // Integer division runs after the multiply, so odd coordinates round toward zero. For
            // example, 7 becomes 10 and -7 becomes -10.
            blockPosB[blockScore][0] = points[i][0] * 150 / 100 + anchorX2;
            blockPosB[blockScore][1] = points[i][1] * 150 / 100 + anchorY2;
            blockScore++;
        }
        for (int i = 0; i < blockScore; i++) {
            // Each mover starts from the current point C, so the shape glides from wherever it is
            // now toward the new targets.
            blockList[i] = new LineMover();
            blockList[i].configure(blockPosC[i][0], blockPosC[i][1],
                           blockPosB[i][0], blockPosB[i][1], 1, 2);
        }
    }

    /**
     * Counters and tables are cleared before assets and the stage are loaded. The equipment slots
     * are then filled in order from index 0.
     */
    public final void resetState2() {
        player.countY = 0;
        player.flagM0 = 0;
        player.countN0 = 0;
        player.countO0 = 0;
        player.countS = 0;
        player.tableD[3] = 0;
        player.tableD[2] = 0;
        player.tableD[1] = 0;
        player.tableD[0] = 0;
        player.countC = 0;

        loadAssets();
        clearActiveUnits();
        clearCellCache();
        clearMenuItems();
        updateAllEntities();

        loadStage(1);

        player.flagB = 0;
        player.countL1 = -1;
        player.tableH = -1;

        // Load equipped weapon (index 0)
        int weaponId = GameData.flags[10];
        // flagB acts as the next free slot in tableA. Each equipped id above 0 takes the next
        // slot, so the slots stay packed even when some are empty.
        if (weaponId > 0) {
            int slot = player.flagB;
            player.tableA[slot][0] = weaponId;
            player.tableA[slot][1] = 0x100000 | 1;
            applyItemEffect(weaponId);
            player.tableE1 = player.flagB;
            player.tableI = weaponId;
            player.flagB += 1;
        }

        // Load equipped shield (index 1)
        int shieldId = GameData.flags[11];
        if (shieldId > 0) {
            int slot = player.flagB;
            player.tableA[slot][0] = shieldId;
            player.tableA[slot][1] = 0x1000008;
            applyItemEffect(shieldId);
            player.tableF[0] = player.flagB;
            player.tableJ[0] = shieldId;
            player.flagB += 1;
        }

        // Load equipped shield (index 2)
        int shieldId2 = GameData.flags[12];
        if (shieldId2 > 0) {
            int slot = player.flagB;
            player.tableA[slot][0] = shieldId2;
            player.tableA[slot][1] = 0x1000008;
            applyItemEffect(shieldId2);
            player.tableF[1] = player.flagB;
            player.tableJ[1] = shieldId2;
            player.flagB += 1;
        }

        // Load equipped armor (flags[13])
        int armorId = GameData.flags[13];
        if (armorId > 0) {
            int slot = player.flagB;
            player.tableA[slot][0] = armorId;
            // This slot's second value is ORed into whatever tableA already holds, unlike the
            // other slots, which assign it. Unlike weapon and shields, armor and the item at
            // flags[14] do not call applyItemEffect.
            player.tableA[slot][1] |= 0x200000 | 2;
            player.tableG[0] = player.flagB;
            player.tableK[0] = armorId;
            player.flagB += 1;
        }

        // Load equipped item (flags[14])
        int hatId = GameData.flags[14];
        if (hatId > 0) {
            int slot = player.flagB;
            player.tableA[slot][0] = hatId;
            player.tableA[slot][1] = 0x200000 | 2;
            player.tableG[1] = player.flagB;
            player.tableK[1] = hatId;
            player.flagB += 1;
        }

        player.countB = 0;
    }

    /**
     * Stores the settings record ("cfg"): flag, language and finish state.
     */
    public final void sendConfig() {
        // The record is written in place into configBytes. Byte 0 is the flag (1 or 0), byte 1 the
        // language id, and byte 2 the finish state, so the array must be at least 3 bytes long.
        int len = configBytes.length;
        AssetCache.ensureFile("cfg");
        if (configFlag)
            configBytes[0] = 1;
        else
            configBytes[0] = 0;

        // The cast keeps only the low 8 bits of languageId.
        configBytes[1] = (byte) LanguageSelector.languageId;
        configBytes[2] = finishState;
        AssetCache.writeFile(configBytes.length, configBytes);
    }

    public final void updateState4() {
        // Nothing runs, and neither the unit nor the sprites are updated, while the effect is
        // inactive. Phases not listed only reposition the unit.
        if (!active)
            return;
        // cellValues maps the rotation step to a key-frame index. Every value must be a valid
        // index into keyFrames.
        currentSet = cellValues[rotationState];
        pointCount = keyFrames[currentSet].length;

        if (phase == 0) {
            {
                // place the shape points of the current key frame
                blockScore = 0;
                blockTimer = 0;
                for (int i = 0; i < pointCount; i++) {
                    // Rest (A) and current (C) positions both take the key-frame point scaled by
                    // 150/100 and offset by the anchor, so the shape is at rest while phase 0
                    // runs. For example, a point at (10, -4) with anchor (100, 200) lands at (115,
                    // 194).
                    blockPosA[blockScore][0] = blockPosC[blockScore][0] = keyFrames[currentSet][i][0] * 150 / 100 + anchorX2;
                    blockPosA[blockScore][1] = blockPosC[blockScore][1] = keyFrames[currentSet][i][1] * 150 / 100 + anchorY2;
                    blockScore++;
                }
            }
            // Advance to the next key frame every 3 frames
            if ( ( frameCounter2 % 3 ) == 0 ) {
                rotationState++;
                if (rotationState >= cellValues.length) {
                    rotationState = 0;  // loop
                }
            }
        } else if (phase == 1) {
            // exitTimer is decremented before the test, so a value of n waits n calls. A value
            // already at or below 0 fires at once.
            if (--exitTimer <= 0) {
                commandA.setId = 152;
                commandA.motion = 5;
                int targetX = player.playerObject.valS;
                int targetY = player.playerObject.valT - 30;
                LineMover startupMover = new LineMover();
                // This builds a line from the last shape point to 127 below a point 30 above the
                // player. Successive steps along the line fill the target slots from the last
                // index downward.
                startupMover.configure(blockPosC[blockScore - 1][0], blockPosC[blockScore - 1][1],
                               targetX, targetY + 127, blockScore, 4);
                int fi = blockScore - 1;
                while (true) {
                    blockPosB[fi][0] = startupMover.startX;
                    blockPosB[fi][1] = startupMover.startY;
                    // If the mover reaches its end first, the lower slots keep their previous
                    // targets.
                    if (startupMover.advance())
                        break;
                    // The first pass only decrements without testing, so the last slot keeps the
                    // line start. Later passes stop at index 0, which is then pinned to the end of
                    // the line.
                    if (fi == blockScore - 1)
                        fi--;
                    else if (--fi <= 0) {
                        blockPosB[fi][0] = targetX;
                        blockPosB[fi][1] = targetY + 127;
                        break;
                    }
                }
                for (int i = 0; i < blockScore; i++) {
                    blockList[i] = new LineMover();
                    blockList[i].configure(blockPosC[i][0], blockPosC[i][1],
                                   blockPosB[i][0], blockPosB[i][1], 2, 2);
                }
                blockTimer = 1;
                phase = 2;
            }
        } else if (phase == 2) {
            if (allTriggersReady()) {
                blockTimer = 2;
                phase = 30;
                exitTimer = 78;
                // Bit 4 of the player's valG blocks the hit check. If it is set, phase 30 runs
                // with exitTimer 78.
                if ((player.playerObject.valG & 4) == 0) {
                    int b1s = focusUnit.valS, b1t = focusUnit.valT;
                    // The player must both overlap the unit's vertical band and intersect its
                    // rectangle. Both tests use offsets relative to the unit's position (valS,
                    // valT).
                    if (overlapsRow(focusUnit.statA0b + b1t, b1t + focusUnit.statC0b,
                            player.playerObject)
                            && intersectsView(focusUnit.statR + b1s, b1t + focusUnit.statS,
                                focusUnit.statT + b1s,
                                b1t + focusUnit.statU, player.playerObject)) {
                        phase = 40;
                        // aggression is 4 or 5, depending on bit 0 of flagV.
                        int aggression = 4 + (player.playerObject.flagV & 0x01);
                        player.playerObject.delayT0 = 0;
                        player.playerObject.countM0 = 0;
                        player.playerObject.delayU0 = 0;
                        player.playerObject.valF |= (1 << 18);
                        player.playerObject.waypointC0.cost = aggression;
                    }
                }
            }
        } else if (phase == 5 || phase == 6) {

        } else if (phase == 8) {
            commandB.setId = 152;
            commandB.motion = 0;
            focusUnit.valG |= 4;
            int[][] v2 = frameSets[0];
            scaleAndTriangulate(v2.length, v2);
            blockTimer = 2;
            phase = 9;
            exitTimer = 2;
            blinkCount = 10;
        } else if (phase == 9) {
            // blockTimer switches to 1 only after exitTimer drops below 0. With exitTimer set to
            // 2, that is the third call.
            if (--exitTimer < 0) {
                blockTimer = 1;
            }
            if (allTriggersReady()) {
                // blinkCount starts at 10 in phase 8, so the first ready frame spawns at once.
                // After that, each spawn needs 11 more ready calls.
                if (++blinkCount > 10) {
                    blinkCount = 0;
                    final UnitData e = focusUnit;
                    int spellType = e.intsG0[e.valT0] + e.statD;
                    spawnObject(null, 151, 0, 14,
                            anchorX, anchorY - 20);
                    // This relies on spawnObject having appended the new effect as the last slot
                    // in the pool.
                    effects[effectCount - 1].subType = (byte) (spellType);
                    // Each spawn uses one from lockLimit. When it reaches 0 or below, phase 30
                    // starts the return to rest.
                    lockLimit--;
                    if (lockLimit <= 0) {
                        exitTimer = 10;
                        phase = 30;
                    }
                }
            }
        } else if (phase == 10) {
            focusUnit.valG |= 4;
            int[][] v2 = frameSets[0];
            scaleAndTriangulate(v2.length, v2);
            blockTimer = 2;
            phase = 11;
            exitTimer = 2;
            commandB.setId = 152;
            commandB.motion = 0;
        } else if (phase == 11) {
            if (--exitTimer < 0) {
                blockTimer = 1;
            }
            if (allTriggersReady()) {
                phase = 12;
                exitTimer = 5;
            }
        } else if (phase == 12) {
            if (--exitTimer < 0) {
                int[][] v2 = altFrameSets[0];
                int pp = v2.length;
                blockScore = 0;
                blockTimer = 0;
                for (int i = 0; i < pp; i++) {
                    blockPosB[blockScore][0] =
                            v2[i][0] * 150 / 100 + anchorX2;
                    blockPosB[blockScore][1] =
                            v2[i][1] * 150 / 100 + anchorY2;
                    blockScore++;
                }
                for (int i = 0; i < blockScore; i++) {
                    blockList[i] = new LineMover();
                    blockList[i].configure(blockPosC[i][0], blockPosC[i][1],
                                   blockPosB[i][0], blockPosB[i][1], 6, 4);
                }
                blockTimer = 2;
                phase = 13;
                exitTimer = 3;
            }
        } else if (phase == 13) {
            if (allTriggersReady()) {
                initBatch();
                phase = 14;
                blockIndex = -6;
                // blockCount records the first point's current height as the floor for the bounce
                // in phase 14.
                blockCount = blockPosC[0][1];
            }
        } else if (phase == 14) {
            // Move the points vertically with a growing step; bounce at the start height
            for (int i = 0; i < 18; i++) blockPosC[i][1] += blockIndex;
            blockIndex++;
            if (blockPosC[0][1] > blockCount) {
                blockPosC[0][1] = blockCount;
                // On hitting the floor, the step reverses and keeps a third of its size. For
                // example, a step of 12 becomes -4, then -4 becomes 1.
                blockIndex = -(blockIndex / 3);

                // The bounce ends once the rebound step is weaker than -2. At that point the
                // points head for the alternate shape.
                if (blockIndex > -2) {
                    phase = 20;
                    int[][] v2 = altFrameSets[0];
                    scaleAndTriangulate(v2.length, v2);
                    blockTimer = 2;
                }
                initBatch();
            }
            // Each inner point becomes the average of its neighbours
            for (int s = 0; s < 1; s++)

                for (int i = 1; i < blockScore - 1; i++) {
                    blockPosC[i][0] = (blockPosC[i - 1][0] + blockPosC[i + 1][0]) / 2;
                    blockPosC[i][1] = (blockPosC[i - 1][1] + blockPosC[i + 1][1]) / 2;
                }
        } else if (phase == 20) {
            // Any value % 1 is 0, so allTriggersReady is evaluated on every call.
            boolean p29 = (frameCounter2 % 1) == 0 ? allTriggersReady() : false;
            // initBatch runs every fourth frame while waiting.
            boolean ev = (frameCounter2 % 4) == 0;
            if (ev)
                initBatch();
            if (p29) {
                if ((focusUnit.valE & 0x800) != 0)
                    addTalk(focusUnit, focusUnit.statC2);
                phase = 21;
            }
        } else if (phase == 21) {

        } else if (phase == 30) {
            // Move the points back to their rest positions
            if (--exitTimer < 0) {
                blockTimer = 2;
                phase = 31;
                for (int i = 0; i < blockScore; i++) {
                    blockList[i] = new LineMover();
                    blockList[i].configure(blockPosC[i][0], blockPosC[i][1],
                                   blockPosA[i][0], blockPosA[i][1], 5, 4);
                }
            }
        } else if (phase == 31) {
            if (allTriggersReady()) {
                // Clearing bit 4 undoes the flag set in phases 8 and 10, and the shape returns to
                // idle phase 0.
                focusUnit.valG &= ~4;
                phase = 0;
                exitTimer = 0;
                commandA.setId = 152;
                commandA.motion = 4;
                commandB.setId = 152;
                commandB.motion = 2;
            }
        } else if (phase == 40) {

        } else if (phase == 80) {
            if (--exitTimer < 0) {
                phase = 3;
            }
        }

        // Place the unit at the first shape point and reset its rects
        anchorX = blockPosC[0][0];
        anchorY = blockPosC[0][1] - 127;
        focusUnit.valS = anchorX;
        focusUnit.valT = anchorY;
        focusUnit.statR = -16;
        focusUnit.statS = -16;
        focusUnit.statT = 16;
        focusUnit.statU = 16;
        focusUnit.statZ = -16;
        focusUnit.statA0b = -16;
        focusUnit.statB0b = 16;
        focusUnit.statC0b = 16;
        SpriteDrawer.update(commandA, null);
        SpriteDrawer.update(commandB, null);
    }

}
