package app.render;

/**
 * A copy of a sprite drawn at x, y together with its source sprite until life runs out.
 */
public final class PathNode {
    public int cost;
    public int heuristic;
    public int priority;
    public Sprite parentLink;
    public Sprite childLink;
    public short kind;
}
