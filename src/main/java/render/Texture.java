package render;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.opengl.GLUtils;

import javax.microedition.khronos.opengles.GL10;

/**
 * A GL texture kept as a power-of-two bitmap until prepare() uploads it once on the GL thread.
 * width/height are the image size, textureWidth/textureHeight the padded size, and maxU/maxV the
 * part of the texture the image covers.
 */
public final class Texture {
    public Bitmap bitmap;
    public GL10 gl;
    public int textureId;
    public int flags;
    public int width;
    public int height;
    public float textureWidth;
    public float textureHeight;
    public float maxU;
    public float maxV;

    /**
     * Copies the image into its own bitmap, so the caller may recycle the source afterwards.
     */
    public Texture(Bitmap source) {
        // setSize must run first, since it creates the bitmap the Canvas draws into.
        setSize(source.getWidth(), source.getHeight());
        // Drawn at the top-left, so the padding lies right and below, outside maxU/maxV.
        new Canvas(bitmap).drawBitmap(source, 0.0F, 0.0F, null);
    }

    /**
     * Renders the text in white at the given font size; the drawing colour tints it.
     */
    public Texture(String text, int fontSize) {
        Paint paint = new Paint();
        paint.setTextSize(fontSize);
        paint.setAntiAlias(true);
        paint.setColor(0xFFFFFFFF);
        Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
        // At least 1x1, so an empty string still gives a bitmap that can be created.
        setSize(Math.max(1, (int) Math.ceil(paint.measureText(text))), Math.max(1, metrics.bottom - metrics.top));
        // The baseline sits at -top, so the tallest glyphs start at row 0.
        new Canvas(bitmap).drawText(text, 0.0F, -metrics.top, paint);
    }

    private void setSize(int w, int h) {
        width = w;
        height = h;
        int texW = 1;
        // Rounds up to a power of two. Example: w = 300 gives texW = 512 and maxU = 300/512, about
        // 0.586.
        while (texW < w) {
            texW <<= 1;
        }
        int texH = 1;
        while (texH < h) {
            texH <<= 1;
        }
        textureWidth = texW;
        textureHeight = texH;
        maxU = w / textureWidth;
        maxV = h / textureHeight;
        bitmap = Bitmap.createBitmap(texW, texH, Bitmap.Config.ARGB_8888);
    }

    /**
     * Uploads the bitmap with the gl set by the caller; does nothing once a texture id exists.
     */
    public final void prepare() {
        // gl must be set and the call made on the GL thread. After the first upload this returns
        // at once.
        if (textureId != 0 || bitmap == null) {
            return;
        }
        int[] ids = new int[1];
        gl.glGenTextures(1, ids, 0);
        textureId = ids[0];
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
        // Clamping keeps linear filtering at the edges from sampling the opposite side of the
        // texture.
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
    }
}
