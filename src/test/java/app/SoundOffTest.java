/*
 * Writes a cfg of 0, 0, 3 before the game starts, and checks that the title then comes up with
 * sound disabled and no media player made in slot 0.
 */
package app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.render.GameRenderer;

@RunWith(RobolectricTestRunner.class)
public class SoundOffTest {
    @Test
    public void soundOffInTheSettingsKeepsTheTitleSilent() throws Exception {
        // Only the first byte differs from the default cfg that StartTest reads back (1, 0, 3).
        GameDriver.saveFile("cfg", (byte) 0, (byte) 0, (byte) 3);
        GameDriver game = GameDriver.start();
        assertTrue(game.title());
        assertFalse(GameRenderer.soundManager.enabled);
        assertNull(GameRenderer.soundManager.mediaPlayers[0]);
    }
}
