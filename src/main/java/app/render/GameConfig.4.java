package app.render;

import android.opengl.GLSurfaceView;
import app.engine.AssetCache;
import app.engine.ImageTexture;
import app.engine.LanguageSelector;
import app.engine.SoundManager;
import app.engine.SpriteRenderer;
import app.engine.TextRenderer;

/**
 * Renderer whose per-frame draw method works on shared static game state; the screen drawn is
 * picked by flagA, stateTimer and menuState, and the splash sequence runs only while flagA is
 * false.
 */
public final class GameConfig implements GLSurfaceView.Renderer {

    // ── Глобальное состояние игры ──
    public static boolean paused2;              // пока true, кадр не отрисовывается
    public static int frameCounter2;
    public static LanguageSelector displayState = new LanguageSelector();
    public static SoundManager soundPlayer2 = new SoundManager();   // воспроизведение звуков и музыки
    public static AssetCache keyState2 = new AssetCache();          // нажатые клавиши
    public static SpriteRenderer canvas = new SpriteRenderer();     // отрисовка 2D-спрайтов
    public static ResourceManager resources;
    public static Camera camera;                // позиция камеры
    public static EffectPlayer effectPlayer;    // управление эффектами
    public static int stateTimer;               // текущее состояние игры
    public static boolean flagA;
    public static Gfx soundPlayer;              // строки и состояние диалогов
    public static PlayerState player;
    public static Effect[] effects;
    public static int effectCount;
    public int alignMode;
    public int[][] listEntries;
    public AdManager scene;
    public TextRenderer font;
    public TextRenderer smallFont;
    public String statusText;
    public int[] itemIds;
    public int[] itemCounts;
    public int[] itemFlags;
    public boolean dialogOpen = false;
    public boolean soundOn = true;
    public boolean dirty = false;
    public boolean dirty2 = false;
    public boolean locked = false;
    public int speed = 1;
    public boolean keyLock = false;
    public final int tileSize;
    public String label;
    public byte mode;
    public int cursorX;
    public int cursorY;
    public boolean inputLocked;
    public int viewWidth;
    public int viewHeight;
    public float[] vertexData;
    public final int[] offsetsX;
    public final int[] offsetsY;
    public int touchX;
    public int touchY;
    public int touchStartX;
    public int touchStartY;
    public boolean active3;
    public int pendingState;
    public final int[] barValues;
    public int splashStep;
    public CameraTarget splashState;
    public UnitData[] units;
    public byte[] saveData;
    public int comboCount;
    public int offsetX;
    public int selectedUnit;
    public int unitCount;
    public int questIndex;
    public boolean confirmed;
    public String playerName;
    public final int[] slotFlags;
    public boolean hudDirty;
    public final int[] bonusTable;
    public final int[] rankTable;
    public int rankIndex;
    public int chestCount;
    public int[] coins;
    public int pageIndex;
    public int listX;
    public int listY;
    public int[] hitY;
    public float fadeAlpha;
    public int animFrame;
    public int animStep;
    public int animStep2;
    public boolean menuOpen;
    public int rowSpacing;
    public int menuState;
    public int listScroll;
    public int listCount;
    public int selectedRow;
    public int visibleRows;
    public boolean listDirty;
    public int[] cloudX;
    public int[] cloudY;
    public int[] cloudSpeed;
    public int inventoryStep;
    public int selectedItem;
    public int currentPage;
    public int itemTotal;
    public int itemsPerPage;
    public int inventoryTab;
    public int selectedOption;
    public int bossState;

    public final void drawScene2() {

        if (paused2) {
            return;
        }
        if (flagA) {
            // The menu overlay, when active and confirmed, replaces the whole state-based draw in
            // this first pass. The second pass below checks the opposite, unconfirmed condition.
            if (active3 && confirmed) {
                drawMenu();
            } else {
                switch (stateTimer) {
                    case 100:
                        if (menuState == 20) {
                            drawInventory();
                        } else if (menuState == 35) {
                            // The inventory panel is drawn only once a unit is active and its
                            // opening step has reached 10.
                            if (player.activeUnit != null && this.inventoryStep >= 10) {
                                drawBackground();
                                int panelX = (SpriteRenderer.screenWidth - 252) / 2;
                                int panelY = (SpriteRenderer.screenHeight - 200) / 2;
                                // Four-frame animation phase for the tab highlight sprite, which
                                // is offset from the tab's base sprite.
                                int iB = frameCounter2 % 4;
                                int[] idb = new int[]{90, 95, 85};

                                int i;
                                for (i = 0; i < 3; ++i) {
                                    if (this.inventoryTab == i) {
                                        resources.drawSpriteFlipped(2, idb[i] + 1 + iB, 11, i * 80 + 63, 0);
                                    } else {
                                        resources.drawSpriteFlipped(2, idb[i], 11, i * 80 + 63, 0);
                                    }
                                }

                                this.drawInfoPanel(68, false);
                                if (this.inventoryTab != 2) {
                                    // Рамка полосы
                                    ImageTexture barFrame = resources.loadImage(376, true);
                                    canvas.drawImage(barFrame, 153, 11);
                                    this.drawBar2(162, 36, 23);

                                    resources.drawSpriteFlipped(2, new int[]{105, 106}[this.inventoryTab], 269, 13, 0);

                                    if (this.itemTotal > 0) {
                                        // Number of pages at 8 items per page, rounded up: 17
                                        // items gives 2 + 1 = 3 pages.
                                        int printY = this.itemTotal / 8 + (this.itemTotal % 8 > 0 ? 1 : 0);
                                        this.drawNumberAligned(413, 21, this.currentPage + 1, 1, 2);
                                        this.drawNumber(415, 19, 13, 9, 4);
                                        this.drawNumberAligned(440, 21, printY, 1, 2);
                                    }

                                    if (this.inventoryTab == 0) {
                                        this.drawTextBanner(110, 10, GameData.texts[3]);
                                    } else {
                                        this.drawTextBanner(110, 10, GameData.texts[4]);
                                    }

                                    int h = this.itemTotal > this.itemsPerPage ? this.itemsPerPage : this.itemTotal;

                                    int y;
                                    for (y = 0; y < h; ++y) {
                                        // Index into the full item list for this slot on the
                                        // current page. The loop stops early on a short last page.
                                        int objectId = this.currentPage * this.itemsPerPage + y;
                                        if (objectId > this.itemTotal - 1) {
                                            break;
                                        }

                                        int itemId = this.itemIds[objectId];
                                        if (itemId > 0) {
                                            // Grid of 4 columns at 72 px spacing and rows at 75
                                            // px: slot 5 sits at (239, 131).
                                            int x_0 = y % 4 * 72 + 167;
                                            int y_0 = y / 4 * 75 + 56;
                                            // The selected item is enlarged by 1.2x around its
                                            // cell centre, 36 px in from the cell corner. The
                                            // scale stays set until drawFlags is cleared after the
                                            // count and cursor.
                                            if (this.selectedItem == objectId) {
                                                canvas.setScaleAndPivot(1.2f, 1.2f, x_0 + 36, y_0 + 36);
                                            }
                                            ImageTexture image2 = resources.loadImage(359, true);
                                            canvas.drawImage(image2, x_0, y_0);
                                            x_0 += 23;
                                            y_0 += 11;
                                            // Items with flag bit 1 or bit 8 set are drawn tinted
                                            // grey.
                                            if ((this.itemFlags[objectId] & 9) != 0) {
                                                canvas.setColor(255, 150, 150, 150);
                                                resources.drawSpriteFlipped(GameData.itemSprites[itemId][3] + 5, GameData.itemSprites[itemId][4], x_0, y_0, 0);
                                            } else {
                                                resources.drawSpriteFlipped(GameData.itemSprites[itemId][3] + 5, GameData.itemSprites[itemId][4], x_0, y_0, 0);
                                            }
                                            x_0 += 24;
                                            y_0 += 26;

                                            this.drawNumberAligned(x_0, y_0, this.itemCounts[objectId], 1, 2);
                                            this.drawCursor(x_0 + 2, y_0 - 2);
                                            // Clears the scale or tint set for this cell so it
                                            // does not leak into the next cell.
                                            canvas.drawFlags = 0;
                                        }
                                    }

                                    // Панель с названием предмета
                                    ImageTexture namePanel = resources.loadImage(377, true);
                                    canvas.drawImage(namePanel, 153, 214);

                                    if (this.itemTotal > 0) {
                                        // selectedItem is used here as an index into the full item
                                        // list, so it must stay below itemTotal.
                                        int selX = this.itemIds[this.selectedItem];
                                        resources.drawSpriteFlipped(GameData.itemSprites[selX][8], GameData.itemSprites[selX][9], 170, 193, 0);
                                        if (LanguageSelector.languageId == 0) {
                                            drawHud(153, 218, 266);
                                        } else {
                                            drawHud(153, 226, 266);
                                        }
                                    }

                                    if (this.itemTotal >= 8) {
                                        // Toggles between 0 and 1 every 2 frames, making the page
                                        // arrows bob. The left arrow uses the opposite phase.
                                        int var15 = (frameCounter2 & 2) >> 1;

                                        // Стрелка на следующую страницу
                                        ImageTexture imgR = resources.loadImage(362, true);
                                        // The next-page arrow shows only when a later page exists.
                                        // The last page index is (itemTotal - 1) / itemsPerPage.
                                        if (this.currentPage < (this.itemTotal - 1) / this.itemsPerPage) {
                                            if (keyState2.isActive(53)) {
                                                canvas.rotateImage(imgR, 439, var15 + 215, 1.2f, 1.2f);
                                            } else {
                                                canvas.drawImage(imgR, 439, var15 + 215);
                                            }
                                        }

                                        // Стрелка на предыдущую страницу
                                        ImageTexture imgL = resources.loadImage(360, true);
                                        if (this.currentPage > 0) {
                                            if (keyState2.isActive(52)) {
                                                canvas.rotateImage(imgL, 439, (var15 + 1 & 1) + 24, 1.2f, 1.2f);
                                            } else {
                                                canvas.drawImage(imgL, 439, (var15 + 1 & 1) + 24);
                                            }
                                        }
                                    }

                                    if (this.inventoryStep >= 30 && this.inventoryStep < 50) {
                                        if (this.inventoryStep == 30) {
                                            // These centred dialog coordinates are computed but
                                            // not used by the call below.
                                            int dialogX = (SpriteRenderer.screenWidth - this.tileSize * 8) / 2;
                                            int dialogY = (SpriteRenderer.screenHeight - this.tileSize * 6) / 2;
                                        }

                                        this.drawChoiceDialog(153);
                                    }

                                    if (this.inventoryStep == 60) {
                                        soundPlayer.renderText();
                                    }

                                    if (this.inventoryStep == 70) {
                                        this.drawMessageBox(GameData.messages[5]);
                                    }
                                }
                            }
                        } else {
                            ImageTexture panel = resources.loadImage(101, true);
                            canvas.drawImageClip(panel, 0, 0, 480, 320, 0, 0);
                            // Облака: уходят влево и появляются снова справа
                            int var46;
                            for (var46 = 0; var46 < 4; ++var46) {
                                // A cloud that has moved fully past the left edge (x + 120 <= 0)
                                // is placed again 0..59 px beyond the right edge, with a new
                                // height (15..314) and a new speed (1..6 px per frame).
                                if (this.cloudX[var46] + 120 <= 0) {
                                    this.cloudX[var46] = this.randomBelow(60) + SpriteRenderer.screenWidth;
                                    this.cloudY[var46] = this.randomBelow(300) + 15;
                                    this.cloudSpeed[var46] = this.randomBelow(6) + 1;
                                } else {
                                    this.cloudX[var46] = this.cloudX[var46] - this.cloudSpeed[var46];
                                }
                            }

                            for (var46 = 0; var46 < 4; ++var46) {
                                // Alternates between two cloud images: even indexes use 97 and odd
                                // ones 98.
                                ImageTexture var56 = resources.loadImage((var46 & 1) + 97, true);
                                canvas.drawImage(var56, this.cloudX[var46], this.cloudY[var46]);
                            }

                            ImageTexture logo = resources.loadImage(106, true);
                            canvas.drawImage(logo, 73, SpriteRenderer.screenHeight - 62);
                            resources.drawSpriteFlipped(61, 2, 84, SpriteRenderer.screenHeight, 0);
                            var46 = SpriteRenderer.screenHeight - 52;

                            if (LanguageSelector.languageId == 0) {
                                Draw.applyOffsets(var46, 48, resources, 2, 6, 2, 0);
                            } else {
                                Draw.applyOffsets(var46, 48, resources, 2, 6, 4, 0);
                            }

                            if (LanguageSelector.languageId != 0 && LanguageSelector.languageId != 4) {
                                resources.drawSpriteFlipped(2, 12, 157, var46 + 14, 0);
                                this.drawNumberAligned(151, var46 + 17, player.highScore, 8, 2);
                            } else {
                                resources.drawSpriteFlipped(2, 12, 125, var46 + 16, 0);
                                this.drawNumberAligned(185, var46 + 16, player.highScore, 8, 2);
                            }

                            if (this.menuState >= 10 && this.menuState <= 23) {
                                int[][] var51 = new int[][]{{1, 0}, {1, 1}, {1, 2}, {1, 56}, {1, 4}};
                                int var84 = SpriteRenderer.screenWidth - 137;
                                ImageTexture frame_mid_penel = resources.loadImage(102, true);

                                for (int pos = 0; pos < 5; ++pos) {
                                    // Unselected rows are pushed 18 px to the right, and their
                                    // sprite is offset by +5, or by +1 for sprite 56, to use its
                                    // unselected form.
                                    int shift = pos != this.selectedRow ? 18 : 0;
                                    int y = this.rowSpacing * pos + 29;
                                    int frame = var51[pos][0];
                                    int sprite = var51[pos][1];
                                    if (sprite == 56) {
                                        sprite += pos != this.selectedRow ? 1 : 0;
                                    } else {
                                        sprite += pos != this.selectedRow ? 5 : 0;
                                    }
                                    // Центрируем пункт меню внутри рамки
                                    int dx = (frame_mid_penel.getWidth() - resources.getSpriteWidth(frame, sprite)) / 2;
                                    int[] size = new int[2];
                                    resources.getSpriteSize(size, frame, sprite);
                                    int dy = (frame_mid_penel.getHeight() - size[1]) / 2;
                                    resources.drawSpriteFlipped(frame, sprite, shift + var84 + dx, y + dy, 0);
                                }

                                var46 = SpriteRenderer.screenHeight - 64;
                                this.drawIcon(194, var46 + 25);
                                this.drawCursor(292, var46 + 28);
                                this.drawNumberAligned(289, var46 + 28, player.money, 9, 2);

                                if (this.menuState == 14) {
                                    this.drawHelp();
                                } else if (this.menuState == 21) {
                                    this.drawChoiceDialog(148);
                                } else if (this.menuState == 22 || this.menuState == 23) {
                                    String var59 = GameData.texts[0];
                                    // The box size is in 18 px tiles: text width / 18 + 4 columns
                                    // and font height / 18 + 3 rows, so the box is wider than the
                                    // text.
                                    int var65 = this.font.measureString(var59) / 18 + 4;
                                    int var69 = this.font.fontSize / 18 + 3;
                                    int var71 = (SpriteRenderer.screenWidth - var65 * 18) / 2;
                                    var46 = (SpriteRenderer.screenHeight - var69 * 18) / 2;
                                    Gfx.drawBoxTiles(var71, var46, var65, var69, 0, 16);
                                    var46 = (SpriteRenderer.screenWidth - this.font.measureString(var59)) / 2;
                                    int var72 = (SpriteRenderer.screenHeight - 20) / 2;
                                    this.font.drawTextWithShadow(var59, var46, var72,
                                            SpriteRenderer.packRgb(253, 250, 5), SpriteRenderer.packRgb(0, 0, 0));
                                }
                            } else if (this.menuState >= 30) {
                                ImageTexture mFb_2 = resources.loadImage(61, true);
                                float var57;
                                if (keyState2.isActive(16)) {
                                    var57 = 1.2F;
                                } else {
                                    var57 = 1.0F;
                                }
                                canvas.rotateImage(mFb_2, 40 - mFb_2.getWidth() / 2, 40 - mFb_2.getHeight() / 2, var57, var57);
                                int var60 = SpriteRenderer.screenWidth - 130;
                                int var66 = this.listCount;
                                // Number of rows drawn: the list count capped at visibleRows.
                                var46 = this.visibleRows;
                                if (var66 > var46) {
                                    var66 = var46;
                                }

                                int var70;
                                for (var70 = 0; var70 < this.listCount; ++var70) {
                                    ImageTexture marker;
                                    if (this.listEntries[var70][5] == 0) {
                                        marker = resources.loadImage(92, true);
                                    } else {
                                        marker = resources.loadImage(91, true);
                                    }
                                    // Marker position is the entry's stored coordinates scaled by
                                    // 1.5. The y uses 150/100 directly, and the marker is anchored
                                    // at its bottom-right corner.
                                    canvas.drawImage(marker,
                                            Draw.scaleValue(this.listEntries[var70][2], 150, 100, 100) - marker.getWidth(),
                                            this.listEntries[var70][3] * 150 / 100 - marker.getHeight());
                                }

                                // Index of the highlighted entry in the whole list: the visible
                                // row plus the scroll offset.
                                var70 = this.selectedRow + this.listScroll;
                                ImageTexture frame_bad = resources.loadImage(90, true);
                                canvas.drawImage(frame_bad,
                                        Draw.scaleValue(this.listEntries[var70][2], 150, 100, 100) - frame_bad.getWidth(),
                                        this.listEntries[var70][3] * 150 / 100 - frame_bad.getHeight() - 14 + ((frameCounter2 & 4) >> 2));

                                for (var46 = 0; var46 < var66; ++var46) {
                                    int var68 = var46 != this.selectedRow ? 15 : 0;
                                    int var83 = this.rowSpacing * var46 + 43;
                                    int[] entry = this.listEntries[this.listScroll + var46];
                                    int var81 = entry[1];
                                    int sheet = GameData.listSprites[var81][0];
                                    int sprite = GameData.listSprites[var81][1];
                                    // Entries whose field 5 is 0 use the sprite +18. Other
                                    // unselected rows use +9.
                                    if (entry[5] == 0) {
                                        sprite += 18;
                                    } else if (var46 != this.selectedRow) {
                                        sprite += 9;
                                    }

                                    int var75 = (147 - resources.getSpriteWidth(sheet, sprite)) / 2;
                                    int[] size = new int[2];
                                    resources.getSpriteSize(size, sheet, sprite);
                                    int var76 = (42 - size[1]) / 2;
                                    int spriteX = Draw.sumOffsets(var68, var60, var75, -18);
                                    resources.drawSpriteFlipped(sheet, sprite, spriteX, var83 + var76 - 2, 0);
                                }

                                var60 = SpriteRenderer.screenWidth - 68;
                                var46 = (frameCounter2 & 4) >> 2;
                                ImageTexture var61 = resources.loadImage(362, true);
                                // The down arrow appears only when there are at least 5 entries
                                // and more rows lie below the visible window.
                                if (this.listCount >= 5 && this.listScroll < this.listCount - this.visibleRows) {
                                    if (keyState2.isActive(15)) {
                                        canvas.setScale(1.2F, 1.2F);
                                        canvas.drawImage(var61, var60, var46 + 290);
                                        // Clears the 1.2x scale set just above for the pressed
                                        // arrow.
                                        canvas.drawFlags = 0;
                                    } else {
                                        canvas.drawImage(var61, var60, var46 + 290);
                                    }
                                }

                                ImageTexture var90 = resources.loadImage(360, true);
                                if (this.listScroll > 0 && this.listScroll <= this.listCount - this.visibleRows) {
                                    if (keyState2.isActive(14)) {
                                        canvas.setScale(1.2F, 1.2F);
                                        canvas.drawImage(var90, var60, (var46 + 1 & 1) + 10);
                                        canvas.drawFlags = 0;
                                    } else {
                                        canvas.drawImage(var90, var60, (var46 + 1 & 1) + 10);
                                    }
                                }

                                var46 = SpriteRenderer.screenHeight - 64;
                                this.drawIcon(194, var46 + 25);
                                this.drawCursor(292, var46 + 28);
                                this.drawNumberAligned(289, var46 + 28, player.money, 9, 2);
                                // Confirmation popup over the list. It shows field 6 of the
                                // selected entry, and the dimmed button is the option that is not
                                // selected.
                                if (this.menuState == 70) {
                                    ImageTexture var86 = resources.loadImage(369, true);
                                    var60 = (SpriteRenderer.screenWidth - var86.getWidth()) / 2;
                                    var66 = (SpriteRenderer.screenHeight - var86.getHeight()) / 2;
                                    canvas.drawImage(var86, var60, var66);
                                    var46 = var60 + 100;
                                    var70 = var66 + 77;
                                    // The icon and number layout is swapped for every language
                                    // except ids 0 and 4. The same split is used on the title
                                    // screen.
                                    if (LanguageSelector.languageId != 0 && LanguageSelector.languageId != 4) {
                                        resources.drawSpriteFlipped(2, 12, var46 + 16, var70 + 1, 0);
                                        this.drawNumberAligned(var46, var70 + 3, this.listEntries[this.selectedRow + this.listScroll][6], 8, 2);
                                    } else {
                                        resources.drawSpriteFlipped(2, 12, var46 - 26, var70 + 2, 0);
                                        this.drawNumberAligned(var46 + 24, var70 + 2, this.listEntries[this.selectedRow + this.listScroll][6], 8, 2);
                                    }

                                    var46 = (SpriteRenderer.screenWidth - var86.getWidth()) / 2 + 13;
                                    var60 = (SpriteRenderer.screenHeight - var86.getHeight()) / 2 + 114;
                                    ImageTexture var87 = resources.loadImage(364, true);
                                    if (this.selectedOption == 0) {
                                        canvas.drawImage(var87, var46, var60);
                                    } else {
                                        canvas.setColor(255, 150, 150, 150);
                                        canvas.drawImage(var87, var46, var60);
                                        canvas.drawFlags = 0;
                                    }
                                    var87 = resources.loadImage(366, true);
                                    if (this.selectedOption == 1) {
                                        canvas.drawImage(var87, var46 + 149, var60 + 2);
                                    } else {
                                        canvas.setColor(255, 150, 150, 150);
                                        canvas.drawImage(var87, var46 + 149, var60 + 2);
                                        canvas.drawFlags = 0;
                                    }
                                }
                            }
                        }
                        break;

                    case 120:
                        break;
                    case 140:
                        drawScreen2();
                        break;
                    case 300:
                        drawPanel();
                        break;
                    case 500:
                        drawInventory();
                        break;
                    case 2000:
                        this.drawMainMenu();
                        break;
                    case 3000:
                    case 7777:
                    case 8888:
                        break;
                    case 9999:
                        this.drawMessage();
                        break;
                    default:
                        if (stateTimer == 60) {
                            this.drawWorld();
                            // In state 60, dialog text is drawn only at combo count 10 and when
                            // the low 4 bits of alignMode are below 4.
                            if (comboCount == 10 && (alignMode & 15) < 4) {
                                soundPlayer.renderText();
                            }
                        } else if (stateTimer >= 18) {
                            this.drawWorld();
                            soundPlayer.renderText();
                        }
                        break;
                }
            }

            // Second pass, drawn over the first: the unconfirmed menu or per-state overlays such
            // as results and the marker.
            if (active3 && !confirmed) {
                drawMenu();
            } else {
                switch (stateTimer) {
                    case 18:
                        drawResult();
                        break;
                    case 200:
                        this.drawScreen();
                        break;
                    case 250:
                        AssetCache keyCache = ResourceManager.keyCache;
                        // The marker image index is offset by the player's avatar index.
                        ImageTexture markerImg = resources.loadImage(player.avatarIndex + 2048 + 35, true);
                        UnitData unit = player.activeUnit;
                        int screenX = unit.posX - camera.scrollX;
                        int screenY = unit.posY - camera.scrollY - 110;
                        // Draws at 2x around a point 110 px above the active unit, in screen space
                        // after subtracting the camera scroll.
                        canvas.setScaleAndPivot(2.0F, 2.0F, screenX, screenY);
                        canvas.drawImage(markerImg, screenX - markerImg.getWidth() / 2, screenY - markerImg.getHeight() / 2);
                        canvas.drawFlags = 0;
                        break;
                    case 1000:
                        if (offsetX < 80) {
                            ImageTexture imgLoss;
                            // Frame 10 shows image 154; every other frame below 80 shows 155.
                            // Nothing is drawn from 80 on, and nothing if the image fails to load.
                            if (offsetX == 10) {
                                imgLoss = resources.loadImage(154, true);
                            } else {
                                imgLoss = resources.loadImage(155, true);
                            }
                            if (imgLoss != null) {
                                int x = SpriteRenderer.screenWidth - imgLoss.getWidth();
                                x >>= 1;
                                // The image is centred horizontally and then moved 10 px to the
                                // right.
                                int width = 10 + x;
                                int height = SpriteRenderer.screenHeight - imgLoss.getHeight();
                                int y = height >> 1;
                                canvas.drawImage(imgLoss, width, y);
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        } else {
            // Заставка: запуск музыки и рекламы, затем плавное появление логотипа
            switch (splashStep) {
                case 0:
                    // Splash setup runs once: it creates the state object and resets the shared
                    // timer, phase and flags before any fading starts.
                    splashState = new CameraTarget();
                    CameraTarget.timer = 0;
                    CameraTarget.phase = 0;
                    CameraTarget.flags = 0;
                    CameraTarget.brightness = 255;
                    splashStep = 1;
                    break;

                case 1:
                    soundPlayer2.startMusic(12, false, false);

                    // The consent flag is set before the thread starts, so a later frame cannot
                    // start a second loader.
                    if (scene.ready && scene.autoShow && !AdManager.consentShown) {
                        AdManager.consentShown = true;
                        new AdLoaderThread2(scene).start();
                    }

                    splashStep = 2;
                    break;

                case 2:
                    // Waits until the fade has come back to full brightness (flag bit 1) before
                    // requesting ads and moving past step 2.
                    if ((CameraTarget.flags & 1) != 0) {
                        // The active flag stops a second loader thread from being started on a
                        // later pass.
                        if (scene.ready && !AdManager.active) {
                            AdManager.active = true;
                            new AdLoaderThread(scene).start();
                        }
                        scene.loadInterstitial();
                        splashStep++;
                    }
                    break;
            }

            if (splashState != null) {
                int startPhase = CameraTarget.phase;
                // White (0xFFFFFF) fills the padded area behind the logos.
                canvas.fillRect(0, 0, SpriteRenderer.padX, SpriteRenderer.padY, 16777215);
                // Splash fade: phase 10 lowers brightness by 30 per frame from 255 (about 9 frames
                // to reach 0), phase 20 holds for 30 frames, phase 30 raises it back to 255, then
                // phase 35 holds for 30 more. Bit 1 of flags is set at full brightness, and that
                // is what lets splash step 2 continue.
                switch (CameraTarget.phase) {
                    case 0:
                        CameraTarget.phase = 10;
                        CameraTarget.brightness = 255;
                        break;
                    case 10:
                        CameraTarget.brightness -= 30;
                        if (CameraTarget.brightness <= 0) {
                            CameraTarget.brightness = 0;
                            CameraTarget.phase = 20;
                            CameraTarget.timer = 30;
                        }
                        break;
                    case 20:
                        --CameraTarget.timer;
                        if (CameraTarget.timer <= 0) {
                            CameraTarget.phase = 30;
                        }
                        break;
                    case 30:
                        CameraTarget.brightness += 30;
                        if (CameraTarget.brightness >= 255) {
                            CameraTarget.brightness = 255;
                            CameraTarget.phase = 35;
                            CameraTarget.timer = 30;
                            CameraTarget.flags |= 1;
                        }
                        break;
                    case 35:
                        --CameraTarget.timer;
                        if (CameraTarget.timer <= 0) {
                            CameraTarget.phase = 100;
                        }
                        break;
                }
                ImageTexture initialLogo = resources.loadImage(3, true);
                canvas.drawImage(initialLogo, (SpriteRenderer.padX - initialLogo.getWidth()) / 2,
                        (SpriteRenderer.padY - initialLogo.getHeight()) / 2);
                // Brightness is applied as the alpha of the main logo drawn over the first logo.
                // At brightness 0 only the first logo shows through.
                canvas.setAlpha(CameraTarget.brightness);
                ImageTexture mainLogo = ResourceManager.loadImage(2298, true);
                canvas.drawImage(mainLogo, (SpriteRenderer.padX - mainLogo.getWidth()) / 2,
                        (SpriteRenderer.padY - mainLogo.getHeight()) / 2);
                // Resetting drawFlags stops the alpha from carrying over into later draws in this
                // frame.
                canvas.drawFlags = 0;
                if ((CameraTarget.flags & 2) == 0) {
                    // Splash frame stepping: a zero delay moves straight to the next frame and
                    // reloads a 30-tick timer. Once the index reaches 8, flag bit 2 is set and
                    // stepping stops. A non-zero delay counts the timer down and sends the index
                    // back to 0 when it runs out.
                    if (CameraTarget.delays[CameraTarget.frameIndex] == 0) {
                        CameraTarget.frameIndex++;
                        CameraTarget.frameTimer = 30;
                        if (CameraTarget.frameIndex == 8) {
                            CameraTarget.flags |= 2;
                            CameraTarget.frameIndex = 0;
                        }
                    } else {
                        if (CameraTarget.frameTimer > 0) {
                            --CameraTarget.frameTimer;
                        }

                        if (CameraTarget.frameTimer == 0) {
                            CameraTarget.frameIndex = 0;
                        }
                    }
                }
            }
        }

        effectPlayer.update();
        // Время игры: [0] секунды, [1] минуты, [2] часы, [3] кадры
        if (stateTimer == 20) {
            byte[] _tableD = player.playTime;

            // The clock advances only while hours are below 99 or minutes below 59, so it stops
            // once it reaches 99 hours and 59 minutes. Frames roll into seconds after 25 ticks
            // (the frame counter goes 0..24), seconds into minutes after 60 and minutes into hours
            // after 60.
            if (_tableD[2] < 99 || _tableD[1] < 59) {
                if (++_tableD[3] > 24) {
                    _tableD[3] = 0;
                    _tableD[0]++;
                }

                if (_tableD[0] > 59) {
                    _tableD[0] = 0;
                    _tableD[1]++;
                }

                if (_tableD[1] > 59) {
                    _tableD[1] = 0;
                    _tableD[2]++;
                }

                // Hours are clamped to 99, so the byte can never pass the two-digit display limit.
                if (_tableD[2] > 99) {
                    _tableD[2] = 99;
                }
            }
        }
    }
}
