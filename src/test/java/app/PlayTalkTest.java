/*
 * Starts a stage from the title and steps through its opening talk in state 60. The check uses bit
 * 0x10000000 of the message box flags, which is clear while the text is still typing. The first
 * tap sets that bit and keeps state 60. The second clears the text and returns to play (state 20)
 * within five frames.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.render.GameRenderer;

/** Job 5: the stage-start talk shows its message box; a tap shows the whole page, the next closes it. */
@RunWith(RobolectricTestRunner.class)
public class PlayTalkTest {
    @Test
    public void tapsStepThroughTheStageStartTalkAndCloseIt() {
        GameDriver game = GameDriver.start();
        assertTrue(game.title());
        // 380, 44 on the title starts play, which opens the stage-start talk; up to 300 frames are
        // allowed.
        game.tap(380, 44);
        assertTrue(game.until(game::talking, 300));
        assertEquals("Talk 1: stage 1 begins. Reach the right edge.", GameRenderer.messageBox.txt);
        assertEquals("still typing", 0, GameRenderer.messageBox.flags & 0x10000000);
        // While typing, a tap must not close the box; it only completes the page.
        game.tap(438, 220);
        assertEquals(60, GameRenderer.mainState);
        assertTrue("whole page shown", (GameRenderer.messageBox.flags & 0x10000000) != 0);
        assertNotNull(GameRenderer.messageBox.txt);
        game.tap(438, 220);
        assertTrue(game.until(() -> GameRenderer.mainState == 20, 5));
        // Closing the talk nulls txt rather than leaving an empty string.
        assertNull(GameRenderer.messageBox.txt);
    }
}
