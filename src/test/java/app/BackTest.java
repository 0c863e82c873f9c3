/*
 * Checks the exit dialog that Back opens. Its message is GameData.hints[8], and the game is paused
 * (runState 0) while it shows. The negative button and a cancel each resume the game (runState 2).
 * The positive button sets runState 3, finishes the Activity and stops the first MediaPlayer.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import app.render.GameData;
import app.render.GameRenderer;

@RunWith(RobolectricTestRunner.class)
public class BackTest {
    @Test
    public void backAsksToLeaveNoAndCancelResumeYesFinishes() {
        GameDriver game = GameDriver.start();
        assertTrue(game.title());

        AlertDialog dialog = askToLeave(game);
        assertEquals(GameData.hints[8], Shadows.shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling the main looper lets the handlers the click triggers run before runState is
        // checked.
        ShadowLooper.idleMainLooper();
        assertEquals(2, game.renderer.runState);

        dialog = askToLeave(game);
        dialog.cancel();
        ShadowLooper.idleMainLooper();
        assertEquals(2, game.renderer.runState);

        dialog = askToLeave(game);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(3, game.renderer.runState);
        assertTrue(game.activity.isFinishing());
        assertFalse(GameRenderer.soundManager.mediaPlayers[0].isPlaying());
    }

    private static AlertDialog askToLeave(GameDriver game) {
        // back() sets the renderer's exitDialogStep. The renderer then opens the dialog through
        // its Handler, so the latest AlertDialog is this one.
        game.back();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(0, game.renderer.runState);
        return dialog;
    }
}
