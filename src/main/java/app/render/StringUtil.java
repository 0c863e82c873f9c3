/*
 * Static helpers, mostly for building strings with StringBuilder or concatenation. The class also
 * has a Parcel reader, a sprite-draw forwarder, a map filler, two report calls into zzfk.zzf,
 * small integer arithmetic, and code-to-name lookups.
 */
package app.render;

import android.os.Parcel;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.internal.ads.zzfk;

import java.util.HashMap;

public final class StringUtil {
   /**
    * String.valueOf turns null into "null", so ("ab", 3) gives 5 and (null, 0) gives 4.
    */
   public static int offsetLength(String str, int base) {
      return String.valueOf(str).length() + base;
   }

   public static IObjectWrapper readWrapper(Parcel parcel) {
      // The binder is read before recycle, so callers must not use the parcel after this returns.
      IObjectWrapper wrapper = IObjectWrapper.Stub.asInterface(parcel.readStrongBinder());
      parcel.recycle();
      return wrapper;
   }

   /**
    * Capacity only sets the builder's starting size, and longer results still fit; (8, "lv", 3)
    * gives "lv3".
    */
   public static String joinWithInt(int capacity, String s, int n) {
      StringBuilder b = new StringBuilder(capacity);
      b.append(s);
      b.append(n);
      return b.toString();
   }

   public static String joinTwo(int capacity, String a, String b) {
      StringBuilder sb = new StringBuilder(capacity);
      sb.append(a);
      sb.append(b);
      return sb.toString();
   }

   public static String joinThree(int capacity, String a, String b, String c) {
      StringBuilder sb = new StringBuilder(capacity);
      sb.append(a);
      sb.append(b);
      sb.append(c);
      return sb.toString();
   }

   public static String joinFour(int capacity, String a, String b, String c, String d) {
      StringBuilder sb = new StringBuilder(capacity);
      sb.append(a);
      sb.append(b);
      sb.append(c);
      sb.append(d);
      return sb.toString();
   }

   public static String concatInt(String prefix, int n) {
      return prefix + n;
   }

   /**
    * The leading String makes every + a concatenation, so the ints are added as text, not summed:
    * ("x", 1, "y", 2) gives "x1y2".
    */
   public static String concatIntsAndStrings(String a, int b, String d, int e) {
      return a + b + d + e;
   }

   public static String concatTwo(String a, String b) {
      return a + b;
   }

   public static String concatThree(String a, String b, String c) {
      return a + b + c;
   }

   /**
    * Appends to the caller's builder, changing it, and returns all of its content, including
    * earlier text.
    */
   public static String appendAndGet(StringBuilder sb, String s1, String s2) {
      sb.append(s1);
      sb.append(s2);
      return sb.toString();
   }

   /**
    * Returns the builder instead of a String so the caller can keep appending.
    */
   public static StringBuilder newBuilderWithFour(int capacity, String s1, String s2, String s3, String s4) {
      StringBuilder sb = new StringBuilder(capacity);
      sb.append(s1);
      sb.append(s2);
      sb.append(s3);
      sb.append(s4);
      return sb;
   }

   public static StringBuilder newBuilder(String init) {
      StringBuilder sb = new StringBuilder();
      sb.append(init);
      return sb;
   }

   public static void drawSpriteAt(int y, int offsetY, ResourceManager resources, int spriteId, int groupId, int x, int flipH) {
      // Throws NullPointerException if resources is null, though the call below is static.
      resources.getClass();
      // The two vertical values are summed first, so y 10 with offsetY 5 draws at 15; x is passed
      // before y here.
      ResourceManager.drawSpriteGroup(spriteId, groupId, x, y + offsetY, flipH);
   }

   public static void putIntEntries(int a, HashMap map, String k1, int b, String k2, int c, String k3, int d, String k4) {
      // Values are autoboxed to Integer, and a repeated key keeps the later value, so if k1 equals
      // k4, d wins.
      map.put(k1, a);
      map.put(k2, b);
      map.put(k3, c);
      map.put(k4, d);
   }

   public static void reportFailure(String s1, int n, String s2) {
      zzfk.zzf(s2, s1 + n);
   }

   public static void reportFailureConcat(String s1, String s2, String s3) {
      // The text is s2 followed by s1, with a null s1 shown as "null"; a null s2 throws
      // NullPointerException.
      zzfk.zzf(s3, s2.concat(String.valueOf(s1)));
   }

   public static int scaleAndOffset(int a, int b, int c, int d) {
      // Multiplying before dividing keeps precision: (7, 3, 2, 1) gives 21 / 2 = 10, plus 1, which
      // is 11. A c of zero throws ArithmeticException.
      return a * b / c + d;
   }

   public static int sumFour(int a, int b, int c, int d) {
      return a + b + c + d;
   }

   public static String describeInterpolation(int code) {
      if (code == 1) return "EXPONENTIAL";
      if (code == 2) return "LINEAR";
      // Any other code, including 0, gives the four-letter text "null", not a null reference.
      return "null";
   }

   public static String describeWorkPolicy(int code) {
      if (code == 1) return "RUN_AS_NON_EXPEDITED_WORK_REQUEST";
      if (code == 2) return "DROP_WORK_REQUEST";
      // As above, unknown codes return the text "null".
      return "null";
   }
}
