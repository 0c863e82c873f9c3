package render;

import android.app.ProgressDialog;
import android.graphics.ColorFilter;
import android.opengl.GLSurfaceView;
import app.engine.LanguageSelector;
import app.engine.SpriteRenderer;
import app.engine.TextRenderer;

public final class GameConfig implements GLSurfaceView.Renderer {
    public static int frameCounter;
    public static LanguageSelector displayState = new LanguageSelector();
    public static SpriteRenderer canvas = new SpriteRenderer();
    public static ScriptRunner animator;
    public static Camera backLayer;
    public static Camera camera;
    public static Camera overlayLayer;
    public static int keyState;
    public static int spriteCount;
    public static Unit[] sprites;
    public static PlayerState player; // 플레이어 정보
    public static int effectCount;
    public static Effect[] effects;
    public final static int colorKeyA;
    public static int levelStartTime;
    public final static byte[] seedBytesA;
    public final static byte[] seedBytesB;
    public ProgressDialog loadingDialog;
    public Screen scene;
    public TextRenderer font;
    public TextRenderer iconTexture;
    public int padding;
    public String titleText;
    public int cursorPos;
    public int headerHeight;
    public int itemSpacing;
    public int[] bars;
    public boolean force_pause = false;
    public boolean running = true;
    public boolean focused = false;
    public boolean reviewed = false;
    public boolean pendingFirstGamePlay = false;
    public int speed = 1;
    public boolean dirty3 = false;
    public final int tableSize; // 테이블 크기
    public ColorFilter[] colorFilters;
    public Listener listener;
    public String statusText;
    public String levelPath;
    public boolean reversed;
    public byte mode;
    public int selected;
    public int blockingCount;
    public boolean animating;
    public int buttonState;
    public int animStep2;
    public float[] matrix;
    public final int[] xOffsets;
    public final int[] yOffsets;
    public int anchor;
    public int bonusCount2;
    public int bonusMultiplier;
    public int hitCount;
    public int attackCooldown;
    public int bossHp;
    public float fadeLevel;
    public float fadeAlpha2;
    public int[] spawnTable;
    public int electricCooldown;
    public Frame[] particles;
    public final int[] xOffsets2;
    public final int[] yOffsets2;
    public final int[] sizes;
    public int bumpCount;
    public int densityDpi;
    public int cursorX;
    public int cursorCol;
    public int playTimeStart;
    public int attackCooldown2;
    public int pageIndex;
    public int weaponType;
    public Unit[] activeEntities;
    public int pageNumber;
    public int ammo;
    public final int capacity; // 총 스프라이트 개수
    public int hitCounter;
    public int selectedIndex;
    public int[] cellLevels;
    public PlayerState[] buckets;
    public boolean confirmed;
    public boolean canContinue;
    public int cursorX2;
    public String messageText;
    public final int[] bufferA;
    public final int[] bufferB;
    public final int[] bufferC;
    public int currentYSpeed;
    public int packExactCells;
    public int addYSpeed;
    public int[] cellBadges;
    public int gravity;
    public int bonusY;
    public int[] displays;
    public int flashCount;
    public int comboLevel;
    public int blockScore;
    public int[] buttonIds;
    public int comboLevel2;
    public boolean active;
    public int phase;
    public int anchorY;
    public LineMover[] blockList;
    public int[][] blockPosC;
    public int lineMoverCount; // 라인 무버 개수
    public int anchorY2;
    public int itemCount;

    /**
     * Advances every live unit by one frame. Returns at once while the player unit has flag
     * 0x4000, so nothing moves, counts down or scores during that state.
     */
    public final void tickObjects() {
        Unit playerUnit = player.unit;
        if ((playerUnit.flags & 0x4000) != 0) {
            return;
        }

        // 최고 우선 순위 카운트다운
        if (player.pendingTalkId > 0) {
            player.pendingTalkDelay--;
            if (player.pendingTalkDelay <= 0) {
                player.pendingTalkDelay = 0;
                addTalk(playerUnit, player.pendingTalkId);
                return;
            }
        }
        // 보조 대기열
        if (player.waitUnitId > 0) {
            Unit waitUnit = findUnitById(player.waitUnitId);
            if (waitUnit == null) {
                player.waitUnitId = 0;
                addTalk(player.unit, player.waitTalkId);
                return;
            }
        }
        // 업데이트 시작
        keyState--;
        if (keyState <= 0) {
            keyState = 0;
        }

        // Iterates from the end so units removed from the array during the loop do not shift
        // entries that have not been visited yet.
        for (int idx = spriteCount - 1; idx >= 0; idx--) {
            Unit unit = sprites[idx];
            if (unit.alive <= 0) {
                continue;
            }
            int previousState;
            int skipRemainingLogic = 0;

            // 부활 대기 처리
            if (unit.respawnTime != 0 && (unit.flags & 0xE) != 0) {
                // Flag 0x200000 marks a unit whose respawn is due. A positive respawnTime restores
                // the start position, direction and sprite; the unit does no other work this frame
                // either way.
                if ((unit.flags & 0x200000) != 0) {
                    if (unit.respawnTime > 0) {
                        unit.timer = unit.respawnTime;
                        unit.flags3 &= 0xfffffffe;
                        unit.flags &= ~0x208000;
                        previousState = unit.direction = unit.startDirection;
                        unit.x = unit.startX;
                        unit.y = unit.startY;
                        unit.motionTick = 0;
                        boolean deathFrame = (unit.flags & 8) != 0;
                        // A unit with flag 8 keeps its current hp on respawn; all others are
                        // refilled to maxHp.
                        if (!deathFrame) {
                            unit.hp = unit.maxHp;
                        }
                        // Keeps only the low 16 flag bits, which drops death, removal and state
                        // bits above 0xffff before the unit comes back.
                        unit.flags &= 0xffff;
                        Sprite sprite = unit.sprite;
                        sprite.flags &= 0xfffffffe;
                        sprite.facing = 0 + (previousState & 1);
                        animator.advanceLineMotionStep(sprite, unit);
                    }
                    skipRemainingLogic = 1;
                } else if ((unit.flags3 & 1) != 0) {
                    unit.timer--;
                    if (unit.timer <= 0) {
                        unit.flags3 &= 0xfffffffe;
                        unit.flags |= 0x200000;
                        skipRemainingLogic = 1;
                    }
                }
            }

            if (skipRemainingLogic == 1) {
                continue;
            }

            if ((unit.flags & 0x200000) == 0) {
                // Flag 8 with a positive timer is a fading unit. It is removed when the timer
                // reaches zero.
                if ((unit.flags & 8) != 0 && unit.timer > 0) {
                    // 사라지기 직전에는 깜빡임
                    unit.timer--;
                    // Blinks over the last 40 frames by clearing and setting the hidden bit
                    // 0x2000. From 40 to 21 it shows every 4th frame; at 20 and below it shows
                    // every 2nd frame, so the blink speeds up.
                    if (unit.timer <= 40) {
                        unit.flags &= 0xffffdfff;
                        if (unit.timer <= 20) {
                            if ((frameCounter & 1) == 0) {
                                unit.flags |= 0x2000;
                            }
                        } else if ((frameCounter & 3) == 0) {
                            unit.flags |= 0x2000;
                        }
                    }
                    if (unit.timer <= 0) {
                        removeActiveUnit(unit);
                    }
                } else if ((unit.flags & 0x2000000) != 0 && (unit.flags & 0x1000000) == 0) {
                    {
                        ScriptRunner runner = animator;
                        Sprite sprite = unit.sprite;
                        runner.advanceLineMotionStep(sprite, unit);
                    }

                    if ((unit.sprite.flags & 1) != 0) {
                        if ((unit.flags & 2) != 0) {
                            short rewardScore = unit.score;
                            // Rewards of 1000 or more go to largeScore and smaller ones to
                            // smallScore.
                            if (rewardScore >= 1000) {
                                player.largeScore += rewardScore;
                            } else {
                                player.smallScore += rewardScore;
                            }
                            // With the player flag 0x08000000 the bonus is scaled by 150/100
                            // through scaleAndOffset. For example, a bonus of 10 adds about 15
                            // points.
                            if ((player.unit.flags2 & 0x08000000) != 0) {
                                player.points = MathUtil.scaleAndOffset(unit.bonus, 150, 100, player.points);
                            } else {
                                player.points += unit.bonus;
                            }
                            // Only units that give a score or a bonus count toward kills and
                            // combo. Each such kill resets the combo window to 75 frames.
                            if (rewardScore > 0 || unit.bonus > 0) {
                                player.killCount++;
                                player.totalKills++;
                                player.stageKills++;
                                player.combo++;
                                if (player.maxCombo < player.combo) {
                                    player.maxCombo = player.combo;
                                }
                                player.comboTimer = 75;
                            }
                        }
                        if ((unit.flags & 0x00000800) != 0
                                && (unit.flags & 0x10000000) == 0) {
                            unit.flags &= 0xfdffffff;
                            addTalk(unit, unit.id);
                        }
                        if (player.killTarget > 0 && player.killCount >= player.killTarget) {
                            addTalk(unit, player.killTargetTalkId);
                        }
                        // With a respawn time, units with flag 0x10 or 0x40 are still removed.
                        // Others go into the flags3 respawn countdown and keep flag 0x8000, so the
                        // rest of the frame logic skips them.
                        if (unit.respawnTime > 0) {
                            if ((unit.flags & 0x50) != 0) {
                                unit.flags |= 0x01000000;
                            } else {
                                unit.flags &= 0xfdffffff;
                                unit.flags |= 0x00008000;
                                unit.flags3 |= 1;
                                unit.actionState = 0;
                                Sprite sprite = unit.sprite;
                                sprite.facing = 0 + (unit.direction & 1);
                                animator.advanceLineMotionStep(sprite, unit);
                            }
                        } else {
                            unit.flags |= 0x01000000;
                        }
                    }
                    skipRemainingLogic = 1;
                } else if ((unit.flags & 0x1000000) != 0) {
                    removeActiveUnit(unit);
                    skipRemainingLogic = 1;
                }
            }

            if (skipRemainingLogic == 1) {
                continue;
            }

            // 포물선 이동: 바닥에 닿을 때까지 나머지 처리는 건너뜀
            if ((unit.flags2 & 0x00080000) != 0) {
                unit.x += unit.velocityX;
                unit.y += unit.velocityY;
                unit.velocityX += unit.accelX;
                unit.velocityY += unit.accelY;
                if (unit.y <= unit.floorY) {
                    continue;
                }
                unit.y = unit.floorY;
                unit.flags2 &= 0xeff7ffff;
            }

            if ((unit.flags & 0x8000) != 0) {
                continue;
            }

            int bestEffectIndex = -1;
            // Only units without any of flags 0x40808018 or 0x40 can be hit. matchMask keeps an
            // effect from hitting units on its owner's side: mask 1 for units with flag 1,
            // otherwise 6.
            if ((unit.flags & 0x40808018) == 0 && (unit.flags & 0x40) == 0) {
                int matchMask = (unit.flags & 1) != 0 ? 1 : 6;
                for (int ei = effectCount - 1; ei >= 0; ei--) {
                    Effect fx = effects[ei];
                    if ((2 & fx.flags) != 0) {
                        // An effect with no owner hits only units that have flag 1.
                        if (fx.owner != null ? (fx.owner.flags & matchMask) == 0 : (unit.flags & 1) != 0) {
                            if (intersectsView(fx.x + fx.left, fx.y + fx.top,
                                    fx.x + fx.right, fx.y + fx.bottom, unit)) {
                                // Effect flag 4 is a one-shot hit. Flags 2 and 4 are cleared so it
                                // cannot hit again, and it restarts its own animation.
                                if ((fx.flags & 4) != 0) {
                                    fx.flags &= -7;
                                    fx.frame = 0;
                                    fx.tick = 0;
                                    if ((unit.flags & 0x100) == 0) {
                                        unit.actionState = 22;
                                    }
                                    int cameraState = camera.state;
                                    spawnEffects(fx.owner, fx.x, fx.y, fx.damage);
                                }
                                if ((fx.flags & 32) != 0
                                        && (unit.flags & 0x100) == 0
                                        && (unit.flags2 & 0x04000000) == 0) {
                                    unit.actionState = 22;
                                }
                                bestEffectIndex = ei;
                                // Only the newest effect that overlaps the unit applies, because
                                // the scan runs from the end of the list.
                                break;
                            }
                        }
                    }
                }
            }
            if (bestEffectIndex >= 0) {
                Effect fx = effects[bestEffectIndex];
                boolean phaseHit = (fx.sprite.flags & 0x10000000) == 0;

                if (fx.owner == null) {
                    // An effect with no owner is applied as if the unit had hit itself.
                    moveActor(unit, unit, fx.damage, phaseHit);
                } else {
                    moveActor(fx.owner, unit, fx.damage, phaseHit);
                }

                // Reads the effect again from the array because moveActor may have replaced the
                // entry.
                fx = effects[bestEffectIndex];
                // Effect flag 64 is used up after one hit: flag 2 is cleared and frame is set to
                // -1.
                if ((fx.flags & 64) != 0) {
                    if ((fx.flags & 0x8000) != 0) {
                        fx.link = null;
                    }
                    fx.flags &= -3;
                    fx.frame = -1;
                }
            }

            if (unit.scriptId != 0) {
                runScript(unit);
            }
            updateActor(unit);

            // 피격 반응 처리
            hitReaction:
            if ((unit.flags & 0x810000) != 0
                    && ((unit.flags & 7) != 0 || (unit.flags2 & 4) != 0)) {
                if ((unit.flags2 & 4) != 0) {
                    unit.actionState = 0;
                }
                unit.flags &= -131073;
                unit.slide = 0;
                unit.flags |= 0x8000000;
                unit.flags2 &= -268435457;
                unit.offsetX = 0;
                unit.offsetY = 0;
                // A fresh hit, with actionState 22 or above, starts a 21-frame knockback unless
                // the unit is already stunned or has flag2 0x04000000.
                if ((unit.flags2 & 0x04000000) == 0
                        && unit.actionState >= 22
                        && (unit.flags & 0x10000) == 0) {
                    unit.actionTimer = 21;
                    unit.actionState = 21;
                    unit.flags |= 0x810000;
                    if ((unit.flags & 3) != 0) {
                        unit.sprite.facing = 6 + (unit.direction & 1);
                    }
                }

                boolean isStunned;
                if ((unit.flags & 0x10000) != 0) {
                    isStunned = true;
                    unit.flags |= 0x00800000;

                    if ((unit.flags3 & 16) != 0) {
                        if ((unit.flags & 1) != 0) {
                            unit.remaining--;
                            updateUnitState(unit, 0);
                        }
                    }

                    // States 22 down to 18 push the unit through the offsets in seedBytesA and
                    // seedBytesB, indexed by (state+2)&3. For example, state 22 uses index 0 and
                    // state 21 uses index 3. The x offset is mirrored when direction bit 1 is
                    // clear.
                    if (unit.actionState >= 18 && unit.actionState <= 22) {
                        int offsetIndex = (unit.actionState + 2) & 3;
                        int moveX = seedBytesA[offsetIndex];
                        int moveY = seedBytesB[offsetIndex];
                        if ((unit.direction & 1) != 0) {
                            moveEntityWithCollision(unit, moveX, moveY);
                        } else {
                            moveEntityWithCollision(unit, -moveX, moveY);
                        }
                    } else if (unit.hp <= 0) {
                        unit.actionState = 0;
                    }
                    unit.actionState--;
                    // Once the knockback states run out, stun ends and actionState is left at -1.
                    // The timer branch below uses -1 to detect the end of stun.
                    if (unit.actionState < 0) {
                        unit.flags &= 0xfffeffff;
                        unit.actionState = -1;
                    }
                } else if (unit.hp <= 0) {
                    // A unit that is not stunned and has no hp left goes to prepareUnit and skips
                    // the rest of the hit reaction.
                    prepareUnit(unit);
                    break hitReaction;
                } else {
                    isStunned = false;
                }

                unit.actionTimer--;
                if (unit.actionTimer <= 0) {
                    int prevState = unit.flags;
                    int prevFlags = unit.flags2;

                    // When a player-type unit (flag 1) recovers from stun, it starts 15 frames of
                    // hurt time unless flag2 0x01000000 is set.
                    if (unit.actionState < 0) {
                        if ((prevState & 1) != 0) {
                            if ((prevFlags & 0x01000000) == 0) {
                                player.hurtTimer = 15;
                                unit.flags3 |= 4;
                            }
                        }
                        unit.actionState = 0;
                    }

                    unit.actionTimer = 0;
                    unit.flags &= 0xff7fffff;

                    // An enemy (flag 2) that was not stunned may counterattack when its box
                    // overlaps the player, with a chance of attackChance in 100.
                    if ((unit.flags & 2) != 0 && !isStunned) {
                        Unit linkedPlayer = player.unit;
                        if ((linkedPlayer.flags & 0x40000000) == 0) {
                            int w = unit.halfWidth;
                            int h = unit.halfHeight;
                            int cx = unit.x;
                            int cy = unit.y;
                            if (intersectsView(cx - w, cy - h, cx + w, cy + h, linkedPlayer)
                                    && randomBelowUnsigned(100) < unit.attackChance) {
                                unit.attackTick = 0;
                                unit.attackTime = unit.attackDuration;
                                applyActorState(unit, 0);
                                unit.flags3 |= 0x404;
                            }
                        }
                    }

                    // flags3 bit 0x400, set by the counterattack, keeps the attack pose. Otherwise
                    // the facing and the hit flags are reset.
                    if ((unit.flags3 & 0x400) == 0) {
                        unit.sprite.facing = 0 + (unit.direction & 1);
                        unit.flags &= 0xff7dffff;
                    }
                }

                if ((unit.flags2 & 4) == 0) {
                    ScriptRunner runner = animator;
                    Sprite sprite = unit.sprite;
                    runner.advanceLineMotionStep(sprite, unit);
                }
            }

            if ((unit.flags & 0xc) != 0 || (unit.flags2 & 4) != 0) {
                ScriptRunner runner = animator;
                Sprite sprite = unit.sprite;
                runner.advanceLineMotionStep(sprite, unit);
            }

            if ((unit.flags & 0x00001000) != 0
                    && (unit.flags & 0x10000000) == 0
                    && overlaps(playerUnit, unit)) {
                addTalk(unit, unit.id);
            }

            // Sprite flags 0x200, 0x80, 0x10 and 0x2000 are one-shot requests from the animation.
            // Each one is cleared once it has been handled.
            if ((unit.sprite.flags & 0x200) != 0) {
                packExactCells = unit.sprite.sourceIndex;
                unit.sprite.flags &= -513;
            }

            if ((unit.sprite.flags & 0x1800) != 0) {
                queueSpriteCopy(unit.sprite, unit.x, unit.y);
            }

            if ((unit.sprite.flags & 0x80) != 0) {
                unit.sprite.flags &= -129;
                moveEntityWithCollision(unit, unit.sprite.moveX, unit.sprite.moveY);
            }

            if ((unit.sprite.flags & 0x10) != 0) {
                unit.sprite.flags &= -17;
                int sx = unit.x;
                int sy = unit.y;
                int dir = (unit.direction & 1) == 0 ? 0 : 1;
                // Spawns effect 147 at the unit, which is expected to append to effects. It then
                // sets the speed of the last effect: horizontal 8 away from the facing side,
                // vertical 2.
                spawnObject(unit, 147, dir, 0, sx, sy);
                if (dir == 0) {
                    effects[effectCount - 1].speedX = 8;
                } else {
                    effects[effectCount - 1].speedX = -8;
                }
                effects[effectCount - 1].speedY = 2;
            }

            if ((unit.sprite.flags & 0x2000) != 0) {
                unit.sprite.flags &= -8193;
                canvas.drawFlags = 0;
            }

            unit.belowLine = 0;
            // belowLine compares y with anchorY+40 in phase 2 and with anchorY2 otherwise. It
            // stays 0 while the mode is inactive.
            if (active) {
                int yBound;
                if (phase == 2) {
                    yBound = anchorY + 40;
                } else {
                    yBound = anchorY2;
                }
                if (unit.y > yBound) {
                    unit.belowLine = 1;
                } else {
                    unit.belowLine = 0;
                }
            }
        }
    }

    /**
     * Advances every line mover once and copies its start position into blockPosC. Returns true
     * only when all of them report ready, and also when there are none.
     */
    public final boolean allTriggersReady() {

        int ready = 0;

        for (int i = 0; i < lineMoverCount; i ++) {

            if (blockList[i].advance()) ready ++;

            blockPosC[i][0] = blockList[i].startX;

            blockPosC[i][1] = blockList[i].startY;

        }

        return ready >= lineMoverCount;

    }

    /**
     * Releases the first active entity with the given id and clears the link flags on both it and
     * the player. Does nothing when the id is not found.
     */
    public final void releaseObjectById(int id) {
        if (activeEntities == null) {
            return;
        }

        int slot;
        for (slot = 0; slot < activeEntities.length; slot++) {
            Unit unit = activeEntities[slot];
            if (unit != null && unit.id == id) {
                break;
            }
        }

        if (slot < activeEntities.length) {
            Unit unit = activeEntities[slot];
            unit.linked = 0;
            unit.flags &= 0xefffffff;
            player.unit.flags &= 0xefffffff;
            unit.flags2 &= 0xfffdffff;
            player.unit.flags2 &= 0xfffdffff;
            setTarget(player.unit,  1);
            showMenu(1);
            // The layer view bounds are saved only while the player is not locked.
            if (player.lockState == 0) {
                backLayer.saveViewBounds();
                camera.saveViewBounds();
                overlayLayer.saveViewBounds();
            }
            activeEntities[slot] = null;
        }
    }
}
