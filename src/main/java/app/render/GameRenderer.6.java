package app.render;

import android.opengl.GLSurfaceView;
import app.engine.ImageTexture;
import app.engine.LanguageSelector;
import app.engine.Layer;
import app.engine.SoundManager;
import app.engine.SpriteRenderer;

public final class GameRenderer implements GLSurfaceView.Renderer {

    public static LanguageSelector languageSelector = new LanguageSelector();
    public static SoundManager soundPlayer2 = new SoundManager();
    public static SpriteRenderer canvas = new SpriteRenderer();
    public static ResourceManager resources;
    public static Animator animator;
    public static StageManager stage;
    public static boolean configFlag;
    public static GameState player;
    public static Effect[] effects;
    public static int sharedCounter;
    public int tickCount;
    public Controller controller;
    public Layer backgroundLayer;
    public Layer foregroundLayer;
    public int colorIndex;
    public String statusText;
    public boolean firstFrame = true;
    public boolean paused = false;
    public int scrollY;
    public boolean surfaceReady;
    public int surfaceWidth;
    public int surfaceHeight;
    public float[] matrix;
    public final int[] xOffsets2;
    public final int[] yOffsets;
    public int selectedIndex;
    public int[] scoreTable;
    public int scoreCount;
    public int menuState;
    public int menuTimer;
    public int stageNumber;
    public int stageTimer;
    public int panelW;
    public int panelH;
    public boolean panelVisible;
    public final int[] panelX;
    public final int[] panelY;
    public final int[] panelFlags;
    public int selectedOption;
    public int shineX;
    public int bannerOffset;
    public int[] enemyIds;
    public int[] enemyCounts;
    public int enemyTotal;
    public int waveNumber;
    public int[] waveTable;
    public int waveTimer;
    public int phase;
    public int exitTimer;
    public int phaseTimer;
    public int finishTimer;

    public final void applyActorState(UnitData actor, int type) {
        // Bit 0x20000 makes this run once per state change. moveActor clears it on a hit, so the
        // next call picks a new action.
        if ((actor.valE & 0x20000) != 0) return;
        actor.valE |= 0x20000;

        // Airborne units only react to the landing states 12, 30 and 80.
        if ((actor.valE & 1) != 0) {
            if (type == 12) {
                int n = actor.valN0;
                if (n >= 5) return;
                // Entries only exist for valN0 0..4, so later counts leave the image unchanged.
                // valP is also left as it was in that case.
                actor.waypointC0.imageIndex = 16 + n * 2 + (actor.flagV & 1);
                animator.runScript(actor.waypointC0, actor);
            } else if (type == 30) {
                actor.waypointC0.imageIndex = 16 + (actor.flagV & 1);
                animator.runScript(actor.waypointC0, actor);
            } else if (type == 80) {
                actor.waypointC0.imageIndex = 28 + (actor.flagV & 1);
                actor.waypointC0.flags &= ~0x21;
                actor.valE |= 0x40000000;
                // Entering state 80 also sets renderer-wide banner and shine values, and these
                // persist after this unit.
                shineX = 99; actor.valP = 81; bannerOffset = -80; colorIndex = 2;
                animator.runScript(actor.waypointC0, actor);
            }
            actor.valP = type;
            return;
        }

        // Step to the next entry of the unit's action pattern.
        if (actor.valT0 == 0)
            actor.valT0 = randomBelowUnsigned(actor.flagD0) + 1;
        actor.valT0--;
        // A valT0 of 0 is rerolled to 1..flagD0 and then decremented, so the result is
        // 0..flagD0-1. A stored value at or above flagD0 wraps to entry 0 instead of indexing past
        // the pattern.
        if (actor.valT0 >= actor.flagD0) actor.valT0 = 0;

        if (actor.valT0 >= 0) {
            actor.waypointC0.imageIndex = 16 + actor.valT0 * 2 + (actor.flagV & 1);
            // Column 0 of a pattern entry is its action kind. Kinds 3 to 14 map to fixed states.
            // Any other kind is a plain move, and it is also used below as a limit for valN0.
            int typ = actor.bytesE0[actor.valT0][0];
            if      (typ == 3) actor.valP = 25;
            else if (typ == 4) actor.valP = 20;
            else if (typ == 5) actor.valP = 30;
            else if (typ == 6) actor.valP = 40;
            else if (typ == 7) actor.valP = 50;
            else if (typ == 8) actor.valP = 60;
            else if (typ == 9) actor.valP = 11;
            else if (typ == 10) actor.valP = 65;
            else if (typ == 10) actor.valP = 65;
            else if (typ == 11) actor.valP = 70;
            else if (typ == 12) actor.valP = 71;
            else if (typ == 13) actor.valP = 72;
            else if (typ == 14) actor.valP = 76;
            else {
                // When the player is outside the unit's widened box, pick a random
                // pattern entry instead.
                if ((actor.valE & 2) != 0) {
                    UnitData p = player.unitK0;
                    // The unit's box is widened by 16 on each side before testing the player. With
                    // statV = -20, statX = 20 and valS = 100, the test spans x 64..136.
                    if (!intersectsView(actor.valS + actor.statV - 16, actor.valT + actor.statW - 16,
                            actor.valS + actor.statX + 16, actor.valT + actor.statY + 16, p)) {
                        // With a single-entry pattern there is nothing else to pick. The unit
                        // falls through to state 100.
                        if (actor.flagD0 > 1) {
                            // Draws an entry from 1..flagD0-1, so entry 0 is never chosen here.
                            actor.valT0 = 1 + randomBelowUnsigned(actor.flagD0 - 1);
                            actor.waypointC0.imageIndex = 16 + actor.valT0 * 2 + (1 & actor.flagV);
                            int nt = actor.bytesE0[actor.valT0][0];
                            if      (nt == 3)  { actor.valP = 25; return; }
                            else if (nt == 4)  { actor.valP = 20; return; }
                            else if (nt == 5)  { actor.valP = 30; return; }
                            else if (nt == 6)  { actor.valP = 40; return; }
                            else if (nt == 7)  { actor.valP = 50; return; }
                            else if (nt == 8)  { actor.valP = 60; return; }
                            else if (nt == 9)  { actor.valP = 11; return; }
                            else if (nt == 10) { actor.valP = 65; return; }
                            else if (nt == 11) { actor.valP = 70; return; }
                            else if (nt == 12) { actor.valP = 71; return; }
                            else if (nt == 13) { actor.valP = 72; return; }
                            else if (nt == 14) { actor.valP = 76; return; }
                        }
                        // This is overwritten by the valP = 10 below whenever the redrawn entry is
                        // not an action kind, because no return is reached.
                        actor.valP = 100;
                    }
                }
                // A valN0 at or above the entry's kind value restarts at 0.
                if (actor.valN0 >= typ) actor.valN0 = 0;
                actor.valP = 10;
            }
        } else {
            // valT0 is never negative after the wrap above, so this branch is not reached through
            // this path.
            actor.valP = 100;
        }
    }

    public final void drawHud() {
        // The panel is hidden at both 0 and 100, which are the end points of scrollY.
        if ((scrollY != 0) && (scrollY != 100)) {
            ImageTexture baptBack = resources.loadImage(72, true);
            int baptW = baptBack.getWidth();
            int baptH = baptBack.getHeight();
            // Panel centred on the screen.
            int baX = (SpriteRenderer.screenWidth - baptW) / 2;
            int baY = (SpriteRenderer.screenHeight - baptH) / 2;

            SpriteRenderer g = canvas;
            g.drawImage(baptBack, baX, baY);

            int centerX = baX + 30, centerY = baY - 20;
            ImageTexture gt = resources.loadImage(77, true);
            // Marker position depends on the selected language.
            int li = LanguageSelector.languageId;
            // Language id 3 has no marker position, so no marker is drawn for it.
            if (li == 0)      g.drawImage(gt, xOffsets2[0] + centerX + 8, yOffsets[0] + centerY + 90);
            else if (li == 1) g.drawImage(gt, xOffsets2[0] + centerX + 8, yOffsets[0] + centerY + 40);
            else if (li == 2) g.drawImage(gt, xOffsets2[1] + centerX + 0, yOffsets[0] + centerY + 40);
            else if (li == 4) g.drawImage(gt, xOffsets2[1] + centerX + 0, yOffsets[0] + centerY + 90);

            if (configFlag) g.drawImage(gt, xOffsets2[2] + centerX + 8, baY + yOffsets[2] + 40);
            else          g.drawImage(gt, xOffsets2[3] + centerX, baY + yOffsets[3] + 40);

            ImageTexture leftBar = resources.loadImage(364, true);
            // matrix[0] and matrix[1] are used as uniform scales for the two bars. The matrix must
            // hold at least two entries.
            float s0 = matrix[0];
            int leftX = centerX + 24, leftY = centerY + baptH - 20 - 18;
            g.drawImageRotated(leftBar, leftX, leftY, s0, s0);

            ImageTexture rightBar = resources.loadImage(354, true);
            float s1 = matrix[1];
            int rightX = centerX + 240 + 120, rightY = centerY + baptH - 20 - 18;
            g.drawImageRotated(rightBar, rightX, rightY, s1, s1);
        }
    }

    // Applies a hit from attacker to target: damage, knockback, hit effects and defeat handling.
    public final void moveActor(UnitData attacker, UnitData target, int attackType, boolean effect) {
        if (attacker == null || target == null) return;
        // Hit effects only play when the caller asks and the attacker's frame lacks flag
        // 0x10000000. This is captured before any early return.
        boolean t = ((attacker.waypointC0.flags & 0x10000000) == 0) && effect;
        if ((target.valG & (1 | 4)) != 0) return;
        // Any of the bits in 0x818078 makes the target ignore the hit completely, including the
        // hit-stun bit 0x800000 set below.
        if ((target.valE & 0x818078) != 0) return;
        // A dying unit only takes hits from dying units.
        if ((attacker.valE & 0x40000000) == 0 && (target.valE & 0x40000000) != 0) return;
        // Bit 4 absorbs the hit. It only starts the stun and stops motion, and health is
        // untouched.
        if ((target.valE & 4) != 0) {
            target.valE |= 0x800000;
            target.valP0 = target.valQ0 = target.statB = 0;
            return;
        }
        if (target.waypointC0 == null) return;
        // Units with 0x200 take no damage. Both sides still get pushed back by a third and an
        // eighth of the computed damage.
        if ((target.valE & 0x200) != 0) {
            // A positive attackType is raw power reduced by statE, with a floor of 0. For example,
            // 30 against statE 12 gives 18. Zero or less uses computeDamage.
            int pct = (attackType > 0) ? Math.max(0, attackType - target.statE) : computeDamage(attacker, target);
            pushBack(target, pct / 3);
            pushBack(attacker, pct / 8);
            // statT is the width used for the random hit x. A value of 0 or less is clamped to 1,
            // so randomBelow always gets a positive bound.
            short c = target.statT; if (c <= 0) c = 1;
            // The hit height comes from the attacker's current pattern entry: column 2 plus half
            // of column 4.
            playMoveEffect(attacker, target.valS + randomBelow(c), attacker.valT + attacker.bytesE0[attacker.valT0][2] + (attacker.bytesE0[attacker.valT0][4] >> 1), 1, t);
            return;
        }
        // Bit 0x400 prevents knockback. Bits 0x300 or 0x40000 only stop momentum instead of
        // shoving 6 units away from the attacker's facing.
        if ((target.valE & 0x400) == 0) {
            if ((target.valE & 0x300) != 0 || (target.valF & 0x40000) != 0) {
                target.valP0 = 0;
            } else if (attacker.flagV == 0) {
                moveEntityWithCollision(target, -6, 0);
            } else moveEntityWithCollision(target, 6, 0);
        }
        // This clears 0x20000 so that applyActorState runs again once the stun ends.
        target.valE |= 0x800000; target.valQ0 = 6; target.valE &= ~0x20000;
        target.valF &= ~0x40000000;
        if ((target.valF & 0x40000) != 0) {
            // Units with valF 0x40000 never enter hit-stun.
            target.valE &= ~0x800000; target.valQ0 = 0;
        }
        target.waypointC0.imageIndex = 4 + (target.flagV & 1);
        animator.runScript(target.waypointC0, null);
        // The damage is recomputed here, so computeDamage runs once per hit on this path.
        int pct = (attackType > 0) ? Math.max(0, attackType - target.statE) : computeDamage(attacker, target);
        adjustHealth(target, -pct);
        spawnObject(target, pct, 0, 13, target.valS, target.valT);
        pushBack(target, pct / 3);
        pushBack(attacker, pct / 8);
        {
            if ((target.valF & 4) == 0) {
                Effect par = new Effect();
                par.target = null;
                AnimFrame sc = new AnimFrame();
                par.sprite = sc;
                sc.type = 141;
                sc.flags = (target.flagV & 1);
                par.x = target.valS; par.y = target.valT - target.waypointC0.yOffset - 4;
                par.dx = par.dy = 0; par.life = 3;
                addEffect(par);
            }
        }
        {
            short c = target.statT; if (c <= 0) c = 1;
            playMoveEffect(attacker, target.valS + randomBelow(c), attacker.valT + attacker.bytesE0[attacker.valT0][2] + (attacker.bytesE0[attacker.valT0][4] >> 1), 0, t);
        }

        if (target.statB <= 0) {
            if ((target.valF & 0x40000) != 0) {
                // A defeated 0x40000 unit is kept stunned and moves the stage into phase 30 after
                // a short timer.
                target.valF &= ~0x40000; target.valE |= 0x800000; phaseTimer = 2; phase = 30; exitTimer = 1;
            }
            // Defeating a 0x400 unit sets phase 10 and valG bit 4. That bit makes later hits
            // return at the top.
            if ((target.valF & 0x400) != 0) {
                phase = 10; target.valG |= 4;
            }
            target.valP0 = 22;
        }
        if ((target.valE & 1) != 0) {
            // The sound depends on whether valP0 was cleared above or set to the defeated state
            // 22.
            if (target.valP0 == 0) soundPlayer2.playSound(66, false);
            else soundPlayer2.playSound(67, false);
        }
    }
}
