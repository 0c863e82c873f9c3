/*
 * Holds the stick from the start of stage 1 until play leaves state 20. Stage 2 must then be
 * current, and its intro (state 18) must come within 60 frames. The hero's posX is checked against
 * 3 * 24 + 12 = 84.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.render.GameRenderer;

/** Job 7: walking into the stage's right edge ends it (state 30) and the next stage comes up. */
@RunWith(RobolectricTestRunner.class)
public class PlayExitTest {
    @Test
    public void theExitAtTheRightEdgeLeadsToTheNextStage() {
        GameDriver game = GameDriver.start();
        assertTrue(game.title());
        assertTrue(game.newGame());
        game.touch(MotionEvent.ACTION_DOWN, 120, 253);
        // Any state other than 20 ends the wait, so the check for 30 below also catches a fight or
        // a game over.
        assertTrue(game.until(() -> GameRenderer.mainState != 20, 400));
        game.touch(MotionEvent.ACTION_UP, 120, 253);
        assertEquals(30, GameRenderer.mainState);
        assertEquals(2, GameRenderer.currentStage);
        assertTrue(game.until(() -> GameRenderer.mainState == 18, 60));
        assertEquals(2, game.renderer.levelRecord);
        assertEquals(3 * 24 + 12, GameRenderer.player.activeUnit.posX);
    }
}
