package app.render;

/**
 * An animated frame run by ScriptRunner: index/sub select the script block and entry, the script
 * fills the draw fields (imageId, frame, offsets, mask, colour, scale, rotation), and flags keeps
 * the script state bits (0x1 ended, 0x2/0x4/0x8 boxes, 0x800/0x1000 attach modes). The draw queue
 * also copies a few unit values into it.
 */
public final class Sprite {
    /**
     * Changing index or sub selects another script block or entry, and the script then rewrites
     * the draw fields.
     */
    public int index;
    public int sub;
    /**
     * Script state bits share this int, so setting one bit must keep the others.
     */
    public int flags;
    public int mask;
    public int imageId;
    public int frame;
    public int offsetX;
    public int offsetY;
    public int frameWidth;
    public int frameHeight;
    public int posX;
    public int posY;
    public Sprite child;
    public int linkX;
    public int linkY;
    public float scaleX;
    public float scaleY;
    public float rotation;
    public int colour;
    public int soundId;
    public int state;
    public int lastIndex;
    public int lastSub;
    public int pos;
    public int dataStart;
    public int waitLeft;
    public int waitTotal;
    public int scalePercent;
    public int valueF;
    public int valueG;
    public int argL;
    public int argM;
    public int modeN;
    public int modeO;
    public int paramW;
    public int height;
    public int width;
    public int expression;
    public int facing;
    public int frameMode;
    public int stateFlags;
    public int unitFlags;
    public int spriteFlags;
    public int baseFlags;
    public int hp;
    public int maxHp;
    public int kindCode;
    public int rank;
    public int savedY;
    public int yBase;
    public int lockFlags;
    public int pivotMode;
    public int frames;
    public int layer;
    public int alpha;
    public int originX;
    public int originY;
    public int slot;
    public int sourceIndex;
    public int moveX;
    public int moveY;
    public int id;
    public int labelX;
    public int labelY;
    public int extraX;
    public int extraY;
    public int heightOffset;
    public int unitOffsetX;
}
