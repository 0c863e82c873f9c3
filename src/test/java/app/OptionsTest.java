/*
 * Opens the title's options (overlay step 60) and taps each language button, turns sound off and
 * presses OK. It then reopens options, changes both settings and cancels. openOptions waits until
 * the title overlay takes input before tapping. cfg returns the first three bytes of the cfg file.
 */
package app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.engine.LanguageSelector;
import app.render.GameData;
import app.render.GameRenderer;

@RunWith(RobolectricTestRunner.class)
public class OptionsTest {
    private GameDriver game;

    private void openOptions() {
        assertTrue(game.until(() -> game.renderer.overlayActive && game.renderer.overlayStep == 20, 40));
        game.tap(361, 160);
        assertEquals(60, game.renderer.overlayStep);
    }

    private byte[] cfg() throws Exception {
        return Arrays.copyOf(Files.readAllBytes(GameDriver.file("cfg").toPath()), 3);
    }

    @Test
    public void languagesAndSoundAreSetOkWritesThemAndCancelPutsThemBack() throws Exception {
        game = GameDriver.start();
        assertTrue(game.title());
        openOptions();
        // Each row holds a button's x, y and the language id it sets. The last row, id 4, is the
        // one left chosen.
        int[][] languages = {{239, 107, 1}, {364, 107, 2}, {239, 161, 0}, {364, 161, 4}};
        for (int[] language : languages) {
            game.tap(language[0], language[1]);
            assertEquals(language[2], LanguageSelector.languageId);
        }
        game.tap(364, 214);
        assertFalse(GameRenderer.soundManager.enabled);
        // Emptying hints means the length check after OK proves that OK reloaded the texts for the
        // new language.
        GameData.hints = new String[0];
        game.tap(70, 273);
        assertTrue("title again", game.until(() -> game.renderer.overlayStep < 20, 10));
        // Byte 0 is 0 because sound is off, byte 1 holds language 4, and byte 2 is 3.
        assertArrayEquals(new byte[]{0, 4, 3}, cfg());
        assertEquals("jp", GameRenderer.languageSelector.code);
        assertTrue("texts reloaded", GameData.hints.length > 10);

        openOptions();
        game.tap(239, 161);
        // (240,214) turns sound back on, the opposite of (364,214).
        game.tap(240, 214);
        assertTrue(GameRenderer.soundManager.enabled);
        game.tap(412, 273);
        assertTrue(game.until(() -> game.renderer.overlayStep < 20, 10));
        // Cancel restores language 4 and sound off, and cfg reads the same as before.
        assertEquals(4, LanguageSelector.languageId);
        assertFalse(GameRenderer.soundEnabled);
        assertFalse(GameRenderer.soundManager.enabled);
        assertArrayEquals(new byte[]{0, 4, 3}, cfg());
    }
}
