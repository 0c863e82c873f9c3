package app.render;

/**
 * PathNode - Path search node with scores and links.
 */
public final class PathNode {
    public int cost;
    public int heuristic;
    public int priority;
    public Sprite parentLink;
    public Sprite childLink;
    public short kind;
}
