package app.render;

import app.engine.AssetCache;
import app.engine.ImageTexture;
import app.engine.LanguageSelector;
import app.engine.SpriteRenderer;
import app.engine.TextRenderer;
import app.system.Clock;
import java.io.InputStream;

/**
 * Text box that types a message out one character per tick, optionally framed by two sliding
 * character portraits; screenMask holds the box's state and layout bits, and bit 16777216 means
 * the box is closed.
 */
public final class Gfx {
    public static SpriteRenderer screen;
    public static ResourceManager res;
    public static AssetCache rms;
    public static LanguageSelector parent;
    public static TextRenderer textRenderer;
    public static ScriptRunner sprite;
    public static StringBuffer sb = new StringBuffer();
    /**
     * Text colours chosen by the digit after a %C or %T code; shadowPalette has the same length so
     * one digit picks a matching colour from each.
     */
    public static int[] palette = {
        15786496, 0, 15728640, 15790320, 15790320, 0, 16777215, 0, 0, 0,
        0, (255 << 16) | (216 << 8), (255 << 16) | (245 << 8), (156 << 16) | (226 << 8) | 255, (177 << 16) | (255 << 8) | 86, (180 << 16) | (240 << 8) | 120, 0
    };
    public static int[] shadowPalette = {
        13401088, 0, 0, 820480, 1776, 13369344, 8355711, 0, 0, 0,
        0, (210 << 16), (143 << 16) | (47 << 8) | 47, (0 << 16) | (94 << 8) | 174, (31 << 16) | (100 << 8) | 0, (210 << 16), 0
    };
    public short height;
    public short width;
    public int xPosition;
    public int yPosition;
    public String txt = null;
    public int[] waitCount = new int[2];
    public int[] action = new int[2];
    public int startY = 0;
    public int indexPosition = 0;
    public short currentY_ = 0;
    public short currentX_ = 0;
    public long wordY = 0;
    public long idlingTime = 0;
    public Sprite[] playerSprite = new Sprite[2];
    public int[] position = new int[2];
    public int lines = 0;
    public int txtColor = 0;
    public int txtShadowColor = 0;
    public int filter = 0;
    public int oneLine = 0;
    public int unitTime = 0;
    public int timer = 0;
    public int shownIndex;
    public int screenMask;
    public int lineIndex = 0;

    /**
     * Messages are stored 128 per file, so msg 130 is slot 2 of msg2.bin under the language's
     * folder. Returns null if the file or any read fails.
     */
    public static String loadMessage(int msg) {
        byte[] header = new byte[4];
        String url = parent.code + "/msg" + ((msg >> 7) + 1) + ".bin";
        try {
            InputStream s1 = rms.openAsset(url);
            AssetCache.readFully(s1, header);
            // The first short of the header is the number of 4-byte table entries; each entry's
            // first short is a message's offset after the table.
            short fields = AssetCache.readShort(0, header);
            short[] addrs = new short[fields];
            byte[] table = new byte[fields * 4];
            AssetCache.readFully(s1, table);
            for (int i0 = 0; i0 < fields; i0++) {
                addrs[i0] = AssetCache.readShort(i0 * 4, table);
            }
            s1.close();
            // The file is opened a second time so the skip can count from the file start rather
            // than from the end of the table.
            InputStream s2 = rms.openAsset(url);
            int i1 = msg & 127;
            long jk = addrs[i1];
            // The offset is counted from the end of the header and table, so it gets their
            // combined length added.
            long toskip = (short) (header.length + table.length) + jk;
            try {
                // skip() may stop short, so keep skipping until the message offset is reached
                do {
                    long skipped = s2.skip(toskip);
                    if (skipped >= toskip) {
                        break;
                    }
                    toskip -= skipped;
                } while (toskip > 0);
            } catch (Exception e) {
            }

            // A message's length is the gap to the next table entry, so slot i needs an entry i+1
            // after it.
            byte[] msgBytes = new byte[addrs[i1 + 1] - addrs[i1]];
            AssetCache.readFully(s2, msgBytes);
            s2.close();
            return AssetCache.decodeUtf8(msgBytes);
        } catch (Exception e2) {
            return null;
        }
    }

    public static void drawBox(int x, int y, int w, int h, int f) {
        if ((f & 2) != 0) {
            drawBoxTiles(x, y, w, h, f, 16);
        } else {
            drawBoxTiles(x, y, w, h, f, 16);
        }
    }

    /**
     * Draws a w by h box from 18-pixel tiles in a 3x3 frame sheet: frames 0, 2, 6 and 8 are
     * corners, 1 and 7 the top and bottom edges, 3 and 5 the sides, and 4 the fill. For example, w
     * = 4 puts the right corner at x + 54.
     */
    public static void drawBoxTiles(int x, int y, int w, int h, int flags, int tile) {
        int tw = 18;
        int th = 18;
        int x2 = x + ((w - 1) * 18);
        int y2 = y + ((h - 1) * 18);
        // Flag 32 draws one fixed image in place of the tiled box; flag 8 draws nothing at all.
        if ((flags & 32) != 0) {
            screen.drawImage(res.loadImage(2258, true), x, y);
            return;
        }
        if ((flags & 8) != 0) {
            return;
        }
        ImageTexture image = res.loadImage(tile, true);
        if (image != null) {
            // corners
            screen.drawFrame(image, 0, tw, th, x, y, 0);
            screen.drawFrame(image, 2, tw, th, x2, y, 0);
            screen.drawFrame(image, 6, tw, th, x, y2, 0);
            screen.drawFrame(image, 8, tw, th, x2, y2, 0);
            // top and bottom edges
            int px6 = x + tw;
            int i0 = 1;
            while (i0 < w - 1) {
                screen.drawFrame(image, 1, tw, th, px6, y, 0);
                screen.drawFrame(image, 7, tw, th, px6, y2, 0);
                i0++;
                px6 += tw;
            }
            // left and right edges
            int py = y + th;
            int i1 = 1;
            while (i1 < h - 1) {
                screen.drawFrame(image, 3, tw, th, x, py, 0);
                screen.drawFrame(image, 5, tw, th, x2, py, 0);
                i1++;
                py += th;
            }
            // inner area
            int py2 = y + th;
            int i2 = 1;
            while (i2 < h - 1) {
                int px7 = x + tw;
                int i3 = 1;
                while (i3 < w - 1) {
                    screen.drawFrame(image, 4, tw, th, px7, py2, 0);
                    i3++;
                    px7 += tw;
                }
                i2++;
                py2 += th;
            }
        }
    }

    /**
     * Counts the characters left from idx that would be drawn, skipping tab, backspace and U+FEFF;
     * a zero result means only control codes or nothing remain.
     */
    public static int countVisibleChars(char[] cs, int idx) {
        int i = 0;
        for (int idx_every = idx; idx_every < cs.length; idx_every++) {
            char ch = cs[idx_every];
            if (ch != '\t' && ch != '\b' && ch != '\uFEFF') {
                i++;
            }
        }
        return i;
    }

    /**
     * Binds the shared renderers and leaves the box closed with a typing delay of 3 frames per
     * character.
     */
    public final void set(TextRenderer uc, ResourceManager rc, ScriptRunner sd) {
        screen = GameRenderer.canvas;
        textRenderer = uc;
        res = rc;
        rms = GameRenderer.keyState2;
        sprite = sd;
        parent = GameRenderer.displayState;
        unitTime = 3;
        timer = 3;
        screenMask = 16777216;
        txt = null;
    }

    /**
     * Reads input once per frame. Any watched key, or running out of the idle time, marks the page
     * as skipped (131072); a confirming key or the idle timeout, while the box waits on a page or
     * at the end, also sets the confirm bit 134217728.
     */
    public final void proceed() {
        if ((this.screenMask & 16777216) != 0) {
            return;
        }
        boolean vanished = false;
        int md = 0;
        if ((this.screenMask & 1024) == 0) {
            vanished = false;
            if (rms.justPressed(19)) {
                vanished = true;
            }
            if (rms.justPressed(20)) {
                vanished = true;
            }
            if (rms.justPressed(21)) {
                vanished = true;
            }
            if (rms.justPressed(22)) {
                vanished = true;
            }
            if (rms.justPressed(12) || rms.justPressed(1) || rms.justPressed(23)) {
                vanished = true;
                md = 1;
            } else {
                // Scans every key state, so any pressed key counts as a confirm press.
                for (int btns = 127; btns >= 0; btns--) {
                    if (rms.justPressed(btns)) {
                        md = 1;
                        vanished = true;
                        break;
                    }
                }
            }
        }
        // wordY counts frames up to idlingTime; once it gets there the box acts as if a confirm
        // key had been pressed.
        if (this.idlingTime > 0) {
            if (this.wordY >= this.idlingTime) {
                md = 1;
                vanished = true;
            } else {
                this.wordY++;
            }
        }
        if (vanished) {
            this.screenMask |= 131072;
        }
        if ((this.screenMask & 67108864) != 0 && md == 1) {
            this.screenMask |= 134217728;
        }
        if ((this.screenMask & 268435456) != 0 && md == 1) {
            this.screenMask |= 134217728;
        }
    }

    /**
     * Closing sets wordY to idlingTime so an idle timeout can't fire again for this box, and
     * clears several layout and state bits with a single mask.
     */
    public final void close() {
        this.currentY_ = 0;
        this.currentX_ = 0;
        this.screenMask |= 16777216;
        this.txt = null;
        this.wordY = this.idlingTime;
        if ((this.screenMask & 16384) != 0) {
            for (int i = 0; i < 2; i++) {
                this.playerSprite[i] = null;
            }
        }
        this.screenMask &= 0xe5fdfff7;
        // Releases sprite slots 60 to 66 as the box closes.
        for (int i2 = 60; i2 <= 66; i2++) {
            res.releaseSprite(i2);
        }
        System.gc();
    }

    /**
     * Draws the box and advances the text by at most one step of the typing delay each frame.
     * indexPosition is where drawing restarts every frame, and shownIndex is how far the text has
     * been revealed.
     */
    public final void update_() {
        if ((this.screenMask & 16777216) != 0) {
            return;
        }
        String s = this.txt;
        int txt_col = this.txtColor;
        int shadow_col = this.txtShadowColor;
        int index = this.indexPosition;
        int px = this.xPosition;
        int py = this.yPosition;
        if ((this.screenMask & 2) != 0) {
            px += (SpriteRenderer.screenWidth - this.width) >> 1;
        }
        if ((this.screenMask & 4) != 0) {
            py = (SpriteRenderer.screenHeight - (py + this.height)) >> 1;
        }
        int txt_start_x = px + this.currentX_;
        int txt_start_y = py + this.currentY_;
        // currentX_ is taken off both sides, so the text area is the box width minus twice the
        // left margin.
        int right = (px + this.width) - (this.currentX_ << 1);
        int bottom = (py + this.height) - this.currentY_;
        if ((this.screenMask & 16384) != 0 && this.playerSprite[0] != null && this.playerSprite[1] != null) {
            int kx1 = 0;
            while (kx1 < 2) {
                sprite.runScript(this.playerSprite[kx1], null);
                Sprite sprite2 = this.playerSprite[kx1];
                int x1 = this.position[kx1];
                int y1 = SpriteRenderer.screenHeight;
                if (sprite2 != null) {
                    if (sprite2.imageId > 1000) {
                        res.drawSpriteFlipped(sprite2.imageId - 1000, sprite2.frame, x1 + sprite2.offsetX, y1 + sprite2.offsetY, sprite2.mask);
                    } else {
                        ImageTexture image = res.loadImage(sprite2.imageId, true);
                        ResourceManager.renderer.drawFrame(image, sprite2.frame, sprite2.frameWidth, sprite2.frameHeight, sprite2.offsetX + x1, y1 + sprite2.offsetY, sprite2.mask);
                    }
                }
                kx1++;
            }
        }
        // When skipping, the box opens to its full width at once instead of growing by 2 tiles a
        // frame.
        if ((this.screenMask & 131072) != 0) {
            this.oneLine = this.lines;
        }
        if ((this.screenMask & 64) != 0) {
            this.oneLine += 2;
            if (this.oneLine >= this.lines) {
                this.oneLine = this.lines;
            }
            // A box that is still growing stays centred: at 4 tiles wide on a 240-pixel screen, px
            // = (240 - 72) / 2 = 84.
            px = (SpriteRenderer.screenWidth - (this.oneLine * 18)) >> 1;
        }
        if ((this.screenMask & 160) != 0) {
            this.oneLine += 2;
            if (this.oneLine >= this.lines) {
                this.oneLine = this.lines;
            }
        }
        int type = 0;
        if ((this.screenMask & 512) != 0) {
            type = 0 | 8;
        }
        if ((this.screenMask & 4096) != 0) {
            type |= 16;
        }
        if ((this.screenMask & 8192) != 0) {
            type |= 2;
        }
        if ((this.screenMask & 32768) != 0) {
            type |= 32;
        }
        if ((this.screenMask & 16384) != 0) {
            drawBox(px, py, this.oneLine, this.lineIndex, type);
        } else {
            drawBox(px, py, this.oneLine, this.lineIndex, type);
        }
        // The text is drawn only once the box has reached its full width.
        int c = this.oneLine;
        if (c >= this.lines) {
            int min_px = c * 18;
            // The prompt icon bobs by one pixel, following bit 1 of the global colour counter.
            if ((this.screenMask & 134217984) == 0) {
                screen.drawImage(res.loadImage(6, true), (px + this.oneLine * 18) - 18 - 4, (py + (this.lineIndex * 18)) - 18 + ((Clock.colorIndex & 3) >> 1));
            }
            if ((this.screenMask & 16384) != 0) {
                int[] animation = {6, 41, 42, 43, 44, 45};
                if (this.playerSprite[0] != null && this.playerSprite[1] != null) {
                    for (int i = 0; i < 2; i++) {
                        // A portrait's expression code divided by 10 picks the animation frame, so
                        // codes 0 to 59 map onto the six entries.
                        int w_ = res.getSpriteWidth(2, animation[this.playerSprite[i].expression / 10]);
                        // The nameplate offset depends on which half of the screen the portrait
                        // stands in and on the language.
                        int offset = LanguageSelector.languageId == 0 ? this.position[i] > SpriteRenderer.screenWidth / 2 ? 10 : -20 : this.position[i] > SpriteRenderer.screenWidth / 2 ? 31 : -28;
                        res.drawSpriteFlipped(2, animation[this.playerSprite[i].expression / 10], (this.position[i] - (w_ / 2)) + offset, SpriteRenderer.screenHeight - 1, 0);
                    }
                }
            }

            char[] cs = s.toCharArray();
            int slen = s.length();
            // Every frame the text is walked again from indexPosition, redrawing the characters
            // already revealed until it reaches one past shownIndex.
            while (true) {
                // typewriter delay: reveal one more character every unitTime frames
                if (index > this.shownIndex) {
                    // Skipping drops the delay so the rest of the page comes out in this same
                    // frame.
                    if ((this.screenMask & 131072) != 0) {
                        this.timer = 0;
                    }
                    if (--this.timer > 0) {
                        return;
                    }
                    this.timer = this.unitTime;
                    this.shownIndex = index;
                }
                if ((this.screenMask & 67108864) != 0) {
                    // Skipping stops at a page break; only a confirm moves on to the next page.
                    this.screenMask &= -131073;
                    if ((this.screenMask & 134217728) != 0) {
                        // the waiting page was confirmed: start the next one
                        index = this.shownIndex;
                        this.indexPosition = index;
                        txt_start_x = this.currentX_ + px;
                        txt_start_y = this.currentY_ + py;
                        this.wordY = this.idlingTime;
                        // Clears both the waiting and the confirmed bits, so the next page needs a
                        // fresh confirm.
                        this.screenMask &= -201326593;
                    }
                }
                if ((this.screenMask & 33554432) != 0) {
                    break;
                }
                // Once the text has ended, a confirm closes the box unless bit 2097152 or 2048
                // keeps it open.
                if ((this.screenMask & 268435456) != 0) {
                    this.screenMask |= 131072;
                    if ((this.screenMask & 134217728) != 0 && (this.screenMask & 2097152) == 0 && (this.screenMask & 2048) == 0) {
                        close();
                        return;
                    }
                }
                // Reaching the end of the string marks the text as finished, and the loop then
                // runs into the break above.
                char c2 = index < slen ? cs[index] : (char) 0;
                if (c2 == 0) {
                    this.screenMask |= 33554432;
                    continue;
                }
                switch (c2) {
                    case '\b':
                    case '\t':
                    case '\uFEFF':
                        index++;
                        break;
                    case '%': {
                        // control code
                        this.timer = 0;
                        int idx = index + 1;
                        if (idx >= slen) {
                            return;
                        }
                        char c3 = cs[idx];
                        if (c3 != 'N' && c3 != 'Q') {
                            if (c3 == 'A') {
                                int PA = cs[index + 2] - '0';
                                if (PA < 2) {
                                    // %A0 or %A1 marks that portrait as inactive and the other as
                                    // active; higher digits only skip over the code.
                                    this.action[PA + 1 & 1] = 1;
                                    this.action[PA] = 0;
                                }
                                index += 3;
                            } else if (c3 == 'L') {
                                // %L and %R take a two-digit expression for the left or right
                                // portrait, and since indexPosition moves forward, the code is
                                // applied only once.
                                this.playerSprite[0].expression = ((cs[index + 2] - '0') * 10) + (cs[index + 3] - '0');
                                index += 4;
                                this.indexPosition = index;
                            } else if (c3 == 'R') {
                                this.playerSprite[1].expression = ((cs[index + 2] - '0') * 10) + (cs[index + 3] - '0');
                                index += 4;
                                this.indexPosition = index;
                            } else if (c3 == 'G') {
                                // slide a character portrait in
                                int PA2 = cs[index + 2] - '0';
                                // %G moves portrait 0 right or portrait 1 left by 20 pixels a
                                // frame until it stops 52 pixels from its side; the text waits
                                // until it arrives.
                                if (this.waitCount[PA2] == 1) {
                                    index += 3;
                                } else {
                                    boolean PB = false;
                                    if (PA2 == 1) {
                                        this.position[PA2] -= 20;
                                        int limit = SpriteRenderer.screenWidth - 52;
                                        if (this.position[PA2] < limit) {
                                            this.position[PA2] = limit;
                                            this.waitCount[PA2] = 1;
                                            PB = true;
                                        }
                                    } else {
                                        this.position[PA2] += 20;
                                        if (this.position[PA2] > 52) {
                                            this.position[PA2] = 52;
                                            this.waitCount[PA2] = 1;
                                            PB = true;
                                        }
                                    }
                                    if (PB) {
                                        // Lower-casing the code letter in the char array marks it
                                        // as done for the rest of this pass.
                                        cs[idx] = 'g';
                                        index += 3;
                                        this.indexPosition = index;
                                    } else {
                                        return;
                                    }
                                }
                            } else if (c3 == 'O') {
                                // slide a character portrait out
                                int PA3 = cs[index + 2] - '0';
                                // %O slides the portrait off screen, 120 pixels beyond the edge.
                                // If nothing visible follows, the box closes as soon as the slide
                                // ends.
                                if (this.waitCount[PA3] == 0) {
                                    index += 3;
                                    if (countVisibleChars(cs, index) == 0) {
                                        close();
                                        return;
                                    }
                                } else {
                                    boolean PB2 = false;
                                    if (PA3 == 1) {
                                        this.position[PA3] += 20;
                                        if (this.position[PA3] > SpriteRenderer.screenWidth + 120) {
                                            this.position[PA3] = SpriteRenderer.screenWidth + 120;
                                            this.waitCount[PA3] = 0;
                                            PB2 = true;
                                        }
                                    } else {
                                        this.position[PA3] -= 20;
                                        if (this.position[PA3] < -120) {
                                            this.position[PA3] = -120;
                                            this.waitCount[PA3] = 0;
                                            PB2 = true;
                                        }
                                    }
                                    if (PB2) {
                                        cs[idx] = 'o';
                                        index += 3;
                                        if (countVisibleChars(cs, index) == 0) {
                                            close();
                                            return;
                                        } else {
                                            this.indexPosition = index;
                                        }
                                    } else {
                                        return;
                                    }
                                }
                            } else if (c3 == 'T') {
                                cs[idx] = 't';
                                index += 2;
                                if (cs[index] == '\uFEFF') {
                                    index++;
                                }
                                // %T reads a colour digit and then a name ended by '.'; the name
                                // is measured, but the box doesn't use the result.
                                int txt_col2 = palette[cs[index] - '0'];
                                int shadow_col2 = shadowPalette[cs[index] - '0'];
                                index++;
                                // Clears the buffer before the name is read; it is static, so it
                                // is shared by every box.
                                sb.delete(0, 32);
                                while (cs[index] != '.') {
                                    sb.append(cs[index]);
                                    index++;
                                }
                                String pn = sb.toString();
                                int pn_width = textRenderer.measureString(pn) + 24;
                                int pn_lines = pn_width / 18;
                                int pn_rest = pn_width % 18;
                                index++;
                            } else if (c3 == 't') {
                                // A %t that has already been handled only skips forward past the
                                // name and its terminating '.'.
                                while (cs[index] != '.') {
                                    index++;
                                }
                                index++;
                            } else if (c3 == 'I') {
                                cs[idx] = 'i';
                                index += 2;
                                txt_start_x = this.currentX_ + px;
                                this.screenMask |= 8;
                                index++;
                            } else if (c3 == 'i') {
                                index += 3;
                            } else if (c3 == 'S') {
                                index += 2;
                            } else if (c3 == 'C') {
                                int idx2 = index + 2;
                                if (idx2 >= slen) {
                                    return;
                                }
                                char c4 = cs[idx2];
                                // %C followed by a digit switches the text and shadow colours for
                                // whatever comes after it.
                                txt_col = palette[c4 - '0'];
                                shadow_col = shadowPalette[c4 - '0'];
                                this.txtColor = txt_col;
                                this.txtShadowColor = shadow_col;
                                index += 3;
                            } else if (c3 == 'P') {
                                // wait for the player before the next page
                                if ((this.screenMask & 67108864) == 0) {
                                    // %P stops at a page break, and the next page starts after the
                                    // two-character code.
                                    this.shownIndex = index + 2;
                                    this.screenMask |= 67108864;
                                }
                                return;
                            }
                        } else {
                            // line break
                            txt_start_x = this.currentX_ + px;
                            // %N and %Q start a new line, and wait for a page turn if that line
                            // would not fit above the bottom margin.
                            txt_start_y += this.startY;
                            index += 2;
                            if (txt_start_y >= bottom - this.startY) {
                                this.shownIndex = index;
                                this.screenMask |= 67108864;
                                return;
                            }
                        }
                        break;
                    }
                    default: {
                        // c becomes the right edge where text must wrap; flag 16 works it out from
                        // the box's full tile width instead.
                        if ((this.screenMask & 16) != 0) {
                            c = min_px - 20;
                        } else {
                            c = LanguageSelector.languageId == 0 ? right + 24 : right - 10;
                        }
                        // Only language 0 wraps whole words: it measures up to 20 letters ahead
                        // and breaks the line before any word that would run past c.
                        if (LanguageSelector.languageId == 0) {
                            // wrap before a word that would run past the right edge
                            boolean noLoop = false;
                            int x2 = txt_start_x;
                            int tx = index;
                            while (tx < index + 20 && tx < cs.length) {
                                char ch = cs[tx];
                                if (!((ch >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z'))) {
                                    break;
                                }
                                x2 += textRenderer.measureChar(ch);
                                if (x2 <= c) {
                                    tx++;
                                    continue;
                                }
                                txt_start_x = (this.currentX_ + px) + textRenderer.measureChar(' ');
                                txt_start_y += this.startY;
                                if (txt_start_y >= bottom - this.startY) {
                                    txt_start_y = this.currentY_ + py;
                                    this.shownIndex = index;
                                    this.screenMask |= 67108864;
                                    noLoop = true;
                                }
                                break;
                            }
                            if (noLoop) {
                                return;
                            }
                        }
                        float fx = txt_start_x;
                        float fy = txt_start_y;
                        int mode = this.filter;
                        textRenderer.layout("" + c2);
                        int glyph = textRenderer.glyphIndices[0];
                        // Without outline support the outline modes fall back to plain text; modes
                        // 3, 6 and 8 draw shadow copies around the glyph before the glyph itself.
                        if (!SpriteRenderer.textEffectsEnabled) {
                            mode = 1;
                        }
                        if (mode == 3) {
                            textRenderer.drawChar(c2, fx, fy + 1.0F, shadow_col, glyph);
                            textRenderer.drawChar(c2, fx + 1.0F, fy + 1.0F, shadow_col, glyph);
                            textRenderer.drawChar(c2, fx, fy, txt_col, glyph);
                        }
                        if (mode == 6) {
                            textRenderer.drawChar(c2, fx, fy - 1.0F, shadow_col, glyph);
                            textRenderer.drawChar(c2, fx - 1.0F, fy, shadow_col, glyph);
                            textRenderer.drawChar(c2, fx - 1.0F, fy + 1.0F, shadow_col, glyph);
                            textRenderer.drawChar(c2, fx, fy + 1.0F, shadow_col, glyph);
                            textRenderer.drawChar(c2, fx + 1.0F, fy + 1.0F, shadow_col, glyph);
                            textRenderer.drawChar(c2, fx, fy, txt_col, glyph);
                        }
                        if (mode != 8) {
                            textRenderer.drawChar(c2, fx, fy, txt_col, glyph);
                        } else {
                            textRenderer.drawChar(c2, fx + 1.0F, fy, shadow_col, glyph);
                            textRenderer.drawChar(c2, fx - 1.0F, fy, shadow_col, glyph);
                            textRenderer.drawChar(c2, fx - 1.0F, fy + 1.0F, shadow_col, glyph);
                            textRenderer.drawChar(c2, fx, fy - 1.0F, shadow_col, glyph);
                            textRenderer.drawChar(c2, fx + 2.0F, fy, shadow_col, glyph);
                            textRenderer.drawChar(c2, fx, fy + 1.0F, shadow_col, glyph);
                            textRenderer.drawChar(c2, fx + 1.0F, fy + 1.0F, shadow_col, glyph);
                            textRenderer.drawChar(c2, fx, fy, txt_col, glyph);
                        }
                        index++;
                        int c_w = textRenderer.measureChar(c2);
                        // Characters are placed one at a time, so a line can go past c by one
                        // character before wrapping.
                        if (txt_start_x > c) {
                            txt_start_x = this.currentX_ + px;
                            txt_start_y += this.startY;
                            if (txt_start_y >= bottom - this.startY) {
                                this.shownIndex = index;
                                this.screenMask |= 67108864;
                                return;
                            }
                        } else {
                            txt_start_x += c_w;
                        }
                        break;
                    }
                }
            }
            if ((this.screenMask & 2048) == 0) {
                this.shownIndex = this.indexPosition;
            }
            // The text is fully shown: clear the end-of-text bit and set the finished, skipped and
            // waiting bits (268566528), so the next confirm closes the box.
            this.screenMask = (this.screenMask & (-33554433)) | 268566528;
        }
    }

    public static int rgb(int r, int g, int b) {
        return (r << 16) | (g << 8) | b;
    }
}
