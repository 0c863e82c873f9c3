package app.render;

import android.graphics.ColorFilter;
import android.opengl.GLSurfaceView;

import com.wagame.SpExSangoSPCN.SpExSangoSP;

import app.engine.ButtonDef;
import app.engine.Input;
import app.engine.LanguageSelector;
import app.engine.SoundPlayer;
import app.engine.TextRenderer;
import app.ui.Popup;

/**
 * Renderer that also drives the save/load and battle-result screens as per-frame state machines;
 * the shared engine objects are static so every scene reaches the same instances.
 */
public final class GameRenderer implements GLSurfaceView.Renderer {
    public static LanguageSelector languageSelector = new LanguageSelector();
    public static SoundPlayer soundPlayer = new SoundPlayer();
    public static Input input = new Input();
    public static Animator animator;
    public static SceneLoader sceneLoader;
    public static int[] resultValues;
    public static int sceneId;
    public static byte[] switchData;
    public static Effect resultEffect;
    public static SaveData saveData;
    public static int loadedChapter;
    public static int globalCounter;
    public SpExSangoSP activity;
    public int surfaceWidth;
    public int surfaceHeight;
    public Screen screen;
    public TextRenderer font;
    public TextRenderer numberFont;
    public int waitFrames;
    public String message;
    public int iconIndex;
    public int[] candidateSlots;
    public int[] listItems;
    public int[] listValues;
    public int[] listMarks;
    public int listCount;
    public boolean initialized = false;
    public boolean needsSetup = true;
    public boolean surfaceChanged = false;
    public boolean quickLoad = false;
    public boolean suspended = false;
    public int speed = 1;
    public boolean touchLocked = false;
    public final int layoutMode;
    public ColorFilter[] colorFilters;
    public String caption;
    public String detail;
    public boolean soundEnabled;
    public int selection;
    public int scrollOffset;
    public float[] matrix;
    public int cursorX;
    public int cursorY;
    public int touchX;
    public int touchY;
    public int dragX;
    public int dragY;
    public int touchState;
    public int holdFrames;
    public boolean touching;
    public boolean released;
    public float scaleX;
    public float scaleY;
    public int[] keyStates;
    public int keyCount;
    public boolean loaded;
    public boolean menuVisible;
    public boolean cancelled;
    public boolean exitRequested;
    public int mode;
    public Panel[] panels;
    public final int[] slotX;
    public final int[] slotY;
    public final int[] slotWidth;
    public final int[] slotHeight;
    public int originX;
    public int originY;
    public Camera camera;
    public int offsetX;
    public int offsetY;
    public Unit selectedUnit;
    public int turn;
    public int phase;
    public int step;
    public int menuIndex;
    public int menuCount;
    public int resultState;
    public int textIndex;
    public int frameDelay;
    public int loadState;
    public int returnScene;
    public boolean isSaving;
    public int confirmChoice;
    public int fadeTimer;
    public int[] menuCursor;
    public int[] menuScroll;
    public int[] slotStatus;
    public SaveData[] saveSlots;
    public final int[] rowValues;
    public final int[] columnValues;
    public int rowCount;
    public final int[][] grid;
    public boolean gridDirty;
    public boolean battleActive;
    public int tabIndex;
    public int scrollY;
    public int scrollMax;
    public float selectScale;
    public int flashTimer;
    public int blinkTimer;
    public int previewTimer;
    public int itemMode;
    public int[] listSelection;
    public int[] listPages;
    public int[] listTotals;
    public int dialogResult;
    public int pageSize;
    public int messageTimer;

    // Save/load menu state machine
    public final void updateLoadMenu() {
        // With no running save there is nothing to copy into, so no state advances.
        if (saveData == null) {
            return;
        }
        switch (loadState) {
            case 0:
                // Only slot 0 is read and compared later, but every slot gets a fresh SaveData
                // here and is cleared again in state 100.
                for (int i = 0; i < saveSlots.length; i++) {
                    saveSlots[i] = null;
                    saveSlots[i] = new SaveData();
                }
                fadeTimer = 0;
                confirmChoice = 0;
                loadState = 10;
                break;
            case 10:
                loadState = 11;
                break;
            case 11:
                // slotStatus[0] of zero is taken below as an empty slot; a positive value means
                // the slot holds a save.
                slotStatus[0] = readSaveSlot();
                // A quick load skips every dialog and goes straight to state 100, where
                // slotStatus[0] decides whether the slot is applied.
                if (!isSaving && quickLoad) {
                    loadState = 100;
                } else {
                    openConfirm();
                    menuCursor[2] = 0;
                    menuCursor[1] = 0;
                    menuCursor[0] = 0;
                    menuScroll[2] = 0;
                    menuScroll[1] = 0;
                    menuScroll[0] = 0;
                    loadState = 30;
                }
                break;
            case 20:
                if ((fadeTimer -= 2) <= 0) {
                    fadeTimer = 0;
                    loadState = 21;
                }
                break;
            case 21:
                loadState = 22;
                break;
            case 22:
                if (input.isPressed(21)) {
                    confirmChoice = 0;
                }
                if (input.isPressed(22)) {
                    confirmChoice = 1;
                }
                // Back or cancel wins over any cursor move in the same frame and sets
                // confirmChoice to 1, so state 100 treats it as not loading.
                if (input.isPressed(2) || input.isPressed(10)) {
                    confirmChoice = 1;
                    cancelled = true;
                    loadState = 100;
                    break;
                }
                // The frame ends unless one of the accept inputs is pressed; choice 0 goes on,
                // choice 1 abandons through 80.
                if (!input.isPressed(1) && !input.isPressed(23) && !input.isPressed(8) && !input.isPressed(12)) {
                    break;
                }
                if (confirmChoice == 0) {
                    menuCursor[2] = 0;
                    menuCursor[1] = 0;
                    menuCursor[0] = 0;
                    menuScroll[2] = 0;
                    menuScroll[1] = 0;
                    menuScroll[0] = 0;
                    if (isSaving) {
                        loadState = 30;
                    } else {
                        loadState = 50;
                    }
                } else {
                    loadState = 80;
                }
                break;
            case 30:
                // This state runs every frame; while loading from an empty slot it stays here
                // until something else changes loadState.
                openConfirm();
                dialogResult = 0;
                if (isSaving) {
                    // Saving over an empty slot writes at once; saving over a used slot or loading
                    // from a used one first waits on the confirm dialog in state 40.
                    if (slotStatus[0] == 0) {
                        loadState = 50;
                    } else {
                        fadeTimer = 12;
                        loadState = 40;
                    }
                } else if (slotStatus[0] > 0) {
                    fadeTimer = 12;
                    loadState = 40;
                    confirmChoice = 0;
                }
                break;
            case 40:
                if (isDialogDone()) {
                    // dialogResult 0 goes on with the save or load; any other value abandons it.
                    if (dialogResult == 0) {
                        loadState = 50;
                    } else {
                        loadState = 80;
                    }
                }
                break;
            case 50:
                // Loading an empty slot shows popup 1500 and waits in state 60 until the popup
                // closes.
                if (slotStatus[0] == 0 && !isSaving) {
                    Popup.show(1500);
                    loadState = 60;
                } else if (isSaving) {
                    loadState = 51;
                } else {
                    loadState = 80;
                }
                break;
            case 51:
                saveGame(0);
                loadState = 80;
                break;
            case 60:
                if (!Popup.isShowing()) {
                    loadState = 80;
                }
                break;
            case 80:
                loadState = 100;
                break;
            // State 100 leaves the menu; which branch runs depends on isSaving, dialogResult,
            // slotStatus[0] and returnScene, in that order.
            case 100: {
                messageTimer = 0;
                if (isSaving) {
                    sceneLoader.load(13);
                    sceneId = 30;
                    prepareResume();
                } else if (dialogResult == 0 && slotStatus[0] != 0) {
                    prepareResume();
                    // Copy the chosen slot into the running game
                    SaveData slot = saveSlots[0];
                    SaveData data = saveData;
                    // The leader is cleared rather than copied, so it must be set up again after
                    // the load before battle code reads saveData.leader.
                    data.leader = null;
                    data.chapter = slot.chapter;
                    data.episode = slot.episode;
                    data.playTime = slot.playTime;
                    data.battleCount = slot.battleCount;
                    data.victoryCount = slot.victoryCount;
                    data.defeatCount = slot.defeatCount;
                    data.retreatCount = slot.retreatCount;
                    data.recruitCount = slot.recruitCount;
                    data.totalKills = slot.totalKills;
                    data.totalDamage = slot.totalDamage;
                    data.healCount = slot.healCount;
                    data.itemUseCount = slot.itemUseCount;
                    data.tacticUseCount = slot.tacticUseCount;
                    data.difficulty = slot.difficulty;
                    data.textSpeed = slot.textSpeed;
                    data.musicVolume = slot.musicVolume;
                    data.soundVolume = slot.soundVolume;
                    data.battleScore = slot.battleScore;
                    data.progress = slot.progress;
                    data.losses = slot.losses;
                    data.mapId = slot.mapId;
                    data.mapX = slot.mapX;
                    data.mapY = slot.mapY;
                    data.direction = slot.direction;
                    data.gold = slot.gold;
                    data.level = slot.level;
                    data.eventId = slot.eventId;
                    data.eventStep = slot.eventStep;
                    data.shopRank = slot.shopRank;
                    data.provisions = slot.provisions;
                    data.troops = slot.troops;
                    data.medals = slot.medals;
                    data.clearCount = slot.clearCount;
                    data.bonusFlags = slot.bonusFlags;
                    // Fixed bounds of 99 entries with 4 fields and 8 members and reserves assume
                    // both SaveData objects size these arrays at least that large.
                    for (int i = 0; i < 99; i++) {
                        for (int j = 0; j < 4; j++) {
                            data.inventory[i][j] = slot.inventory[i][j];
                        }
                    }
                    data.inventoryCount = slot.inventoryCount;
                    data.memberCount = slot.memberCount;
                    data.reserveCount = slot.reserveCount;
                    for (int i = 0; i < 8; i++) {
                        data.members[i] = slot.members[i];
                        data.memberLevels[i] = slot.memberLevels[i];
                    }
                    for (int i = 0; i < 8; i++) {
                        data.reserves[i] = slot.reserves[i];
                        data.reserveLevels[i] = slot.reserveLevels[i];
                    }
                    data.commanderId = slot.commanderId;
                    data.formation = slot.formation;
                    data.strategy = slot.strategy;
                    data.tactic = slot.tactic;
                    data.battlePoints = slot.battlePoints;
                    for (int i = 0; i < data.progressFlags.length; i++) {
                        data.progressFlags[i] = slot.progressFlags[i];
                    }
                    // The loop bound comes from switchData, not data.switches, so both switch
                    // arrays must be at least switchData.length long.
                    for (int i = 0; i < switchData.length; i++) {
                        data.switches[i] = slot.switches[i];
                    }
                    // loadedChapter records the chapter just applied so later code can see which
                    // chapter the load brought in.
                    loadedChapter = slot.chapter;
                    sceneLoader.load(13);
                    sceneId = 30;
                } else if (returnScene == 10) {
                    resetData();
                    startNewGame();
                    loadScenario(1, true);
                    sceneId = returnScene;
                } else {
                    soundPlayer.playMusic(11, false, false);
                    sceneId = returnScene;
                }
                // Slots are cleared on every exit path, so slotStatus must have at least as many
                // entries as saveSlots.
                for (int i = 0; i < saveSlots.length; i++) {
                    saveSlots[i] = null;
                    slotStatus[i] = 0;
                }
                break;
            }
            default:
                break;
        }
    }

    // Battle result and item distribution state machine; returns true once the result screen is done
    public final boolean updateBattleResult() {
        switch (resultState) {
            case 0: {
                menuVisible = false;
                Unit leader = saveData.leader;
                Animation animation = leader.animation;
                // The leader's animation id is 36 or 37 chosen by bit 0 of its flags; state 5
                // waits until bit 0 of the animation flags is set.
                animation.id = (leader.flags & 1) + 36;
                Animator.update(animation, null);
                resultState = 5;
                break;
            }
            case 5:
                menuVisible = false;
                Animator.update(saveData.leader.animation, null);
                if ((saveData.leader.animation.flags & 1) != 0) {
                    waitFrames = 2;
                    resultState = 10;
                }
                break;
            case 10:
                if (!isWaiting()) {
                    waitFrames = 30;
                    resultState = 20;
                }
                break;
            case 20: {
                if (isWaiting()) {
                    break;
                }
                battleActive = false;
                setResultMode(true);
                resultState = 30;
                // resultValues layout used here: [0] and [1] are the count-up counters for state
                // 30, [2] the rank, [5] and [6] the no-loss bonus, [7] gold and [8] experience.
                int[] values = resultValues;
                values[0] = 0;
                values[1] = 0;
                values[2] = 0;
                values[8] = 0;
                values[7] = 0;
                values[6] = 0;
                values[5] = 0;
                SaveData data = saveData;
                int score = data.battleScore;
                // values[7] is the gold reward, values[8] the experience reward
                if (score < 50) {
                    values[7] = 0;
                    values[8] = score * 2;
                } else if (score >= 150) {
                    values[7] = 3000;
                    values[8] = score * 20;
                } else if (score >= 100) {
                    values[7] = 2000;
                    values[8] = score * 10;
                } else if (score >= 50) {
                    values[7] = 1000;
                    values[8] = score * 5;
                }
                int points = data.battlePoints;
                // The points bonus adds to the base; 35 points adds 3000 gold and 1000 experience.
                if (points >= 40) {
                    values[7] += 5000;
                    values[8] += 2000;
                } else if (points >= 30) {
                    values[7] += 3000;
                    values[8] += 1000;
                } else if (points >= 20) {
                    values[7] += 2000;
                    values[8] += 500;
                } else if (points >= 10) {
                    values[7] += 1000;
                    values[8] += 100;
                }
                // With no losses, the gold bonus is levelBonus times level less 200 per penalty,
                // but experience gets the full bonus; gold can shrink if the penalty is large.
                if (data.losses == 0) {
                    int bonus = GameData.levelBonus * data.level;
                    values[5] = bonus;
                    values[6] = bonus;
                    values[5] = bonus - data.penalty * 200;
                    values[7] += values[5];
                    values[8] += values[6];
                }
                data.gold += values[7];
                addExperience(values[8]);
                // Rank 0..3 from score, points and losses
                values = resultValues;
                values[2] = 0;
                data = saveData;
                int finalScore = data.battleScore;
                // Rank 3 needs all three top limits; rank 2 needs two of score 100, 30 points and
                // no losses; rank 1 needs any one of the lower limits; otherwise the rank stays 0.
                if (finalScore >= 150 && data.battlePoints >= 40 && data.losses == 0) {
                    values[2] = 3;
                } else {
                    int met = 0;
                    if (finalScore >= 100) {
                        met++;
                    }
                    if (data.battlePoints >= 30) {
                        met++;
                    }
                    if (data.losses == 0) {
                        met++;
                    }
                    if (met >= 2) {
                        values[2] = 2;
                        // This break leaves the switch early, but resultState is already 30, so
                        // nothing is skipped.
                        break;
                    }
                    if (finalScore >= 50 || data.battlePoints >= 20 || data.losses == 0) {
                        values[2] = 1;
                    }
                }
                break;
            }
            case 30: {
                int[] values = resultValues;
                // values[0] goes up once every 8 frames and stops at 7, so the count-up takes
                // about 56 frames before the 30-frame wait.
                if (++values[1] >= 8) {
                    values[0]++;
                    values[1] = 0;
                }
                if (values[0] >= 7) {
                    values[0] = 7;
                    waitFrames = 30;
                    resultState = 31;
                }
                break;
            }
            case 31:
                if (!isWaiting()) {
                    // Input 54 is consumed and the result discarded; only input 10 leaves the
                    // result screen.
                    input.consume(54);
                    if (input.consume(10)) {
                        if (saveData.droppedCount > 0) {
                            resultState = 40;
                            refreshItemList();
                            itemMode = 3;
                            break;
                        }
                        resultState = 80;
                    }
                }
                break;
            case 32:
                resultEffect.update();
                // Bit 0x1000000 marks the effect as done and sends the screen back to state 31.
                if ((resultEffect.flags & 0x1000000) != 0) {
                    resultState = 31;
                    finishEffect();
                }
                break;
            case 40: {
                // droppedCount is a byte, so the list is sized from it and the item tables are
                // indexed by item id.
                byte count = saveData.droppedCount;
                if (count > 0) {
                    resultState = 41;
                    resultValues[0] = 0;
                    int[] totals = listTotals;
                    listCount = count;
                    for (int i = 0; i < saveData.droppedCount; i++) {
                        listMarks[i] = 0;
                        listItems[i] = saveData.droppedItems[i];
                    }
                    totals[1] = listCount;
                    listSelection[1] = 0;
                    listPages[1] = 0;
                    // Fewer than 8 entries shrink the page to the entry count; with zero entries
                    // state 40 goes straight to 80 instead.
                    if (listTotals[1] < 8) {
                        pageSize = listTotals[1];
                    } else {
                        pageSize = 8;
                    }
                    previewTimer = 15;
                    loadItemIcon(GameData.itemTable[listItems[0]][1] - 1);
                    itemMode = 3;
                    break;
                }
                resultState = 80;
                break;
            }
            case 41: {
                if (input.isPressed(12)) {
                    soundPlayer.playSound(30, false);
                    resultState = 80;
                    break;
                }
                // The tap areas are inputs 29 to 29+pageSize-1; the second condition stops the
                // last page at the real item count.
                for (int i = 0; i < pageSize && listPages[1] * pageSize + i <= listTotals[1] - 1; i++) {
                    if (!input.consume(i + 29)) {
                        continue;
                    }
                    soundPlayer.playSound(30, false);
                    previewTimer = 15;
                    int index = listPages[1] * pageSize + i;
                    loadItemIcon(GameData.itemTable[listItems[index]][1] - 1);
                    if (listSelection[1] != index) {
                        listSelection[1] = index;
                    } else {
                        // Second tap on the same item confirms it
                        selectScale = 1.0F;
                        if (itemMode == 3) {
                            resultState = 42;
                            dialogResult = 0;
                            menuVisible = false;
                            ButtonDef button = new ButtonDef();
                            input.clearAreas();
                            button.reset();
                            // Two buttons, ids 7 and 8, are laid out here for the confirm dialog
                            // that state 42 waits on.
                            button.flags = -2146435072;
                            button.id = 7;
                            button.x = 231;
                            button.y = 110;
                            button.width = 100;
                            button.height = 33;
                            input.addArea(button);
                            button.flags = -2146435072;
                            button.id = 8;
                            button.x = 231;
                            button.y = 183;
                            button.width = 100;
                            button.height = 33;
                            input.addArea(button);
                        } else {
                            resultState = 43;
                            dialogResult = 0;
                            openConfirm();
                        }
                    }
                    break;
                }
                // Paging applies only when there are at least 8 entries, which is when pageSize is
                // 8.
                if (listTotals[1] < 8) {
                    break;
                }
                if (input.isPressed(52)) {
                    if (listPages[1] > 0) {
                        soundPlayer.playSound(30, false);
                    }
                    if (--listPages[1] < 0) {
                        listPages[1] = 0;
                    }
                }
                if (input.isPressed(53)) {
                    if (listPages[1] < (listTotals[1] - 1) / pageSize) {
                        soundPlayer.playSound(30, false);
                    }
                    int page = ++listPages[1];
                    // Last page index for 20 items at 8 per page is (20-1)/8 = 2; the page is
                    // clamped to it.
                    int lastPage = (listTotals[1] - 1) / pageSize;
                    if (page >= lastPage) {
                        listPages[1] = lastPage;
                    }
                }
                break;
            }
            case 42:
                if (isDialogDone()) {
                    int index = listSelection[1];
                    // dialogResult 0 takes the item; any other answer drops it, and both paths
                    // remove it from the dropped list.
                    if (dialogResult == 0) {
                        int type = GameData.itemTable[listItems[index]][0];
                        int sameType = 0;
                        for (int i = 0; i < saveData.inventoryCount; i++) {
                            if ((saveData.inventory[i][1] & type) != 0) {
                                sameType++;
                            }
                        }
                        // No room for another item of this type: pick one to replace
                        if (sameType >= 10) {
                            resultState = 45;
                            waitFrames = 15;
                            resultValues[1] = index;
                            break;
                        }
                        storeItem(listItems[index]);
                    }
                    SaveData data = saveData;
                    // Removal shifts the later entries down by one and keeps the list in order.
                    for (; index < data.droppedCount - 1; index++) {
                        data.droppedItems[index] = data.droppedItems[index + 1];
                    }
                    data.droppedCount = (byte) (data.droppedCount - 1);
                    resultState = 40;
                    refreshItemList();
                }
                break;
            case 43:
                if (isDialogDone()) {
                    resultState = 40;
                    refreshItemList();
                    if (dialogResult != 1) {
                        // candidateSlots maps each row in the replace list back to its inventory
                        // slot, as built in state 45.
                        int slot = candidateSlots[listSelection[1]];
                        SaveData data = saveData;
                        int[] entry = data.inventory[slot];
                        int dropped = resultValues[1];
                        // Overwrite the chosen inventory slot with the dropped item and its type
                        // from the item table.
                        entry[0] = data.droppedItems[dropped];
                        entry[1] = GameData.itemTable[data.droppedItems[dropped]][0];
                        int index = resultValues[1];
                        SaveData current = saveData;
                        for (; index < current.droppedCount - 1; index++) {
                            current.droppedItems[index] = current.droppedItems[index + 1];
                        }
                        current.droppedCount = (byte) (current.droppedCount - 1);
                    }
                }
                break;
            case 45: {
                if (isWaiting()) {
                    break;
                }
                resultState = 41;
                refreshItemList();
                int index = listSelection[1];
                int type = GameData.itemTable[listItems[index]][0] & 0xff;
                int[] totals = listTotals;
                listCount = 0;
                for (int i = 0; i < saveData.inventoryCount; i++) {
                    int[] entry = saveData.inventory[i];
                    int entryType = entry[1];
                    // Only items sharing a type bit with the dropped one and having none of the
                    // 0x1300000 bits set can be replaced.
                    if ((type & entryType) != 0 && (entryType & 0x1300000) == 0) {
                        int n = listCount;
                        candidateSlots[n] = i;
                        listMarks[n] = 0;
                        listItems[n] = entry[0];
                        listValues[n] = entry[3];
                        listCount = n + 1;
                    }
                }
                totals[1] = listCount;
                listSelection[1] = 0;
                listPages[1] = 0;
                previewTimer = 15;
                // listItems[0] is read even when no inventory entry matched, in which case it
                // still holds an entry from the earlier list.
                loadItemIcon(GameData.itemTable[listItems[0]][1] - 1);
                if (listTotals[1] < 8) {
                    pageSize = listTotals[1];
                } else {
                    pageSize = 8;
                }
                // itemMode follows the first type bit that matches, checked in the order 1, 8, 2;
                // with none of these it keeps its old value.
                if ((type & 1) != 0) {
                    itemMode = 0;
                } else if ((type & 8) != 0) {
                    itemMode = 1;
                } else if ((type & 2) != 0) {
                    itemMode = 2;
                }
                break;
            }
            case 80:
                resultState = 100;
                break;
            case 100: {
                messageTimer = 0;
                // Reset the per-battle counters so the next battle's results start from zero.
                resultState = 0;
                SaveData data = saveData;
                data.droppedCount = 0;
                data.battlePoints = 0;
                data.battleScore = 0;
                resultEffect.reset();
                return true;
            }
            default:
                break;
        }
        return false;
    }
}
