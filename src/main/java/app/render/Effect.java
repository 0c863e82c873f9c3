package app.render;

/**
 * One entry of the renderer's effects list (hits, projectiles, numbers, skill effects). Positions
 * and velocities are in 1/8 pixel steps where the update shifts them by 3.
 */
public final class Effect {
    public UnitData target;
    public Effect source;
    public Sprite sprite;
    /**
     * Example: x = 800 draws at pixel 100 after the shift by 3, and velocityX = 8 moves one pixel
     * per update.
     */
    public int x;
    public int y;
    public int velocityX;
    public int velocityY;
    public int accelX;
    public int accelY;
    public int life;
    public int flags;
    public int hideTimer;
    public int kind;
    public int originX;
    public int originY;
    public int xMin;
    public int xMax;
    /**
     * These byte fields hold only -128 to 127, so larger offsets or half sizes wrap.
     */
    public byte paletteIndex;
    public byte offsetX;
    public byte offsetY;
    public byte halfWidth;
    public byte halfHeight;
    public int groundY;
    public int damage;
    public int param;
    public int duration;
    public int size;
    public int angle;
    public int scale;
    public int subType;
    public int startX;
    public int curY;
}
