/*
 * Draws strings through GameRenderer.canvas by drawing each character from a cache of
 * per-character Texture objects. The cache is kept sorted by charCode: findGlyph binary-searches
 * it, addGlyph inserts new characters in order, and createGlyph builds each texture at fontSize.
 * layout can resolve a string's characters into glyphIndices ahead of time, and drawString then
 * uses those indices or looks each character up, advancing x by paint's measured width.
 * drawTextWithShadow combines layout with shadow passes when SpriteRenderer.textEffectsEnabled is
 * set.
 */
package app.engine;

import app.render.GameRenderer;

import android.graphics.Paint;

import javax.microedition.khronos.opengles.GL10;

import render.Texture;

public final class TextRenderer {


    public int effectMode;
    public int effectColor;
    /**
     * Glyph cache whose first glyphCount entries are sorted by ascending code for binary search.
     */
    public Glyph[] glyphs;
    /**
     * Cache indices per character of the string last passed to layout; a glyphIndexCount above 0
     * tells drawString to use them.
     */
    public int[] glyphIndices;
    public int glyphIndexCount;

    /**
     * offsetX and offsetY shift every drawn character, and clipWidth and clipHeight bound the area
     * outside which characters are skipped.
     */
    public float offsetX;
    public float offsetY;
    public float clipWidth;
    public float clipHeight;

    public int glyphCount;
    public Paint paint;
    /**
     * One reusable image whose texture is swapped to each glyph's texture before drawing.
     */
    public ImageTexture glyphImage;
    public int fontSize;


    /**
     * The clip area starts at 480 by 320, and fontSize is textSize capped at 256, so 300 gives
     * 256; paint is used here only for measuring widths.
     */
    public TextRenderer(float textSize) {
        this.glyphs = new Glyph[1024];
        this.glyphIndices = new int[255];
        this.glyphIndexCount = 0;
        GL10 gl10 = null;
        gl10 = GameRenderer.canvas.gl;
        this.offsetX = 0.0F;
        this.offsetY = 0.0F;
        this.clipWidth = 480.0F;
        this.clipHeight = 320.0F;
        int i = 0;
        while (i < glyphCount)
        {
            Glyph glyph = this.glyphs[i];
            glyph.text = "";
            glyph.code = 0;
            i++;
        }
        glyphCount = 0;

        clearGlyphs();
        paint = null;
        glyphImage = null;
        glyphImage = new ImageTexture();

        paint = new Paint();

        paint.setTextSize(textSize);
        paint.setAntiAlias(true);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setStyle(Paint.Style.FILL);
        glyphCount = 0;

        fontSize = (int)(textSize >= 256.0F ? 256.0F : textSize);
    }

    // Packs the platform-encoded bytes of the character into an int, used as the sort key of the glyph cache.
    public static int charCode(char c) {
        // Uses the platform default charset; a character encoded as C3 A9 gets code 0xC3A9, and
        // ASCII 'A' gets 65.
        byte[] bytes = String.valueOf(c).getBytes();
        int length = bytes.length;
        int code = 0;
        for (int k = 0; k < length; k++) {
            code += ((bytes[k] & 0xFF) << (length - 1 - k) * 8);
        }
        return code;

    }

    public final void layout(String str)
    {
        int added = 0;
        int length = str.length();
        glyphIndexCount = 0;
        int index = -1;
        for (int i = 0; i < length; i++)
        {
            char ch = str.charAt(i);
            // Any character missing from the cache is added; glyphIndices are only filled when something
            // was added or the string has one character.
            index = findGlyph(ch);
            // A failed insert abandons layout with glyphIndexCount 0, so drawString then looks
            // characters up one by one.
            if (index < 0)
            {
                index = addGlyph(ch);
                if (index < 0) {
                    return;
                }
                added = 1;
            }
        }
        // For empty text, glyphIndices[0] gets -1 and glyphIndexCount becomes 1.
        if (length <= 1)
        {
            this.glyphIndices[0] = index;
            this.glyphIndexCount += 1;
            return;
        }
        if (added != 1) {
            return;
        }
        // Indices are collected only after all insertions, because each insert shifts later cache
        // entries and would invalidate indices taken earlier.
        if (glyphIndices.length < length) glyphIndices = new int[length];
        for (int i = 0; i < length; i++)
        {
            index = findGlyph(str.charAt(i));
            this.glyphIndices[this.glyphIndexCount] = index;
            this.glyphIndexCount += 1;
        }
    }

    public final int drawChar(char c, float x, float y, int color, int glyphIndex)  {
        float drawX = x + offsetX;
        float drawY = y + offsetY;

        // A character wholly outside the clip rectangle is not drawn but still returns its width,
        // so the characters after it keep their positions.
        if ((drawX + fontSize <= 0.0F) || (drawY + fontSize <= 0.0F) || (drawX >= clipWidth) || (drawY >= clipHeight))
        {
            return measureString(c + "");
        }

        int index = glyphIndex;
        if (glyphIndex < 0)
        {
            index = findGlyph(c);
            if (index < 0)
            {
                index = addGlyph(c);
                if (index < 0) {
                    return 0;
                }
            }
        }
        Glyph glyph = glyphs[index];

        glyphImage.texture = glyph.texture;
        GameRenderer.canvas.drawFlags |= 0x10;

        // The color is forced to full alpha.
        GameRenderer.canvas.color = color | 0xFF000000;

        GameRenderer.canvas.drawImage(glyphImage, (int)drawX, (int)drawY);

        // drawFlags is reset to 0 entirely, not just bit 0x10.
        GameRenderer.canvas.drawFlags = 0;

        // The advance returned is paint's width of the glyph's text.
        return measureString(glyph.text);
    }

    public final void drawString(int color, String str, float x, float y) {
        int n = 0;
        int length = str.length();
        // glyphIndices are read by character index, so they must come from layout of this same string.
        if (glyphIndexCount > 0) {
            while (n < length)
            {
                x += drawChar(str.charAt(n), x, y, color, glyphIndices[n]);
                n++;
            }
            return;
        }
        while (n < length) {
            x += drawChar(str.charAt(n), x, y, color, -1);
            n++;
        }
    }

    public final void drawTextWithShadow(String text, float x, float y, int textColor, int shadowColor) {
        if (!SpriteRenderer.textEffectsEnabled) {
            layout(text);
            drawString(textColor, text, x, y);
            return;
        }
        layout(text);

        float shadowY = y + 1.0F;
        drawString(shadowColor, text, x, shadowY);

        // Two shadow passes at +1 y and +1,+1 before the main text; glyphIndices are reset after so stale
        // indices are not reused.
        drawString(shadowColor, text, 1.0F + x, shadowY);

        drawString(textColor, text, x, y);
        glyphIndexCount = 0;
    }

    public final void clearGlyphs() {
        for (int i = 0; i < glyphCount; i += 1) {
            Glyph glyph = glyphs[i];
        }
        glyphCount = 0;
    }

    public final int measureChar(char c) {
        String s = c + "";
        return (int)paint.measureText(s);
    }

    public final int measureString(String str) {
        return (int)paint.measureText(str);
    }

    /**
     * Inserts a glyph in code order and returns its index, or -1 on failure; an empty cache, or
     * one about to fill the array, is cleared first. Example: with codes 65 and 67 cached, adding
     * 66 places it at index 1 and moves 67 to index 2.
     */
    public final int addGlyph(char ch) {
        int index = glyphCount;
        if (index <= 0 || index + 1 >= glyphs.length) {
            clearGlyphs();
            if (createGlyph(ch, index)) {
                glyphCount += 1;
                return index;
            }
        }

        int code = charCode(ch);
        // If no entry has a larger code, index stays at glyphCount and the glyph is appended.
        for (int j = 0; j < glyphCount; j += 1) {
            if (code < glyphs[j].code) {
                index = j;
                break;
            }
        }

        int j = glyphCount;
        while (j > index)
        {
            glyphs[j] = glyphs[(j - 1)];
            j -= 1;
        }
        if (createGlyph(ch, index))
        {
            glyphCount += 1;
            return index;
        }
        return -1;
    }

    public final boolean createGlyph(char ch, int index)
    {
        if (index >= glyphs.length) {
            return false;
        }
        String str = ch + "";
        Glyph glyph = new Glyph();
        // The Texture is built from the one-character string at the current fontSize.
        glyph.texture = new Texture(str, fontSize);

        glyph.text = str;
        glyph.code = charCode(ch);

        glyphs[index] = glyph;
        return true;
    }

    /**
     * Binary search over the sorted codes; it returns the matching index, or -1 when the cache is
     * empty or holds no such code.
     */
    public final int findGlyph(char c)
    {
        if (glyphCount <= 0) {
            return -1;
        }
        int code = charCode(c);
        int high = glyphCount - 1;
        int low = 0;
        while (low <= high)
        {
            int mid = low + high >> 1;
            int midCode = glyphs[mid].code;
            if (code < midCode)
            {
                high = mid - 1;
            }
            else
            {
                if (code <= midCode) {
                    return mid;
                }
                low = mid + 1;
            }
        }
        return -1;
    }

    /**
     * Returns -1 when maxCharCount is not positive or the whole span is narrower than maxWidth;
     * otherwise it returns the number of characters that fit before the running width reaches
     * maxWidth. Example: characters 10 wide with maxWidth 25 stop at the third and return 2.
     * fromIndex + maxCharCount must not pass the end of text.
     */
    public final int fitTextLength(int fromIndex, int maxCharCount, int maxWidth, String text) {
        if (maxCharCount <= 0)
         return -1;
        if (measureString(text.substring(fromIndex, fromIndex + maxCharCount)) < maxWidth)
            return -1;

        int totalWidth = 0;
        int endIndex = fromIndex + maxCharCount;
        int i;
        for (i = fromIndex; i < endIndex; i++) {
            char currentChar = text.charAt(i);
            // A "%Q" marker ends the span and both its characters are counted, so starting at 0 in
            // "ab%Q" the result is 4 if the width limit has not been reached first.
            if ((currentChar == '%') && (i + 1 < text.length()) && (text.charAt(i + 1) == 'Q')) {
                i += 2;
                break;
            }
            totalWidth += measureChar(currentChar);
            if (totalWidth >= maxWidth) {
                break;
            }
        }
        return i - fromIndex;
    }

    /**
     * Cache entry holding the one-character text, its charCode sort key and its texture.
     */
    public final class Glyph {
        public String text;
        public int code;
        public Texture texture;
    }
}
