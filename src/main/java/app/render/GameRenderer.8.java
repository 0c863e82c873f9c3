package app.render;

import android.graphics.ColorFilter;
import android.opengl.GLSurfaceView;
import app.engine.ByteReader;
import app.engine.LanguageSelector;

/**
 * GLSurfaceView.Renderer that drives the game: units, their AI scripts,
 * moving blockers and the screen.
 */
public final class GameRenderer implements GLSurfaceView.Renderer {
    /** Bytecode that the per-unit AI interpreter steps through. */
    public static byte[] aiData;
    public static LanguageSelector languageSelector = new LanguageSelector();
    public static SpriteDrawer animator;
    public static Camera camera;
    public static Camera bgCamera;
    public static int holdCount;
    /** Moving blocker rectangles, stored as parallel edge arrays. */
    public static int blockerCount;
    public static int[] blockLeft;
    public static int[] blockTop;
    public static int[] blockRight;
    public static int[] blockBottom;
    public static int spriteCount;
    public static Unit[] sprites;
    public static PlayerState player;
    public static int effectCount;
    public static int frameCounter;
    public int viewWidth;
    public int viewHeight;
    public int viewMode;
    public GameHud gameHud;
    public String statusText;
    public int pointerX;
    public int pointerY;
    public int pointerAction;
    public boolean loadPending = false;
    public boolean firstFrame = true;
    public boolean stageLoaded = false;
    public boolean needLoading = false;
    public int gameSpeed = 1;
    public boolean paused = false;
    public final int unitCapacity;
    public ColorFilter[] colorFilters;
    public Listener listener;
    public String titleText;
    public String messageText;
    public boolean soundOn;
    public byte language;
    public int cursorX;
    public int cursorY;
    public int cursorWidth;
    public int cursorHeight;
    public float[] matrix;
    public final int[] keyStates;
    public final int[] keyPressed;
    public int frameTime;
    public int frameCount;
    public boolean surfaceCreated;
    public boolean surfaceChanged;
    public int[] textureIds;
    public boolean showHud;
    public boolean vibrationOn;
    public boolean musicOn;
    public boolean demoMode;
    public int stageIndex;
    public final int[] scoreDigits;
    public int scrollX;
    public int scrollY;
    public int scrollSpeed;
    public Unit[] effects;
    public int stageTimer;
    public int timeLimit;
    public int bonusTimer;
    public int comboCount;
    public int[] stageScores;
    public boolean gameOver;
    public int gameOverTimer;
    public final int[] itemCounts;
    public int lives;
    /** Scale factors applied to script distances on the x and y axes. */
    public int scaleX;
    public int scaleY;
    public int freezeTicks;
    public int[] highScores;
    public int[] unlockedStages;
    public int selectedStage;
    public int[] settings;
    public int menuIndex;

    /** Runs one unit's AI script until an instruction ends its turn. */
    public final void runScript(Unit unit) {
        if (freezeTicks > 0) {
            return;
        }
        // Flag tests below are ordered: 0x400000 first zeroes the delay so an active run-off keeps
        // its script step every tick, then 0x34000 or 0x800000 (set by opcode 17's state change)
        // stop the script entirely.
        int flags = unit.flags;
        if ((flags & 0x400000) != 0) {
            unit.scriptDelay = 0;
        }
        if ((0x34000 & flags) != 0) {
            return;
        }
        if ((flags & 0x800000) != 0) {
            return;
        }
        // The delay counts down once per call; a unit runs at most one burst of instructions every
        // scriptInterval calls. An interval of 0 or 1 still runs every call because the decrement
        // makes the delay zero or negative.
        if (--unit.scriptDelay > 0) {
            return;
        }
        // The delay is reloaded before any instruction runs, so an instruction that changes
        // scriptInterval only takes effect from the next burst.
        unit.scriptDelay = unit.scriptInterval;
        byte[] script = GameRenderer.aiData;
        // A scriptStart of 0 means the script is not yet resolved. The offset is looked up as a
        // two-byte table entry at scriptId * 2, for example id 5 reads bytes 10 and 11. A script
        // that really began at offset 0 would be looked up again on every call.
        if (unit.scriptStart == 0) {
            unit.scriptStart = ByteReader.readShort(unit.scriptId << 1, script);
            unit.scriptPos = 0;
        }
        // The loop keeps executing instructions until one of them clears running. Instructions
        // that only test or set state fall through to the next instruction within the same tick.
        int running = 1;
        while (running != 0) {
            int start = unit.scriptStart;
            int pos = unit.scriptPos;
            // Every instruction is read as scriptStart + scriptPos. Operands begin at at + 2, so
            // byte at + 1 is skipped by every opcode.
            int at = start + pos;
            byte op = script[at];
            step: {
                if (op != 2) {
                    if (op != 50) {
                        if (op == 21) {
                            // patrol left and right around the home position
                            if ((unit.flags & 0x540000) == 0) {
                                unit.idleTicks = 0;
                                at += 2;
                                // The operand is scaled by 1.5 using integer division before the
                                // axis scale, for example 10 * 150 / 100 = 15, then 15 * scaleX.
                                int range = script[at] * 150 / 100 * this.scaleX;
                                // Bit 0 of direction is the facing, 0 for left and 1 for right.
                                // The facing flips only when the unit reaches the edge of the
                                // range, so the unit overshoots by at most one step of speed.
                                if ((unit.direction & 1) == 0) {
                                    if (unit.x <= unit.homeX - range) {
                                        unit.direction = 1;
                                    } else {
                                        move(unit, -unit.speed, 0);
                                    }
                                } else if (unit.x >= unit.homeX + range) {
                                    unit.direction = 0;
                                } else {
                                    move(unit, unit.speed, 0);
                                }
                                unit.flags |= 0x80000;
                                AnimState anim = unit.anim;
                                // The walking poses are 2 and 3 by facing. The idle poses 0 and 1
                                // are set later, after idleTicks reaches 6.
                                anim.pose = (unit.direction & 1) + 2;
                                SpriteDrawer.apply(anim, unit);
                                running = 0;
                            }
                            // The patrol instruction is always consumed as 3 bytes, even when it
                            // moves the unit. A new patrol therefore takes a script loop to come
                            // back to it, which in practice happens through the 127 restart.
                            unit.scriptPos += 3;
                        } else if (op == 22) {
                            // patrol up and down around the home position
                            if ((unit.flags & 0x540000) == 0) {
                                unit.idleTicks = 0;
                                at += 2;
                                int range = script[at] * 150 / 100 * this.scaleY;
                                byte direction = unit.direction;
                                // Vertical patrol keeps its direction in the high nibble, 16 for
                                // up and 32 for down, so the low facing nibble is preserved. Any
                                // value other than 16 in the high nibble counts as moving down.
                                if ((direction & 0xf0) == 16) {
                                    if (unit.y <= unit.homeY - range) {
                                        unit.direction = (byte) ((direction & 0xf) + 32);
                                    } else {
                                        move(unit, 0, -unit.speed);
                                    }
                                } else if (unit.y >= unit.homeY + range) {
                                    unit.direction = (byte) ((direction & 0xf) + 16);
                                } else {
                                    move(unit, 0, unit.speed);
                                }
                                unit.flags |= 0x80000;
                                AnimState anim = unit.anim;
                                // The pose still comes from the horizontal facing bit, so vertical
                                // patrol keeps the sprite facing the same way.
                                anim.pose = (unit.direction & 1) + 2;
                                SpriteDrawer.apply(anim, unit);
                                running = 0;
                            }
                            unit.scriptPos += 3;
                        } else if (op == 31) {
                            // set velocity and move duration
                            if ((unit.flags & 0x400000) == 0) {
                                unit.velX = script[at + 2] * 150 / 100;
                                unit.velY = script[at + 3] * 150 / 100;
                                at += 4;
                                // The move duration is a signed byte, so it ranges from -128 to
                                // 127. Opcode 32 counts it down and stops once it falls below
                                // zero.
                                unit.moveTicks = script[at];
                                unit.idleTicks = 0;
                                running = 0;
                            }
                            pos += 5;
                            unit.scriptPos = pos;
                        } else if (op != 32) {
                            if (op != 41) {
                                if (op != 42) {
                                    switch (op) {
                                        case 11:
                                            // chase the player
                                            if ((unit.flags & 0x500000) == 0) {
                                                // The chase range is not multiplied by 1.5, unlike
                                                // patrol; the operand is scaled by the x axis only.
                                                int chaseRange = script[at + 2] * this.scaleX;
                                                int distX = Math.abs(player.unit.x - unit.x);
                                                int roll = random(100);
                                                int unitFlags = unit.flags;
                                                // Bit 0x4000000, set by opcode 14, forces the chase
                                                // whatever the roll or distance. Otherwise the chase
                                                // fails if the roll from 0 to 99 is above the
                                                // percentage operand, or if the player is outside
                                                // the range, and the chasing bits are cleared.
                                                if ((unitFlags & 0x4000000) == 0 && (roll > script[at + 5] || distX > chaseRange)) {
                                                    unit.flags = ~0xc0000 & unitFlags;
                                                    unit.scriptPos += 6;
                                                    break step;
                                                }
                                                int stopX = script[at + 3] * this.scaleX;
                                                at += 4;
                                                int stopY = script[at] * this.scaleY;
                                                int distY = Math.abs(player.unit.y - unit.y);
                                                // Inside both stop distances the unit stops chasing,
                                                // and the script goes on to the next instruction in
                                                // the same tick.
                                                if (distX < stopX && distY < stopY) {
                                                    unit.flags &= ~0xc0000;
                                                    unit.scriptPos += 6;
                                                    break step;
                                                }
                                                int unitX = unit.x;
                                                int playerX = player.unit.x;
                                                // Facing is set toward the player: 1 when the player
                                                // is to the right.
                                                if (unitX - playerX < 0) {
                                                    unit.direction = (byte) (unit.direction & 0xf0 | 1);
                                                } else {
                                                    unit.direction = (byte) (unit.direction & 0xf0 | 0);
                                                }
                                                int speed = unit.speed;
                                                // A speed of zero or less skips movement, which also
                                                // prevents dividing by zero in gapY / unit.speed.
                                                if (speed > 0) {
                                                    // The gap counts the x distance twice, so a player
                                                    // 10 units away gives gap 20. The gap > speed test
                                                    // therefore snaps to the player when the player is
                                                    // within about half a step.
                                                    int gap = Math.abs(playerX - unitX) + distX;
                                                    int steps = gap / speed;
                                                    if (gap > stopX || (unit.flags & 0x4000000) != 0) {
                                                        if (gap > speed) {
                                                            if (player.unit.x < unit.x) {
                                                                speed = -speed;
                                                            }
                                                        } else {
                                                            // When the remaining distance is small, the move is
                                                            // the exact offset, so the unit lands on the
                                                            // player's x instead of stepping past it.
                                                            speed = player.unit.x - unit.x;
                                                        }
                                                        move(unit, speed, 0);
                                                    }
                                                    int gapY = Math.abs(player.unit.y - unit.y);
                                                    if (gapY > stopY || (unit.flags & 0x4000000) != 0) {
                                                        int dy = player.unit.y - unit.y;
                                                        // stepsY is the number of speed-sized steps in the y
                                                        // gap. Dividing dy by it spreads the vertical
                                                        // closing over the same number of ticks; when the
                                                        // gap is smaller than speed the full dy is used.
                                                        int stepsY = gapY / unit.speed;
                                                        if (stepsY > 0) {
                                                            move(unit, 0, dy / stepsY);
                                                        } else {
                                                            move(unit, 0, dy);
                                                        }
                                                    }
                                                }
                                                AnimState anim = unit.anim;
                                                anim.pose = (unit.direction & 1) + 2;
                                                SpriteDrawer.apply(anim, unit);
                                                unit.flags |= 0xc0000;
                                                unit.idleTicks = 0;
                                                running = 0;
                                            }
                                            unit.scriptPos += 6;
                                            break step;
                                        case 12:
                                            // keep away from the player
                                            if ((unit.flags & 0x400000) == 0) {
                                                int fleeRange = script[at + 2] * this.scaleX;
                                                int distX = Math.abs(player.unit.x - unit.x);
                                                int roll = random(100);
                                                int unitFlags = unit.flags;
                                                // While already fleeing (0x100000), the roll is
                                                // forced to 100, so any percentage operand below 100
                                                // ends the flee on this check unless the distance
                                                // test keeps it.
                                                if ((unitFlags & 0x100000) != 0) {
                                                    roll = 100;
                                                }
                                                // A failed roll or a player out of range clears the
                                                // fleeing bits and moves on to the next instruction
                                                // in the same tick.
                                                if (roll > script[at + 4] || distX > fleeRange) {
                                                    unit.flags = ~0x180000 & unitFlags;
                                                    unit.scriptPos += 5;
                                                    break step;
                                                }
                                                int unitX = unit.x;
                                                int playerX = player.unit.x;
                                                if (unitX - playerX < 0) {
                                                    unit.direction = (byte) (unit.direction & 0xf0 | 1);
                                                } else {
                                                    unit.direction = (byte) (unit.direction & 0xf0 | 0);
                                                }
                                                at += 3;
                                                int safeDistance = script[at] * this.scaleX;
                                                int speed = unit.speed;
                                                if (speed > 0) {
                                                    int steps = distX / speed;
                                                    // The unit backs away only while it is closer than
                                                    // the safe distance. Beyond it, the flee bit is
                                                    // dropped but this turn still ends.
                                                    if (distX < safeDistance) {
                                                        if (distX > speed) {
                                                            if (playerX > unitX) {
                                                                speed = -speed;
                                                            }
                                                        } else {
                                                            // A small gap moves the unit by the negated offset,
                                                            // that is, the same distance directly away from the
                                                            // player.
                                                            speed = -(playerX - unitX);
                                                        }
                                                        move(unit, speed, 0);
                                                        AnimState anim = unit.anim;
                                                        anim.pose = (unit.direction & 1) + 2;
                                                        SpriteDrawer.apply(anim, unit);
                                                        unit.flags |= 0x180000;
                                                        unit.idleTicks = 0;
                                                    } else {
                                                        unit.flags = ~0x100000 & unitFlags;
                                                    }
                                                }
                                                running = 0;
                                            }
                                            unit.scriptPos += 5;
                                            break step;
                                        case 13:
                                            // run off screen when health is low
                                            if ((unit.flags & 0x100000) == 0
                                                    && (random(100) <= script[at + 3] || (unit.flags & 0x400000) != 0)) {
                                                // The signs index comes from the facing bit: left
                                                // moves -2 times the step, right moves +2. Combined
                                                // with 150 / 100, a jump operand of 4 moves 4 * 150
                                                // / 100 * 2 = 12 per tick.
                                                int[] signs = {-2, 2};
                                                int unitFlags = unit.flags;
                                                // With flag 0x40 the health comes from
                                                // healthPercent; otherwise it is computed from hp
                                                // and maxHp, so maxHp must not be zero.
                                                int lifePercent = (unitFlags & 0x40) != 0 ? (int) unit.healthPercent : unit.hp * 100 / unit.maxHp;
                                                if ((unitFlags & 0x400000) != 0) {
                                                    at += 4;
                                                    byte jump = script[at];
                                                    if (jump > 0) {
                                                        int unitX = unit.x;
                                                        unit.x = jump * 150 / 100 * signs[unit.direction & 1] + unitX;
                                                    } else {
                                                        int unitX = unit.x;
                                                        unit.x = unit.speed * 150 / 100 * signs[unit.direction & 1] + unitX;
                                                    }
                                                    AnimState anim = unit.anim;
                                                    anim.pose = (unit.direction & 1) + 2;
                                                    SpriteDrawer.apply(anim, unit);
                                                    int newFlags = unit.flags | 0x480000;
                                                    unit.flags = newFlags;
                                                    unit.idleTicks = 0;
                                                    byte direction = unit.direction;
                                                    if ((direction & 1) != 0) {
                                                        // Leaving the camera view by more than 32 units ends
                                                        // the run-off. A unit with lives left is reset to
                                                        // state 0 with the 0x8000 bit, and the 0x2000000 bit
                                                        // is cleared. A unit with no lives is removed.
                                                        if (unit.x > camera.viewRight + 32) {
                                                            if (unit.lives > 0) {
                                                                unit.flags = newFlags & 0xfdffffff | 0x8000;
                                                                unit.stateFlags |= 1;
                                                                unit.state = 0;
                                                                AnimState idleAnim = unit.anim;
                                                                idleAnim.pose = (direction & 1) + 0;
                                                                SpriteDrawer.apply(idleAnim, unit);
                                                            } else {
                                                                removeUnit(unit);
                                                            }
                                                        }
                                                    } else if (unit.x < camera.viewLeft - 32) {
                                                        if (unit.lives > 0) {
                                                            unit.flags = newFlags & 0xfdffffff | 0x8000;
                                                            unit.stateFlags |= 1;
                                                            unit.state = 0;
                                                            AnimState idleAnim = unit.anim;
                                                            idleAnim.pose = (direction & 1) + 0;
                                                            SpriteDrawer.apply(idleAnim, unit);
                                                        } else {
                                                            removeUnit(unit);
                                                        }
                                                    }
                                                    running = 0;
                                                } else {
                                                    at += 2;
                                                    // The assignment inside the condition always sets
                                                    // 0x480000 once health is at or below the threshold,
                                                    // starting the run-off on the next tick. Flag 0x40
                                                    // only prevents the facing from turning away from
                                                    // the player.
                                                    if (lifePercent <= script[at] && ((unit.flags = unitFlags | 0x480000) & 0x40) == 0) {
                                                        if (unit.x - player.unit.x < 0) {
                                                            // Facing is set away from the player: 0 when the
                                                            // player is to the right.
                                                            unit.direction = (byte) (unit.direction & 0xf0 | 0);
                                                        } else {
                                                            unit.direction = (byte) (unit.direction & 0xf0 | 1);
                                                        }
                                                    }
                                                }
                                            }
                                            unit.scriptPos += 5;
                                            break step;
                                        case 14:
                                            {
                                                at += 2;
                                                int range = script[at] * 150 / 100 * this.scaleX;
                                                // This only ever sets the forced-chase bit used by
                                                // opcode 11; nothing here clears it.
                                                if (Math.abs(player.unit.x - unit.x) < range) {
                                                    unit.flags |= 0x4000000;
                                                }
                                                unit.scriptPos += 3;
                                                break step;
                                            }
                                        case 15:
                                            // run off screen by chance
                                            if ((unit.flags & 0x100000) == 0) {
                                                int roll = random(100);
                                                at += 2;
                                                if (roll <= script[at] || (unit.flags & 0x400000) != 0) {
                                                    int[] signs = {-2, 2};
                                                    int unitFlags = unit.flags;
                                                    if ((unitFlags & 0x400000) != 0) {
                                                        int unitX = unit.x;
                                                        byte speed = unit.speed;
                                                        int facing = unit.direction & 1;
                                                        unit.x = speed * signs[facing] + unitX;
                                                        AnimState anim = unit.anim;
                                                        anim.pose = facing + 2;
                                                        SpriteDrawer.apply(anim, unit);
                                                        int newFlags = unit.flags | 0x480000;
                                                        unit.flags = newFlags;
                                                        unit.idleTicks = 0;
                                                        byte direction = unit.direction;
                                                        if ((direction & 1) != 0) {
                                                            if (unit.x > camera.viewRight + 32) {
                                                                if (unit.lives > 0) {
                                                                    unit.flags = newFlags & 0xfdffffff | 0x8000;
                                                                    unit.stateFlags |= 1;
                                                                    unit.state = 0;
                                                                    AnimState idleAnim = unit.anim;
                                                                    idleAnim.pose = (direction & 1) + 0;
                                                                    SpriteDrawer.apply(idleAnim, unit);
                                                                } else {
                                                                    removeUnit(unit);
                                                                }
                                                            }
                                                        } else if (unit.x < camera.viewLeft - 32) {
                                                            if (unit.lives > 0) {
                                                                unit.flags = newFlags & 0xfdffffff | 0x8000;
                                                                unit.stateFlags |= 1;
                                                                unit.state = 0;
                                                                AnimState idleAnim = unit.anim;
                                                                idleAnim.pose = (direction & 1) + 0;
                                                                SpriteDrawer.apply(idleAnim, unit);
                                                            } else {
                                                                removeUnit(unit);
                                                            }
                                                        }
                                                        running = 0;
                                                    } else if (holdCount <= 0 && ((unit.flags = unitFlags | 0x480000) & 0x40) == 0) {
                                                        if (unit.x - player.unit.x < 0) {
                                                            unit.direction = (byte) (unit.direction & 0xf0 | 0);
                                                        } else {
                                                            unit.direction = (byte) (unit.direction & 0xf0 | 1);
                                                        }
                                                    }
                                                }
                                            }
                                            unit.scriptPos += 3;
                                            break step;
                                        case 16:
                                            // change animation below a health percentage
                                            if (unit.hp * 100 / unit.maxHp <= script[at + 2]) {
                                                AnimState anim = unit.anim;
                                                at += 3;
                                                anim.animId = script[at];
                                                SpriteDrawer.apply(anim, unit);
                                            }
                                            unit.scriptPos += 4;
                                            break step;
                                        case 17:
                                            // transform below a health percentage
                                            if (unit.hp * 100 / unit.maxHp <= script[at + 2]) {
                                                // A nonzero operand at +7 puts the unit into state
                                                // 22 with 0x800000 set, which makes runScript return
                                                // early from then on.
                                                if (script[at + 7] != 0) {
                                                    unit.state = 22;
                                                    unit.flags |= 0x800000;
                                                }
                                                byte newFlags = script[at + 6];
                                                if (newFlags != 0) {
                                                    // The mask keeps only selected high bits of the
                                                    // current flags and then ORs in the script's byte,
                                                    // so the byte can only set bits in the low 8. Being
                                                    // a signed byte, a negative value sign-extends and
                                                    // sets every upper bit as well.
                                                    int keptFlags = unit.flags & 0xf3b9fc00 & ~0x80;
                                                    unit.extraFlags &= ~0x18;
                                                    unit.stateFlags &= ~0x10;
                                                    unit.flags = newFlags | keptFlags;
                                                }
                                                byte newScript = script[at + 5];
                                                // Switching script resets scriptStart to 0, so the
                                                // new script is looked up on the next instruction
                                                // fetch.
                                                if (newScript != 0) {
                                                    unit.scriptId = (short) newScript;
                                                    unit.scriptStart = 0;
                                                    unit.scriptPos = 0;
                                                }
                                                byte newAnim = script[at + 4];
                                                if (newAnim != 0) {
                                                    AnimState anim = unit.anim;
                                                    anim.animId = newAnim;
                                                    SpriteDrawer.apply(anim, unit);
                                                }
                                                at += 3;
                                                byte newKind = script[at];
                                                if (newKind != 0) {
                                                    setKind(unit, unit.kind = (short) newKind);
                                                }
                                            }
                                            unit.scriptPos += 8;
                                            // Unlike the cases above, break here leaves the switch
                                            // and falls to running = 0, so this instruction ends
                                            // the turn.
                                            break;
                                        case 18:
                                            // spawn an effect below a health percentage
                                            if (unit.hp * 100 / unit.maxHp <= script[at + 2]) {
                                                // The effect's life is the operand plus 20 ticks.
                                                int life = script[at + 4] + 20;
                                                int unitX = unit.x;
                                                int unitY = unit.y;
                                                byte direction = unit.direction;
                                                at += 3;
                                                spawnEffect(unit, unitX, unitY, direction, script[at], life);
                                            }
                                            unit.scriptPos += 5;
                                            break;
                                        case 19:
                                            // spawn units below a health percentage, optionally removing this one
                                            if (unit.hp * 100 / unit.maxHp <= script[at + 2]) {
                                                byte count = script[at + 3];
                                                // A count of zero or less spawns nothing, since the
                                                // count is a signed byte.
                                                for (int spawned = 0; spawned < count; spawned++) {
                                                    spawnUnit(unit.group, script[at + 4], unit.x, unit.y, unit.direction);
                                                }
                                                at += 4;
                                                // An operand of 0 removes the spawner and leaves
                                                // scriptPos unchanged. The end-marker check below
                                                // still reads the script at the same position.
                                                if (script[at] == 0) {
                                                    unit.flags |= 0x2008000;
                                                    removeUnit(unit);
                                                    break;
                                                }
                                            }
                                            unit.scriptPos += 5;
                                            break;
                                        default:
                                            switch (op) {
                                                case 35:
                                                    // attack by chance when the cooldown is over
                                                    if (--unit.attackCooldown <= 0) {
                                                        unit.attackCooldown = 0;
                                                    }
                                                    if (random(100) < script[at + 2] && unit.attackCooldown <= 0) {
                                                        unit.attackCooldown = unit.attackInterval;
                                                        unit.idleTicks = 0;
                                                        at += 3;
                                                        unit.attackType = script[at];
                                                        attack(unit, 0);
                                                    }
                                                    unit.scriptPos += 4;
                                                    break;
                                                case 36:
                                                    {
                                                        // set up a moving blocker zone around the unit
                                                        unit.zoneX = (short) script[at + 2];
                                                        unit.zoneY = (short) script[at + 3];
                                                        unit.zoneWidth = (short) script[at + 4];
                                                        unit.zoneHeight = (short) script[at + 5];
                                                        unit.velX = script[at + 6] * 150 / 100;
                                                        unit.velY = script[at + 7] * 150 / 100;
                                                        at += 8;
                                                        // The duration is a two-byte value at +8, so the
                                                        // instruction is 10 bytes long.
                                                        unit.moveTicks = ByteReader.readShort(at, script);
                                                        int unitX = unit.x;
                                                        short zoneX = unit.zoneX;
                                                        int stepX = this.scaleX;
                                                        // The zone is given relative to the unit and scaled
                                                        // per axis, for example zoneX -2 with scaleX 8 puts
                                                        // the left edge 16 units to the left.
                                                        int left = zoneX * stepX + unitX;
                                                        int unitY = unit.y;
                                                        short zoneY = unit.zoneY;
                                                        int stepY = this.scaleY;
                                                        int top = zoneY * stepY + unitY;
                                                        int right = unit.zoneWidth * stepX + left;
                                                        int bottom = unit.zoneHeight * stepY + top;
                                                        // The zone is dropped silently when the blocker
                                                        // arrays are full, but the instruction is still
                                                        // consumed.
                                                        if (blockerCount < blockLeft.length) {
                                                            pushBlocker(left, top, right, bottom);
                                                        }
                                                        unit.scriptPos += 10;
                                                        break;
                                                    }
                                                case 37:
                                                    // move the blockers and every unit standing in them
                                                    if (--unit.moveTicks >= 0) {
                                                        for (int remaining = spriteCount; remaining > 0; remaining--) {
                                                            Unit other = sprites[spriteCount - remaining];
                                                            if (other != unit) {
                                                                int otherFlags = other.flags;
                                                                // Only units with any of the 0x5f bits and neither
                                                                // 0xa000 bit are carried. Each unit moves at most
                                                                // once per tick, even when it is inside several
                                                                // overlapping blockers.
                                                                if ((0xa000 & otherFlags) == 0 && (otherFlags & 0x5f) != 0) {
                                                                    int otherY = other.y;
                                                                    // Units with 0x10000000 in extraFlags are tested by
                                                                    // their ground y instead of y, so airborne units
                                                                    // over a blocker still ride it.
                                                                    if ((other.extraFlags & 0x10000000) != 0) {
                                                                        otherY = other.groundY;
                                                                    }
                                                                    for (int index = 0; index < blockerCount; index++) {
                                                                        int left = blockLeft[index];
                                                                        int top = blockTop[index];
                                                                        int right = blockRight[index];
                                                                        int bottom = blockBottom[index];
                                                                        int otherX = other.x;
                                                                        if (otherX >= left && otherY >= top && otherX <= right && otherY <= bottom) {
                                                                            other.x = otherX + unit.velX;
                                                                            other.y += unit.velY;
                                                                            break;
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                        for (int index = 0; index < blockerCount; index++) {
                                                            int[] lefts = blockLeft;
                                                            int oldLeft = lefts[index];
                                                            int velX = unit.velX;
                                                            lefts[index] = oldLeft + velX;
                                                            int[] tops = blockTop;
                                                            int oldTop = tops[index];
                                                            int velY = unit.velY;
                                                            tops[index] = oldTop + velY;
                                                            blockRight[index] += velX;
                                                            blockBottom[index] += velY;
                                                        }
                                                        unit.x += unit.velX;
                                                        unit.y += unit.velY;
                                                        // The instruction is not consumed while it is
                                                        // moving, so the same opcode runs again on the next
                                                        // turn.
                                                        break;
                                                    }
                                                    // This resets all blockers, including those that
                                                    // other units pushed.
                                                    blockerCount = 0;
                                                    unit.moveTicks = 0;
                                                    pos += 2;
                                                    unit.scriptPos = pos;
                                                    break;
                                                default:
                                                    break step;
                                            }
                                            break;
                                    }
                                    running = 0;
                                } else {
                                    // set the unit's color components
                                    unit.colorR = script[at + 2] + 256 & 0xff;
                                    unit.colorG = script[at + 3] + 256 & 0xff;
                                    unit.colorB = script[at + 4] + 256 & 0xff;
                                    at += 5;
                                    unit.colorA = script[at] + 256 & 0xff;
                                    pos += 6;
                                    unit.scriptPos = pos;
                                    running = 0;
                                }
                            } else {
                                // attack when the player is within range
                                if (--unit.attackCooldown <= 0) {
                                    unit.attackCooldown = 0;
                                }
                                // The range operands are unsigned bytes scaled by 1.5, for example
                                // 200 gives 300, and are not multiplied by the axis scales.
                                int rangeX = (script[at + 2] + 256 & 0xff) * 150 / 100;
                                int rangeY = (script[at + 3] + 256 & 0xff) * 150 / 100;
                                int unitX = unit.x;
                                int unitY = unit.y;
                                if (overlaps(unitX - rangeX, unitY - rangeY, unitX + rangeX, unitY + rangeY, player.unit) && random(100) < script[at + 4] && unit.attackCooldown <= 0) {
                                    unit.attackCooldown = unit.attackInterval;
                                    unit.idleTicks = 0;
                                    at += 5;
                                    unit.attackType = script[at];
                                    attack(unit, 0);
                                }
                                unit.scriptPos += 6;
                                running = 0;
                            }
                        } else {
                            // move by the current velocity
                            int unitFlags = unit.flags;
                            // During a run-off the velocity move is skipped and the instruction is
                            // consumed.
                            if ((unitFlags & 0x400000) != 0) {
                                pos += 2;
                                unit.scriptPos = pos;
                            } else {
                                unit.moveTicks--;
                                unit.x += unit.velX;
                                unit.y += unit.velY;
                                unit.flags = unitFlags | 0x80000;
                                unit.idleTicks = 0;
                                AnimState anim = unit.anim;
                                anim.pose = (unit.direction & 1) + 2;
                                SpriteDrawer.apply(anim, unit);
                                // The move continues until moveTicks goes below zero, so a
                                // duration of n gives n + 1 moves, and then the velocity is
                                // cleared.
                                if (unit.moveTicks < 0) {
                                    unit.velX = 0;
                                    unit.velY = 0;
                                    unit.scriptPos += 2;
                                }
                                // Anim flag 4 makes the moving unit check for hits with its hitbox
                                // at the new position.
                                if ((unit.anim.flags & 4) != 0) {
                                    int unitX = unit.x;
                                    int left = unitX + unit.hitLeft;
                                    int right = unitX + unit.hitRight;
                                    int unitY = unit.y;
                                    checkHit(unit, left, unitY + unit.hitTop, right, unitY + unit.hitBottom, false, false);
                                }
                            }
                            running = 0;
                        }
                    } else {
                        // This ends the turn after runAction, consuming 2 bytes.
                        runAction(unit);
                        unit.scriptPos += 2;
                        running = 0;
                    }
                } else {
                    // jump to another script
                    at += 2;
                    // The target script id is read as an unsigned byte from 0 to 255.
                    unit.scriptId = (short) (script[at] + 256 & 0xff);
                    unit.scriptStart = 0;
                    unit.scriptPos = 0;
                    running = 0;
                }
            }
            // 127 marks the end of a script, which restarts it
            if (script[unit.scriptStart + unit.scriptPos] == 127) {
                unit.scriptPos = 0;
                running = 0;
            }
        }
        // After 6 calls that do not reset idleTicks, the unit switches to its idle pose, unless it
        // is moving (0x80000) or in the 0x800000 state.
        if (++unit.idleTicks >= 6 && (unit.flags & 0x880000) == 0) {
            AnimState anim = unit.anim;
            anim.pose = (unit.direction & 1) + 0;
            SpriteDrawer.apply(anim, unit);
        }
    }
}
