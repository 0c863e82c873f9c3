/*
 * Keeps per-frame input state for 128 slots in states and flags, and turns touch points into that
 * state by testing them against registered on-screen buttons, one of which may be an eight-way
 * stick that drives slots 19–22 and stickDirections. The input flow runs in order: setTouchPoint
 * fills touchPoints, addButton registers buttons, update hit-tests every enabled button, sets
 * pending flag bits (1 press, 2 release) and folds them into states, and justPressed, isHeld and
 * justReleased read states afterwards. Static helpers cover little-endian int and short packing,
 * an LZSS decoder over a shared 4 KB ring window, and a UTF-8 decoder that rejects malformed
 * input. Other static helpers load Android assets and read or write one save file. The static
 * context must be set before any asset or file call, and openSaveFile must run before readSaveFile
 * or writeSaveFile because it stores filePath.
 */
package app.engine;

import android.content.Context;

import app.system.Clock;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UTFDataFormatException;

public final class AssetCache {

    /**
     * Number of valid entries in touchPoints that update scans; the caller sets it, and update
     * zeroes it when every touch is a release.
     */
    public int touchCount;
    public SpriteSlot[] touchPoints;
    public int buttonCount;
    public int frameCount;
    public ButtonDef[] buttons;

    public long[] keys;
    /**
     * Per-slot state: the low byte counts the updates in which a press was pending (1 on the
     * first, capped at 250), and the value 256 marks a release that the next update clears.
     */
    public int[] states;
    public int[] timers;
    public int[] widths;
    public byte[] bytes;
    /**
     * Pending per-slot bits written during touch processing, 1 for press and 2 for release; update
     * folds them into states and zeroes them.
     */
    public int[] flags;
    public int[] counters;
    /**
     * Four stick flags, each 1 while the stick points that way; indices 0, 1, 2 and 3 pair with
     * slots 19, 20, 21 and 22.
     */
    public int[] stickDirections;

    public static int[] keyMap = new int[128];
    // ring buffer of the LZSS decoder
    public static byte[] window = new byte[4113];
    /**
     * Next write position in window, always kept within 0..4095 by masking with 0xFFF.
     */
    public static int windowPos;
    /**
     * Holds the current flag byte in its low bits, with the ones from 0xFF00 above it counting how
     * many flag bits are left.
     */
    public static int bitBuffer;
    public static Clock clock;
    public static Context context;
    /**
     * Save file status bits set by openSaveFile: 1 means the file existed, 2 means the file exists
     * after the call, 4 means openSaveFile has run.
     */
    public static int fileFlags;
    public static FileInputStream inStream;
    public static FileOutputStream outStream;
    public static String filePath;
    /**
     * Index in buttons of the last stick button that update examined with an active touch.
     */
    public static int stickIndex;

    /**
     * Allocates 128 input slots plus room for 32 touch points and 32 buttons; the touchPoints
     * entries start null, so SpriteSlot objects must be placed there before setTouchPoint writes
     * to them.
     */
    public AssetCache() {
        keys = new long[128];
        states = new int[128];
        timers = new int[128];
        widths = new int[128];
        flags = new int[128];
        counters = new int[128];
        stickDirections = new int[4];
        touchCount = 0;
        touchPoints = new SpriteSlot[32];
        buttonCount = 0;
        frameCount = 0;
        buttons = new ButtonDef[32];
    }


    /**
     * Assembles four bytes little-endian into an int; reads offset..offset+3, so the array
     * needs offset+4 bytes. Example: bytes 01 02 00 00 give 0x0201 = 513.
     */
    public static int readInt(int offset, byte[] data) {
        return ((((data[(offset + 3)] & 0xFF) << 8) + (data[(offset + 2)] & 0xFF) << 8) + (data[(offset + 1)] & 0xFF) << 8) + (data[offset] & 0xFF);
    }

    /**
     * Little-endian 16-bit read of offset and offset+1; the cast keeps the sign, so bytes FF FF give -1.
     */
    public static short readShort(int offset, byte[] data) {
        return (short) (((data[(offset + 1)] & 0xFF) << 8) + (data[offset] & 0xFF));
    }

    // LZSS decoder: each flag bit selects a literal byte or a 12-bit offset / 4-bit length reference
    public static void decompress(byte[] input, int inputLength, byte[] output) {
        // The decoder state is static, so each call restarts it: the flag buffer empties and the
        // first 4096 window bytes are set to 0xFF.
        bitBuffer = 0;
        for (int i = 4095; i >= 0; i--) {
            window[i] = -1;
        }
        // Writing starts 18 bytes before the end of the 4096-byte window, and references to
        // positions not yet written read the 0xFF fill.
        windowPos = 4078;
        int i = 0;
        int k = 0;
        for (;;) {
            // Shifting drops the flag bit just used; once the 0xFF00 marker bits have moved below
            // bit 8, (bitBuffer & 0x100) is zero and a fresh flag byte is loaded, so each flag
            // byte covers eight items.
            bitBuffer >>= 1;
            if ((bitBuffer & 0x100) == 0) {
                // Input that ends where a flag byte, a literal or either reference byte would be
                // read stops decoding; a reference cut after its first byte is dropped.
                if (i == inputLength) {
                    break;
                }
                // Adding 256 before masking yields the unsigned byte value; the same idiom recurs
                // below.
                int c = input[i] + 256 & 0xFF;
                i++;
                bitBuffer = c | 0xFF00;
            }
            // Flag bit 1 selects one literal byte, and 0 selects a two-byte window reference.
            if ((bitBuffer & 0x1) != 1) {
                if (i == inputLength) {
                    break;
                }
                int j = input[i] + 256 & 0xFF;
                i++;
                if (i == inputLength) {
                    break;
                }
                int m = input[i] + 256 & 0xFF;
                i++;
                // The first byte gives the low 8 offset bits and the high nibble of the second
                // byte gives the top 4; the low nibble plus 2 is the last index of the copy loop,
                // so 3 to 18 bytes are copied. Example: bytes 10 23 give offset 0x210 and count 5,
                // so six bytes are copied from window 0x210..0x215.
                int offset = j | (m & 0xF0) << 4;
                int count = (m & 0xF) + 2;
                for (int p = 0; p <= count; p++) {
                    // Each copied byte is also written back into the window, so a reference may
                    // overlap the bytes it is producing; output must be large enough for the whole
                    // decoded stream, whose length is not returned.
                    output[k] = (byte) (window[((offset + p) & 0xFFF)] & 0xFF);
                    window[windowPos] = output[k];
                    k++;
                    windowPos = (windowPos + 1) & 0xFFF;
                }
            } else {
                if (i == inputLength) {
                    break;
                }
                int c = input[i] + 256 & 0xFF;
                i++;
                output[k] = (byte) (c & 0xFF);
                window[windowPos] = output[k];
                k++;
                windowPos = (windowPos + 1) & 0xFFF;
            }
        }
    }

    /**
     * Little-endian store, the inverse of readInt; writes offset..offset+3.
     */
    public static void writeInt(int value, byte[] data, int offset) {
        data[(offset + 3)] = (byte) (value >> 24 & 0xFF);
        data[(offset + 2)] = (byte) (value >> 16 & 0xFF);
        data[(offset + 1)] = (byte) (value >> 8 & 0xFF);
        data[offset] = (byte) (value & 0xFF);
    }

    /**
     * Stores the low 16 bits little-endian at offset and offset+1, the inverse of readShort.
     */
    public static void writeShort(short value, byte[] data, int offset) {
        data[(offset + 1)] = (byte) (value >> 8 & 0xFF);
        data[offset] = (byte) (value & 0xFF);
    }


    /**
     * Reads into buffer until it is full or the stream reports end of stream; neither the number
     * of bytes read nor any exception reaches the caller, so a short stream leaves the tail of
     * buffer unchanged.
     */
    public static void readFully(InputStream inputStream, byte[] buffer) {
        int count = 0;
        int result = 0;
        for (;;) {
            try {
                result = inputStream.read(buffer, count, buffer.length - count);
                count += result;
                if ((result == -1) || (count >= buffer.length)) {
                    return;
                }
            } catch (Exception exception) {
                return;
            }
        }
    }

    /**
     * Decodes one- to three-byte UTF-8 sequences into a String; a UTFDataFormatException raised
     * for malformed input is rethrown unchecked through sneakyThrow.
     */
    public static String decodeUtf8(byte[] bytes) {
        try {
            StringBuffer stringBuffer = new StringBuffer();
            int length = bytes.length;
            int n = 0;
            while (n < length) {
                int lead = bytes[n] + 256 & 0xFF;
                n++;
                // A 1110xxxx lead needs two 10xxxxxx continuation bytes. Example: E2 82 AC gives
                // (2 << 12) + (2 << 6) + 0x2C = 0x20AC.
                if ((lead & 0xF0) == 224) {
                    if (n + 2 > length) {
                        throw new UTFDataFormatException("truncated 3");
                    }
                    int second = bytes[n] + 256 & 0xFF;
                    n++;
                    int third = bytes[n] + 256 & 0xFF;
                    n++;
                    if (((second & 0xC0) != 128) || ((third & 0xC0) != 128)) {
                        throw new UTFDataFormatException("invalid format");
                    }
                    char c = (char) (((lead & 0xF) << 12) + ((second & 0x3F) << 6) + (third & 0x3F));
                    // U+FEFF (65279), the byte order mark, is dropped from the result.
                    if (c != 65279) {
                        stringBuffer.append(c);
                    }
                } else if ((lead & 0xE0) == 192) {
                    // A 110xxxxx lead takes one continuation byte; for example C3 A9 gives (3 <<
                    // 6) + 0x29 = 0xE9.
                    if (n + 1 > length) {
                        throw new UTFDataFormatException("truncated 2");
                    }
                    int second = bytes[n] + 256 & 0xFF;
                    n++;
                    if ((second & 0xC0) != 128) {
                        throw new UTFDataFormatException("invalid format");
                    }
                    stringBuffer.append((char) (((lead & 0x1F) << 6) + (second & 0x3F)));
                } else if ((lead & 0x80) != 0) {
                    // Any other byte with the top bit set, such as a four-byte lead or a lone
                    // continuation byte, is rejected.
                    throw new UTFDataFormatException("format error");
                } else {
                    // ASCII is kept except newline, carriage return, tab and backspace, which are
                    // removed.
                    char c = (char) lead;
                    if ((c != '\n') && (c != '\r') && (c != '\t') && (c != '\b')) {
                        stringBuffer.append(c);
                    }
                }
            }
            return stringBuffer.toString();
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    // Points filePath at the save file; creates a zero-filled one if missing. Returns whether it already existed.
    public static boolean openSaveFile(String fileName) {
        // context must be set before this call; readSaveFile and writeSaveFile reuse the stored
        // path, so this call must come first.
        String path = context.getFilesDir() + "/" + fileName;
        filePath = path;
        boolean exists = false;
        try {
            (inStream = new FileInputStream(path)).close();
            exists = true;
        } catch (IOException exception) {
        }
        if (inStream == null) {
            exists = false;
        }
        int result;
        if (inStream != null && exists) {
            inStream = null;
            // For an existing file bits 1 and 2 are set, so the method returns true.
            result = fileFlags | 1 | 2;
            fileFlags = result;
        } else if (!exists) {
            boolean created = false;
            try {
                // The new file is 1024 bytes long.
                outStream = new FileOutputStream(path);
                BufferedOutputStream stream = new BufferedOutputStream(outStream);
                stream.write(new byte[1024], 0, 1024);
                stream.close();
                outStream.close();
                created = true;
            } catch (IOException exception) {
            }
            // Bit 1 left by an earlier call is cleared: this file did not exist.
            fileFlags &= ~1;
            // Bit 2 is set only if creation succeeded; either way bit 1 is now clear, so the
            // method returns false for a new file or one that could not be created.
            if (outStream != null && created) {
                outStream = null;
                result = fileFlags | 2;
                fileFlags = result;
            } else {
                result = fileFlags;
            }
        } else {
            result = fileFlags;
        }
        // Bit 4 is added after result was taken, so it never affects the return value.
        fileFlags |= 4;
        return (result & 1) != 0;
    }

    /**
     * Reads up to length bytes from the start of filePath with one read call; I/O errors are
     * ignored, and data keeps whatever was filled.
     */
    public static void readSaveFile(int length, byte[] data) {
        try {
            inStream = new FileInputStream(filePath);
            BufferedInputStream stream = new BufferedInputStream(inStream);
            stream.read(data, 0, length);
            stream.close();
            inStream.close();
        } catch (IOException exception) {
        }
        inStream = null;
    }

    /**
     * Replaces the whole file with the first length bytes of data, because FileOutputStream
     * without append truncates it; I/O errors are ignored.
     */
    public static void writeSaveFile(int length, byte[] data) {
        try {
            outStream = new FileOutputStream(filePath);
            BufferedOutputStream stream = new BufferedOutputStream(outStream);
            stream.write(data, 0, length);
            stream.close();
            outStream.close();
        } catch (IOException exception) {
        }
        outStream = null;
    }

    /**
     * True while the press counter in the low byte of states equals 1; it moves past 1 only when a
     * later update sees the press bit again.
     */
    public final boolean justPressed(int slot) {
        return (states[slot] & 0xFF) == 1;
    }

    /**
     * True while the press counter is non-zero, from the first press until a release or a clear
     * resets states.
     */
    public final boolean isHeld(int slot) {
        return (states[slot] & 0xFF) > 0;
    }

    /**
     * True when states holds the release value 256, which lasts until the next update.
     */
    public final boolean justReleased(int slot) {
        return (states[slot] & 0xFF00) > 0;
    }

    /**
     * Stores a copy of button in the next free slot; once 32 buttons are held, further calls are
     * ignored.
     */
    public final void addButton(ButtonDef button) {
        if (buttonCount >= buttons.length) {
            return;
        }
        int i = buttonCount;
        buttons[i] = null;
        buttons[i] = new ButtonDef();
        ButtonDef copy = buttons[i];
        copy.flags = button.flags;
        // A stick button (bit 0x1000000) is given as a center with half extents and is converted
        // to a top-left corner with full size, on the caller's object as well. Example: x 100 and
        // width 40 become x 60 and width 80.
        if ((0x1000000 & button.flags) != 0) {
            button.x -= button.width;
            button.y -= button.height;
            button.width *= 2;
            button.height *= 2;
        }
        copy.x = button.x;
        copy.y = button.y;
        copy.width = button.width;
        copy.height = button.height;
        copy.flags = button.flags;
        copy.index = button.index;
        copy.x = button.x;
        copy.y = button.y;
        copy.width = button.width;
        copy.height = button.height;
        copy.direction = button.direction;
        buttonCount += 1;
    }

    /**
     * Returns the asset stream, or null when it cannot be opened; a leading '/' is removed because
     * asset paths are relative, and assetName must not be empty because substring(0, 1) needs a
     * first character.
     */
    public final InputStream openAsset(String assetName) {
        InputStream stream = null;
        bytes = null;
        if (assetName.substring(0, 1).equals("/")) assetName = assetName.substring(1);

        try {
            stream = context.getAssets().open(assetName);
        } catch (Exception exception) {
        }

        return stream;
    }

    /**
     * Clears states, keys, timers, widths and flags in all 128 slots; counters, stickDirections,
     * buttons and touches are kept.
     */
    public final void reset() {
        int i = 127;
        while (i >= 0) {
            states[i] = 0;
            keys[i] = 0L;
            timers[i] = 0;
            widths[i] = 0;
            flags[i] = 0;
            i -= 1;
        }
    }

    /**
     * ORs bits into a slot's pending flags, ignoring out-of-range slots; the callers here pass 1
     * (press), 2 (release) or 0, which changes nothing.
     */
    public final void setFlag(byte bits, int slot)
    {
        if ((slot >= flags.length) || (slot < 0)) {
            return;
        }
        flags[slot] |= bits;
    }

    /**
     * Runs once per frame after touchPoints and touchCount are set: it ages releases, hit-tests
     * every enabled button against every touch, clears all input when every touch is a release,
     * then converts pending flags into states.
     */
    public final void update()
    {
        // A release value of 256 becomes 512 here and is then zeroed, so a release set by the
        // previous update is visible for one frame.
        int i = 127;
        while (i >= 0)
        {
            if ((states[i] & 0xFF00) > 0) {
                states[i] += 256;
            }
            if ((states[i] & 0xFF00) > 256) {
                states[i] = 0;
            }
            i -= 1;
        }
        float touchX = 0.0F;float touchY = 0.0F;float boxLeft = 0.0F;float boxTop = 0.0F;float boxRight = 0.0F;float boxBottom = 0.0F;i = 0;
        while (i < buttonCount)
        {
            ButtonDef button = this.buttons[i];
            // Only buttons with the top bit set take part in hit testing.
            if ((button != null) && ((button.flags & 0x80000000) != 0))
            {
                // Bit 0x8 means a touch hit this button this frame; it is cleared first and set
                // again on a hit.
                button.flags &= 0xFFFFFFF7;
                int j = 0;
                while (j < touchCount)
                {
                    SpriteSlot point = this.touchPoints[j];
                    touchX = point.x;
                    touchY = point.y;
                    int touchFlags = point.flags;
                    // Bit 0x100000 treats x and y as the center, with width and height as half
                    // extents; for example x 50 and width 10 span 40 to 60. Otherwise x and y are
                    // the top-left corner.
                    if ((0x100000 & button.flags) != 0)
                    {
                        boxLeft = button.x - button.width;
                        boxTop = button.y - button.height;
                        boxRight = button.x + button.width;
                        boxBottom = button.y + button.height;
                    }
                    else
                    {
                        boxLeft = button.x;
                        boxTop = button.y;
                        boxRight = button.x + button.width;
                        boxBottom = button.y + button.height;
                    }
                    int inside = 1;
                    // Touches with none of the low three flag bits are ignored.
                    if ((touchFlags & 0x7) == 0) {
                        inside = 0;
                    }
                    if (inside != 0)
                    {
                        if ((button.flags & 0x1000000) != 0)
                        {
                            // stickIndex is recorded for any active touch, whether or not it lands
                            // inside the stick.
                            stickIndex = i;
                            inside = 1;
                            if ((touchX < boxLeft) || (touchY < boxTop) || (touchX >= boxRight) || (touchY >= boxBottom)) {
                                inside = 0;
                            }
                            if (inside == 1)
                            {
                                // A hit sets 0x8, clears bits 0–2, and wipes slots 19–22 and
                                // stickDirections before the new direction is applied.
                                button.flags = ((button.flags | 0x8) & 0xFFFFFFF8);
                                flags[19] = 0;
                                flags[20] = 0;
                                flags[21] = 0;
                                flags[22] = 0;
                                states[19] = 0;
                                states[20] = 0;
                                states[21] = 0;
                                states[22] = 0;
                                stickDirections[0] = 0;
                                stickDirections[1] = 0;
                                stickDirections[2] = 0;
                                stickDirections[3] = 0;

                                int inputFlag = 0;
                                // Touch bit 1 (press) takes priority over bit 2 (release); a touch
                                // with only bit 4 leaves inputFlag 0, so the direction is recorded
                                // but no slot flag is set.
                                if ((touchFlags & 0x1) != 0)
                                {
                                    button.flags |= 0x1;
                                    inputFlag = 1;
                                }
                                else if ((touchFlags & 0x2) != 0)
                                {
                                    button.flags |= 0x2;
                                    inputFlag = 2;
                                }
                                // The offset is measured from the stick's center, using the
                                // top-left box that addButton produced.
                                touchX -= (button.x + button.width / 2);
                                touchY -= (button.y + button.height / 2);

                                // A touch exactly at the center gives length 0, so the normalized
                                // values become NaN, every sector test fails and direction 1 is
                                // chosen.
                                float length = (float)Math.sqrt(touchY * touchY + touchX * touchX);
                                float invLength = 1.0F / length;
                                touchX *= invLength;
                                touchY *= invLength;

                                // angle in degrees between the touch direction and the up vector
                                float angle = (float) ((float) Math.acos((double) (-1.0F * touchY + touchX * 0.0F)
                                        / (float) Math.sqrt(1.0F) * (float) Math.sqrt(touchY * touchY + touchX * touchX))
                                        * 57.2958);

                                // With the vector normalized, acos(-touchY) is the angle from the
                                // negative-y axis, and mirroring for negative x makes it run from
                                // 0 to 360. Example: offset (10, -10) normalizes to (0.707,
                                // -0.707), which gives 45 degrees and direction 2.
                                if (touchX < 0.0F) {
                                    angle = 360.0F - angle;
                                }
                                button.direction = 0;

                                // Eight 45-degree sectors are centered on multiples of 45:
                                // directions 1, 3, 5 and 7 lie at 0, 90, 180 and 270 degrees and
                                // drive slots 19, 22, 20 and 21, and each even direction between
                                // them sets both neighbouring slots.
                                if ((angle >= 22.5F) && (angle < 67.5F))
                                {
                                    button.direction = 2;

                                    setFlag((byte)inputFlag, 22);
                                    setFlag((byte)inputFlag, 19);

                                    stickDirections[3] = 1;
                                    stickDirections[0] = 1;
                                }
                                else if ((angle >= 67.5F) && (angle < 112.5D))
                                {
                                    button.direction = 3;

                                    setFlag((byte)inputFlag, 22);

                                    stickDirections[3] = 1;
                                }
                                else if ((angle >= 112.5F) && (angle < 157.5F))
                                {
                                    button.direction = 4;

                                    setFlag((byte)inputFlag, 22);
                                    setFlag((byte)inputFlag, 20);

                                    stickDirections[3] = 1;
                                    stickDirections[1] = 1;
                                }
                                else if ((angle >= 157.5F) && (angle < 202.5F))
                                {
                                    button.direction = 5;

                                    setFlag((byte)inputFlag, 20);

                                    stickDirections[1] = 1;
                                }
                                else if ((angle >= 202.5F) && (angle < 247.5F))
                                {
                                    button.direction = 6;

                                    setFlag((byte)inputFlag, 21);
                                    setFlag((byte)inputFlag, 20);

                                    stickDirections[2] = 1;
                                    stickDirections[1] = 1;
                                }
                                else if ((angle >= 247.5F) && (angle < 292.5F))
                                {
                                    button.direction = 7;

                                    setFlag((byte)inputFlag, 21);

                                    stickDirections[2] = 1;
                                }
                                else if ((angle >= 292.5F) && (angle < 337.5F))
                                {
                                    button.direction = 8;

                                    setFlag((byte)inputFlag, 21);
                                    setFlag((byte)inputFlag, 19);

                                    stickDirections[2] = 1;
                                    stickDirections[0] = 1;
                                }
                                else
                                {
                                    // Angles from 337.5 up to 360 and below 22.5 fall here.
                                    button.direction = 1;

                                    setFlag((byte)inputFlag, 19);

                                    stickDirections[0] = 1;
                                }
                                // A release touch clears stickDirections but keeps the release flag on
                                // the directional entries.
                                if (inputFlag == 2)
                                {
                                    stickDirections[0] = 0;
                                    stickDirections[1] = 0;
                                    stickDirections[2] = 0;
                                    stickDirections[3] = 0;
                                }
                                // The first touch inside the stick ends the touch scan for this
                                // button.
                                break;
                            }
                            // This is reached only on a miss, and a hit breaks out of the scan, so
                            // bit 0x8 is still clear here and each missing touch resets the
                            // stick's slots and directions.
                            if ((button.flags & 0x8) == 0)
                            {
                                button.flags &= 0xFFFFFFF7;
                                flags[19] = 0;
                                flags[20] = 0;
                                flags[21] = 0;
                                flags[22] = 0;
                                states[19] = 0;
                                states[20] = 0;
                                states[21] = 0;
                                states[22] = 0;
                                stickDirections[0] = 0;
                                stickDirections[1] = 0;
                                stickDirections[2] = 0;
                                stickDirections[3] = 0;
                            }
                        }
                        else
                        {
                            inside = 1;
                            if ((touchX < boxLeft) || (touchY < boxTop) || (touchX >= boxRight) || (touchY >= boxBottom)) {
                                inside = 0;
                            }
                            if (inside == 1)
                            {
                                // Touch bits 1 or 4 press the button's slot, and bit 2 releases
                                // it.
                                button.flags &= 0xFFFFFFF8;
                                if (((touchFlags & 1) != 0) || ((touchFlags & 0x4) != 0))
                                {
                                    button.flags = (button.flags | 0x1);
                                    setFlag((byte)1, button.index);
                                }
                                else if ((touchFlags & 0x2) != 0)
                                {
                                    button.flags = (button.flags | 0x2);
                                    setFlag((byte)2, button.index);
                                }
                                button.flags |= 8;
                            }
                            else if ((j == touchCount - 1) && ((button.flags & 0x8) == 0))
                            {
                                // A miss clears the slot only on the last touch, and only if no
                                // earlier touch hit this button in this frame.
                                button.flags &= 0xFFFFFFF7;
                                flags[button.index] = 0;
                                states[button.index] = 0;
                            }
                        }
                    }
                    j++;
                }
            }
            i++;
        }
        if (this.touchCount != 0)
        {
            i = 0;
            int j = 0;
            while (i < this.touchCount)
            {
                // Counts the touches that carry release bit 2.
                if ((touchPoints[i].flags & 0x2) != 0) {
                    j++;
                }
                i++;
            }
            // When every touch carries release flag 2, all non-released inputs are cleared and
            // the touch list is emptied.
            if (j == touchCount)
            {
                i = 0;
                while (i < 128)
                {
                    if ((flags[i] & 0x2) == 0)
                    {
                        flags[i] = 0;
                        states[i] = 0;
                    }
                    i++;
                }
                stickDirections[0] = 0;
                stickDirections[1] = 0;
                stickDirections[2] = 0;
                stickDirections[3] = 0;
                touchCount = 0;
            }
        }
        i = 127;
        while (i >= 0)
        {
            // A pending press increments the counter, capped at 250; flags is zeroed first, so a
            // slot with both press and release bits counts only as a press.
            if ((flags[i] & 0x1) != 0)
            {
                flags[i] = 0;

                states[i] += 1;
                if (states[i] > 250) {
                    states[i] = 250;
                }
            }
            if ((flags[i] & 0x2) != 0)
            {
                flags[i] = 0;

                // A pending release replaces the counter with 256, which justReleased reads until
                // the next update.
                states[i] = 256;
            }
            i--;
        }
    }


    /**
     * Loads a whole asset into bytes, sized from available() and filled by one read call; it
     * returns null when opening fails, and like openAsset it strips a leading '/' and needs a
     * non-empty path.
     */
    public final byte[] readAssetBytes(String assetPath) {
        bytes = null;
        if (assetPath.substring(0, 1).equals("/")) {
            assetPath = assetPath.substring(1);
        }
        InputStream stream = null;
        try {
            stream = context.getAssets().open(assetPath);
            bytes = new byte[stream.available()];
            stream.read(bytes);
            stream.close();
        } catch (Exception exception) {
        }
        return bytes;
    }

    /**
     * Drops all buttons and clears slots and counters; touchPoints, touchCount and stickDirections
     * are left as they are.
     */
    public final void clearAll() {
        int i = 0;
        frameCount = 0;
        while (i < buttons.length) {
            buttons[i] = null;
            i++;
        }
        buttonCount = 0;
        reset();
        i = 0;
        while (i < counters.length) {
            counters[i] = 0;
            i++;
        }
    }

    /**
     * Overwrites the SpriteSlot at id, which must already exist in touchPoints; touchCount is not
     * changed here.
     */
    public final void setTouchPoint(int id, float x, float y, int touchFlags) {
        SpriteSlot point = touchPoints[id];
        point.x = x;
        point.y = y;
        point.flags = touchFlags;
    }

    /**
     * Sets the enable bit on buttons[1] so that update hit-tests it; this needs at least two
     * buttons.
     */
    public final void enableSecondButton() {
        if (1 >= buttonCount) {
            return;
        }
        buttons[1].flags |= 0x80000000;
    }

    public static int invert(int value) {
        return ~value;
    }

    /**
     * Example: (byte) -1 gives 255.
     */
    public static int unsignedByte(byte value) {
        return value + 256 & 0xFF;
    }

    /**
     * Example: (short) -1 gives 65535.
     */
    public static int unsignedShort(short value) {
        return value + 65536 & 0xFFFF;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original Throwable is thrown as is and
        // callers need no throws clause.
        throw (T) thrown;
    }
}
