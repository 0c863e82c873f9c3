package app.engine;

/**
 * A touch button rectangle handed to AssetCache.addButton, which copies every field. With flag
 * 0x1000000 the x/y/width/height are read as centre and half extents.
 */
public final class ButtonDef {
    public int flags;
    public int index;
    public int x;
    public int y;
    public int width;
    public int height;
    public int direction;

    public ButtonDef() {
    }

    /**
     * Zeroes every field, so one ButtonDef can be reused for a whole button layout.
     */
    public final void reset() {
        // Every field is cleared because addButton copies all of them, and a stale value would
        // carry over to the next button.
        flags = 0;
        index = 0;
        x = 0;
        y = 0;
        width = 0;
        height = 0;
        direction = 0;
    }
}
