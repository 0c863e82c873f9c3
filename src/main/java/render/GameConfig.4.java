package render;

import android.graphics.ColorFilter;
import android.opengl.GLSurfaceView;
import app.engine.AssetCache;
import engine.Bits;
import app.engine.LanguageSelector;

/**
 * Renderer for the game; most per-frame state is held in public mutable fields, and the shared
 * world (sprites, effects, player, animator) is static, so every instance sees the same world.
 */
public final class GameConfig implements GLSurfaceView.Renderer {
    public static GameData dataStore;
    public static int frameCounter;
    public static LanguageSelector displayState = new LanguageSelector();
    public static SpriteCache resources;
    public static ScriptRunner animator;
    public static TileMap overlayLayer;
    public static UnitData[] sprites;
    public static GameState player;
    public static int effectCount;
    public static Effect[] effects;
    public static int frameCounter2;
    public AdManager scene;
    public AssetCache primaryAssets;
    public AssetCache secondaryAssets;
    public String statusText;
    public int pendingAction;
    public int renderMode;
    public int[] viewport;
    public boolean surfaceCreated = false;
    public boolean firstFrame = true;
    public boolean paused = false;
    public boolean resumed = false;
    public boolean exiting = false;
    public int scale = 1;
    public final int maxSprites;
    public ColorFilter[] colorFilters;
    public Callback listener;
    public String message;
    public boolean confirmed;
    public byte inputKey;
    public int screenWidth;
    public int screenHeight;
    public boolean touchDown;
    public int touchPointer;
    public final int[] yOffsets;
    public int touchStartX;
    public int touchStartY;
    public int touchX;
    public int touchY;
    public int dragX;
    public int dragY;
    public boolean dragging;
    public float scaleX;
    public float scaleY;
    public int menuIndex;
    public boolean soundOn;
    public boolean inputEnabled;
    public boolean musicOn;
    public boolean vibrationOn;
    public boolean projectilesActive;
    public int level;
    public int stage;
    public int lives;
    public int score;
    public int highScore;
    public int coins;
    public int timeLeft;
    public int cameraX;
    public int cameraY;
    public int cameraTargetX;
    public int cameraTargetY;
    public UnitData[] activeEntities;
    public byte[] saveData;
    public int loadStep;
    public int loadTotal;
    public int fadeTimer;
    public int fadeTarget;
    public int shakeTimer;
    public int shakeAmount;
    public int[] keyStates;
    public GameState[] buckets;
    public boolean gameOver;
    public final int[] keyCodes;
    public int dialogIndex;
    public int defaultAttackRange;
    public int bannerType;
    public int bannerShown;
    public int bannerScroll;
    public int bannerOffset;
    public final int[][] tileGrid;
    public boolean autoSave;
    public int[] itemCounts;
    public int itemIndex;
    public int[] blockingIndices;
    public int blockingCount;
    public int[] stageScores;
    public int pageIndex;
    public int[] menuX;
    public int[] menuY;
    public int cutsceneType;
    public int cutsceneTimer;
    public int cutsceneArg;
    public ParticleSystem batch;
    public int vibrationTime;

    // Advances one unit's attack and behaviour state machine by a single frame.
    public final void updateActor(UnitData unit) {
        // The timer is clamped at zero so that repeated calls on an idle unit do not keep pushing
        // it negative.
        if (--unit.comboTimer <= 0) {
            unit.comboTimer = 0;
            unit.comboStep = 0;
        }
        int flags = unit.flags;
        if ((0x20000 & flags) == 0) {
            return;
        }
        switch (unit.state) {
            // Melee swing. Animation rows come in facing pairs: the even index faces one way and
            // the next odd index faces the other. Each combo step moves two rows further. With
            // comboStep 2 and facing 1, a unit with flag 2 gets index 2*2+10+1 = 15; any other
            // unit gets 2*2+16+1 = 21.
            case 10:
                {
                    if ((flags & 2) != 0) {
                        unit.anim.index = (unit.comboStep << 1) + 10 + (unit.facing & 1);
                    } else {
                        unit.anim.index = (unit.comboStep << 1) + 16 + (unit.facing & 1);
                    }
                    animator.runScript(unit.anim, unit);
                    // The hit test runs every frame of the swing, so a target overlapping the box
                    // on several frames can be tested several times. The last two false arguments
                    // differ from the dash and jump states below.
                    attackNearby(unit, unit.x + unit.boxLeft, unit.y + unit.boxTop, unit.x + unit.boxRight, unit.y + unit.boxBottom, false, false);
                    int events = unit.anim.flags;
                    // Animation event 0x40 turns the swing into a ranged attack (state 30). Units
                    // with flag 1 switch to attack slot 1 for that attack. This check comes before
                    // the end-of-animation check, so it wins when both events fire on the same
                    // frame.
                    if ((events & 0x40) != 0) {
                        if ((unit.flags & 1) != 0) {
                            unit.attackIndex = 1;
                        }
                        unit.state = 30;
                        break;
                    }
                    if ((events & 1) != 0) {
                        unit.state = 100;
                    }
                    break;
                }
            // Same as state 10, but the animation index that is already set is kept.
            case 11:
                {
                    animator.runScript(unit.anim, unit);
                    attackNearby(unit, unit.x + unit.boxLeft, unit.y + unit.boxTop, unit.x + unit.boxRight, unit.y + unit.boxBottom, false, false);
                    int events = unit.anim.flags;
                    if ((events & 0x40) != 0) {
                        if ((unit.flags & 1) != 0) {
                            unit.attackIndex = 1;
                        }
                        unit.state = 30;
                        break;
                    }
                    if ((events & 1) != 0) {
                        unit.state = 100;
                    }
                    break;
                }
            // This swing only tests for hits when event 1 or 4 fires (mask 5), and then goes
            // straight to the recovery state 90 instead of the reset state 100.
            case 12:
                {
                    AnimFrame anim = unit.anim;
                    anim.index = (unit.comboStep << 1) + 16 + (unit.facing & 1);
                    animator.runScript(anim, unit);
                    int events = unit.anim.flags;
                    if ((events & 0x40) != 0) {
                        if ((unit.flags & 1) != 0) {
                            unit.attackIndex = 1;
                        }
                        unit.state = 30;
                        break;
                    }
                    if ((events & 5) != 0) {
                        attackNearby(unit, unit.x + unit.boxLeft, unit.y + unit.boxTop, unit.x + unit.boxRight, unit.y + unit.boxBottom, false, false);
                        unit.state = 90;
                    }
                    break;
                }
            // Dash set-up. With flag 2 the unit turns toward the hero and covers a quarter of the
            // gap per frame for 4 frames. Otherwise it dashes straight ahead at 22 for 12 frames.
            // The casts to byte wrap quarter-gaps beyond -128..127: a gap of 600 gives 150, which
            // is stored as -106.
            case 20:
                {
                    unit.timer = 4;
                    int homing = flags & 2;
                    if (homing != 0) {
                        unit.facing = 0;
                        if (unit.x - player.hero.x < 0) {
                            unit.facing = 1;
                        }
                    }
                    if (homing != 0) {
                        UnitData hero = player.hero;
                        unit.velX = (byte) ((hero.x - unit.x) / 4);
                        unit.velY = (byte) ((hero.y - unit.y) / 4);
                    } else {
                        unit.timer = 12;
                        byte facing = unit.facing;
                        // Facing 0 selects -1 (moving left) and facing 1 selects +1. This only
                        // works if facing holds exactly 0 or 1; any other value goes outside the
                        // two-element array.
                        unit.velX = (byte) ((new int[]{-1, 1})[facing] * 22);
                        unit.velY = 0;
                    }
                    AnimFrame anim = unit.anim;
                    // Clearing the low bit and then adding the facing bit keeps the current row
                    // pair and only flips its direction: index 17 with facing 0 becomes 16.
                    anim.index = anim.index / 2 * 2 + (unit.facing & 1);
                    // The list of units caught by the dash is cleared here. State 22 reads it when
                    // the dash ends, and the hit code fills it in between.
                    blockingCount = 0;
                    unit.state = 21;
                    break;
                }
            // Wind-up that waits for animation event 1 or 0x20 before the dash actually moves.
            case 21:
                {
                    animator.runScript(unit.anim, unit);
                    int events = unit.anim.flags;
                    if ((events & 1) == 0 && (events & 0x20) == 0) {
                        break;
                    }
                    unit.state = 22;
                    break;
                }
            case 22:
                {
                    animator.runScript(unit.anim, unit);
                    // The unit moves before the hit test, so hits are checked at the new position.
                    // The two true arguments are assumed to make this call record caught units
                    // into blockingIndices.
                    moveEntityWithCollision(unit, unit.velX, unit.velY);
                    attackNearby(unit, unit.x + unit.boxLeft, unit.y + unit.boxTop, unit.x + unit.boxRight, unit.y + unit.boxBottom, true, true);
                    // When the dash ends, a unit with flag 1 releases every unit it dragged along.
                    // Each one is turned to face the same way as the dasher, and gets hit state 22
                    // unless it has flag 0x100, then is knocked by moveActor. Entries that have
                    // become null are skipped.
                    if (--unit.timer <= 0) {
                        if ((unit.flags & 1) != 0) {
                            for (int i = 0; i < blockingCount; i++) {
                                UnitData target = sprites[blockingIndices[i]];
                                if (target != null) {
                                    target.facing = (byte) (unit.facing & 1);
                                    if ((target.flags & 0x100) == 0) {
                                        target.hitState = 22;
                                    }
                                    moveActor(unit, target, 0, true);
                                }
                            }
                        }
                        blockingCount = 0;
                        unit.comboStep = 0;
                        unit.comboTimer = 0;
                        unit.timer = 0;
                        unit.velX = 0;
                        unit.velY = 0;
                        AnimFrame anim = unit.anim;
                        anim.index = (unit.facing & 1) + 26;
                        animator.runScript(anim, unit);
                        unit.state = 90;
                    }
                    break;
                }
            // Homing dash that always targets the hero. The timer is first set to 4 and then
            // overwritten with 8, so the dash lasts 8 frames.
            case 25:
                {
                    unit.timer = 4;
                    unit.facing = 0;
                    int x = unit.x;
                    UnitData hero = player.hero;
                    int heroX = hero.x;
                    if (x - heroX < 0) {
                        unit.facing = 1;
                    }
                    unit.velX = (byte) ((heroX - x) / 4);
                    unit.velY = (byte) ((hero.y - unit.y) / 4);
                    unit.timer = 8;
                    AnimFrame anim = unit.anim;
                    anim.index = anim.index / 2 * 2 + (unit.facing & 1);
                    blockingCount = 0;
                    unit.state = 21;
                    break;
                }
            // Ranged attack. It waits for event 1, 0x20 or 0x40, then clears events 0x20 and 0x40
            // (mask 96) so the same event does not fire again on a later frame.
            case 30:
                {
                    animator.runScript(unit.anim, unit);
                    AnimFrame anim = unit.anim;
                    int events = anim.flags;
                    if ((events & 1) == 0 && (events & 0x60) == 0) {
                        break;
                    }
                    anim.flags = events & Bits.invert(96);
                    byte facing = unit.facing;
                    int attack = unit.attackIndex;
                    byte type = unit.attackTypes[attack];
                    int basePower = unit.attackPowers[attack];
                    short power = unit.power;
                    // Damage is the slot's base power plus the unit's power. Note that
                    // effect.damage is stored as a byte below, so a total above 127 wraps around.
                    int damage = basePower + power;
                    // Type 8 does not create a single effect. It scatters 2 or 3 projectiles and
                    // then waits in state 32 until they are gone.
                    if (type == 8) {
                        projectilesActive = true;
                        spawnProjectiles(unit, randomBelowUnsigned(2) + 2, damage);
                        unit.state = 32;
                        break;
                    }
                    int range = unit.attackOffsets[attack][3];
                    // The distance is kept in eighths of a pixel: a range of 10 gives speed 80,
                    // which is 10 px once shifted back with >> 3. Zero in column 3 of the offset
                    // table means the default range is used.
                    int speed = (range == 0 ? defaultAttackRange : range) << 3;
                    Effect effect = new Effect();
                    AnimFrame effectFrame = new AnimFrame();
                    effect.frame = effectFrame;
                    effect.flags = 2;
                    // A unit with flag 1 and the top bit of extFlags set is firing the player's
                    // selected skill. Skill kinds 104 and 105 override the effect type, damage
                    // comes from the power table, and the selection is used up here.
                    if ((unit.flags & 1) != 0 && (unit.extFlags & 0x80000000) != 0) {
                        int[][] skills = GameData.skillTable;
                        GameState state = player;
                        int[] skill = skills[state.selectedSkill];
                        int skillType = skill[5];
                        if (skillType == 104) {
                            type = 2;
                        } else if (skillType == 105) {
                            type = 3;
                        }
                        damage = GameData.powerTable[skill[7]][1] + power;
                        state.selectedSkill = 0;
                    }
                    int riseSpeed;
                    if (type == 1) {
                        effect.flags = 578;
                        effect.lifetime = 15;
                        effect.damage = (byte) damage;
                        effectFrame.id = 121;
                        riseSpeed = 0;
                    } else if (type == 2) {
                        effect.flags = 66;
                        speed = 135;
                        effect.lifetime = 12;
                        effect.damage = (byte) damage;
                        effectFrame.id = 122;
                        riseSpeed = 0;
                    } else if (type == 3) {
                        effect.flags = 6;
                        effect.lifetime = 12;
                        effect.param = 20;
                        speed = 135;
                        riseSpeed = -42;
                        effect.accelX = 0;
                        effect.accelY = (short) 12;
                        effect.damage = (byte) damage;
                        effectFrame.id = 123;
                    } else if (type == 4) {
                        effect.flags = 578;
                        effect.lifetime = 12;
                        effect.damage = (byte) damage;
                        effectFrame.id = 124;
                        riseSpeed = 0;
                    } else if (type == 5) {
                        effect.flags = 562;
                        effect.lifetime = 8;
                        effect.param = unit.effectParam;
                        // Type 5 lands on the hero. Its reach is the horizontal gap to the hero
                        // minus 2 px, scaled by 8 to match the units of speed.
                        speed = Math.abs(unit.x - player.hero.x) - 2 << 3;
                        effect.damage = (byte) damage;
                        effect.frame.id = 125;
                        riseSpeed = 0;
                    } else if (type == 6) {
                        effect.flags = 66;
                        effect.lifetime = 15;
                        effect.damage = (byte) damage;
                        effectFrame.id = 126;
                        riseSpeed = 0;
                    } else if (type == 7) {
                        effect.flags = 33474;
                        effect.lifetime = 10;
                        speed = 192;
                        effect.accelX = 0;
                        effect.accelY = (short) 12;
                        effect.damage = (byte) damage;
                        effectFrame.id = 127;
                        // The child effect copies owner before owner is set further down, so
                        // child.owner gets whatever value effect.owner held at this point rather
                        // than the unit. For type 7 the groundY set here is also overwritten
                        // further down.
                        effect.groundY = effect.y;
                        Effect child = new Effect();
                        AnimFrame childFrame = new AnimFrame();
                        child.frame = childFrame;
                        childFrame.id = 94;
                        childFrame.index = 1;
                        animator.execute(childFrame);
                        child.lifetime = 99;
                        child.velocityX = 0;
                        child.velocityY = 0;
                        child.accelY = 0;
                        AnimFrame shape = child.frame;
                        // The child's hit box is centred on the frame that animator.execute has
                        // just prepared. A 40×20 frame gives a box of -20..20 by -10..10, with
                        // each edge stored in a byte.
                        int halfWidth = shape.width >> 1;
                        child.boxLeft = (byte) -halfWidth;
                        int halfHeight = shape.height >> 1;
                        child.boxTop = (byte) -halfHeight;
                        child.boxRight = (byte) halfWidth;
                        child.boxBottom = (byte) halfHeight;
                        child.flags = 18464;
                        child.owner = effect.owner;
                        child.damage = effect.damage;
                        effect.child = child;
                        riseSpeed = 0;
                    } else if (type == 9) {
                        effect.flags = 738;
                        effect.lifetime = 8;
                        effect.accelX = 8;
                        effect.accelY = 32;
                        effect.damage = (byte) damage;
                        effectFrame.id = 128;
                        Effect child = new Effect();
                        AnimFrame childFrame = new AnimFrame();
                        child.frame = childFrame;
                        childFrame.id = 128;
                        childFrame.index = 2;
                        animator.execute(childFrame);
                        child.lifetime = 10;
                        child.velocityX = 0;
                        child.velocityY = 0;
                        child.accelY = 0;
                        AnimFrame shape = child.frame;
                        int halfWidth = shape.width >> 1;
                        child.boxLeft = (byte) -halfWidth;
                        int halfHeight = shape.height >> 1;
                        child.boxTop = (byte) -halfHeight;
                        child.boxRight = (byte) halfWidth;
                        child.boxBottom = (byte) halfHeight;
                        child.flags = 18976;
                        child.owner = effect.owner;
                        child.damage = effect.damage;
                        effect.child = child;
                        speed = 192;
                        riseSpeed = -48;
                    } else {
                        riseSpeed = 0;
                    }
                    // Facing 1 spawns to the right of the unit and moves right. Effects with flag
                    // 0x10 do not move; they are placed out at the full reach (speed >> 3)
                    // instead. Offsets from the table are scaled by 150/100, the same 1.5× used
                    // for movement elsewhere in this method.
                    if ((facing & 1) == 1) {
                        if ((effect.flags & 0x10) != 0) {
                            effect.x = unit.x - unit.anim.offsetX + (speed >> 3) - unit.attackOffsets[unit.attackIndex][1] * 150 / 100;
                        } else {
                            effect.x = unit.x - unit.anim.offsetX - unit.attackOffsets[unit.attackIndex][1] * 150 / 100;
                            effect.velocityX = speed;
                        }
                        // The casts through byte keep only the low 8 bits of accelX. Facing left
                        // negates it, so it mirrors along with the direction of travel.
                        effect.accelX = (short) (byte) effect.accelX;
                        effect.frame.index = 1;
                    } else {
                        if ((effect.flags & 0x10) != 0) {
                            int originX = unit.x + unit.anim.offsetX - (speed >> 3);
                            effect.x = MathUtil.scaleAdd(unit.attackOffsets[unit.attackIndex][1], 150, 100, originX);
                        } else {
                            int originX = unit.x + unit.anim.offsetX;
                            effect.x = MathUtil.scaleAdd(unit.attackOffsets[unit.attackIndex][1], 150, 100, originX);
                            effect.velocityX = -speed;
                        }
                        effect.accelX = (short) (byte) -effect.accelX;
                        effect.frame.index = 0;
                    }
                    // Stationary (0x10) effects are placed at the hero's height; moving effects
                    // start at the height of the caster's own animation offset.
                    if ((effect.flags & 0x10) != 0) {
                        UnitData hero = player.hero;
                        int originY = hero.y + hero.anim.offsetY;
                        effect.y = MathUtil.scaleAdd(unit.attackOffsets[unit.attackIndex][2], 150, 100, originY);
                    } else {
                        int originY = unit.y + unit.anim.offsetY;
                        effect.y = MathUtil.scaleAdd(unit.attackOffsets[unit.attackIndex][2], 150, 100, originY);
                    }
                    // The ground line sets how far below its spawn point each falling type stops.
                    // Type 9 shares its ground line with its child.
                    if (type == 4) {
                        effect.groundY = effect.y + 88;
                    } else if (type == 5) {
                        effect.groundY = effect.y + 40;
                    } else if (type == 7) {
                        effect.groundY = effect.y + 78;
                    } else if (type == 9) {
                        int groundY = effect.groundY = effect.y + 98;
                        effect.child.groundY = groundY;
                    }
                    effect.owner = unit;
                    effect.velocityY = riseSpeed;
                    addEffect(effect);
                    // A skill shot goes on to state 31, which clears the skill bit and restores
                    // the player's default animation when the animation ends.
                    if ((unit.extFlags & 0x80000000) != 0) {
                        unit.state = 31;
                        break;
                    }
                    unit.state = 90;
                    break;
                }
            case 31:
                {
                    animator.runScript(unit.anim, unit);
                    AnimFrame anim = unit.anim;
                    if ((anim.flags & 1) != 0) {
                        unit.state = 100;
                        unit.extFlags &= 0x7fffffff;
                        anim.id = player.defaultAnimId;
                    }
                    break;
                }
            // The state waits until no effect with animation id 166 at index 0 is left alive. That
            // is taken here to mean the projectiles from type 8 are all gone, after which the
            // global projectile flag is cleared.
            case 32:
                {
                    int remaining = 0;
                    for (int i = 0; i < effectCount; i++) {
                        AnimFrame frame = effects[i].frame;
                        if (frame.id == 166 && frame.index == 0) {
                            remaining++;
                        }
                    }
                    if (remaining == 0) {
                        projectilesActive = false;
                        unit.state = 90;
                    }
                    break;
                }
            // Lunge toward the hero. The quarter-gap step is first cut down to a byte, then scaled
            // by 1.5: a step of 40 becomes 60. The timer is set twice; the final value is 3
            // frames.
            case 40:
                {
                    int x = unit.x;
                    UnitData hero = player.hero;
                    int heroX = hero.x;
                    if (x - heroX < 0) {
                        unit.facing = 1;
                    } else {
                        unit.facing = 0;
                    }
                    unit.timer = 4;
                    byte stepX = (byte) (unit.velX = (byte) ((heroX - x) / 4));
                    byte stepY = (byte) (unit.velY = (byte) ((hero.y - unit.y) / 4));
                    unit.velX = stepX * 150 / 100;
                    unit.velY = stepY * 150 / 100;
                    unit.anim.index = unit.attackIndex * 2 + 16 + (unit.facing & 1);
                    unit.timer = 3;
                    unit.state = 41;
                    break;
                }
            case 41:
                {
                    animator.runScript(unit.anim, unit);
                    moveEntityWithCollision(unit, unit.velX, unit.velY);
                    if (--unit.timer <= 0) {
                        unit.comboStep = 0;
                        unit.comboTimer = 0;
                        unit.timer = 0;
                        unit.velX = 0;
                        unit.velY = 0;
                        // Clearing events 1 and 0x20 (mask 33) ensures that state 42 reacts only
                        // to events raised by the new animation.
                        unit.anim.flags &= Bits.invert(33);
                        unit.anim.index = (unit.facing & 1) + 20;
                        unit.state = 42;
                    }
                    break;
                }
            case 42:
                {
                    animator.runScript(unit.anim, unit);
                    AnimFrame anim = unit.anim;
                    int events = anim.flags;
                    // On event 1 or 4, the hero is hit once if its box overlaps the hero and the
                    // hero does not have flag 0x40000000.
                    if ((events & 5) != 0) {
                        anim.flags = Bits.invert(32) & events;
                        UnitData hero = player.hero;
                        if ((hero.flags & 0x40000000) == 0) {
                            int x = unit.x;
                            int left = unit.boxLeft + x;
                            int right = x + unit.boxRight;
                            int y = unit.y;
                            if (intersectsView(left, unit.boxTop + y, right, unit.boxBottom + y, hero)) {
                                if ((hero.flags & 0x100) == 0) {
                                    hero.hitState = 22;
                                }
                                moveActor(unit, hero, 0, true);
                            }
                        }
                        unit.state = 90;
                    }
                    break;
                }
            // Jump attack. Velocities are in eighths of a pixel per frame and are scaled by 1.5
            // when applied: -180 upward becomes 22 px per frame rising, and gravity of 45 adds
            // about 8 px per frame back each frame. Flag 0x10000000 in extFlags marks the unit as
            // airborne until landing.
            case 50:
                {
                    if (unit.x - player.hero.x < 0) {
                        unit.facing = 1;
                    } else {
                        unit.facing = 0;
                    }
                    unit.baseY = unit.y;
                    unit.timer = 7;
                    unit.velX = 135;
                    byte facing = unit.facing;
                    if (facing == 0) {
                        unit.velX = -135;
                    }
                    unit.velY = -180;
                    unit.accelX = 0;
                    unit.accelY = (short) 45;
                    unit.extFlags |= 0x10000000;
                    unit.anim.index = unit.attackIndex * 2 + 16 + (facing & 1);
                    unit.state = 51;
                    break;
                }
            case 51:
                {
                    animator.runScript(unit.anim, unit);
                    int velX = unit.velX += unit.accelX;
                    int velY = unit.velY += unit.accelY;
                    // The horizontal move is applied only when isPassable returns a positive
                    // value. Vertical movement is always applied, so a wall stops the arc sideways
                    // but not its rise or fall.
                    if (isPassable(unit, (velX >> 3) * 150 / 100, (velY >> 3) * 150 / 100) > 0) {
                        int oldX = unit.x;
                        unit.x = MathUtil.scaleAdd(unit.velX >> 3, 150, 100, oldX);
                    }
                    int oldY = unit.y;
                    int y = MathUtil.scaleAdd(unit.velY >> 3, 150, 100, oldY);
                    unit.y = y;
                    int x = unit.x;
                    int left = unit.boxLeft + x;
                    int right = x + unit.boxRight;
                    attackNearby(unit, left, y + unit.boxTop, right, y + unit.boxBottom, false, true);
                    if (--unit.timer <= 0) {
                        unit.comboStep = 0;
                        unit.comboTimer = 0;
                        unit.timer = 0;
                        unit.velX = 0;
                        unit.velY = 0;
                        unit.extFlags &= Bits.invert(268435456);
                        unit.anim.flags &= Bits.invert(33);
                        unit.anim.index = (unit.facing & 1) + 20;
                        unit.state = 52;
                    }
                    break;
                }
            case 52:
                {
                    animator.runScript(unit.anim, unit);
                    attackNearby(unit, unit.x + unit.boxLeft, unit.y + unit.boxTop, unit.x + unit.boxRight, unit.y + unit.boxBottom, false, true);
                    AnimFrame anim = unit.anim;
                    int events = anim.flags;
                    if ((events & 1) != 0) {
                        anim.flags = events & Bits.invert(32);
                        unit.baseY = unit.y;
                        unit.state = 100;
                    }
                    break;
                }
            case 60:
                unit.anim.index = unit.attackIndex * 2 + 16 + (unit.facing & 1);
                unit.state = 61;
                break;
            case 61:
                {
                    animator.runScript(unit.anim, unit);
                    attackNearby(unit, unit.x + unit.boxLeft, unit.y + unit.boxTop, unit.x + unit.boxRight, unit.y + unit.boxBottom, false, true);
                    AnimFrame anim = unit.anim;
                    int events = anim.flags;
                    if ((events & 0x20) != 0) {
                        anim.flags = events & Bits.invert(32);
                        projectilesActive = true;
                        spawnProjectiles(unit, randomBelowUnsigned(2) + 2, unit.attackPowers[unit.attackIndex]);
                    }
                    if ((1 & unit.anim.flags) != 0) {
                        projectilesActive = false;
                        unit.state = 90;
                    }
                    break;
                }
            // Leap off screen. In this state and the next, velX is reused as a height counter, not
            // a speed. It starts at 300 and falls by 24 less 3 each frame until it reaches 0;
            // heightStage changes once it drops below 240. Flag 0x200 is set while the unit is
            // away.
            case 65:
                {
                    AnimFrame anim = unit.anim;
                    anim.index = unit.attackIndex * 2 + 16 + (unit.facing & 1);
                    animator.runScript(anim, unit);
                    attackNearby(unit, unit.x + unit.boxLeft, unit.y + unit.boxTop, unit.x + unit.boxRight, unit.y + unit.boxBottom, false, true);
                    unit.flags |= 0x200;
                    spawnObject(unit, 91, 0, 12, unit.x, unit.y);
                    unit.extFlags |= 0x10000000;
                    unit.baseY = unit.y;
                    unit.velX = 300;
                    unit.velY = -24;
                    unit.accelY = (short) 3;
                    unit.state = 66;
                    break;
                }
            case 66:
                {
                    animator.runScript(unit.anim, unit);
                    attackNearby(unit, unit.x + unit.boxLeft, unit.y + unit.boxTop, unit.x + unit.boxRight, unit.y + unit.boxBottom, false, true);
                    int height = unit.velX;
                    if (height > 0) {
                        int rise = unit.velY;
                        int newHeight = unit.velX = height + rise;
                        unit.y += rise;
                        if (newHeight < 240) {
                            unit.heightStage = 1;
                        }
                        break;
                    }
                    // Once the height counter is used up, the unit reappears above the hero's
                    // position and falls again, with the hero's y as its landing line.
                    unit.anim.index = unit.attackIndex * 2 + 18 + (unit.facing & 1);
                    unit.state = 67;
                    UnitData hero = player.hero;
                    unit.x = hero.x;
                    unit.baseY = hero.y;
                    unit.velX = 0;
                    unit.velY = 36;
                    unit.accelY = (short) 6;
                    break;
                }
            case 67:
                {
                    animator.runScript(unit.anim, unit);
                    attackNearby(unit, unit.x + unit.boxLeft, unit.y + unit.boxTop, unit.x + unit.boxRight, unit.y + unit.boxBottom, false, true);
                    int height = unit.velX;
                    int fall = unit.velY;
                    int newHeight = height + fall;
                    unit.velX = newHeight;
                    unit.y += fall;
                    unit.velY = fall + unit.accelY;
                    // On the way down, the height counter passes 195, then 240, raising
                    // heightStage to 1 and then 2. At 300 or more the unit snaps to its landing
                    // line and clears the airborne and 0x200 flags.
                    if (newHeight > 195) {
                        unit.heightStage = 1;
                    }
                    if (newHeight > 240) {
                        unit.heightStage = 2;
                    }
                    if (newHeight >= 300) {
                        unit.extFlags &= 0xefffffff;
                        unit.y = unit.baseY;
                        unit.flags &= ~0x200;
                        unit.anim.index = unit.attackIndex * 2 + 20 + (unit.facing & 1);
                        unit.state = 68;
                    }
                    break;
                }
            case 68:
                {
                    animator.runScript(unit.anim, unit);
                    attackNearby(unit, unit.x + unit.boxLeft, unit.y + unit.boxTop, unit.x + unit.boxRight, unit.y + unit.boxBottom, false, true);
                    if ((unit.anim.flags & 1) != 0) {
                        unit.state = 100;
                    }
                    break;
                }
            // Cutscene triggers (states 70–72). Each one waits until no other cutscene is running,
            // so two units cannot start one at the same time. State 75 then holds the unit until
            // cutsceneType goes back to 0.
            case 70:
                if (cutsceneType == 0) {
                    cutsceneType = 1;
                    unit.state = 75;
                    cutsceneTimer = 48;
                }
                break;
            case 71:
                if (cutsceneType == 0) {
                    cutsceneType = 8;
                    cutsceneArg = 1;
                    unit.state = 75;
                }
                break;
            case 72:
                if (cutsceneType == 0) {
                    cutsceneType = 8;
                    cutsceneArg = 3;
                    unit.state = 75;
                }
                break;
            case 75:
                if (cutsceneType == 0) {
                    unit.state = 100;
                }
                break;
            case 76:
                {
                    AnimFrame anim = unit.anim;
                    anim.index = unit.attackIndex * 2 + 16 + (unit.facing & 1);
                    animator.runScript(anim, unit);
                    attackNearby(unit, unit.x + unit.boxLeft, unit.y + unit.boxTop, unit.x + unit.boxRight, unit.y + unit.boxBottom, false, true);
                    unit.state = 77;
                    unit.timer = 30;
                    unit.originX = unit.x;
                    unit.originY = unit.y;
                    break;
                }
            case 77:
                {
                    animator.runScript(unit.anim, unit);
                    attackNearby(unit, unit.x + unit.boxLeft, unit.y + unit.boxTop, unit.x + unit.boxRight, unit.boxBottom + unit.y, false, true);
                    // Particles are emitted every third frame, from the point where the charge
                    // started.
                    if (frameCounter % 3 == 0) {
                        int originX = unit.originX;
                        int originY = unit.originY;
                        batch.begin(originX, originY, 16);
                        batch.setMode(2);
                        batch.setDirection(-90, 75, 0, 20);
                        batch.setSpeed(0, 5, true);
                        batch.setLifetime(20, 22);
                        batch.setSize(7, 9);
                    }
                    int timer = unit.timer - 1;
                    unit.timer = timer;
                    // For the last few frames the unit is held 300 px above the hero, so that the
                    // drop in state 78 starts off screen.
                    if (timer < 5) {
                        unit.y = player.hero.y - 300;
                    }
                    if (timer > 0) {
                        break;
                    }
                    unit.heightStage = 0;
                    unit.flags |= 0x200;
                    unit.extFlags |= 0x10000000;
                    AnimFrame anim = unit.anim;
                    anim.index = (unit.facing & 1) + 22;
                    animator.runScript(anim, unit);
                    UnitData hero = player.hero;
                    unit.x = hero.x;
                    unit.baseY = hero.y;
                    unit.velX = 0;
                    unit.velY = 24;
                    unit.accelY = 4;
                    unit.heightStage = 1;
                    unit.state = 78;
                    break;
                }
            // Same drop as state 67, but with smaller thresholds (130/160/200) and a faster
            // starting speed and gravity.
            case 78:
                {
                    animator.runScript(unit.anim, unit);
                    attackNearby(unit, unit.x + unit.boxLeft, unit.y + unit.boxTop, unit.x + unit.boxRight, unit.y + unit.boxBottom, false, true);
                    int height = unit.velX;
                    int fall = unit.velY;
                    int newHeight = height + fall;
                    unit.velX = newHeight;
                    unit.y += fall;
                    unit.velY = fall + unit.accelY;
                    if (newHeight > 130) {
                        unit.heightStage = 1;
                    }
                    if (newHeight > 160) {
                        unit.heightStage = 2;
                    }
                    if (newHeight >= 200) {
                        unit.extFlags &= 0xefffffff;
                        unit.y = unit.baseY;
                        unit.flags &= ~0x200;
                        unit.anim.index = (unit.facing & 1) + 24;
                        unit.state = 79;
                    }
                    break;
                }
            case 79:
                {
                    animator.runScript(unit.anim, unit);
                    attackNearby(unit, unit.x + unit.boxLeft, unit.y + unit.boxTop, unit.x + unit.boxRight, unit.y + unit.boxBottom, false, true);
                    if ((unit.anim.flags & 1) != 0) {
                        unit.state = 100;
                    }
                    break;
                }
            // Start of the special move. Input is locked, and flag 0x40000000 is set; state 42
            // uses that flag to skip the hero. A 0x40000000 unit reaching state 100 scores 5
            // unless bit 0x1000000 of extFlags is set. The state is set to 81 and then overwritten
            // with 82 in the same frame, so state 81's wait for the banner is skipped.
            case 80:
                {
                    inputEnabled = false;
                    AnimFrame anim = unit.anim;
                    anim.index = (unit.facing & 1) + 28;
                    anim.flags &= Bits.invert(33);
                    unit.flags |= 0x40000000;
                    unit.statusFlags &= Bits.invert(32);
                    unit.damageTimer = 0;
                    bannerType = 99;
                    unit.state = 81;
                    bannerOffset = -80;
                    resetPhase();
                    animator.runScript(unit.anim, unit);
                    player.fadeLevel = 1;
                    bannerType = 99;
                    bannerShown = 1;
                    bannerOffset = -30;
                    unit.state = 82;
                    break;
                }
            case 81:
                {
                    // The screen fade level is offset by 2048 when passed to applyFade, and goes
                    // up by 1 each frame.
                    int fade = player.fadeLevel + 2048;
                    resources.applyFade(fade);
                    player.fadeLevel++;
                    animator.runScript(unit.anim, unit);
                    if (isBannerActive()) {
                        break;
                    }
                    bannerType = 99;
                    bannerShown = 1;
                    bannerOffset = -30;
                    unit.state = 82;
                    break;
                }
            case 82:
                {
                    int fade = player.fadeLevel + 2048;
                    resources.applyFade(fade);
                    player.fadeLevel++;
                    animator.runScript(unit.anim, unit);
                    bannerScroll += 12;
                    int offset = bannerOffset += 3;
                    GameState state = player;
                    if (state.fadeLevel >= 16) {
                        state.fadeLevel = 16;
                    }
                    // The banner slides 3 px per frame from -30. The next step waits until it has
                    // moved past 20 and the fade has reached its 16 cap: at least 17 frames for
                    // the offset, and 16 for the fade when it starts from 1.
                    if (offset > 20 && state.fadeLevel >= 16) {
                        state.fadeLevel = 16;
                        bannerType = 0;
                        bannerShown = 0;
                        unit.state = 85;
                        preloadSprites();
                    }
                    break;
                }
            // Multi-hit flurry. The opening hit uses 60% of power, and one hit is used up straight
            // away. With comboHits 5, the first hit deals 60% and the count left becomes 4.
            case 85:
                {
                    AnimFrame anim = unit.anim;
                    anim.index = (unit.facing & 1) + 32;
                    anim.flags &= Bits.invert(33);
                    byte hits = unit.comboHitsLeft = unit.comboHits;
                    unit.attackIndex = 0;
                    int[] powers = unit.attackPowers;
                    powers[0] = unit.power * 60 / 100;
                    powers[1] = 0;
                    unit.comboHitsLeft = (byte) (hits - 1);
                    unit.state = 86;
                    unit.velX = 0;
                    break;
                }
            case 86:
                {
                    animator.runScript(unit.anim, unit);
                    attackNearby(unit, unit.x + unit.boxLeft, unit.y + unit.boxTop, unit.x + unit.boxRight, unit.y + unit.boxBottom, false, false);
                    if ((unit.statusFlags & 0x10) != 0) {
                        playStepSound(unit.soundId);
                    }
                    if (unit.comboHitsLeft <= 0) {
                        AnimFrame anim = unit.anim;
                        int events = anim.flags;
                        if ((events & 1) != 0) {
                            anim.flags = events & Bits.invert(33);
                            unit.anim.index = (unit.facing & 1) + 30;
                            if ((unit.statusFlags & 0x10) != 0) {
                                unit.state = 88;
                                break;
                            }
                            unit.state = 87;
                        }
                        break;
                    }
                    AnimFrame anim = unit.anim;
                    int events = anim.flags;
                    if ((events & 1) != 0) {
                        anim.flags = events & Bits.invert(33);
                        AnimFrame current = unit.anim;
                        // Slot -1 is set before the row is switched, presumably so the animator
                        // starts the new row from scratch.
                        current.slot = -1;
                        byte hitsLeft = unit.comboHitsLeft;
                        current.index = (hitsLeft & 1) * 2 + 32 + (unit.facing & 1);
                        byte remaining = unit.comboHitsLeft = (byte) (hitsLeft - 1);
                        int[] powers = unit.attackPowers;
                        short power = unit.power;
                        // Each later hit is stronger. With comboHits 5 and 3 hits left after this
                        // one, power is ((5-3)*10+50) = 70% of unit power. Each hit also raises
                        // the player's combo count, and lets the combo display run for 75 more
                        // frames.
                        powers[0] = ((unit.comboHits - remaining) * 10 + 50) * power / 100;
                        attackNearby(unit, unit.x + unit.boxLeft, unit.y + unit.boxTop, unit.x + unit.boxRight, unit.y + unit.boxBottom, false, false);
                        GameState state = player;
                        int combo = state.comboCount + 1;
                        state.comboCount = combo;
                        if (state.maxCombo < combo) {
                            state.maxCombo = combo;
                        }
                        state.comboTimer = (byte) 75;
                    }
                    break;
                }
            case 87:
                {
                    animator.runScript(unit.anim, unit);
                    int events = unit.anim.flags;
                    attackNearby(unit, unit.x + unit.boxLeft, unit.y + unit.boxTop, unit.x + unit.boxRight, unit.y + unit.boxBottom, false, false);
                    if ((unit.anim.flags & 1) != 0) {
                        unit.state = 88;
                    }
                    break;
                }
            case 88:
                {
                    animator.runScript(unit.anim, unit);
                    attackNearby(unit, unit.x + unit.boxLeft, unit.y + unit.boxTop, unit.x + unit.boxRight, unit.y + unit.boxBottom, false, false);
                    // At the end of the flurry, input comes back and the sprite cache is reloaded.
                    // If status 0x10 is set, the units being dragged are released in the same way
                    // as at the end of a dash. Both attack powers are zeroed so that stale damage
                    // does not carry into the next attack.
                    if ((unit.anim.flags & 1) != 0) {
                        preloadSprites();
                        inputEnabled = true;
                        if ((unit.statusFlags & 0x10) != 0) {
                            if ((unit.flags & 1) != 0) {
                                for (int i = 0; i < blockingCount; i++) {
                                    UnitData target = sprites[blockingIndices[i]];
                                    if (target != null) {
                                        target.facing = (byte) (unit.facing & 1);
                                        if ((target.flags & 0x100) == 0) {
                                            target.hitState = 22;
                                        }
                                        moveActor(unit, target, 0, true);
                                    }
                                }
                            }
                            blockingCount = 0;
                            unit.comboStep = 0;
                            unit.comboTimer = 0;
                            unit.timer = 0;
                            unit.velX = 0;
                            unit.velY = 0;
                        }
                        int[] powers = unit.attackPowers;
                        powers[1] = 0;
                        powers[0] = 0;
                        unit.anim.flags &= Bits.invert(33);
                        unit.state = 90;
                    }
                    break;
                }
            case 90:
                {
                    animator.runScript(unit.anim, unit);
                    if ((unit.anim.flags & 1) != 0) {
                        unit.state = 100;
                    }
                    break;
                }
            // Return to idle. A unit with 0x40000000 that has not been excluded by extFlags bit
            // 0x1000000 scores 5 and gets status 4, unless status 0x400 cancels that straight
            // away. A combo of 5 or more steps resets.
            case 100:
                {
                    if ((flags & 0x40000000) != 0 && (unit.extFlags & 0x1000000) == 0) {
                        player.score += 5;
                        unit.statusFlags |= 4;
                    }
                    int status = unit.statusFlags;
                    if ((status & 0x400) != 0) {
                        unit.statusFlags = status & Bits.invert(4);
                    }
                    if (unit.comboStep >= 5) {
                        unit.comboTimer = 0;
                        unit.comboStep = 0;
                    }
                    unit.state = 0;
                    // Clears flags 0x40000000 and 0x20000. With 0x20000 gone, later calls return
                    // early until something turns this unit's state machine on again.
                    unit.flags &= Bits.invert(1073872896);
                    unit.anim.flags &= Bits.invert(97);
                    AnimFrame anim = unit.anim;
                    anim.index = (unit.facing & 1) + 0;
                    animator.runScript(anim, unit);
                    break;
                }
            default:
                break;
        }
    }
}
