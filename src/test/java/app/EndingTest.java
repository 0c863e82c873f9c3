/*
 * Plays the last stage to its end and checks the ending that follows. Entry 4 opens the stage map,
 * two taps start stage 3, and the hero walks to each of two foes and swings until each falls. The
 * ending, state 9999, must then scroll its text one pixel a frame, or nine while a finger is held.
 * A tap at the end of the text must write a save with stage 3 and the finished flag, then bring
 * back the title.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.render.GameRenderer;
import app.render.UnitData;

/** Job 3: the last stage's end starts the ending; it scrolls, saves the finished game, restarts. */
@RunWith(RobolectricTestRunner.class)
public class EndingTest {
    @Test
    public void theLastStageEndsInTheScrollingEndingThatSavesAndGoesBackToTheStart() throws Exception {
        GameDriver game = BaseMenu.open(0, 1);
        GameRenderer r = game.renderer;
        BaseMenu.entry(game, 4);
        game.tap(416, 208);                     // stage 3, the last
        game.tap(174, 203);
        // State 20 is the in-play state that GameDriver.closeTalk also waits for.
        assertTrue(game.until(() -> GameRenderer.mainState == 20, 100));
        UnitData hero = GameRenderer.player.activeUnit;
        UnitData[] foes = {GameRenderer.sprites[1], GameRenderer.sprites[2]};
        for (UnitData foe : foes) {
            game.touch(MotionEvent.ACTION_DOWN, 120, 253);
            // The stick stays held until the foe is within 40 pixels to the right, so the swings
            // that follow can reach it.
            assertTrue(game.until(() -> foe.posX - hero.posX < 40, 200));
            game.touch(MotionEvent.ACTION_UP, 120, 253);
            // Each swing takes eight frames: four inside tap and four more here. The loop stops
            // early once the foe's health reaches zero.
            for (int i = 0; i < 10 && foe.health > 0; i++) {
                game.tap(438, 220);
                game.frames(4);
            }
        }
        assertTrue("the ending", game.until(() -> GameRenderer.mainState == 9999, 60));
        assertEquals(6, GameRenderer.soundManager.currentMusicId);

        assertTrue(game.until(() -> r.endingStep == 5, 20));     // the text scrolls up a pixel a frame
        int y = r.endingScroll;
        game.frames(5);
        // Five frames at one pixel each: endingScroll drops from y to y - 5.
        assertEquals(y - 5, r.endingScroll);
        game.touch(MotionEvent.ACTION_DOWN, 240, 160);      // held: nine pixels a frame
        y = r.endingScroll;
        game.frames(5);
        // Held for five frames at nine pixels each: 5 * 9 = 45.
        assertEquals(y - 45, r.endingScroll);
        game.touch(MotionEvent.ACTION_UP, 240, 160);
        assertTrue("the text has passed", game.until(() -> r.endingStep == 1, 600));
        game.tap(240, 160);
        assertTrue(game.until(() -> GameRenderer.mainState == 0, 5));
        byte[] save = Files.readAllBytes(GameDriver.file("save_75sp_0").toPath());
        // Only the low byte of the stage is checked. NewGameTest reads the stage as a
        // little-endian int at offset 4.
        assertEquals("stage 3", 3, save[4]);
        // The finished flag sits nine bytes before the end of the save.
        assertEquals("finished", 1, save[save.length - 9]);
        assertTrue("the start again", game.title());
    }
}
