package app.system;

/**
 * Shared timing counters; frameTick counts frames, and blinking draws read it.
 */
public final class Clock {
    public static boolean running;
    public static long startTime;
    public static long lastTime;
    public static long elapsed;
    public static long pauseStart;
    public static long pauseTotal;
    public static long frameInterval;
    /**
     * Blinking draws read this counter, so it must advance once per frame.
     */
    public static int frameTick;

    public Clock() {
    }
}
