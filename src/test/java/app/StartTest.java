/*
 * Starts the game and checks three things. The splash shows while data is still loading. The title
 * then arrives with data loaded. The cfg file holds the default settings, and title music 0 is
 * selected.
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

import app.render.GameRenderer;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void reachesTheTitleMenuThroughTheSplashAndStoresTheDefaultSettings() throws Exception {
        GameDriver game = GameDriver.start();
        // After only five frames the data must not be loaded yet, proving a splash phase exists.
        game.frames(5);
        assertFalse("the splash shows while loading", GameRenderer.dataLoaded);
        assertTrue(game.title());
        assertTrue(GameRenderer.dataLoaded);
        byte[] cfg = Files.readAllBytes(GameDriver.file("cfg").toPath());
        // Only the first three bytes are compared; the rest of the file is not checked.
        assertArrayEquals(new byte[]{1, 0, 3}, Arrays.copyOf(cfg, 3));
        assertEquals(0, GameRenderer.soundManager.currentMusicId);
    }
}
