package app.render;

/**
 * Splash fade state: brightness runs 255 -> 0 -> 255 through phase 10/20/30/35; flags bit 1 is
 * set at full brightness, bit 2 once the eight splash frames have been stepped.
 */
public final class SplashState {
    /**
     * Static fields, so there is one splash state for the whole process.
     */
    public static int timer;
    public static int phase;
    public static int flags;
    public static int brightness;
    public static int frameIndex;
    public static int frameTimer;
    public static int[] delays = new int[8];

    public SplashState() {
    }
}
