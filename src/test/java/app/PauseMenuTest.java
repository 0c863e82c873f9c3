/*
 * Starts a new game and walks through the pause menu: resume, options with cancel, help, and back
 * to the title with its no and yes answers. paused means the pause overlay takes input while the
 * world is held. playing means state 20 with no overlay and the world running. The entries form a
 * left column 45 game pixels apart: 61, 106, 151, then 241 for entry 4.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.render.GameRenderer;

@RunWith(RobolectricTestRunner.class)
public class PauseMenuTest {
    private GameDriver game;

    private boolean paused() {
        return game.renderer.overlayActive && !game.renderer.titleMenu && game.renderer.worldPaused
                && game.renderer.overlayStep == 20;
    }

    private boolean playing() {
        return GameRenderer.mainState == 20 && !game.renderer.overlayActive && !game.renderer.worldPaused;
    }

    @Test
    public void thePauseButtonOpensTheMenuAndEachEntryLeadsWhereTheCodeImplies() {
        game = GameDriver.start();
        assertTrue(game.title());
        assertTrue(game.newGame());

        // Resume (entry 0): play goes on with the play buttons.
        assertTrue(game.pause());
        game.frames(10);
        // Pausing holds the world but leaves mainState at 20.
        assertEquals("play is held", 20, GameRenderer.mainState);
        game.tap(80, 61);
        assertTrue(game.until(this::playing, 5));

        // Options (entry 1) and its cancel: back to the pause menu.
        assertTrue(game.pause());
        game.tap(80, 106);
        assertEquals(60, game.renderer.overlayStep);
        // Cancelling options opened from pause returns to the paused menu, not to play.
        game.tap(412, 273);
        assertTrue(game.until(this::paused, 10));

        // Help (entry 2): the pager, then its close goes back to play.
        game.tap(80, 151);
        assertTrue(game.until(() -> GameRenderer.mainState == 140 && game.renderer.helpState == 10, 5));
        // A leftward drag turns the pager to page 1, as swipe does in HelpTest.
        game.touch(MotionEvent.ACTION_DOWN, 400, 160);
        game.frames(2);
        game.touch(MotionEvent.ACTION_MOVE, 200, 160);
        game.frames(2);
        game.touch(MotionEvent.ACTION_UP, 200, 160);
        assertTrue("next page", game.until(() -> game.renderer.pageIndex == 1, 20));
        // Closing help opened from pause goes straight back to play, skipping the pause menu.
        game.tap(390, 283);
        assertTrue(game.until(this::playing, 20));

        // Back to the title (entry 4) after "are you sure?": no keeps the menu, yes leaves.
        assertTrue(game.pause());
        game.tap(80, 241);
        // Step 90 is the confirmation. (310,203) answers no and (174,203) answers yes.
        assertEquals(90, game.renderer.overlayStep);
        game.tap(310, 203);
        assertTrue(game.until(this::paused, 5));
        game.tap(80, 241);
        game.tap(174, 203);
        assertTrue(game.until(() -> game.renderer.overlayActive && game.renderer.titleMenu, 5));
        // Leaving for the title releases the held world and sets state 5, the state HelpTest
        // checks for the title.
        assertFalse(game.renderer.worldPaused);
        assertEquals(5, GameRenderer.mainState);
    }
}
