package app.render;

/**
 * PathNode - Path search node with scores and links.
 */
public final class PathNode {
    public int cost;
    public int heuristic;
    public int priority;
    public AnimFrame parentLink;
    public AnimFrame childLink;
    public short kind;
}
