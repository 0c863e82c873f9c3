/*
 * Static store of game tables and text, plus helpers that fill part of it. readMiscRecord loads
 * misc.dat on first use, keeps the bytes, and scans its 18-byte records for the n-th record of a
 * given type. segmentAt and countSegments split strings whose pieces end with "%Q". loadStrings
 * uses them and the same marker to fill hints, tips, title, descriptions, categoryNames and
 * itemNames from Gfx messages.
 */
package app.render;

import app.engine.AssetCache;

public final class GameData {
   public static int[] settings;
   public byte[] shopData;
   public static int cursor;
   public static short[][] itemEffects;
   public static byte format;
   public static String[] itemNames;
   public static int heroSkillCount;
   public static String title;
   public static byte[][] chunks;
   public static int unitStatsOffset;
   public static short[] heroSkills;
   public static int[][] levelIndexes;
   public static String[] hints;
   public static String[] descriptions;
   public static int maxRecords;
   public static int loaded;
   public static int[] levelCounts;
   public static String[] tips;
   public static short[][] frames;
   public static int[] colors;
   public static short[][] skills;
   public static int[][][] paletteSwaps;
   public static String[] categoryNames;
   /**
    * Bytes of misc.dat; null until the first readMiscRecord call, which loads them and keeps them
    * for later calls.
    */
   public static byte[] miscData;
   public static int[][] pairs;
   public static int[][] items;
   public static int[][] layerFrames;
   public static short[][] heldItemStats;
   public static short[][] stages;
   public static int[][] backgrounds;
   public static int[][] itemIndexes;
   public static int[] origin;
   public static String[] labels;
   public static int levelBonus;

   public static short[] readMiscRecord(int type, int index) {
      AssetCache assets = GameRenderer.inputState;
      byte[] data = miscData;
      if (data == null) {
         data = assets.readAssetBytes("misc.dat");
         miscData = data;
      }

      // The short at byte 18 gives where the record table starts; the table's third byte holds the
      // record count.
      int headerOffset = AssetCache.readShort(18, data);
      // Adding 256 and masking reads the byte as unsigned, so a stored -1 gives 255 records rather
      // than a negative count.
      int count = (data[headerOffset + 2] + 256) & 0xFF;
      // The bound is the count of all records, not of records of the requested type, so an index
      // past the matching ones returns an all-zero array instead of null.
      if (index >= count) {
         return null;
      }

      int recordStart = 3;
      int targetOffset = 3;
      int preset = 0;

      for (int i = 0; i < count; i++) {
         targetOffset += 2;
         AssetCache.readShort(headerOffset + targetOffset, data);
         targetOffset += 16;
      }

      // Each 18-byte record holds its type at offset 2, followed by seven shorts
      short[] result = new short[7];
      int foundIndex = 0;
      int readOffset = preset + recordStart;
      // Records start three bytes into the table and each one takes 18 bytes whether or not it
      // matches. With types 4, 7, 4, type 4 and index 1, the first record is a match at foundIndex
      // 0 and is passed over, the 7 is skipped, and the third record fills result.
      for (int i = 0; i < count; i++) {
         readOffset += 2;
         int val = AssetCache.readShort(headerOffset + readOffset, data);
         if (type == val) {
            readOffset += 2;
            if (index == foundIndex) {
               int base = headerOffset + readOffset;
               result[0] = AssetCache.readShort(base, data);
               result[1] = AssetCache.readShort(base + 2, data);
               result[2] = AssetCache.readShort(base + 4, data);
               result[3] = AssetCache.readShort(base + 6, data);
               result[4] = AssetCache.readShort(base + 8, data);
               result[5] = AssetCache.readShort(base + 10, data);
               result[6] = AssetCache.readShort(base + 12, data);
            }
            readOffset += 14;
            foundIndex++;
         } else {
            readOffset += 16;
         }
      }

      return result;
   }

   // Returns the i-th piece of a string whose pieces each end with "%Q"
   public static String segmentAt(int i, String str) {
      // Text after the last "%Q" is not a piece, and a "%" followed by any other character stays
      // inside the piece. For "A%QB%Q", i = 1 gives "B", while i = 2 gives null. A string that
      // ends in a lone "%" also gives null.
      if (str == null) return null;
      char[] chars = str.toCharArray();
      int segment = 0;
      int start = 0;
      for (int k = 0; k < chars.length; k++) {
         if (chars[k] == '%') {
            if (k + 1 >= chars.length) return null;
            if (chars[k + 1] == 'Q') {
               if (i == segment) return str.substring(start, k);
               segment++;
               start = k + 2;
               k++;
            }
         }
      }
      return null;
   }

   /**
    * Counts "%Q" markers, which matches the number of pieces segmentAt can return; "A%QB%QC" gives
    * 2.
    */
   public static int countSegments(String str) {
      if (str == null) return 0;
      char[] chars = str.toCharArray();
      int count = 0;
      for (int k = 0; k < chars.length; k++) {
         if (chars[k] == '%') {
            if (k + 1 >= chars.length) return count;
            if (chars[k + 1] == 'Q') {
               count++;
               k++;
            }
         }
      }
      return count;
   }

   public static void loadStrings(Gfx messages) {
      // Throws NullPointerException when messages is null; the text itself comes from static Gfx
      // calls.
      messages.getClass();

      Gfx.loadMessage(5);

      // The array has fifteen slots, but only 0 to 10 are filled below; slots 11 to 14 stay null.
      hints = new String[15];
      for (int i = 0; i < 7; i++) {
         hints[i] = Gfx.loadMessage(i + 121);
      }

      String str = Gfx.loadMessage(3);
      for (int i = 7, j = 0; i < 11; i++, j++) {
         hints[i] = segmentAt(j, str);
      }

      str = Gfx.loadMessage(130);
      tips = new String[8];
      for (int i = 0; i < 8; i++) {
         tips[i] = segmentAt(i, str);
      }

      title = Gfx.loadMessage(2);
      str = Gfx.loadMessage(11);
      int nDesc = countSegments(str);
      // When the string has no markers, descriptions is not reassigned and keeps its earlier
      // value.
      if (nDesc > 0) {
         descriptions = new String[nDesc];
         for (int i = 0; i < nDesc; i++) {
            descriptions[i] = segmentAt(i, str);
         }
      }

      str = Gfx.loadMessage(9);
      int pos = 0;
      int nCategories = 0;
      // A first pass counts the markers to size the array, and a second pass copies the text
      // before each marker; any text after the last marker is dropped.
      while ((pos = str.indexOf("%Q", pos)) > 0) {
         nCategories++;
         pos += 2;
      }

      categoryNames = new String[nCategories];
      int startP = 0;
      int idx = 0;
      while ((pos = str.indexOf("%Q", startP)) > 0) {
         categoryNames[idx++] = str.substring(startP, pos);
         startP = pos + 2;
      }

      str = Gfx.loadMessage(8);
      pos = 0;
      int nItems = 0;
      while ((pos = str.indexOf("%Q", pos)) > 0) {
         nItems++;
         pos += 2;
      }

      itemNames = new String[nItems];
      startP = 0;
      idx = 0;
      while ((pos = str.indexOf("%Q", startP)) > 0) {
         itemNames[idx++] = str.substring(startP, pos);
         startP = pos + 2;
      }

      Gfx.loadMessage(129);
   }

   static {
      maxRecords = 1000;
      format = 2;
   }
}
