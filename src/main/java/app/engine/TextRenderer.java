package app.engine;

import app.render.GameRenderer;

import android.graphics.Paint;

import javax.microedition.khronos.opengles.GL10;

import render.Texture;

public final class TextRenderer {


    public int lineCount;
    public int maxLines;
    public Glyph[] glyphs;
    public int[] codes;
    public int codeCount;

    public float offsetX;
    public float offsetY;
    public float clipWidth;
    public float clipHeight;

    public int glyphCount;
    public Paint paint;
    public ImageTexture buffer;
    public int fontSize;


    public TextRenderer(float paramFloat) {
        this.glyphs = new Glyph[1024];
        this.codes = new int[255];
        this.codeCount = 0;
        GL10 gl10 = null;
        gl10 = GameRenderer.canvas.gl;
        this.offsetX = 0.0F;
        this.offsetY = 0.0F;
        this.clipWidth = 480.0F;
        this.clipHeight = 320.0F;
        int i = 0;
        while (i < glyphCount)
        {
            Glyph localG = this.glyphs[i];
            localG.text = "";
            localG.code = 0;
            i++;
        }
        glyphCount = 0;

        clearGlyphs();
        paint = null;
        buffer = null;
        buffer = new ImageTexture();

        paint = new Paint();

        paint.setTextSize(paramFloat);
        paint.setAntiAlias(true);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setStyle(Paint.Style.FILL);
        glyphCount = 0;

        // Glyph textures are rendered at most 256 pixels, and this size is also used for
        // off-screen culling.
        fontSize = (int)(paramFloat >= 256.0F ? 256.0F : paramFloat);
    }

    // Packs the platform-encoded bytes of the character into an int, used as the sort key of the glyph cache.
    public static int charCode(char paramChar) {
        // getBytes uses the platform charset, so codes differ between charsets. Example: 'A' in
        // UTF-8 gives 0x41, 'é' gives 0xC3A9.
        byte[] arrayOfByte = String.valueOf(paramChar).getBytes();
        int j = arrayOfByte.length;
        int i = 0;
        for (int k = 0; k < j; k++) {
            i += ((arrayOfByte[k] & 0xFF) << (j - 1 - k) * 8);
        }
        return i;

    }

    public final void layout(String str)
    {
        int j = 0;
        int n = str.length();
        codeCount = 0;
        int m = -1;
        for (int i = 0; i < n; i++)
        {
            char ch = str.charAt(i);
            // Any character missing from the cache is added; glyphIndices are only filled when something
            // was added or the string has one character.
            m = findGlyph(ch);
            if (m < 0)
            {
                m = addGlyph(ch);
                if (m < 0) {
                    return;
                }
                j = 1;
            }
        }
        // For empty text, glyphIndices[0] gets -1 and codeCount becomes 1.
        if (n <= 1)
        {
            this.codes[0] = m;
            this.codeCount += 1;
            return;
        }
        if (j != 1) {
            return;
        }
        // Indices are recomputed after all additions because inserting shifts earlier glyphs.
        if (codes.length < n) codes = new int[n];
        for (int i = 0; i < n; i++)
        {
            m = findGlyph(str.charAt(i));
            this.codes[this.codeCount] = m;
            this.codeCount += 1;
        }
    }

    public final int drawChar(char c, float f1, float f2, int i, int j)  {
        float f3 = f1 + offsetX;
        float f4 = f2 + offsetY;

        // Characters fully outside the clip box only advance the pen by their width.
        if ((f3 + fontSize <= 0.0F) || (f4 + fontSize <= 0.0F) || (f3 >= clipWidth) || (f4 >= clipHeight))
        {
            return measureString(c + "");
        }

        int m = j;
        // A negative index asks for a lookup; a precomputed one from layout skips it.
        if (j < 0)
        {
            m = findGlyph(c);
            if (m < 0)
            {
                m = addGlyph(c);
                if (m < 0) {
                    return 0;
                }
            }
        }
        Glyph ch = glyphs[m];

        buffer.texture = ch.texture;
        // Flag 0x10 is set only for this drawImage call and then reset to 0.
        GameRenderer.canvas.drawFlags |= 0x10;

        GameRenderer.canvas.color = i | 0xFF000000;

        GameRenderer.canvas.drawImage(buffer, (int)f3, (int)f4);

        GameRenderer.canvas.drawFlags = 0;

        return measureString(ch.text);
    }

    public final void drawString(int color, String str, float f1, float f2) {
        int n = 0;
        int i1 = str.length();
        // glyphIndices are read by character index, so they must come from layout of this same string.
        if (codeCount > 0) {
            while (n < i1)
            {
                f1 += drawChar(str.charAt(n), f1, f2, color, codes[n]);
                n++;
            }
            return;
        }
        while (n < i1) {
            f1 += drawChar(str.charAt(n), f1, f2, color, -1);
            n++;
        }
    }

    public final void drawTextWithShadow(String text, float x, float y, int textColor, int paramShadowColor) {
        if (!SpriteRenderer.filterEnabled) {
            layout(text);
            drawString(textColor, text, x, y);
            return;
        }
        layout(text);

        float shadowY = y + 1.0F;
        drawString(paramShadowColor, text, x, shadowY);

        // Two shadow passes at +1 y and +1,+1 before the main text; glyphIndices are reset after so stale
        // indices are not reused.
        drawString(paramShadowColor, text, 1.0F + x, shadowY);

        drawString(textColor, text, x, y);
        codeCount = 0;
    }

    public final void clearGlyphs() {
        for (int i = 0; i < glyphCount; i += 1) {
            Glyph localG = glyphs[i];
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

    public final int addGlyph(char ch) {
        int indexOf = glyphCount;
        // The first glyph and any insertion that would pass 1023 entries clear the whole cache and
        // start over.
        if (indexOf <= 0 || indexOf + 1 >= glyphs.length) {
            clearGlyphs();
            if (createGlyph(ch, indexOf)) {
                glyphCount += 1;
                return indexOf;
            }
        }

        int k = charCode(ch);
        // glyphs is kept sorted by code so findGlyph can use binary search.
        for (int j = 0; j < glyphCount; j += 1) {
            if (k < glyphs[j].code) {
                indexOf = j;
                break;
            }
        }

        int j = glyphCount;
        // Shifts entries up by one to open a gap at indexOf.
        while (j > indexOf)
        {
            glyphs[j] = glyphs[(j - 1)];
            j -= 1;
        }
        if (createGlyph(ch, indexOf))
        {
            glyphCount += 1;
            return indexOf;
        }
        return -1;
    }

    public final boolean createGlyph(char ch, int code)
    {
        if (code >= glyphs.length) {
            return false;
        }
        String str = ch + "";
        Glyph localG = new Glyph();
        localG.texture = new Texture(str, fontSize);

        localG.text = str;
        localG.code = charCode(ch);

        glyphs[code] = localG;
        return true;
    }

    public final int findGlyph(char paramChar)
    {
        if (glyphCount <= 0) {
            return -1;
        }
        int i = charCode(paramChar);
        int j = glyphCount - 1;
        int k = 0;
        while (k <= j)
        {
            // Binary search over glyphs[0..glyphCount-1] by code.
            int m = k + j >> 1;
            int n = glyphs[m].code;
            if (i < n)
            {
                j = m - 1;
            }
            else
            {
                if (i <= n) {
                    return m;
                }
                k = m + 1;
            }
        }
        return -1;
    }

    public final int fitTextLength(int fromIndex, int maxCharCount, int maxWidth, String text) {
        if (maxCharCount <= 0)
         return -1;
        // Returns -1 when the whole span already fits in maxWidth.
        if (measureString(text.substring(fromIndex, fromIndex + maxCharCount)) < maxWidth)
            return -1;

        int totalWidth = 0;
        int endIndex = fromIndex + maxCharCount;
        int i;
        for (i = fromIndex; i < endIndex; i++) {
            char currentChar = text.charAt(i);
            // The pair "%Q" ends the span; the returned length then includes the two marker
            // characters.
            if ((currentChar == '%') && (i + 1 < text.length()) && (text.charAt(i + 1) == 'Q')) {
                i += 2;
                break;
            }
            totalWidth += measureChar(currentChar);
            // The character that reaches maxWidth is counted in the result.
            if (totalWidth >= maxWidth) {
                break;
            }
        }
        return i - fromIndex;
    }

    public final class Glyph {
        public String text;
        public int code;
        public Texture texture;
    }
}
