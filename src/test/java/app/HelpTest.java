/*
 * Opens help from the title with no active network, turns its pages by swiping, and closes it back
 * to the title. It then reopens help with the top-left button, which starts it at helpState 40,
 * and checks the no-connection dialog from its info button. swipe drags along the row at y 160 and
 * waits ten frames for the page to settle. backOnTheTitle is the title overlay in state 5.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import app.render.GameRenderer;

@RunWith(RobolectricTestRunner.class)
public class HelpTest {
    private GameDriver game;

    /**
     * A leftward drag (400 to 200) turns to the next page and a rightward drag turns back. The
     * pages go 0, 1, 2, then back to 1.
     */
    private void swipe(int fromX, int toX) {
        game.touch(MotionEvent.ACTION_DOWN, fromX, 160);
        game.frames(2);
        game.touch(MotionEvent.ACTION_MOVE, toX, 160);
        game.frames(2);
        game.touch(MotionEvent.ACTION_UP, toX, 160);
        game.frames(10);
    }

    private boolean backOnTheTitle() {
        return game.renderer.overlayActive && game.renderer.titleMenu && GameRenderer.mainState == 5;
    }

    @Test
    public void pagesTurnWithSwipesCloseGoesBackAndTheInfoButtonSaysThereIsNoConnection() {
        game = GameDriver.start();
        // With the active network set to null, the info button must report that there is no
        // connection.
        shadowOf((ConnectivityManager) game.activity.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        assertTrue(game.title());
        game.tap(357, 218);
        assertTrue(game.until(() -> GameRenderer.mainState == 140 && game.renderer.helpState == 10, 5));
        swipe(400, 200);
        assertEquals(1, game.renderer.pageIndex);
        swipe(400, 200);
        assertEquals(2, game.renderer.pageIndex);
        swipe(100, 300);
        assertEquals(1, game.renderer.pageIndex);
        game.tap(390, 283);
        assertTrue(game.until(this::backOnTheTitle, 20));

        // The title overlay must reach step 20, where it takes input, before the top-left tap can
        // register.
        assertTrue(game.until(() -> game.renderer.overlayStep == 20, 40));
        game.tap(43, 43);
        assertTrue(game.until(() -> GameRenderer.mainState == 140 && !game.renderer.overlayActive, 5));
        assertEquals(40, game.renderer.helpState);
        game.tap(90, 283);
        // getLatestAlertDialog returns the most recent dialog that Robolectric saw shown.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No Internet Connection.", shadowOf(dialog).getMessage().toString());
        dialog.dismiss();
        game.tap(390, 283);
        assertTrue(game.until(this::backOnTheTitle, 20));
    }
}
