package app.render;

/**
 * A copy of a sprite drawn at x, y together with its source sprite until life runs out.
 */
public final class PathNode {
    public int x;
    public int y;
    public int life;
    public Sprite source;
    public Sprite copy;
    public short flags;
}
