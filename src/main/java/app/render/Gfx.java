/*
 * Runs a dialogue box: static fields hold the renderers, resources and input shared by every box
 * and are filled in by attach, which must run before anything draws. loadMessage reads one message
 * string out of a per-language binary table. readInput turns key presses and an idle timeout into
 * flag bits, 131072 for skip and 134217728 for confirm, and update reads those bits. Each frame
 * update redraws the box, any portraits and the current page of text from indexPosition, handling
 * '%' control codes and revealing one new character every typeDelay frames. close marks the box
 * closed and releases its sprites.
 */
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
 * character portraits; flags holds the box's state and layout bits, and bit 16777216 means
 * the box is closed.
 */
public final class Gfx {
    /**
     * Set by attach from GameRenderer and shared by every box.
     */
    public static SpriteRenderer screen;
    public static ResourceManager res;
    public static AssetCache assetCache;
    public static LanguageSelector language;
    public static TextRenderer textRenderer;
    public static ScriptRunner scriptRunner;
    /**
     * Scratch buffer that the %T code uses to collect a name.
     */
    public static StringBuffer sb = new StringBuffer();
    /**
     * A colour digit d after %C or %T selects palette[d - '0'] for the text and shadowPalette[d -
     * '0'] for its shadow; entries are packed 0xRRGGBB, as rgb builds them.
     */
    public static int[] palette = {
        15786496, 0, 15728640, 15790320, 15790320, 0, 16777215, 0, 0, 0,
        0, (255 << 16) | (216 << 8), (255 << 16) | (245 << 8), (156 << 16) | (226 << 8) | 255, (177 << 16) | (255 << 8) | 86, (180 << 16) | (240 << 8) | 120, 0
    };
    public static int[] shadowPalette = {
        13401088, 0, 0, 820480, 1776, 13369344, 8355711, 0, 0, 0,
        0, (210 << 16), (143 << 16) | (47 << 8) | 47, (0 << 16) | (94 << 8) | 174, (31 << 16) | (100 << 8) | 0, (210 << 16), 0
    };
    /**
     * Box size in pixels, used to centre the box when flags bits 2 or 4 are set and to find the
     * bottom text limit.
     */
    public short height;
    public short width;
    public int xPosition;
    public int yPosition;
    public String txt = null;
    /**
     * Per side (0 left, 1 right), 1 once the portrait has slid fully in, 0 once it has slid fully
     * out.
     */
    public int[] portraitIn = new int[2];
    public int[] action = new int[2];
    /**
     * Vertical step in pixels between text lines.
     */
    public int lineHeight = 0;
    /**
     * Index into txt where the current page starts; update starts typing here every frame.
     */
    public int indexPosition = 0;
    public short paddingY = 0;
    public short paddingX = 0;
    /**
     * Frames counted while the box waits; compared with idlingTime, and a limit of 0 turns the
     * timeout off.
     */
    public long idleFrames = 0;
    public long idlingTime = 0;
    public Sprite[] portraits = new Sprite[2];
    public int[] portraitX = new int[2];
    /**
     * Width in 18-pixel tiles that columns grows toward; text is drawn only once columns has
     * reached it.
     */
    public int fullColumns = 0;
    public int txtColor = 0;
    public int txtShadowColor = 0;
    /**
     * Draw mode for glyphs: 3, 6 and 8 add shadow copies, any other value draws plain.
     */
    public int filter = 0;
    public int columns = 0;
    /**
     * Frames between revealed characters; typeTimer counts down to the next reveal.
     */
    public int typeDelay = 0;
    public int typeTimer = 0;
    /**
     * Highest index already revealed; characters up to it are redrawn at once each frame without
     * waiting.
     */
    public int shownIndex;
    public int flags;
    public int rows = 0;

    /**
     * msg picks both file and entry: for example msg 300 reads msg3.bin (300 >> 7 is 2, plus 1)
     * and entry 44 (300 & 127). Any exception, including an entry with no following offset, makes
     * the result null.
     */
    public static String loadMessage(int msg) {
        byte[] header = new byte[4];
        String url = language.code + "/msg" + ((msg >> 7) + 1) + ".bin";
        try {
            InputStream tableIn = assetCache.openAsset(url);
            // The file starts with a 4-byte header whose first short is the entry count, followed
            // by 4 bytes per entry whose first short is that message's offset.
            AssetCache.readFully(tableIn, header);
            short entryCount = AssetCache.readShort(0, header);
            short[] offsets = new short[entryCount];
            byte[] table = new byte[entryCount * 4];
            AssetCache.readFully(tableIn, table);
            for (int i0 = 0; i0 < entryCount; i0++) {
                offsets[i0] = AssetCache.readShort(i0 * 4, table);
            }
            tableIn.close();
            // The asset is opened a second time so the message can be reached by skipping from the
            // start of the file.
            InputStream messageIn = assetCache.openAsset(url);
            int slot = msg & 127;
            long offset = offsets[slot];
            // Offsets in the table count from the end of the table, so the header and table sizes
            // are added on.
            long toskip = (short) (header.length + table.length) + offset;
            try {
                // skip() may stop short, so keep skipping until the message offset is reached
                do {
                    long skipped = messageIn.skip(toskip);
                    if (skipped >= toskip) {
                        break;
                    }
                    toskip -= skipped;
                } while (toskip > 0);
            } catch (Exception e) {
            }

            // A message runs from its own offset to the next entry's offset, so the last table
            // entry only marks an end.
            byte[] msgBytes = new byte[offsets[slot + 1] - offsets[slot]];
            AssetCache.readFully(messageIn, msgBytes);
            messageIn.close();
            return AssetCache.decodeUtf8(msgBytes);
        } catch (Exception e2) {
            return null;
        }
    }

    /**
     * Draws a box w tiles wide and h tiles high, each tile 18 pixels, with its top-left corner at
     * (x, y), using tile sheet 16 for either value of bit 2.
     */
    public static void drawBox(int x, int y, int w, int h, int flags) {
        if ((flags & 2) != 0) {
            drawBoxTiles(x, y, w, h, flags, 16);
        } else {
            drawBoxTiles(x, y, w, h, flags, 16);
        }
    }

    /**
     * Frames 0–8 of the sheet form a 3x3 grid: 0, 2, 6 and 8 are corners, 1 and 7 the top and
     * bottom edges, 3 and 5 the sides, 4 the fill; for w = 5 the right column sits at x + 72 and
     * top edges at x + 18, x + 36 and x + 54.
     */
    public static void drawBoxTiles(int x, int y, int w, int h, int flags, int sheetId) {
        int tw = 18;
        int th = 18;
        int x2 = x + ((w - 1) * 18);
        int y2 = y + ((h - 1) * 18);
        // Flag 32 draws the single image 2258 instead of tiles, and flag 8 draws nothing; a
        // missing sheet image also draws nothing.
        if ((flags & 32) != 0) {
            screen.drawImage(res.loadImage(2258, true), x, y);
            return;
        }
        if ((flags & 8) != 0) {
            return;
        }
        ImageTexture image = res.loadImage(sheetId, true);
        if (image != null) {
            // corners
            screen.drawFrame(image, 0, tw, th, x, y, 0);
            screen.drawFrame(image, 2, tw, th, x2, y, 0);
            screen.drawFrame(image, 6, tw, th, x, y2, 0);
            screen.drawFrame(image, 8, tw, th, x2, y2, 0);
            // top and bottom edges
            int edgeX = x + tw;
            int i0 = 1;
            while (i0 < w - 1) {
                screen.drawFrame(image, 1, tw, th, edgeX, y, 0);
                screen.drawFrame(image, 7, tw, th, edgeX, y2, 0);
                i0++;
                edgeX += tw;
            }
            // left and right edges
            int edgeY = y + th;
            int i1 = 1;
            while (i1 < h - 1) {
                screen.drawFrame(image, 3, tw, th, x, edgeY, 0);
                screen.drawFrame(image, 5, tw, th, x2, edgeY, 0);
                i1++;
                edgeY += th;
            }
            // inner area
            int innerY = y + th;
            int i2 = 1;
            while (i2 < h - 1) {
                int innerX = x + tw;
                int i3 = 1;
                while (i3 < w - 1) {
                    screen.drawFrame(image, 4, tw, th, innerX, innerY, 0);
                    i3++;
                    innerX += tw;
                }
                i2++;
                innerY += th;
            }
        }
    }

    /**
     * Counts characters from idx to the end that are not tab, backspace or U+FEFF, the three that
     * update steps over without drawing; 0 means nothing visible is left.
     */
    public static int countVisibleChars(char[] cs, int idx) {
        int count = 0;
        for (int pos = idx; pos < cs.length; pos++) {
            char ch = cs[pos];
            if (ch != '\t' && ch != '\b' && ch != '\uFEFF') {
                count++;
            }
        }
        return count;
    }

    /**
     * Sets up the shared statics from GameRenderer and leaves the box closed with a three-frame
     * type delay until text is given.
     */
    public final void attach(TextRenderer font, ResourceManager resources, ScriptRunner scripts) {
        screen = GameRenderer.canvas;
        textRenderer = font;
        res = resources;
        assetCache = GameRenderer.inputState;
        scriptRunner = scripts;
        language = GameRenderer.languageSelector;
        typeDelay = 3;
        typeTimer = 3;
        flags = 16777216;
        txt = null;
    }

    public final void readInput() {
        // A closed box ignores input.
        if ((this.flags & 16777216) != 0) {
            return;
        }
        boolean skip = false;
        int confirm = 0;
        // Flag 1024 disables keys. Any key index 0–127 that was just pressed ends with both skip
        // and confirm set: keys 12, 1 and 23 directly, and any other through the downward scan,
        // which stops at the first hit.
        if ((this.flags & 1024) == 0) {
            skip = false;
            if (assetCache.justPressed(19)) {
                skip = true;
            }
            if (assetCache.justPressed(20)) {
                skip = true;
            }
            if (assetCache.justPressed(21)) {
                skip = true;
            }
            if (assetCache.justPressed(22)) {
                skip = true;
            }
            if (assetCache.justPressed(12) || assetCache.justPressed(1) || assetCache.justPressed(23)) {
                skip = true;
                confirm = 1;
            } else {
                for (int key = 127; key >= 0; key--) {
                    if (assetCache.justPressed(key)) {
                        confirm = 1;
                        skip = true;
                        break;
                    }
                }
            }
        }
        // idleFrames counts frames up to idlingTime; once it gets there the box acts as if a confirm
        // key had been pressed.
        if (this.idlingTime > 0) {
            if (this.idleFrames >= this.idlingTime) {
                confirm = 1;
                skip = true;
            } else {
                this.idleFrames++;
            }
        }
        // Skip always shows the rest of the page at once; confirm only counts while a page waits
        // (67108864) or the text has finished (268435456).
        if (skip) {
            this.flags |= 131072;
        }
        if ((this.flags & 67108864) != 0 && confirm == 1) {
            this.flags |= 134217728;
        }
        if ((this.flags & 268435456) != 0 && confirm == 1) {
            this.flags |= 134217728;
        }
    }

    /**
     * Closing sets idleFrames to idlingTime so an idle timeout can't fire again for this box, and
     * clears several layout and state bits with a single mask.
     */
    public final void close() {
        // Marks the box closed, drops the text and clears its paddings.
        this.paddingY = 0;
        this.paddingX = 0;
        this.flags |= 16777216;
        this.txt = null;
        this.idleFrames = this.idlingTime;
        // Portraits are dropped only when portrait mode (bit 16384) is on.
        if ((this.flags & 16384) != 0) {
            for (int i = 0; i < 2; i++) {
                this.portraits[i] = null;
            }
        }
        // The mask clears bits 8, 131072, 33554432, 134217728 and 268435456, so the next text
        // starts without skip, end, confirm or finished state.
        this.flags &= 0xe5fdfff7;
        // Sprites 60 to 66 are released every time a box closes.
        for (int i2 = 60; i2 <= 66; i2++) {
            res.releaseSprite(i2);
        }
        System.gc();
    }

    public final void update() {
        // A closed box draws nothing.
        if ((this.flags & 16777216) != 0) {
            return;
        }
        // color and shadowColor start from the stored text colours each frame; a %C code changes
        // both the locals and the stored fields.
        String s = this.txt;
        int color = this.txtColor;
        int shadowColor = this.txtShadowColor;
        int index = this.indexPosition;
        int px = this.xPosition;
        int py = this.yPosition;
        // Bit 2 adds half the spare width to xPosition, so xPosition becomes an offset from
        // centre: screen 480 and width 300 add 90.
        if ((this.flags & 2) != 0) {
            px += (SpriteRenderer.screenWidth - this.width) >> 1;
        }
        // Bit 4 centres vertically, using yPosition as an extra height: screen 320, yPosition 20
        // and height 100 give py = 100.
        if ((this.flags & 4) != 0) {
            py = (SpriteRenderer.screenHeight - (py + this.height)) >> 1;
        }
        int textX = px + this.paddingX;
        int textY = py + this.paddingY;
        // paddingX is taken off both sides, so the text area is the box width minus twice the
        // left margin.
        int right = (px + this.width) - (this.paddingX << 1);
        // A line or page break happens once textY reaches bottom - lineHeight.
        int bottom = (py + this.height) - this.paddingY;
        // Portraits are drawn only when both sides exist; each runs its script first, then imageId
        // above 1000 draws sprite group imageId - 1000, otherwise a frame of image imageId,
        // anchored at the screen bottom.
        if ((this.flags & 16384) != 0 && this.portraits[0] != null && this.portraits[1] != null) {
            int side = 0;
            while (side < 2) {
                scriptRunner.runScript(this.portraits[side], null);
                Sprite portrait = this.portraits[side];
                int drawX = this.portraitX[side];
                int drawY = SpriteRenderer.screenHeight;
                if (portrait != null) {
                    if (portrait.imageId > 1000) {
                        res.drawSpriteGroup(portrait.imageId - 1000, portrait.frame, drawX + portrait.offsetX, drawY + portrait.offsetY, portrait.mask);
                    } else {
                        ImageTexture image = res.loadImage(portrait.imageId, true);
                        ResourceManager.renderer.drawFrame(image, portrait.frame, portrait.frameWidth, portrait.frameHeight, portrait.offsetX + drawX, drawY + portrait.offsetY, portrait.mask);
                    }
                }
                side++;
            }
        }
        // Skip snaps the box straight to full width.
        if ((this.flags & 131072) != 0) {
            this.columns = this.fullColumns;
        }
        // Bit 64 opens the box two columns per frame and re-centres it; from 0 toward 11 it goes
        // 2, 4, 6, 8, 10, then clamps to 11.
        if ((this.flags & 64) != 0) {
            this.columns += 2;
            if (this.columns >= this.fullColumns) {
                this.columns = this.fullColumns;
            }
            px = (SpriteRenderer.screenWidth - (this.columns * 18)) >> 1;
        }
        // 160 covers bits 32 and 128; either one grows the box the same way without re-centring.
        if ((this.flags & 160) != 0) {
            this.columns += 2;
            if (this.columns >= this.fullColumns) {
                this.columns = this.fullColumns;
            }
        }
        // Box bits map onto drawBox flags: 512 to 8 (nothing drawn), 4096 to 16, 8192 to 2, 32768
        // to 32 (single image).
        int boxFlags = 0;
        if ((this.flags & 512) != 0) {
            boxFlags = 0 | 8;
        }
        if ((this.flags & 4096) != 0) {
            boxFlags |= 16;
        }
        if ((this.flags & 8192) != 0) {
            boxFlags |= 2;
        }
        if ((this.flags & 32768) != 0) {
            boxFlags |= 32;
        }
        if ((this.flags & 16384) != 0) {
            drawBox(px, py, this.columns, this.rows, boxFlags);
        } else {
            drawBox(px, py, this.columns, this.rows, boxFlags);
        }
        // Nothing below runs until the box is fully open.
        int c = this.columns;
        if (c >= this.fullColumns) {
            int boxWidth = c * 18;
            // The prompt image 6 sits at the bottom-right and bobs by (frameTick & 3) >> 1, giving
            // offsets 0, 0, 1, 1; it is hidden once confirmed or while bit 256 is set.
            if ((this.flags & 134217984) == 0) {
                screen.drawImage(res.loadImage(6, true), (px + this.columns * 18) - 18 - 4, (py + (this.rows * 18)) - 18 + ((Clock.frameTick & 3) >> 1));
            }
            if ((this.flags & 16384) != 0) {
                // expression / 10 picks the face frame, so expression 23 from %L23 draws frame 42;
                // the offset depends on language and on which half of the screen the portrait is
                // in.
                int[] animation = {6, 41, 42, 43, 44, 45};
                if (this.portraits[0] != null && this.portraits[1] != null) {
                    for (int i = 0; i < 2; i++) {
                        int spriteWidth = res.getSpriteWidth(2, animation[this.portraits[i].expression / 10]);
                        int offset = LanguageSelector.languageId == 0 ? this.portraitX[i] > SpriteRenderer.screenWidth / 2 ? 10 : -20 : this.portraitX[i] > SpriteRenderer.screenWidth / 2 ? 31 : -28;
                        res.drawSpriteGroup(2, animation[this.portraits[i].expression / 10], (this.portraitX[i] - (spriteWidth / 2)) + offset, SpriteRenderer.screenHeight - 1, 0);
                    }
                }
            }

            // toCharArray returns a new array each call, so the lowercase marks written into cs
            // below stay in this frame's pass and never reach txt.
            char[] cs = s.toCharArray();
            int length = s.length();
            while (true) {
                // typewriter delay: reveal one more character every typeDelay frames
                if (index > this.shownIndex) {
                    if ((this.flags & 131072) != 0) {
                        this.typeTimer = 0;
                    }
                    if (--this.typeTimer > 0) {
                        return;
                    }
                    this.typeTimer = this.typeDelay;
                    this.shownIndex = index;
                }
                // While a page waits, skip is cleared each pass; after confirm, typing restarts
                // from the saved shownIndex as the new page start, at the top-left text position.
                if ((this.flags & 67108864) != 0) {
                    this.flags &= -131073;
                    if ((this.flags & 134217728) != 0) {
                        // the waiting page was confirmed: start the next one
                        index = this.shownIndex;
                        this.indexPosition = index;
                        textX = this.paddingX + px;
                        textY = this.paddingY + py;
                        this.idleFrames = this.idlingTime;
                        this.flags &= -201326593;
                    }
                }
                // The end bit leaves the loop so the text can be marked finished.
                if ((this.flags & 33554432) != 0) {
                    break;
                }
                // Finished text stays fully shown; a confirm closes it unless bit 2097152 or 2048
                // holds it open.
                if ((this.flags & 268435456) != 0) {
                    this.flags |= 131072;
                    if ((this.flags & 134217728) != 0 && (this.flags & 2097152) == 0 && (this.flags & 2048) == 0) {
                        close();
                        return;
                    }
                }
                // Reading past the end counts as character 0, which sets the end bit and loops
                // back to the break above.
                char current = index < length ? cs[index] : (char) 0;
                if (current == 0) {
                    this.flags |= 33554432;
                    continue;
                }
                switch (current) {
                    case '\b':
                    case '\t':
                    case '\uFEFF':
                        index++;
                        break;
                    // Zeroing typeTimer makes the character after a code appear without waiting;
                    // each code then moves index past its own arguments.
                    case '%': {
                        // control code
                        this.typeTimer = 0;
                        int codeIndex = index + 1;
                        if (codeIndex >= length) {
                            return;
                        }
                        char code = cs[codeIndex];
                        if (code != 'N' && code != 'Q') {
                            if (code == 'A') {
                                // %A followed by a side digit 0 or 1 sets the other side's action
                                // to 1 and this side's to 0, so %A0 gives action[1] = 1 and
                                // action[0] = 0; larger digits change nothing.
                                int side = cs[index + 2] - '0';
                                if (side < 2) {
                                    this.action[side + 1 & 1] = 1;
                                    this.action[side] = 0;
                                }
                                index += 3;
                            } else if (code == 'L') {
                                // %L and %R read two decimal digits, so %L23 sets expression 23;
                                // the portrait on that side must not be null.
                                this.portraits[0].expression = ((cs[index + 2] - '0') * 10) + (cs[index + 3] - '0');
                                index += 4;
                                this.indexPosition = index;
                            } else if (code == 'R') {
                                this.portraits[1].expression = ((cs[index + 2] - '0') * 10) + (cs[index + 3] - '0');
                                index += 4;
                                this.indexPosition = index;
                            } else if (code == 'G') {
                                // slide a character portrait in
                                int side = cs[index + 2] - '0';
                                if (this.portraitIn[side] == 1) {
                                    index += 3;
                                } else {
                                    boolean arrived = false;
                                    if (side == 1) {
                                        this.portraitX[side] -= 20;
                                        int limit = SpriteRenderer.screenWidth - 52;
                                        if (this.portraitX[side] < limit) {
                                            this.portraitX[side] = limit;
                                            this.portraitIn[side] = 1;
                                            arrived = true;
                                        }
                                    } else {
                                        this.portraitX[side] += 20;
                                        if (this.portraitX[side] > 52) {
                                            this.portraitX[side] = 52;
                                            this.portraitIn[side] = 1;
                                            arrived = true;
                                        }
                                    }
                                    if (arrived) {
                                        cs[codeIndex] = 'g';
                                        index += 3;
                                        this.indexPosition = index;
                                    } else {
                                        return;
                                    }
                                }
                            } else if (code == 'O') {
                                // slide a character portrait out
                                int side = cs[index + 2] - '0';
                                if (this.portraitIn[side] == 0) {
                                    index += 3;
                                    if (countVisibleChars(cs, index) == 0) {
                                        close();
                                        return;
                                    }
                                } else {
                                    boolean gone = false;
                                    if (side == 1) {
                                        this.portraitX[side] += 20;
                                        if (this.portraitX[side] > SpriteRenderer.screenWidth + 120) {
                                            this.portraitX[side] = SpriteRenderer.screenWidth + 120;
                                            this.portraitIn[side] = 0;
                                            gone = true;
                                        }
                                    } else {
                                        this.portraitX[side] -= 20;
                                        if (this.portraitX[side] < -120) {
                                            this.portraitX[side] = -120;
                                            this.portraitIn[side] = 0;
                                            gone = true;
                                        }
                                    }
                                    if (gone) {
                                        cs[codeIndex] = 'o';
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
                            } else if (code == 'T') {
                                // %T consumes an optional U+FEFF, a colour digit and a name up to
                                // '.', building the name in sb and measuring it.
                                cs[codeIndex] = 't';
                                index += 2;
                                if (cs[index] == '\uFEFF') {
                                    index++;
                                }
                                int nameColor = palette[cs[index] - '0'];
                                int nameShadowColor = shadowPalette[cs[index] - '0'];
                                index++;
                                sb.delete(0, 32);
                                while (cs[index] != '.') {
                                    sb.append(cs[index]);
                                    index++;
                                }
                                String name = sb.toString();
                                int nameWidth = textRenderer.measureString(name) + 24;
                                int nameColumns = nameWidth / 18;
                                int nameRemainder = nameWidth % 18;
                                index++;
                            } else if (code == 't') {
                                while (cs[index] != '.') {
                                    index++;
                                }
                                index++;
                            } else if (code == 'I') {
                                cs[codeIndex] = 'i';
                                index += 2;
                                textX = this.paddingX + px;
                                this.flags |= 8;
                                index++;
                            } else if (code == 'i') {
                                index += 3;
                            } else if (code == 'S') {
                                index += 2;
                            } else if (code == 'C') {
                                int digitIndex = index + 2;
                                if (digitIndex >= length) {
                                    return;
                                }
                                char digit = cs[digitIndex];
                                color = palette[digit - '0'];
                                shadowColor = shadowPalette[digit - '0'];
                                this.txtColor = color;
                                this.txtShadowColor = shadowColor;
                                index += 3;
                            } else if (code == 'P') {
                                // wait for the player before the next page
                                if ((this.flags & 67108864) == 0) {
                                    this.shownIndex = index + 2;
                                    this.flags |= 67108864;
                                }
                                return;
                            }
                        } else {
                            // line break
                            textX = this.paddingX + px;
                            textY += this.lineHeight;
                            index += 2;
                            if (textY >= bottom - this.lineHeight) {
                                this.shownIndex = index;
                                this.flags |= 67108864;
                                return;
                            }
                        }
                        break;
                    }
                    default: {
                        // c is reused as the right limit for text: boxWidth - 20 with bit 16,
                        // otherwise right + 24 for language 0 or right - 10 for others.
                        if ((this.flags & 16) != 0) {
                            c = boxWidth - 20;
                        } else {
                            c = LanguageSelector.languageId == 0 ? right + 24 : right - 10;
                        }
                        // A letter first measures its word, up to 20 ASCII letters, from textX; if
                        // the word would pass c, the text moves to a new line indented by one
                        // space, or the page waits when no line is left.
                        if (LanguageSelector.languageId == 0) {
                            // wrap before a word that would run past the right edge
                            boolean pageFull = false;
                            int wordEndX = textX;
                            int ahead = index;
                            while (ahead < index + 20 && ahead < cs.length) {
                                char ch = cs[ahead];
                                if (!((ch >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z'))) {
                                    break;
                                }
                                wordEndX += textRenderer.measureChar(ch);
                                if (wordEndX <= c) {
                                    ahead++;
                                    continue;
                                }
                                textX = (this.paddingX + px) + textRenderer.measureChar(' ');
                                textY += this.lineHeight;
                                if (textY >= bottom - this.lineHeight) {
                                    textY = this.paddingY + py;
                                    this.shownIndex = index;
                                    this.flags |= 67108864;
                                    pageFull = true;
                                }
                                break;
                            }
                            if (pageFull) {
                                return;
                            }
                        }
                        float fx = textX;
                        float fy = textY;
                        int mode = this.filter;
                        textRenderer.layout("" + current);
                        int glyph = textRenderer.glyphIndices[0];
                        // Turning text effects off forces plain drawing.
                        if (!SpriteRenderer.textEffectsEnabled) {
                            mode = 1;
                        }
                        // Mode 3 adds shadows below and below-right and mode 6 adds five around
                        // the glyph; both then draw the main glyph again in the branch below, and
                        // mode 8 draws seven shadows before it.
                        if (mode == 3) {
                            textRenderer.drawChar(current, fx, fy + 1.0F, shadowColor, glyph);
                            textRenderer.drawChar(current, fx + 1.0F, fy + 1.0F, shadowColor, glyph);
                            textRenderer.drawChar(current, fx, fy, color, glyph);
                        }
                        if (mode == 6) {
                            textRenderer.drawChar(current, fx, fy - 1.0F, shadowColor, glyph);
                            textRenderer.drawChar(current, fx - 1.0F, fy, shadowColor, glyph);
                            textRenderer.drawChar(current, fx - 1.0F, fy + 1.0F, shadowColor, glyph);
                            textRenderer.drawChar(current, fx, fy + 1.0F, shadowColor, glyph);
                            textRenderer.drawChar(current, fx + 1.0F, fy + 1.0F, shadowColor, glyph);
                            textRenderer.drawChar(current, fx, fy, color, glyph);
                        }
                        if (mode != 8) {
                            textRenderer.drawChar(current, fx, fy, color, glyph);
                        } else {
                            textRenderer.drawChar(current, fx + 1.0F, fy, shadowColor, glyph);
                            textRenderer.drawChar(current, fx - 1.0F, fy, shadowColor, glyph);
                            textRenderer.drawChar(current, fx - 1.0F, fy + 1.0F, shadowColor, glyph);
                            textRenderer.drawChar(current, fx, fy - 1.0F, shadowColor, glyph);
                            textRenderer.drawChar(current, fx + 2.0F, fy, shadowColor, glyph);
                            textRenderer.drawChar(current, fx, fy + 1.0F, shadowColor, glyph);
                            textRenderer.drawChar(current, fx + 1.0F, fy + 1.0F, shadowColor, glyph);
                            textRenderer.drawChar(current, fx, fy, color, glyph);
                        }
                        index++;
                        int charWidth = textRenderer.measureChar(current);
                        // The limit is tested before the width is added, so the character that
                        // crosses c is still drawn on its line and the next one goes to a new
                        // line.
                        if (textX > c) {
                            textX = this.paddingX + px;
                            textY += this.lineHeight;
                            if (textY >= bottom - this.lineHeight) {
                                this.shownIndex = index;
                                this.flags |= 67108864;
                                return;
                            }
                        } else {
                            textX += charWidth;
                        }
                        break;
                    }
                }
            }
            // Unless bit 2048 is set, shownIndex goes back to the page start; the end bit is
            // cleared and the finished and skip bits (268435456 and 131072) are set.
            if ((this.flags & 2048) == 0) {
                this.shownIndex = this.indexPosition;
            }
            this.flags = (this.flags & (-33554433)) | 268566528;
        }
    }

    /**
     * Packs three 8-bit channels as 0xRRGGBB, so rgb(255, 216, 0) is 0xFFD800.
     */
    public static int rgb(int r, int g, int b) {
        return (r << 16) | (g << 8) | b;
    }
}
