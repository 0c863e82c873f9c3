/*
 * Field-only holder for sprite data: textures, frame and size arrays, per-group id and x/y tables,
 * and raw bytes with an offset.
 */
package app.render;

import app.engine.ImageTexture;

public final class SpriteData {
   public ImageTexture[] textures;
   public int frameCount;
   public byte[] rawBytes;
   public short[][] groupIds;
   public short[][] groupX;
   public short[][] groupY;
   public ImageTexture texture;
   public short[] frames;
   public short[] widths;
   public short[] heights;
   public int rawOffset;
   public int groupCount;
}
