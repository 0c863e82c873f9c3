/*
 * Starts a new game from the title and follows it through the stage intro (state 18) and the
 * stage-start talk into play on stage 1. It then reads the save file left behind, little-endian,
 * and requires a positive int at offset 0 and the stage number as an int at offset 4.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.render.GameRenderer;

@RunWith(RobolectricTestRunner.class)
public class NewGameTest {
    @Test
    public void newGameFromTheTitleShowsTheStageIntroThenPlaysAndWritesTheSave() throws Exception {
        GameDriver game = GameDriver.start();
        assertTrue(game.title());
        game.tap(380, 44);
        assertTrue("stage intro", game.until(() -> GameRenderer.mainState == 18, 20));
        assertTrue("stage-start talk", game.until(game::talking, 200));
        assertTrue("in play", game.closeTalk());
        assertEquals(1, GameRenderer.currentStage);
        assertTrue(GameRenderer.player.activeUnit != null);
        byte[] save = Files.readAllBytes(GameDriver.file("save_75sp_0").toPath());
        ByteBuffer header = ByteBuffer.wrap(save).order(ByteOrder.LITTLE_ENDIAN);
        assertTrue("bytes written", header.getInt(0) > 0);
        assertEquals("stage", 1, header.getInt(4));
    }
}
