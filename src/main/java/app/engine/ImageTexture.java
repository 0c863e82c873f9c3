/*
 * Loads an image from an Android asset or a byte array, decodes it to an RGB_565 Bitmap and wraps
 * it in a render.Texture that SpriteRenderer binds and draws. Any failure leaves texture null, so
 * getWidth and getHeight report 0 and drawing skips the image. release deletes the GL texture name
 * and the bitmap and then nulls texture.
 */
package app.engine;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;

import render.Texture;

public final class ImageTexture {
  /**
   * Must be set before the asset constructor runs; if it is null the load throws inside the try
   * and texture stays null.
   */
  public static Context appContext;
  public static BitmapFactory.Options decodeOptions = new BitmapFactory.Options();

  public int flags = 0;

  public Texture texture;

  public ImageTexture(String resourcePath, int offset, int length) {
    // A leading slash is dropped because AssetManager paths are relative, e.g. "/img/a.png" opens
    // as "img/a.png".
    if (resourcePath.substring(0, 1).equals("/")) resourcePath = resourcePath.substring(1);

    try {
      byte[] data = null;

      AssetManager manager = appContext.getAssets();
      InputStream is = manager.open(resourcePath);
      if (length <= 0) length = is.available();

      data = new byte[length];
      // skip may pass fewer bytes than asked, so the loop repeats until offset bytes are behind;
      // when skip returns 0, a single read() advances one byte.
      long skipped = 0;
      while (skipped < offset) {
        // Each call skips only what is still left; at the end of the asset skip gives 0 and read
        // gives -1, which ends the loop.
        long n = is.skip(offset - skipped);
        if (n <= 0) {
          if (is.read() < 0) break;
          n = 1;
        }
        skipped += n;
      }

      AssetCache.readFully(is, data);

      is.close();

      // RGB_565 keeps no alpha channel and uses two bytes per pixel; the options object is static,
      // so these fields are set again before every decode.
      decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;
      decodeOptions.inPurgeable = true;
      decodeOptions.inInputShareable = true;
      Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, decodeOptions);

      if (bitmap == null) return;

      texture = new Texture(bitmap);
      texture.flags &= ~1;

      if (!bitmap.isRecycled()) bitmap.recycle();
    } catch (Exception e) {
    }
  }

  public ImageTexture() {}

  /**
   * Decodes only data[offset, offset + length) with the shared options; nothing is caught here, so
   * exceptions reach the caller.
   */
  public void loadFromBytes(byte[] data, int offset, int length) {
    decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;
    decodeOptions.inPurgeable = true;
    decodeOptions.inInputShareable = true;
    Bitmap bitmap = BitmapFactory.decodeByteArray(data, offset, length, decodeOptions);

    if (bitmap == null) return;

    texture = new Texture(bitmap);
    texture.flags &= ~1;

    if (!bitmap.isRecycled()) bitmap.recycle();
  }

  public ImageTexture(byte[] data, int offset, int length, boolean mask) {
    loadFromBytes(data, offset, length);
  }

  public ImageTexture(byte[] data, int offset, int length) {
    loadFromBytes(data, offset, length);
  }

  public void release() {
    if (texture != null) {
      int textureId = texture.textureId;
      if (textureId != 0) {
        texture.gl.glDeleteTextures(1, new int[] {textureId}, 0);
        // Zeroing the id keeps a second release from deleting the name again.
        texture.textureId = 0;
      }

      Bitmap bitmap = texture.bitmap;
      if (bitmap != null) {
        if (!bitmap.isRecycled()) texture.bitmap.recycle();
        texture.bitmap = null;
      }
    }

    texture = null;
  }

  public int getHeight() {
    if (texture == null) return 0;

    return texture.height;
  }

  public int getWidth() {
    if (texture == null) return 0;

    return texture.width;
  }
}
