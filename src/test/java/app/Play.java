package app;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start example (not part of the default test run): starts the game and plays frames.
 * -Dframes=N plays N frames; -Dinput="tap:X,Y@F back@F ..." taps at game point (X,Y) or presses
 * Back when frame F is reached. What the game logs is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class Play {
    @Test
    public void play() {
        ShadowLog.stream = System.out;
        GameDriver game = GameDriver.start();
        int frames = Integer.getInteger("frames", 300);
        // An unset property splits into one empty string, which the isEmpty check below skips.
        String[] input = System.getProperty("input", "").trim().split("\\s+");
        int next = 0;
        while (game.frame < frames) {
            // Steps run in the given order once their frame is reached, and every step that is due
            // runs before the next frame.
            while (next < input.length && !input[next].isEmpty() && frameOf(input[next]) <= game.frame) {
                String step = input[next++];
                System.out.println("frame " + game.frame + ": " + step);
                if (step.startsWith("back")) {
                    // back() and tap() play frames of their own, so a later step whose frame has
                    // already passed runs at once.
                    game.back();
                } else {
                    // "tap:" is four characters long, so "tap:240,160@30" yields "240,160".
                    String[] xy = step.substring(4, step.indexOf('@')).split(",");
                    game.tap(Integer.parseInt(xy[0]), Integer.parseInt(xy[1]));
                }
            }
            game.frames(1);
            // With -Dtrace, a state line is printed every 20 frames.
            if (Boolean.getBoolean("trace") && game.frame % 20 == 0) {
                System.out.println("frame " + game.frame + ": state " + app.render.GameRenderer.mainState + " dataLoaded " + app.render.GameRenderer.dataLoaded
                        + " overlay " + game.renderer.overlayActive + "/" + game.renderer.titleMenu + "/" + game.renderer.overlayStep + " splashStep " + game.renderer.splashStep);
            }
        }
        System.out.println("after " + game.frame + " frames: state " + app.render.GameRenderer.mainState
                + ", run state " + game.renderer.runState + ", finishing " + game.activity.isFinishing());
    }

    private static int frameOf(String step) {
        return Integer.parseInt(step.substring(step.indexOf('@') + 1));
    }
}
