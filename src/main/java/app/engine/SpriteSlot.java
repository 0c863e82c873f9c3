package app.engine;

/**
 * One touch point: position in game space and flags 1 = down, 2 = released, 4 = moved or held.
 */
public final class SpriteSlot {
    /**
     * Game-space coordinates, already scaled, not raw screen pixels.
     */
    public float x;
    public float y;
    public int flags;

    public SpriteSlot() {
    }
}
