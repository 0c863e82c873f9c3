package app.render;

import app.engine.ImageTexture;

/**
 * Plain holder; all fields are public and filled in by other code.
 */
public final class SpriteData {
   public ImageTexture[] entries;
   public int count;
   public byte[] data;
   public short[][] tableA;
   public short[][] tableB;
   public short[][] tableC;
   public ImageTexture header;
   public short[] keys;
   public short[] values;
   public short[] shortValues;
   public int position;
   public int length;
}
