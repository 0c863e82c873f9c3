package app.render;

import android.graphics.ColorFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.opengl.GLSurfaceView;
import app.engine.AssetCache;
import app.engine.GraphicsContext;
import app.engine.InputState;
import app.engine.RenderLayer;
import app.engine.SoundManager;
import java.lang.reflect.Array;

/**
 * 游戏主渲染器
 * <p>
 * 实现 Android OpenGL 渲染接口，负责菜单状态机、特效对象绘制和网络状态检查。
 */
public final class GameRenderer implements GLSurfaceView.Renderer {
    public static AssetCache assetCache = new AssetCache();
    public static SoundManager sound = new SoundManager();
    public static InputState input = new InputState();
    public static GraphicsContext graphics = new GraphicsContext();
    public static AnimationPlayer animator;
    public static Camera camera;
    public static Camera hudCamera;
    public static Transition transition;
    public static int gameMode;
    public static MessageBox messageBox;
    public static Inventory inventory;
    public static int effectCount;
    public static Effect[] effects;
    public static int selectedStage;
    public static int globalTimer;
    public static long connectedAt;
    public int viewLeft;
    public int[][] stageList;
    public int viewTop;
    public int viewSize;
    public GameHost host;
    public RenderLayer backLayer;
    public RenderLayer frontLayer;
    public int inputCooldown;
    public String statusText;
    public int pageIndex;
    public int[] itemSlots;
    public int[] itemIds;
    public int[] itemKeys;
    public int[] itemFlags;
    public boolean surfaceReady = false;
    public boolean firstFrame = true;
    public boolean paused = false;
    public boolean loading = false;
    public boolean menuActive = false;
    public boolean continueAvailable = false;
    public int frameStep = 1;
    public boolean resumed = false;
    public final int displayDensity;
    public ColorFilter[] colorFilters;
    public Worker worker;
    public String languageCode;
    public String versionName;
    public boolean hasFocus;
    public byte orientation;
    public int width;
    public int height;
    public boolean sizeChanged;
    public int frameCounter;
    public float[] projection;
    public final int[] touchXs;
    public final int[] touchYs;
    public int touchCount;
    public int lastTouchX;
    public int lastTouchY;
    public int dragX;
    public int dragY;
    public int scrollX;
    public int scrollY;
    public int pressTime;
    public boolean dragging;
    public float zoom;
    public boolean stageListOpen;
    public int animFrame;
    public int animTimer;
    public int blinkTimer;
    public int fadeLevel;
    public boolean fadeIn;
    public int hudState;
    public int hudTimer;
    public int shakeTimer;
    public String dialogText;
    public final int[] scoreDigits;
    public final int[] timeDigits;
    public final int[] goldDigits;
    public int score;
    public int gold;
    public int playTime;
    public final int[][] layoutTable;
    public int[] stageFlags;
    public boolean stageCleared;
    public int clearedCount;
    public int[] unlockedStages;
    public int cursorX;
    public int cursorY;
    public int cursorFrame;
    public boolean cursorVisible;
    public int rowHeight;
    public int menuState;
    public int nextMenuState;
    public int scrollOffset;
    public int rowCount;
    public int cursor;
    public int visibleRows;
    public int[] slideOffsets;
    public int[] slideSpeeds;
    public int[] slideTimers;
    public int itemMenuState;
    public int itemCategory;
    public int itemCursor;
    public int itemPage;
    public int itemCount;
    public int itemsPerPage;
    public int itemScroll;
    public int previewTimer;
    public int itemTab;
    public int[] itemOrder;
    public int dialogChoice;
    public int panelHeight;
    public int messageTimer;
    public int messageState;
    public int pageFlipMode;
    public int online;
    public int onlineMode;

    /**
     * 菜单状态机，每帧根据 menuState 处理输入与页面切换。
     */
    public final void updateMenu() {
        // The menu state machine runs once per frame. 0 sets up the menu, 1 waits for the opening
        // transition, 9 and 10 are the main list, 11 to 14 run a page flip, 20 to 22 handle
        // sub-screens, 25 and 40 return to 10, 30 is the stage list, 35 is the item menu, 70
        // confirms a stage, 80 starts the game and 100 closes the menu.
        int state = menuState;
        if (state != 0) {
            if (state != 1) {
                if (state != 25) {
                    if (state != 30) {
                        if (state != 35) {
                            if (state != 40) {
                                if (state != 70) {
                                    if (state == 80) {
                                        host.prepareGame();
                                        transition.start(13);
                                        menuActive = false;
                                        // The chosen stage id is column 0 of the stage list row at
                                        // cursor + scrollOffset, read while both are still set.
                                        selectedStage = stageList[cursor + scrollOffset][0];
                                        // gameMode 30 together with transition 13 hands control
                                        // from the menu to play.
                                        gameMode = 30;
                                        resetMenu();
                                        messageBox.close();
                                        return;
                                    }
                                    if (state == 100) {
                                        menuActive = false;
                                        messageBox.close();
                                        return;
                                    }
                                    switch (state) {
                                        // State 9 resets the main list to five rows of height 55
                                        // and falls through to state 10 on the next frame.
                                        case 9:
                                            cursor = 0;
                                            scrollOffset = 0;
                                            rowCount = 5;
                                            visibleRows = 6;
                                            rowHeight = 55;
                                            menuState = 10;
                                            break;
                                        case 10:
                                            dialogChoice = 0;
                                            pageFlipMode = 0;
                                            if (confirmPressed()) {
                                                // The list index is the visible cursor plus the
                                                // scroll offset. For example, cursor 2 with
                                                // scrollOffset 1 selects entry 3.
                                                int selection = cursor + scrollOffset;
                                                if (selection == 0) {
                                                    resetMenu();
                                                    showNewGame(true);
                                                    menuState = 20;
                                                    break;
                                                }
                                                if (selection == 1) {
                                                    resetMenu();
                                                    itemCategory = 1;
                                                    itemTab = 0;
                                                    itemMenuState = 20;
                                                    itemCount = collectItems(1);
                                                    itemCursor = 0;
                                                    itemPage = 0;
                                                    previewTimer = 15;
                                                    // Column 1 of the item table is one-based, so 1 is
                                                    // subtracted to get the preview index. itemIds[0] is
                                                    // read as soon as collectItems returns.
                                                    setPreview(GameData.itemTable[itemIds[0]][1] - 1);
                                                    itemsPerPage = 8;
                                                    refreshItemView();
                                                    panelHeight = 72;
                                                    menuState = 35;
                                                    break;
                                                }
                                                if (selection == 2) {
                                                    pageFlipMode = 1;
                                                    menuState = 11;
                                                    // State 11 waits one frame and then jumps to
                                                    // nextMenuState, so the page flip starts a frame
                                                    // after the choice.
                                                    nextMenuState = 12;
                                                    break;
                                                }
                                                if (selection == 3) {
                                                    openConfirmDialog();
                                                    dialogChoice = 0;
                                                    pageFlipMode = 1;
                                                    menuState = 11;
                                                    nextMenuState = 21;
                                                    break;
                                                }
                                                if (selection == 4) {
                                                    // Each stage list row has 7 columns. Columns 0 to 4
                                                    // are copied from the stage table, column 6 takes
                                                    // stage table column 5, and column 5 is the unlock
                                                    // flag (1 if unlocked, else 0) tested on column 4.
                                                    int length = GameData.stageTable.length;
                                                    stageList = null;
                                                    int[] dimensions = new int[2];
                                                    dimensions[1] = 7;
                                                    dimensions[0] = length;
                                                    stageList = (int[][]) Array.newInstance(int.class, dimensions);
                                                    cursor = 0;
                                                    rowCount = 0;
                                                    rowHeight = 48;
                                                    for (int stage = 0; stage < length; stage++) {
                                                        for (int column = 0; column < 5; column++) {
                                                            stageList[rowCount][column] = GameData.stageTable[stage][column];
                                                        }
                                                        int[] row = stageList[rowCount];
                                                        row[6] = GameData.stageTable[stage][5];
                                                        row[5] = 0;
                                                        if (isStageUnlocked(row[4])) {
                                                            stageList[rowCount][5] = 1;
                                                        }
                                                        rowCount++;
                                                    }
                                                    // visibleRows is at most 5. For example, 3 stages
                                                    // give 3 visible rows and 9 stages give 5 rows with
                                                    // scrolling.
                                                    int rows = rowCount;
                                                    if (rows < 5) {
                                                        visibleRows = rows;
                                                    } else {
                                                        visibleRows = 5;
                                                    }
                                                    menuState = 30;
                                                    showStageList();
                                                }
                                            }
                                            break;
                                        case 11:
                                            // This one-frame relay lets the state that set
                                            // nextMenuState finish before the target state runs.
                                            menuState = nextMenuState;
                                            break;
                                        case 12:
                                            pageFlipMode = 1;
                                            menuState = 13;
                                            break;
                                        case 13:
                                            // The page flip waits until the host is no longer
                                            // busy.
                                            if (isBusy()) {
                                                break;
                                            }
                                            startPageFlip();
                                            menuState = 14;
                                            break;
                                        case 14:
                                            if (pageFlipFinished()) {
                                                menuState = 10;
                                                closeMenu();
                                            }
                                            break;
                                        default:
                                            switch (state) {
                                                case 20:
                                                    if (newGameFinished()) {
                                                        closeMenu();
                                                        menuState = 9;
                                                    }
                                                    break;
                                                case 21:
                                                    if (dialogFinished()) {
                                                        // dialogChoice 0 is the confirming answer. Any other
                                                        // value returns to the main list.
                                                        if (dialogChoice == 0) {
                                                            menuState = 22;
                                                            inputCooldown = 15;
                                                            openContinue(0);
                                                        } else {
                                                            menuState = 10;
                                                        }
                                                        closeMenu();
                                                    }
                                                    break;
                                                case 22:
                                                    {
                                                        InputState keys = GameRenderer.input;
                                                        int pressed;
                                                        // Any of these keys skips the continue screen. The
                                                        // screen also ends by itself once isBusy reports
                                                        // false.
                                                        if (!keys.wasPressed(12) && !keys.wasPressed(23) && !keys.wasPressed(1) && !keys.wasPressed(23)) {
                                                            pressed = 0;
                                                        } else {
                                                            pressed = 1;
                                                        }
                                                        if (pressed == 1) {
                                                            sound.playEffect(31, false);
                                                        }
                                                        if (pressed != 0) {
                                                            menuState = 10;
                                                        }
                                                        if (!isBusy()) {
                                                            menuState = 10;
                                                        }
                                                        break;
                                                    }
                                                default:
                                                    break;
                                            }
                                            break;
                                    }
                                } else if (dialogFinished()) {
                                    if (dialogChoice == 0) {
                                        menuState = 80;
                                        sound.playEffect(32, false);
                                    } else {
                                        menuState = 30;
                                        showStageList();
                                    }
                                }
                            } else {
                                menuState = 10;
                                closeMenu();
                                dialogChoice = 0;
                            }
                        } else {
                            // Item menu sub-states: 20 is browsing, 21 checks the item flags, 30
                            // waits for the use or remove dialog, 50 refreshes the list, 60 shows
                            // a message box, and 70 waits for a dialog before returning to 20.
                            int itemMenu = itemMenuState;
                            int backToMenu;
                            if (itemMenu == 20) {
                                // Key 9 leaves the item menu. itemTab 2 marks that it was closed,
                                // and backToMenu returns to state 10.
                                if (GameRenderer.input.wasPressed(9)) {
                                    sound.playEffect(30, false);
                                    itemTab = 2;
                                    backToMenu = 1;
                                } else {
                                    int tab = 0;
                                    // Keys 7 and 8 choose tab 0 (items of the current category) or
                                    // tab 1 (inventory). A tab with no items leaves itemCount at 0
                                    // and skips the preview and page size.
                                    while (true) {
                                        if (tab < 2) {
                                            if (!GameRenderer.input.wasPressed(tab + 7)) {
                                                tab++;
                                                continue;
                                            }
                                            sound.playEffect(30, false);
                                            itemTab = tab;
                                            int count;
                                            if (tab == 0) {
                                                count = collectItems(itemCategory);
                                            } else {
                                                count = countInventoryItems();
                                            }
                                            panelHeight = 72;
                                            itemCount = count;
                                            itemCursor = 0;
                                            itemPage = 0;
                                            if (count != 0) {
                                                setPreview(GameData.itemTable[itemIds[0]][1] - 1);
                                                int total = itemCount;
                                                if (total < 8) {
                                                    itemsPerPage = total;
                                                } else {
                                                    itemsPerPage = 8;
                                                }
                                                tab++;
                                                continue;
                                            }
                                        }
                                        int slot = 0;
                                        while (true) {
                                            int perPage = itemsPerPage;
                                            // Only the slots that exist on the current page are
                                            // polled. For example, 11 items with 8 per page on
                                            // page 1 poll slots 0 to 2.
                                            if (slot >= perPage || itemPage * perPage + slot > itemCount - 1) {
                                                break;
                                            }
                                            // The first tap on an item moves the cursor to it. A
                                            // second tap on the same item acts on it: flag bits 1
                                            // or 8 go to state 21, and otherwise the confirm
                                            // dialog opens in state 30.
                                            if (GameRenderer.input.wasTapped(slot + 29)) {
                                                sound.playEffect(30, false);
                                                previewTimer = 15;
                                                int index = itemPage * itemsPerPage + slot;
                                                setPreview(GameData.itemTable[itemIds[index]][1] - 1);
                                                if (itemCursor != index) {
                                                    itemCursor = index;
                                                    break;
                                                }
                                                if ((itemFlags[index] & 9) != 0) {
                                                    itemMenuState = 21;
                                                    break;
                                                }
                                                itemMenuState = 30;
                                                openConfirmDialog();
                                                dialogChoice = 0;
                                            }
                                            slot++;
                                        }
                                        // Paging keys are handled only when there are at least 8
                                        // items, which is more than one page.
                                        if (itemCount < 8) {
                                            break;
                                        }
                                        InputState keys = GameRenderer.input;
                                        if (keys.wasPressed(52)) {
                                            if (itemPage > 0) {
                                                sound.playEffect(30, false);
                                            }
                                            if (--itemPage < 0) {
                                                itemPage = 0;
                                            }
                                        }
                                        if (keys.wasPressed(53)) {
                                            // The last page index is (itemCount - 1) /
                                            // itemsPerPage. For example, 17 items at 8 per page
                                            // give page 2. The sound plays only when the page
                                            // actually changes.
                                            if (itemPage < (itemCount - 1) / itemsPerPage) {
                                                sound.playEffect(30, false);
                                            }
                                            int page = ++itemPage;
                                            int total = itemCount;
                                            int perPage = itemsPerPage;
                                            // The page is clamped to the last page after the
                                            // increment, so a press on the last page leaves it
                                            // unchanged.
                                            if (page >= (total - 1) / perPage) {
                                                itemPage = (total - 1) / perPage;
                                            }
                                        }
                                        break;
                                    }
                                    backToMenu = 0;
                                }
                            } else {
                                if (itemMenu != 21) {
                                    if (itemMenu != 30) {
                                        if (itemMenu != 50) {
                                            if (itemMenu != 60) {
                                                if (itemMenu == 70 && dialogFinished()) {
                                                    itemMenuState = 20;
                                                    refreshItemView();
                                                }
                                            } else {
                                                MessageBox box = messageBox;
                                                if ((0x1000000 & box.flags) != 0) {
                                                    box.close();
                                                    itemMenuState = 20;
                                                } else {
                                                    box.update();
                                                }
                                            }
                                        } else {
                                            itemMenuState = 20;
                                            refreshItemView();
                                            collectItems(itemCategory);
                                        }
                                    } else if (dialogFinished()) {
                                        itemMenuState = 20;
                                        refreshItemView();
                                        // dialogChoice 1 cancels. Any other answer uses or removes
                                        // the selected item.
                                        if (dialogChoice != 1) {
                                            int selected = itemCursor;
                                            sound.playEffect(59, false);
                                            if (itemTab == 1) {
                                                // Removing from the inventory moves the last entry
                                                // into the freed slot. Any index that pointed at
                                                // that moved entry (main, linked, paired or extra)
                                                // is then redirected to slotIndex.
                                                int slotIndex = itemSlots[selected];
                                                Inventory inv = inventory;
                                                byte count = inv.count;
                                                int last = count - 1;
                                                // With a non-positive count there is no last entry
                                                // to move, so the slot is zeroed and the count still
                                                // decreases.
                                                if (count <= 0) {
                                                    inv.count = (byte) (count - 1);
                                                    int[] entry = inv.entries[slotIndex];
                                                    entry[0] = 0;
                                                    entry[1] = 0;
                                                    entry[2] = 0;
                                                } else {
                                                    // 用最后一个条目覆盖被移除的条目
                                                    int[][] entries = inv.entries;
                                                    int[] entry = entries[slotIndex];
                                                    int[] lastEntry = entries[last];
                                                    entry[0] = lastEntry[0];
                                                    int kind = lastEntry[1];
                                                    entry[1] = kind;
                                                    entry[2] = lastEntry[2];
                                                    if ((0x100000 & kind) != 0) {
                                                        inv.mainSlot = slotIndex;
                                                    } else if ((0x1000000 & kind) != 0) {
                                                        for (int n = 0; n < 8; n++) {
                                                            Inventory current = inventory;
                                                            if (current.linkedIds[0] == current.entries[slotIndex][0]) {
                                                                current.linkedSlots[0] = slotIndex;
                                                            }
                                                        }
                                                    } else if ((0x200000 & kind) != 0) {
                                                        for (int n = 0; n < 8; n++) {
                                                            Inventory current = inventory;
                                                            if (current.pairedIds[0] == current.entries[slotIndex][0]) {
                                                                current.pairedSlots[0] = slotIndex;
                                                            }
                                                        }
                                                    } else if ((0x400000 & kind) != 0) {
                                                        inv.extraSlot = slotIndex;
                                                    }
                                                    inventory.count--;
                                                }
                                                releaseItem(itemKeys[selected]);
                                                int total = countInventoryItems();
                                                itemCount = total;
                                                if (total > 0) {
                                                    // The cursor is clamped to the new last item and the
                                                    // page is recomputed from it. For example, cursor 9
                                                    // at 8 per page gives page 1.
                                                    if (itemCursor > total - 1) {
                                                        itemCursor = total - 1;
                                                    }
                                                    int cursorIndex = itemCursor;
                                                    itemPage = cursorIndex / itemsPerPage;
                                                    previewTimer = 15;
                                                    setPreview(GameData.itemTable[itemIds[cursorIndex]][1] - 1);
                                                }
                                            } else if (consumeItem(itemIds[selected]) >= 0) {
                                                int total = collectItems(itemCategory);
                                                itemCount = total;
                                                if (total > 0) {
                                                    if (itemCursor > total - 1) {
                                                        itemCursor = total - 1;
                                                    }
                                                    int cursorIndex = itemCursor;
                                                    itemPage = cursorIndex / itemsPerPage;
                                                    previewTimer = 15;
                                                    setPreview(GameData.itemTable[itemIds[cursorIndex]][1] - 1);
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    int selected = itemCursor;
                                    // Flag bit 1 shows a message, bit 8 returns to browsing, and
                                    // neither bit (with bit 4 also clear) goes to the confirm
                                    // dialog. Bit 4 alone keeps state 21.
                                    int flags = itemFlags[selected];
                                    if ((flags & 9) == 0) {
                                        if ((flags & 4) == 0) {
                                            itemMenuState = 30;
                                        }
                                    } else if ((flags & 1) != 0) {
                                        String text = GameData.texts[1];
                                        MessageBox box = messageBox;
                                        // The box width is the text width plus 90, rounded up to
                                        // whole 18-pixel columns. For example, a text width of 200
                                        // gives 290, which becomes 17 columns and a width of 306.
                                        int textWidth = (int) GraphicsContext.textPaint.measureText(text) + 90;
                                        box.text = text;
                                        box.flags = 6;
                                        box.style = 1;
                                        box.depth = MessageBox.layers.count + 1;
                                        int columns = box.columns = textWidth / 18;
                                        if (textWidth % 18 != 0) {
                                            box.columns = columns + 1;
                                        }
                                        box.rows = 4;
                                        int boxColumns = box.columns;
                                        box.width = (short) (boxColumns * 18);
                                        box.height = (short) 72;
                                        box.visibleColumns = boxColumns;
                                        box.openedAt = 0L;
                                        box.elapsed = 0L;
                                        box.scrollX = 0;
                                        box.scrollY = 0;
                                        // Default colours and padding are filled in only when both
                                        // values of the pair are still 0, so values set earlier
                                        // are kept.
                                        if (box.fillColor == 0 && box.borderColor == 0) {
                                            box.fillColor = MessageBox.fillColors[0];
                                            box.borderColor = MessageBox.borderColors[0];
                                        }
                                        if (box.paddingX == 0 && box.paddingY == 0) {
                                            box.paddingX = 15;
                                            box.paddingY = 15;
                                        }
                                        box.cursor = 0;
                                        box.selection = 0;
                                        // State 60 updates the box each frame until flag 0x1000000
                                        // shows it finished.
                                        itemMenuState = 60;
                                    } else if ((flags & 8) != 0) {
                                        itemMenuState = 20;
                                    }
                                }
                                backToMenu = 0;
                            }
                            if (backToMenu == 1) {
                                menuState = 10;
                                closeMenu();
                                dialogChoice = 0;
                            }
                        }
                    } else {
                        InputState keys = GameRenderer.input;
                        // Key 16 leaves the stage list and puts the cursor back on the stage
                        // entry, which is row 4 of the main list.
                        if (keys.wasTapped(16)) {
                            closeMenu();
                            menuState = 9;
                            cursor = 4;
                            stageListOpen = false;
                            sound.playEffect(30, false);
                        } else {
                            // Moving up from the top visible row scrolls the list instead. The
                            // cursor never goes below 0.
                            if (keys.isRepeating(14)) {
                                int current = cursor;
                                if (current == 0) {
                                    int offset = scrollOffset;
                                    if (offset > 0) {
                                        scrollOffset = offset - 1;
                                    }
                                }
                                if ((cursor = current - 1) < 0) {
                                    cursor = 0;
                                }
                                int offset = scrollOffset;
                                if (offset > 0 && offset <= rowCount - visibleRows) {
                                    sound.playEffect(30, false);
                                }
                            }
                            // Moving down from the last visible row scrolls while rows remain. The
                            // cursor never goes past visibleRows - 1.
                            if (keys.isRepeating(15)) {
                                int current = cursor;
                                int visible = visibleRows;
                                int lastRow = visible - 1;
                                if (current == lastRow) {
                                    int offset = scrollOffset;
                                    if (offset < rowCount - visible) {
                                        scrollOffset = offset + 1;
                                    }
                                }
                                if ((cursor = current + 1) >= visible) {
                                    cursor = lastRow;
                                }
                                int rows = rowCount;
                                if (rows >= 5 && scrollOffset < rows - visible) {
                                    sound.playEffect(30, false);
                                }
                            }
                            // Only rows whose unlock column (5) is 1 can be confirmed.
                            if (confirmPressed() && stageList[cursor + scrollOffset][5] == 1) {
                                openConfirmDialog();
                                menuState = 70;
                            }
                        }
                    }
                } else {
                    menuState = 40;
                }
            } else if (transition.isFinished()) {
                if (continueAvailable) {
                    menuState = 22;
                    inputCooldown = 15;
                } else {
                    menuState = 10;
                }
            }
        } else {
            // State 0 starts the opening transition and music, parks the four slide panels 120
            // pixels off screen, and preloads the first stage.
            transition.start(14);
            sound.playMusic(2, true, false);
            menuState = 1;
            scrollOffset = 0;
            rowCount = 6;
            cursor = 0;
            visibleRows = 6;
            rowHeight = 55;
            for (int n = 0; n < 4; n++) {
                slideOffsets[n] = -120;
                int[] speeds = slideSpeeds;
                slideTimers[n] = 0;
                speeds[n] = 0;
            }
            preloadStage(GameData.stageTable[0][4]);
        }
    }

    /**
     * 从后往前绘制所有特效对象。
     */
    public final void drawEffects(int originX, int originY) {
        // Effects are drawn from the last one to the first. The loop bound is read once, so
        // effects appended during this pass are not drawn until the next frame.
        Effect[] list = GameRenderer.effects;
        Camera cam = GameRenderer.camera;
        // dx and dy turn world coordinates into screen coordinates by subtracting the camera
        // position.
        int dx = originX - cam.x;
        int dy = originY - cam.y;
        for (int n = GameRenderer.effectCount - 1; n >= 0; n--) {
            Effect effect = list[n];
            if (effect != null) {
                int flags = effect.flags;
                int labelX = 0;
                // Flag 1 makes an effect follow its owner. Together with 0x10000, a number is
                // drawn above the owner's sprite. Without an owner the number is drawn at 0,0.
                if ((flags & 1) != 0) {
                    // 跟随所属角色
                    if ((flags & 0x10000) != 0) {
                        Actor owner = effect.owner;
                        int labelY;
                        if (owner != null) {
                            labelX = owner.x + dx + effect.labelX;
                            int top = owner.y - owner.sprite.height + dy;
                            labelY = effect.labelY + top;
                        } else {
                            labelY = 0;
                        }
                        drawNumber(labelX, labelY, effect.value, 5, 8);
                        continue;
                    }
                    Actor owner = effect.owner;
                    if (owner != null) {
                        effect.x = owner.x + effect.offsetX;
                        effect.y = owner.y + effect.offsetY;
                    }
                }
                int x;
                int y;
                // Flag 0x1000 means the position is already in screen coordinates and ignores the
                // camera.
                if ((flags & 0x1000) != 0) {
                    x = effect.x;
                    y = effect.y;
                } else {
                    x = effect.x + dx;
                    y = effect.y + dy;
                }
                if ((flags & 0x10000) != 0) {
                    drawNumber(x, y, effect.value, 5, 8);
                } else {
                    Sprite sprite = effect.sprite;
                    // Each effect's animation counters are loaded into a shared scratch actor to
                    // be advanced. They are written back only when sprite flag 2 is set, so
                    // otherwise the effect's own counters stay as they were.
                    Actor state = AnimationPlayer.scratch;
                    state.frame = (short) effect.frame;
                    state.frameTimer = (short) effect.frameTimer;
                    state.sequence = (short) effect.sequence;
                    state.sequenceTimer = (short) effect.sequenceTimer;
                    AnimationPlayer.advance(sprite, state);
                    if ((sprite.flags & 2) != 0) {
                        effect.frame = (byte) state.frame;
                        effect.frameTimer = (byte) state.frameTimer;
                        effect.sequence = (byte) state.sequence;
                        effect.sequenceTimer = (byte) state.sequenceTimer;
                    }
                    Sprite attached = effect.sprite;
                    if ((attached.flags & 0x1800) != 0) {
                        drawAttached(attached, effect.x, effect.y);
                    }
                    Sprite current = effect.sprite;
                    int spriteFlags = current.flags;
                    // Bit 0x10 is cleared before spawning, so the follow-up effect 147 is created
                    // only once. The new effect is taken to be the last one in the array.
                    if ((spriteFlags & 0x10) != 0) {
                        current.flags = spriteFlags & ~0x10;
                        spawnEffect(null, 147, 0, 0, effect.x, effect.y);
                        Effect spawned = GameRenderer.effects[GameRenderer.effectCount - 1];
                        spawned.offsetX = 8;
                        spawned.offsetY = 2;
                    }
                    if ((effect.flags & 0x200) != 0 && GraphicsContext.shadowsEnabled) {
                        // The shadow shrinks with height above ground, and the lift is capped at
                        // 40. For example, a lift of 20 gives scale 0.8, and 40 or more gives 0.6.
                        float lift = Math.abs(effect.groundY - effect.y);
                        if (lift > 40.0F) {
                            lift = 40.0F;
                        }
                        float scale = (100.0F - lift) / 100.0F;
                        drawShadow(effect.sprite, effect.x + dx, effect.groundY + dy - 30, scale, 0);
                    }
                    int currentFlags = effect.flags;
                    if ((currentFlags & 0x4000) != 0) {
                        Sprite body = effect.sprite;
                        if ((body.flags & 1) != 0) {
                            // Sprite flag 1 on a 0x4000 effect sets the timer to -1.
                            effect.timer = -1;
                        }
                        drawSprite(body, x, y, 0);
                    } else if ((currentFlags & 8) != 0) {
                        Sprite body = effect.sprite;
                        int action = body.action;
                        // The action is switched to its variant 2 or 3 (keeping the low bit) for
                        // the trail, then restored and advanced for the head frame.
                        body.action = (action & 1) + 2;
                        AnimationPlayer.advance(body, null);
                        int step = 0;
                        // The trail draws duration - timer + 1 copies, each shifted by offsetX /
                        // 8. For example, offsetX 16 steps 2 pixels.
                        while (step <= effect.duration - effect.timer) {
                            drawSprite(effect.sprite, x, y, 0);
                            step++;
                            x += effect.offsetX >> 3;
                        }
                        Sprite restored = effect.sprite;
                        restored.action = action;
                        AnimationPlayer.advance(restored, null);
                        drawSprite(effect.sprite, x, y, 0);
                    } else if ((currentFlags & 0x2000) != 0) {
                        AnimationPlayer.advance(effect.sprite, null);
                        int step = 0;
                        while (step <= effect.duration - effect.timer) {
                            drawSprite(effect.sprite, x, y, 0);
                            step++;
                            x += effect.offsetX >> 3;
                        }
                    } else {
                        if ((currentFlags & 0x100) != 0) {
                            // Flag 0x100 is not drawn here. Instead it adds a copy without that
                            // bit, which then draws from the next frame and lives for the full
                            // duration.
                            Effect copy = new Effect();
                            copy.owner = effect.owner;
                            Sprite copySprite = new Sprite();
                            copy.sprite = copySprite;
                            Sprite source = effect.sprite;
                            copySprite.sheet = source.sheet;
                            copySprite.action = source.action;
                            copy.x = effect.x;
                            copy.y = effect.y;
                            copy.layer = effect.layer;
                            copy.timer = effect.duration;
                            copy.flags = currentFlags & ~0x100;
                            addEffect(copy);
                        } else {
                            drawSprite(effect.sprite, x, y, 0);
                        }
                        if ((effect.flags & 4) != 0 && effect.timer <= 0) {
                            // Flag 4 shows a countdown above an effect whose timer has run out.
                            // For example, duration 12 shows 3.
                            drawIndicator(x, y - effect.sprite.height, effect.duration / 6 + 1, 3, 0);
                        }
                    }
                }
            }
        }
    }

    /**
     * 检查网络连接并切换在线/离线模式。
     */
    public final void checkNetwork() {
        GameHost host = this.host;
        onlineMode = host.onlineMode;
        NetworkInfo activeNetworkInfo = ((ConnectivityManager) host.context.getSystemService("connectivity"))
                .getActiveNetworkInfo();
        // The game counts as online only when an active network exists and is both connected and
        // available. In every other case it switches to offline mode 0.
        if (!(activeNetworkInfo != null && activeNetworkInfo.isConnected() && activeNetworkInfo.isAvailable())) {
            graphics.setOnlineMode(0);
            this.host.goOffline();
            online = 0;
            return;
        }
        online = 1;
        // connectedAt is updated only when a connection is found, so while offline it keeps the
        // last connection time.
        connectedAt = System.currentTimeMillis();
        graphics.setOnlineMode(onlineMode);
        this.host.goOnline();
    }
}
