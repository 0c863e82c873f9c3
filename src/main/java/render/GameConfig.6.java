package render;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.ColorFilter;
import android.opengl.GLSurfaceView;

import app.engine.AssetCache;
import app.engine.ImageTexture;
import app.engine.LanguageSelector;
import app.engine.SoundManager;
import app.engine.SpriteRenderer;
import app.engine.TextRenderer;

import com.wagame.SpExSangoSPCN.SpExSangoSP;

public final class GameConfig implements GLSurfaceView.Renderer {

    public static final int colorKeyA;
    public static final int colorKeyB;

    public static Context appContext;
    public static int frameCounter;

    public static LanguageSelector displayState = new LanguageSelector();
    public static SoundManager soundPlayer2 = new SoundManager();
    public static AssetCache keyState2 = new AssetCache();
    public static SpriteRenderer canvas = new SpriteRenderer();

    // --- Global State ---
    public static ResourceManager resources;
    public static SceneTable effectPlayer;
    public static int stageIndex2;
    public static int[] counters;
    public static byte[] bitFlags;

    public static Effect[] effects;
    public static PlayerState player;

    // --- Logic State ---
    public SpExSangoSP game;
    public Screen scene;
    public int delay;
    public String statusText;
    public String label;
    public boolean paused = false;
    public boolean soundOn = true;

    public TextRenderer font;
    public TextRenderer iconTexture;

    public boolean dirty = false;
    public boolean dirty2 = false;
    public boolean locked = false;
    public boolean gameOver;
    public boolean needsRedraw;
    public int colorIndex;

    public final int maxSprites;
    public int playerObject;
    public int enemyHealth;
    public int pageNumber;
    public int animFrame2;
    public int actionState;
    public int cursorX, cursorY2;
    public int comboCount2;
    public int dealtDamage;

    public int accelY;
    public int baseX;
    public int colorIndex2;
    public int selectedSlot;

    public float zoomScale2;
    public int[] spawnTable;
    public final int[] bonusX, colorTable;
    public final int[] animIndex, animSteps, xOffsets2, yOffsets, colorBuffer;

    public boolean bonusReady, dirty3;

    /**
     * 완전한 월드 상태를 버퍼에 기록하여 직렬화합니다.
     */
    public final void saveSlot(int slot) {
        // Slots at or beyond buckets.length are ignored without any error.
        if (slot >= buckets.length) return;
        try {
            byte[] buf = new byte[4096];
            int p = 0;

            AssetCache.ensureFile("save_75sp_" + slot);

            // 헤더: 저장된 바이트 수 (마지막에 덮어씀)
            AssetCache.writeInt(0, buf, p);
            p += 4;
            AssetCache.writeInt(stageIndex2, buf, p);
            p += 4;
            // Field order and widths here define the save layout; any reader must consume them in
            // exactly this order, so insert new fields only at the end and keep the 4096-byte
            // buffer large enough.
            buf[p] = (byte) player.countO;
            p++;

            buf[p++] = player.flagF;
            buf[p++] = player.flagG;
            buf[p++] = player.flagH;
            buf[p++] = player.flagI;
            buf[p++] = player.flagJ;
            AssetCache.writeInt(player.countZ, buf, p);
            p += 4;
            AssetCache.writeInt(player.countA1, buf, p);
            p += 4;
            AssetCache.writeInt(player.countQ, buf, p);
            p += 4;

            // Pending countC1 is folded into countB1 and cleared as a side effect of saving, so
            // the in-memory player state changes even if the file write later fails.
            player.countB1 += player.countC1;
            player.countC1 = 0;

            AssetCache.writeInt(player.countB1, buf, p);
            p += 4;
            AssetCache.writeShort(player.shortE0, buf, p);
            p += 2;
            buf[p++] = player.flagF0;
            AssetCache.writeShort(player.shortG0, buf, p);
            p += 2;
            buf[p++] = player.flagH0;
            AssetCache.writeShort(player.shortI0, buf, p);
            p += 2;
            buf[p++] = player.flagJ0;
            AssetCache.writeShort(player.shortK0, buf, p);
            p += 2;
            AssetCache.writeShort((short) player.unitK0.statB, buf, p);
            p += 2;
            AssetCache.writeShort((short) player.unitK0.statC, buf, p);
            p += 2;
            AssetCache.writeShort(player.unitK0.statD, buf, p);
            p += 2;
            AssetCache.writeShort(player.unitK0.statE, buf, p);
            p += 2;
            buf[p++] = player.unitK0.flagW;
            AssetCache.writeInt(player.unitK0.valG, buf, p);
            p += 4;
            AssetCache.writeShort(player.unitK0.statF, buf, p);
            p += 2;
            AssetCache.writeShort(player.unitK0.statG, buf, p);
            p += 2;
            buf[p++] = player.unitK0.flagL;
            buf[p++] = player.unitK0.flagN;
            AssetCache.writeInt(player.unitK0.statO, buf, p);
            p += 4;

            // Writes a fixed 99 by 4 grid of ints, 1584 bytes, which is the largest single block
            // in the layout.
            for (int i = 0; i < 99; i++) {
                for (int j = 0; j < 4; j++) {
                    AssetCache.writeInt(player.tableA[i][j], buf, p);
                    p += 4;
                }
            }

            buf[p++] = player.flagB;
            AssetCache.writeInt(player.tableE1, buf, p);
            p += 4;
            AssetCache.writeInt(player.tableI, buf, p);
            p += 4;

            // The layout reserves 10 slots of two ints, but only the first 8 hold data; slots 8
            // and 9 stay as the zero bytes of the new buffer, 16 bytes of padding in total.
            for (int i = 0; i < 10; i++) {
                if (i < 8) {
                    AssetCache.writeInt(player.tableF[i], buf, p);
                    p += 4;
                    AssetCache.writeInt(player.tableJ[i], buf, p);
                    p += 4;
                } else {
                    p += 8; // 0x00 패딩
                }
            }

            for (int i = 0; i < 8; i++) {
                AssetCache.writeInt(player.tableG[i], buf, p);
                p += 4;
                AssetCache.writeInt(player.tableK[i], buf, p);
                p += 4;
            }

            AssetCache.writeInt(player.tableH, buf, p);
            p += 4;

            AssetCache.writeInt(player.countL1, buf, p);
            p += 4;

            // tableD, tableL0 and bitFlags are written with their current lengths and no length
            // prefix, so a reader must already know those lengths for the offsets that follow to
            // line up.
            for (int i = 0; i < player.tableD.length; i++) {
                buf[p++] = player.tableD[i];
            }
            for (int i = 0; i < player.tableL0.length; i++) {
                AssetCache.writeInt(player.tableL0[i], buf, p);
                p += 4;
            }

            buf[p++] = player.flagM0;
            AssetCache.writeInt(player.countN0, buf, p);
            p += 4;
            AssetCache.writeInt(player.countO0, buf, p);
            p += 4;
            for (int i = 0; i < bitFlags.length; i++) {
                buf[p++] = bitFlags[i];
            }
            AssetCache.writeInt(player.countY, buf, p);
            p += 4;

            buf[p++] = player.flagC;
            buf[p++] = player.flagD;
            AssetCache.writeInt(player.countB, buf, p);
            p += 4;
            AssetCache.writeInt(player.countS, buf, p);
            p += 4;
            AssetCache.writeInt(player.countC, buf, p);
            p += 4;

            if (gameOver) {
                buf[p++] = (byte) 1;
            } else {
                buf[p++] = (byte) 0;
            }

            AssetCache.writeInt(player.unitK0.statP, buf, p);
            p += 4;
            AssetCache.writeInt(player.unitK0.valF, buf, p);
            p += 4;

            // The header int at offset 0 is overwritten with the final byte count p before
            // writing; a save that reaches the full 4096 bytes is silently not written at all.
            if (p < buf.length) {
                AssetCache.writeInt(p, buf, 0);
                AssetCache.writeFile(p, buf);
            }

        } catch (Exception e) {
            // Ignore
        }
    }

    /**
     * 스테이지 진입 연출을 한 단계 진행합니다. 연출이 끝나면 true를 반환합니다.
     */
    public final boolean updateStage() {
        // accelY is the step counter of the stage intro: 0 starts music and effect 14, 15 waits
        // for it, 20 to 25 slide the reward panel across the screen, 30 to 32 are an input loop,
        // and 100 releases images and finishes.
        switch (accelY) {
            case 0:
                soundPlayer2.startMusic(11, true, false);
                effectPlayer.start(14);

                accelY = 15;
                break;
            case 15:
                bonusReady = true;

                if (effectPlayer.isDone()) {
                    short nextGrid = GameData.shortGrid[stageIndex2][1];
                    // A positive value in column 1 of the stage row marks a reward to show;
                    // otherwise the panel steps are skipped and the sequence goes straight to the
                    // cleanup step.
                    if (nextGrid > 0) {
                        player.countC = nextGrid;
                        // The panel starts one full screen width to the left and moves 64 pixels
                        // per frame until its offset passes zero.
                        counters[0] = -SpriteRenderer.screenWidth;
                        counters[1] = 0;
                        accelY = 20;
                    } else {
                        accelY = 100;
                    }
                }
                break;
            case 20: // 패널이 왼쪽에서 밀려 들어옴
                counters[0] += 64;
                if (counters[0] > 0) {
                    counters[0] = 0;
                    counters[1] = 0;
                    accelY = 21;
                    colorIndex = 20;
                }
                break;
            case 21:
                counters[1]++;
                // The panel stays in step 21 while consumeTick() returns true; counters[1] = 1 on
                // leaving makes drawResult draw the item without the flip bit.
                if (!consumeTick()) {
                    accelY = 22;
                    counters[1] = 1;
                }
                break;
            case 22: // 패널이 오른쪽으로 빠져나감
                counters[1] = 0;
                counters[0] += 64;
                if (counters[0] >= SpriteRenderer.screenWidth) {
                    counters[0] = SpriteRenderer.screenWidth;
                    accelY = 25;
                }
                break;
            case 25:
                accelY = 100;
                break;
            case 30:
                handleInput();
                effectPlayer.start(14);
                accelY = 31;
                break;
            case 31:
                if (effectPlayer.isDone()) {
                    boolean isGreater2 = handleInput();
                    if (isGreater2) {
                        soundOn = true;
                        effectPlayer.start(15);
                        accelY = 32;
                    }
                }
                break;
            case 32:
                if (effectPlayer.isDone()) {
                    effectPlayer.start(14);
                    accelY = 15;
                }
                break;
            case 100:
                // Step 110 is not handled by the switch, so after this frame the method only
                // returns false.
                accelY = 110;

                // 연출에 쓰인 이미지 해제
                for (int i = 861; i <= 869; i++) {
                    resources.removeImage(i + 384 - 2 * 64);
                }
                for (int i = 901; i <= 909; i++) {
                    resources.removeImage(i + 384 - 2 * 64);
                }
                resources.removeImage(357);

                short nextStage = GameData.shortGrid[stageIndex2][10];
                if (nextStage > 0) {
                    int stage = nextStage;

                    addTalk(player.unitK0, stage);
                }

                return true;
        }
        return false;
    }

    public ColorFilter[] colorFilters;

    public PlayerState[] buckets;

    public Unit currentSprite;
    public MenuState activeMenu;

    public final void showMessageDialog(String title, String message) {
        new AlertDialog.Builder(appContext).setTitle(title).setMessage(message)
                .setNeutralButton("\u78ba\u5b9a", new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                GameConfig.soundPlayer2.stopMusic();
                GameConfig.this.setRunState(3);
                GameConfig.this.game.finish();
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                GameConfig.this.setRunState(2);
            }
        }).show();
    }

    public final void drawResult() {
        // Steps 30 to 39 draw the inventory instead of the reward panel, so this test must come
        // before the 20 to 79 range that contains it.
        if (accelY >= 30 && accelY < 40) {
            drawInventory();
            return;
        }
        if (accelY >= 20 && accelY < 80) {
            // Column 1 of the stage row is a 1-based item index; it is only meaningful in steps
            // where updateStage found it positive.
            int stageGrid = GameData.shortGrid[stageIndex2][1] - 1;
            int spriteId = GameData.itemIndexes[stageGrid][0];
            int spriteCat = GameData.itemIndexes[stageGrid][1] + 44;

            ImageTexture panelIcon = ResourceManager.loadImage(357, true);
            int panelX = (SpriteRenderer.screenWidth - panelIcon.getWidth()) / 2;
            int panelY = (SpriteRenderer.screenHeight - panelIcon.getHeight()) / 2;
            canvas.drawImage(panelIcon, panelX + counters[0], panelY);

            if (counters[1] > 0) {
                int w = ResourceManager.getSpriteWidth(spriteId, spriteCat);
                int bx = (SpriteRenderer.screenWidth - w) / 2;
                int by = SpriteRenderer.screenHeight / 2 + 8;

                ImageTexture charBackground = ResourceManager.loadImage(358, true);
                canvas.drawImage(charBackground, bx - 28, by - 43);

                // Only while counters[1] is below 2, which is during step 21, flip bit 0x20 is set
                // for this one sprite draw and then cleared.
                if (counters[1] < 2) {
                    canvas.flip |= 0x20;
                }

                Draw.applyOffsets(by, -23, resources, spriteId, spriteCat, bx, 0);

                canvas.flip = 0;
            }
            return;
        }
        // 위에서 같은 범위가 이미 반환되므로 도달하지 않음
        if (accelY >= 20 && accelY < 80) {
            int stageGrid = GameData.shortGrid[stageIndex2][1] - 1;
            int spriteId = GameData.itemIndexes[stageGrid][0];
            int spriteCat = GameData.itemIndexes[stageGrid][1] + 44;

            int w = ResourceManager.getSpriteWidth(spriteId, spriteCat);
            int bx = (SpriteRenderer.screenWidth - w) / 2;
            int by = (SpriteRenderer.screenHeight - 20) / 2 + 8;

            int offset = counters[0];
            ResourceManager.drawSpriteClipped(spriteId, spriteCat, bx, by - offset, w, offset, 0);

            ImageTexture panelIcon2 = ResourceManager.loadImage(357, true);
            int paneW = (SpriteRenderer.screenWidth - w) / 2;
            int paneY = by - 2;
            int origW = panelIcon2.getWidth();
            int origH = panelIcon2.getHeight();
            if (w < origW) {
                canvas.drawImageClip(panelIcon2, 0, 0, w, origH, paneW, paneY);
            } else {
                canvas.drawImage(panelIcon2, paneW, paneY);
            }
            if (w > origW) {
                canvas.drawImageClip(panelIcon2, 0, 0, w - origW, origH, paneW + origW, paneY);
            }
        }
    }

    /**
     * 메시지 화면을 한 단계 진행합니다. 끝나면 저장 후 true를 반환합니다.
     */
    public final boolean updateSequence() {
        // delay drives the scrolling message: 10 waits for the effect, 0 and 5 scroll the text, 1
        // waits for key 7, and 2 saves with gameOver set and ends.
        switch (delay) {
            case 0: // 글자 스크롤
                needsRedraw = false;
                if (keyState2.isKeyHeld(7)) {
                    // Holding key 7 scrolls nine times faster; playerObject only decreases, moving
                    // the text start upward.
                    playerObject -= 9;
                } else {
                    playerObject--;
                }
                // counters[0] is the number of lines drawMessage drew on the last frame, so
                // scrolling switches to step 5 once any line is visible.
                if (counters[0] <= 0) {
                    break;
                }
                delay = 5;
                break;
            case 1:
                counters[1]++;

                if (!keyState2.isKeyPressed(7)) {
                    break;
                }
                delay = 2;
                break;
            case 2:
                // gameOver must be set before saveSlot so that the flag byte in slot 0 is written
                // as 1.
                gameOver = true;
                saveSlot(0);

                return true;
            case 5: // 글자 스크롤 (그려진 줄이 없어지면 대기로)
                if (keyState2.isKeyHeld(7)) {
                    playerObject -= 9;
                } else {
                    playerObject--;
                }
                // When no line is drawn any more, the text has scrolled off; after more than 15
                // such frames the screen waits for a key press.
                if (counters[0] == 0) {
                    counters[1]++;
                }
                if (counters[1] <= 15) {
                    break;
                }
                delay = 1;
                counters[1] = 0;
                counters[0] = 0;
                break;
            case 10:
                if (!effectPlayer.isDone()) {
                    break;
                }
                delay = 0;

                break;
        }
        return false;
    }

    public final void drawMessage() {
        if (delay == 10) {
            effectPlayer.draw();
            return;
        }
        canvas.fillRect(0, 0, SpriteRenderer.screenWidth, SpriteRenderer.screenHeight, 0);
        if (delay == 1) {
            ImageTexture dialogWindow = ResourceManager.loadImage(198, true);
            canvas.drawImage(dialogWindow, SpriteRenderer.screenWidth - dialogWindow.getWidth(), SpriteRenderer.screenHeight - dialogWindow.getHeight());
            return;
        }
        // Only the scrolling steps 0 and 5 draw text; other values leave just the cleared screen.
        if (delay != 0 && delay != 5) {
            return;
        }

        // "%Q"로 줄을 나누고 폭에 맞춰 줄바꿈하며 화면 안의 줄만 그림
        TextRenderer font = this.font;
        String text = GameData.title;
        int width = comboCount2;
        int maxLines = enemyHealth;
        int left = (SpriteRenderer.screenWidth - width) / 2;
        int top = playerObject + SpriteRenderer.screenHeight;
        int color = colorKeyA;
        int drawnLines;
        if (text == null) {
            drawnLines = 0;
        } else {
            int x = (int) (left + font.offsetX);
            int y = (int) (top + font.offsetY);
            int line = 0;
            int start = 0;
            drawnLines = 0;
            int end;
            do {
                // Negative line indices only advance start past their text without drawing; with
                // line starting at 0 this branch is not reached.
                if (line < 0) {
                    end = text.indexOf("%Q", start);
                    int brk = font.findLineBreak(start, (end != -1 ? end : text.length()) - start, width, text);
                    if (brk >= 0) {
                        // findLineBreak returns a length within the segment; end is set 2 before
                        // the break so that start = end + 2 resumes exactly at the break, the same
                        // step used to skip a two-character "%Q".
                        end = start + brk - 2;
                    }
                    start = end + 2;
                } else if (line < maxLines) {
                    end = text.indexOf("%Q", start);
                    int length = (end != -1 ? end : text.length()) - start;
                    int brk = font.findLineBreak(start, length, width, text);
                    if (brk >= 0) {
                        end = start + brk - 2;
                        length = brk;
                    }
                    // Lines are drawn only when non-empty and with y from -20 up to 359, each line
                    // 20 pixels below the previous; drawnLines counts only these, which
                    // updateSequence uses to detect the end of the text.
                    if (length > 0 && y >= -20 && y < 360) {
                        int stop = length + start;
                        // The line is centered within width; for example width 300 and text width
                        // 200 gives lineX = x + 50.
                        int lineX = (width - font.measureWidth(text.substring(start, stop)) >> 1) + x;
                        drawnLines++;
                        String part = text.substring(start, stop);
                        font.prepareText(part);
                        int mode = font.outlineMode;
                        // Mode 3 draws a shadow one pixel down at x and x+1 under the text; mode 6
                        // draws the outline colour at five offsets before the text colour on top.
                        if (mode == 3) {
                            int shadow = font.outlineColor;
                            float px = lineX;
                            float py = y + 1;
                            font.drawString(shadow, part, px, py);
                            lineX++;
                            font.drawString(shadow, part, lineX, py);
                            font.drawString(color, part, px, y);
                        } else if (mode == 6) {
                            int outline = font.outlineColor;
                            float px = lineX;
                            font.drawString(outline, part, px, y - 1);
                            float leftX = lineX - 1;
                            float py = y;
                            font.drawString(outline, part, leftX, py);
                            float below = y + 1;
                            font.drawString(outline, part, leftX, below);
                            font.drawString(outline, part, px, below);
                            lineX++;
                            font.drawString(outline, part, lineX, below);
                            font.drawString(color, part, px, py);
                        } else {
                            font.drawString(color, part, lineX, y);
                        }
                    }
                    start = end + 2;
                    y += 20;
                } else {
                    // Lines at or past maxLines end the loop even if more text remains.
                    end = -1;
                }
                line++;
            } while (end != -1);
        }
        counters[0] = drawnLines;
    }
}
