package app.scoring;

/**
 * Running score total; a stage exit adds 1000.
 */
public final class ScoreBoard {
    public static int total;

    public static void addScore(int points) {
        // Negative points lower the total, and nothing clamps it.
        total += points;
    }
}
