package app.render;

import android.opengl.GLSurfaceView;

import app.engine.ImageTexture;
import app.engine.InputState;
import app.engine.SpriteRenderer;
import app.engine.TextRenderer;
import com.wagame.SpExSangoSPCN.SpExSangoSP;

public final class GameConfig implements GLSurfaceView.Renderer {
    public static InputState keyState2 = new InputState();
    public static SpriteRenderer canvas = new SpriteRenderer();
    public static ResourceManager resources;
    public static Camera camera;
    public static int stateTimer;
    public static PlayerState player;
    public static int stageIndex2;
    public static Sprite commandA;
    public static Sprite commandB;
    public SpExSangoSP game;
    public ScreenTransition screenTransition;
    public TextRenderer iconTexture;
    public TextRenderer labelTexture;
    public boolean firstFrame = true;
    public boolean canRedo = false;
    public boolean locked = false;
    public boolean dirty = false;
    public boolean surfaceReady = false;
    public int offsetX;
    public int offsetY;
    public int screenOff;
    public int screenOffTimer;
    public boolean paused;
    public float scale;
    public boolean holding;
    public boolean dragging;
    public int selectedIndex;
    public int pressFlags;
    public int pressDelay;
    public int targetStatL;
    public int targetStatR;
    public int playerStats;
    public int bonus;
    public int playerBonus;
    public final int[] colorTable;
    public int itemCount;
    public final int[][] enemyPos;
    public int blockCount;
    public int[] blockPosX;
    public int displayTimer;
    public float fadeLevel;
    public int selectedOption;
    public boolean active;
    public int blockTimer;
    public int[][] blockPosC;
    public int blockScore;
    public int anchorX2;
    public int anchorY2;
    public Unit focusUnit;

    public final void drawPath() {
        // Nothing is drawn while inactive or with no path points, since the loop and head reads
        // need blockScore of at least one.
        if (!active || blockScore <= 0) {
            return;
        }
        int x = anchorX2 - camera.scrollX;
        int y = anchorY2 - camera.scrollY - 127;
        ImageTexture image = resources.loadImage(310, true);
        canvas.drawImage(image, x - 9, y + 105);
        drawActor(commandB, x + 73, y + 166, 0);
        int scrollX = camera.scrollX;
        int scrollY = camera.scrollY + 127;

        // each path segment is drawn rotated towards the previous point
        for (int index = blockScore - 1; index > 0; --index) {
            // The angle runs from point index toward point index-1, so each segment is turned to
            // face the step before it along the path.
            long angle = angleDegrees(blockPosC[index][0], blockPosC[index][1], blockPosC[index - 1][0], blockPosC[index - 1][1]);
            x = blockPosC[index][0] - scrollX - 10;
            y = blockPosC[index][1] - scrollY - 10;
            image = resources.loadImage(307, true);
            canvas.rotation = angle;
            // The pivot is the centre of the 21x21 frame drawn at x,y, so the segment spins in
            // place: x was shifted by 10 and is shifted back here.
            canvas.pivotX = x + 10;
            canvas.pivotY = y + 10;
            canvas.drawFlags |= 0x100000 | 0x4000;
            canvas.drawFrame(image, 0, 21, 21, x, y, 0);
            // drawFlags is shared by every draw on canvas, so it is cleared after each rotated
            // frame so later draws start unrotated.
            canvas.drawFlags = 0;
        }

        if (blockTimer == 0) {
            x = blockPosC[0][0] - scrollX;
            y = blockPosC[0][1] - scrollY + 21;
            drawActor(commandA, x, y, 0);
        } else {
            // This reads blockPosC[1], so the else branch assumes at least two path points once
            // blockTimer is nonzero.
            long angle = angleDegrees(blockPosC[1][0], blockPosC[1][1], blockPosC[0][0], blockPosC[0][1]);
            int imageId;
            // Odd timer values pick image 53, values with bit 1 set pick 52, and multiples of 4
            // pick 100, giving a repeating three-image cycle.
            if ((blockTimer & 1) != 0) {
                imageId = 53;
            } else if ((blockTimer & 2) != 0) {
                imageId = 52;
            } else {
                imageId = 100;
            }

            image = resources.loadImage(imageId + 256, true);
            int width = image.getWidth();
            int height = image.getHeight();
            // Subtracting half the width and height centres the image on the head point, e.g. a
            // 40x30 image at 200,100 starts at 180,85 before scrolling.
            x = blockPosC[0][0] - width / 2 - scrollX;
            y = blockPosC[0][1] - height / 2 - scrollY;
            // Only when this status bit is set on the focus unit is the head drawn with the color
            // override and flags 16 and 32.
            if ((focusUnit.statusFlags & 8388608) != 0) {
                canvas.drawFlags |= 16;
                canvas.color = -328966;
                canvas.drawFlags |= 32;
            }

            canvas.rotation = angle;
            canvas.drawFlags |= 0x100000;
            canvas.drawFrame(image, 0, width, height, x, y, 0);
            canvas.drawFlags = 0;
        }

    }

    public final void updateState2() {
        // State 0 only moves to 20, the menu waiting for input; states 30 and 40 rebuild the
        // sprite table and return to 20.
        switch(bonus) {
            case 0:
                bonus = 20;
                break;
            case 20:
                if (keyState2.hasHighState(10)) {
                    // The first choice only acts with at least 5000 money, and it keeps the
                    // leader's flag 32 and fills its energy.
                    if (player.money >= 5000) {
                        screenTransition.close();
                        buildMenuButtons();
                        loadStage(stageIndex2);
                        // hp is set on both the leader and the player to maxHp in one chained
                        // assignment.
                        player.leader.hp = player.hp = player.maxHp;
                        player.leader.energy = player.leader.maxEnergy;
                        player.leader.flags |= 32;
                        player.continueMode = 2;
                        reset();
                        stateTimer = 18;
                    }
                } else if (keyState2.hasHighState(11)) {
                    screenTransition.close();
                    buildMenuButtons();
                    ++player.retryCount;
                    loadStage(stageIndex2);
                    player.leader.hp = player.hp = player.maxHp;
                    // difficulty is saved before resetState and put back after, so the retry keeps
                    // the chosen difficulty.
                    byte difficulty = player.difficulty;
                    resetState();
                    player.difficulty = difficulty;
                    player.continueMode = 0;
                    player.leader.energy = 0;
                    player.leader.flags &= -33;
                    reset();
                    stateTimer = 18;
                } else if (keyState2.hasHighState(12)) {
                    screenTransition.close();
                    releaseResources(true);
                    clearCellCache();
                    clearMenuItems();
                    updateAllEntities();
                    stateTimer = 5;
                }
                break;
            case 30:
                if (handleArrowKeys()) {
                    bonus = 20;
                    buildSpriteTable();
                    fadeLevel = 1.0F;
                    bonus = 20;
                }
                break;
            case 40:
                selectedOption = 0;
                buildSpriteTable();
                fadeLevel = 1.0F;
                bonus = 20;
                break;
        }

    }
}
