/*
 * Draws textured quads and filled or outlined rectangles with OpenGL ES 1.x fixed-function calls
 * on the gl field, which must be assigned before drawing. Each draw writes corner positions and
 * texture coordinates into the float buffers, pushes the modelview matrix, lets applyTransform
 * pick blending, color, scale and rotation from a flag word, draws, then pops and resets the color
 * to white. The flag word is the call's flags ORed with drawFlags, which the setters only add bits
 * to and which drawImageRotated alone clears. Static fields hold the screen geometry and the
 * offset added to draw positions.
 */
package app.engine;

import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

import render.Texture;

public final class SpriteRenderer {
  public static Paint fillPaint;

  public static Paint strokePaint;

  /**
   * Opaque black; packRgb ORs it in, so packed colors always have alpha 0xFF.
   */
  public static int defaultColor = 0xFF000000;

  public static int surfaceHeight;

  public static int surfaceWidth;

  /**
   * Logical screen width over surface width, recomputed by resize.
   */
  public static float scaleX = 1.0f;

  public static float scaleY = 1.0f;

  /**
   * Added to positions by drawTexture, fillRect, drawRectOutline and fillRectIfVisible;
   * drawSolidRect uses its arguments as given.
   */
  public static int offsetX = 0;

  public static int offsetY = 0;

  /**
   * Surface height minus topInset, the part the viewport covers.
   */
  public static int viewHeight;

  public static int screenHeight;

  public static int screenWidth;

  public static int designWidth;

  public static int designHeight;

  public static int topInset;

  public static boolean scaleToFit = false;

  public static boolean ready;

  public static boolean additiveBlend = true;

  public static boolean textEffectsEnabled = true;

  /**
   * Flags kept between calls and ORed into every draw; bits set by setAlpha, setColor, setScale
   * and setScaleAndPivot stay until cleared.
   */
  public int drawFlags;

  /**
   * Degrees, used only when flag 0x100000 is present.
   */
  public float rotation;

  public FloatBuffer positionBuffer;

  public float[] positionData = new float[8];

  public float[] uvData = new float[8];

  public FloatBuffer uvBuffer;

  public ByteBuffer byteBuffer;

  public FloatBuffer quadVertices;

  public FloatBuffer quadUvs;

  /**
   * Range 0..1, written by setAlpha and applied under flag 0x100.
   */
  public float alpha;

  public int color;

  public float pivotScaleX;

  public float pivotScaleY;

  public float pivotX;

  public float pivotY;

  public GL10 gl;

  /**
   * Last topDistance given to resize; an equal value skips the work, so resize(0) does nothing
   * until another value has been seen.
   */
  public int resizeKey = 0;

  public static int packRgb(int r, int g, int b) {
    // For example r 0x12, g 0x34, b 0x56 give 0xFF123456; nothing masks the inputs, so values
    // above 255 spill into the next channel.
    return defaultColor | (r << 16) | (g << 8) | b;
  }

  public static ColorMatrixColorFilter makeTintFilter(int r, int g, int b) {
    // Each output channel keeps its input and adds the matching offset in 0..255 units, e.g. r 50
    // brightens red by 50; the alpha row passes alpha through.
    ColorMatrix colorMatrix =
        new ColorMatrix(
            new float[] {
              1,
              0,
              0,
              0,
              r,
              0,
              1,
              0,
              0,
              g,
              0,
              0,
              1,
              0,
              b,
              0,
              0,
              0,
              1,
              0 // Alpha
            });
    return new ColorMatrixColorFilter(colorMatrix);
  }

  public static PorterDuffColorFilter makeSrcAtopFilter(int color) {
    // SRC_ATOP paints the color only where the drawn pixels are opaque and keeps their alpha.
    return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
  }

  public static void setupViewport(GL10 gl, int width, int height, int screenWidth, int screenHeight) {
    // Sets the current view port to the new size.
    gl.glViewport(0, 0, width, height);
    // Select the projection matrix.
    gl.glMatrixMode(GL10.GL_PROJECTION);
    gl.glLoadIdentity();

    // The viewport covers the physical pixels while the projection spans screenWidth by
    // screenHeight logical units with y pointing down, so logical coordinates stretch to fill the
    // surface, e.g. 480x800 onto 720x1200 scales by 1.5.
    gl.glOrthof(0.0f, screenWidth, screenHeight, 0f, -1.0f, 1.0f);

    Log.d("", "changed in:" + width + ',' + height);
    // Select the modelview matrix.
    gl.glMatrixMode(GL10.GL_MODELVIEW);
    gl.glLoadIdentity();

    // Enable Texture Mapping.
    gl.glEnable(GL10.GL_TEXTURE_2D);
  }

  public void applyTransform(GL10 gl, int w, int h, int x, int y, int flags) {
    float rot = 0;
    float scaleX = 1.0f;
    float scaleY = 1.0f;

    // 0x100000 rotates by the rotation field, 0x200000/0x400000/0x800000 by a fixed angle
    if ((flags & 0x100000) != 0) {
      rot = rotation;

    } else if ((flags & 0x200000) != 0) {
      // Adding 0x100000 to the local flags makes the rotation block below apply the fixed angle.
      flags |= 0x100000;
      rot = 90;

    } else if ((flags & 0x400000) != 0) {
      flags |= 0x100000;
      rot = 180;

    } else if ((flags & 0x800000) != 0) {
      flags |= 0x100000;
      rot = 270;
    }

    if ((flags & 0x1000) != 0) {
      scaleX = pivotScaleX;
      scaleY = pivotScaleY;
    }
    // select the blend mode
    gl.glBlendFunc(gl.GL_SRC_ALPHA, gl.GL_ONE_MINUS_SRC_ALPHA);
    if ((flags & 0x20) != 0) {
      if (additiveBlend) gl.glBlendFunc(gl.GL_ONE, gl.GL_ONE);
    }
    // setup color if required
    float red = 1.0f;
    float green = 1.0f;
    float blue = 1.0f;
    float alpha = 1.0f;

    // 0x10, 0x40 and 0x80 unpack this.color as ARGB, e.g. 0x80FF0000 gives red 1, green 0, blue 0,
    // alpha about 0.502; 0x40 also blends by source color.
    if ((flags & 0x10) != 0) {
      red = ((this.color >> 16) & 0x0FF) / 255.0f;
      green = ((this.color >> 8) & 0x0FF) / 255.0f;
      blue = ((this.color >> 0) & 0x0FF) / 255.0f;
      alpha = ((this.color >> 24) & 0x0FF) / 255.0f;
    } else if ((flags & 0x40) != 0) {
      gl.glBlendFunc(gl.GL_SRC_COLOR, gl.GL_ONE_MINUS_SRC_ALPHA);
      red = ((this.color >> 16) & 0x0FF) / 255.0f;
      green = ((this.color >> 8) & 0x0FF) / 255.0f;
      blue = ((this.color >> 0) & 0x0FF) / 255.0f;
      alpha = ((this.color >> 24) & 0x0FF) / 255.0f;
    } else if ((flags & 0x80) != 0) {
      gl.glBlendFunc(gl.GL_SRC_ALPHA, gl.GL_ONE_MINUS_SRC_ALPHA);
      red = ((this.color >> 16) & 0x0FF) / 255.0f;
      green = ((this.color >> 8) & 0x0FF) / 255.0f;
      blue = ((this.color >> 0) & 0x0FF) / 255.0f;
      alpha = ((this.color >> 24) & 0x0FF) / 255.0f;
    }
    // With 0x20 as well, all channels equal alpha, so under ONE, ONE blending the sprite fades by
    // darkening instead of turning transparent.
    if ((flags & 0x100) != 0) {
      // setup alpha transparency blending
      alpha = this.alpha;
      if ((flags & 0x20) != 0) {
        red = green = blue = alpha;
      } else {
        gl.glBlendFunc(gl.GL_SRC_ALPHA, gl.GL_ONE_MINUS_SRC_ALPHA);
      }
    }
    gl.glColor4f(red, green, blue, alpha);
    // apply transforms
    int cx = x + w / 2;
    int cy = y + h / 2;

    // Scaling is about the quad centre unless 0x2000 selects pivotX and pivotY; the rotation block
    // uses 0x4000 for the same choice.
    if ((flags & 0x1000) != 0) {
      if ((flags & 0x2000) != 0) gl.glTranslatef(pivotX, pivotY, 0);
      else gl.glTranslatef(cx, cy, 0);
      gl.glScalef(scaleX, scaleY, 0);
      if ((flags & 0x2000) != 0) gl.glTranslatef(-pivotX, -pivotY, 0);
      else gl.glTranslatef(-cx, -cy, 0);
    }

    // Issued after the scale, so vertices are rotated first and scaled second.
    if ((flags & 0x100000) != 0) {
      if ((flags & 0x4000) != 0) gl.glTranslatef(pivotX, pivotY, 0);
      else gl.glTranslatef(cx, cy, 0);
      gl.glRotatef(rot, 0, 0, 1);
      if ((flags & 0x4000) != 0) gl.glTranslatef(-pivotX, -pivotY, 0);
      else gl.glTranslatef(-cx, -cy, 0);
    }
  }

  public Rect textBounds = null;

  public void drawFrame(ImageTexture image, int frame, int frameW, int frameH, int x, int y, int flags) {
    if (image == null) return;

    // Frames sit side by side in one row, e.g. frame 3 at width 32 starts at source x 96.
    drawTexture(image, frameW * frame, 0, frameW, frameH, x, y, flags);
  }

  // draw a part of the image. priciple techniques is to setup a part of the texture
  // coordinate and change the x,y coordinate to screen vertex coordinates
  public void drawTexture(
      ImageTexture image, int srcX, int srcY, int width, int height, int x, int y, int decalFlags) {
    if (image == null) return;

    x += offsetX;
    y += offsetY;

    float x1 = x;
    float y1 = y;

    Texture texture = image.texture;

    if (texture == null) return;

    // The texture receives this renderer's gl before prepare(), and textureId is read only after
    // prepare() returns.
    texture.gl = gl;
    texture.prepare();

    gl.glBindTexture(gl.GL_TEXTURE_2D, texture.textureId);

    float texWidth = texture.textureWidth;
    float texHeight = texture.textureHeight;

    // calculate texture coordinate mapping
    float u0 = srcX / texWidth;
    float v0 = srcY / texHeight;
    float u1 = (srcX + width) / texWidth;
    float v1 = (srcY + height) / texHeight;

    int flags = decalFlags | drawFlags;
    // Flags 1 and 4 swap u0 and u1, mirroring the image horizontally; corners go top-left,
    // top-right, bottom-left, bottom-right to match the triangle strip.
    if ((flags & 1) != 0) {
      setUvQuad(u1, v0, u0, v0, u1, v1, u0, v1);
    } else if ((flags & 4) != 0) {
      setUvQuad(u1, v0, u0, v0, u1, v1, u0, v1);
    } else {
      setUvQuad(u0, v0, u1, v0, u0, v1, u1, v1);
    }
    // vertex is the screen coordinates
    float x2 = x + width;
    float y2 = y + height;
    setPositionQuad(x1, y1, x2, y1, x1, y2, x2, y2);
    // draw the quad
    gl.glVertexPointer(2, GL10.GL_FLOAT, 0, quadVertices);
    gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, quadUvs);

    // Push and pop keep applyTransform's translate, scale and rotate limited to this quad.
    gl.glPushMatrix();
    applyTransform(gl, width, height, x, y, flags);
    // Re-enabled here because the rectangle draws disable texturing.
    gl.glEnable(GL10.GL_TEXTURE_2D);
    gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
    gl.glPopMatrix();

    // reset color, since it is changed in drawing
    gl.glColor4f(1, 1, 1, 1);
  }

  public void fillRect(int x1, int y1, int x2, int y2, int color) {
    x1 += offsetX;
    x2 += offsetX;
    y1 += offsetY;
    y2 += offsetY;

    // Swapping lets callers pass any two opposite corners, e.g. (50,20) and (10,40) fill x 10..50
    // and y 20..40.
    if (x2 < x1) {
      int tmpx = x2;
      x2 = x1;
      x1 = tmpx;
    }

    if (y2 < y1) {
      int temp = y2;
      y2 = y1;
      y1 = temp;
    }

    int r = (color >> 16) & 0x0FF;
    int g = (color >> 8) & 0x0FF;
    int b = (color >> 0) & 0x0FF;

    int a = ((int) alpha) * 255;
    if (a == 0) {
      a = 255;
    }

    int c = (a << 24) | (r << 16) | (g << 8) | b;

    // drawSolidRect reads this.color through flag 0x10, so the fill color is swapped in and the
    // caller's color restored afterwards.
    int oldColor = this.color;
    this.color = c;

    drawSolidRect(x1, y1, x2 - x1, y2 - y1);

    this.color = oldColor;
  }

  public void drawImage(ImageTexture image, int x, int y) {
    if (image == null) return;

    drawTexture(image, 0, 0, image.getWidth(), image.getHeight(), x, y, 0);
  }

  public void drawImageRotated(ImageTexture image, int x, int y, float scaleX, float scaleY) {
    if (image == null) return;

    int w = image.getWidth();
    int h = image.getHeight();

    // drawTexture adds the offset to the position; the pivot is the centre where it draws.
    setScaleAndPivot(scaleX, scaleY, x + offsetX + (w >> 1), y + offsetY + (h >> 1));

    drawTexture(image, 0, 0, w, h, x, y, 0);

    // Clears the scale and pivot bits set above, and with them any alpha or color bits set
    // earlier.
    drawFlags = 0;
  }

  public void drawImageRegion(ImageTexture image, int frame, int w, int h, int x, int y) {
    if (image == null) return;

    drawTexture(image, frame * w, 0, w, h, x, y, 0);
  }

  public void drawImageClip(
      ImageTexture image, int sx, int sy, int sw, int sh, int x, int y) {
    if (image == null) return;

    drawTexture(image, sx, sy, sw, sh, x, y, 0);
  }

  public void drawRectOutline(int x1, int y1, int x2, int y2, int color) {
    x1 += offsetX;
    x2 += offsetX;
    y1 += offsetY;
    y2 += offsetY;

    if (x2 < x1) {
      int tmpx = x2;
      x2 = x1;
      x1 = tmpx;
    }

    if (y2 < y1) {
      int temp = y2;
      y2 = y1;
      y1 = temp;
    }

    // The arithmetic shift makes a high alpha negative, e.g. 0x80 gives -128, which shifts back to
    // 0x80000000, so the alpha round-trips; only alpha 0 becomes opaque.
    int r = (color & 0xFF000000) >> 24;

    if (r == 0) {
      r = 255;
    }

    color &= 0x00FFFFFF; // clear the alpha bit first
    color |= r << 24;

    int oldColor = this.color;
    this.color = color;

    int w = x2 - x1;
    int h = y2 - y1;

    int flags = drawFlags | 0x10;

    // Corners run around the edge (top-left, bottom-left, bottom-right, top-right) as LINE_LOOP
    // needs, unlike the strip order used for filled quads.
    setPositionQuad(x1, y1, x1, y1 + h, x2, y1 + h, x2, y1);
    // draw the quad
    gl.glVertexPointer(2, GL10.GL_FLOAT, 0, quadVertices);

    gl.glPushMatrix();
    applyTransform(gl, w, h, x1, y1, flags);
    // With texturing off, lines and fills take their color only from glColor4f.
    gl.glDisable(GL10.GL_TEXTURE_2D);

    gl.glDrawArrays(GL10.GL_LINE_LOOP, 0, 4);

    gl.glPopMatrix();

    // reset color, since it is changed in drawing
    gl.glColor4f(1, 1, 1, 1);

    this.color = oldColor;
  }

  public void fillRectIfVisible(int x, int y, int w, int h, int color) {
    x += offsetX;
    y += offsetY;

    // Returns before drawing on zero or negative size.
    if (w <= 0 || h <= 0) return;

    int a = ((int) alpha) * 255;
    if (a == 0) {
      a = 255;
    }

    int oldColor = this.color;
    this.color = (a << 24) | (color & 0x00FFFFFF);

    drawSolidRect(x, y, w, h);

    this.color = oldColor;
  }

  public void drawSolidRect(int x, int y, int w, int h) {
    // ... there is NO sprite on screen. just draw the solid rect
    int flags = drawFlags | 0x10;

    setPositionQuad(x, y, x + w, y, x, y + h, x + w, y + h);
    // draw the quad
    gl.glVertexPointer(2, GL10.GL_FLOAT, 0, quadVertices);

    gl.glPushMatrix();
    applyTransform(gl, w, h, x, y, flags);
    gl.glDisable(GL10.GL_TEXTURE_2D);

    gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);

    gl.glPopMatrix();
    // reset color, since it is changed in drawing
    gl.glColor4f(1, 1, 1, 1);
  }

  // 0 -1
  // 2 -3
  public void setUvQuad(
      float x0, float y0, float x1, float y1, float x2, float y2, float x3, float y3) {
    // Absolute puts leave the buffer position unchanged, so the buffer stays ready for
    // glTexCoordPointer.
    uvBuffer.put(0, x0);
    uvBuffer.put(1, y0);

    uvBuffer.put(2, x1);
    uvBuffer.put(3, y1);

    uvBuffer.put(4, x2);
    uvBuffer.put(5, y2);

    uvBuffer.put(6, x3);
    uvBuffer.put(7, y3);
  }

  // 0 -1
  // 2 -3
  public void setPositionQuad(
      float x0, float y0, float x1, float y1, float x2, float y2, float x3, float y3) {
    // As in setUvQuad, absolute puts leave the buffer position unchanged.
    positionBuffer.put(0, x0);
    positionBuffer.put(1, y0);

    positionBuffer.put(2, x1);
    positionBuffer.put(3, y1);

    positionBuffer.put(4, x2);
    positionBuffer.put(5, y2);

    positionBuffer.put(6, x3);
    positionBuffer.put(7, y3);
  }

  public void resize(int topDistance) {
    if (resizeKey == topDistance) return;

    resizeKey = topDistance;
    topInset = (int) (topDistance * 1.0f);

    // For example a 1280-pixel surface with topDistance 80 gives viewHeight 1200, and screenHeight
    // 800 then gives scaleY about 0.667; the viewport starts at the bottom, so the reserved band
    // sits at the top.
    SpriteRenderer.viewHeight = SpriteRenderer.surfaceHeight - (topInset);
    SpriteRenderer.scaleX = ((float) SpriteRenderer.screenWidth / (float) SpriteRenderer.surfaceWidth);
    // Depends on surfaceWidth and viewHeight being non-zero; otherwise the float division gives
    // Infinity or NaN.
    SpriteRenderer.scaleY = ((float) SpriteRenderer.screenHeight / (float) SpriteRenderer.viewHeight);

    setupViewport(
        this.gl, surfaceWidth, SpriteRenderer.viewHeight, screenWidth, SpriteRenderer.screenHeight);
  }

  public void setAlpha(int alpha) {
    this.drawFlags |= 0x100;
    // Maps 0..255 to 0..1, e.g. 128 gives about 0.502.
    this.alpha = alpha / 255.0f;
  }

  public void setColor(int alpha, int red, int green, int blue) {
    this.drawFlags |= 0x10;
    // Packs ARGB without masking, so inputs should stay within 0..255.
    this.color = (alpha << 24) | (red << 16) | (green << 8) | blue;
  }

  public void setScale(float scaleX, float scaleY) {
    this.pivotScaleX = scaleX;
    this.pivotScaleY = scaleY;

    // Scaling is about the quad centre only while 0x2000 is unset; after setScaleAndPivot the old
    // pivot stays in use until drawFlags is cleared.
    this.drawFlags |= 0x1000;
  }

  public void setScaleAndPivot(float scaleX, float scaleY, float pivotX, float pivotY) {
    this.pivotScaleX = scaleX;
    this.pivotScaleY = scaleY;
    this.pivotX = pivotX;
    this.pivotY = pivotY;

    // Sets both bits, so scaling uses the given pivot instead of the quad centre.
    this.drawFlags |= 0x1000;
    this.drawFlags |= 0x2000;
  }
}
