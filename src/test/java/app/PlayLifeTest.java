/*
 * Plays one life away through the real game loop and checks the lost-life sequence. A new game
 * starts and the touch at 120, 253 is held until the first foe is within 40 pixels. The hero is
 * then left to be beaten, which must reach state 70 with one life fewer. One frame later state 71
 * holds the hero above its starting Y, and it lands back on that Y by state 20. A held touch at
 * 16, 253 must still move it left.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.render.GameRenderer;
import app.render.UnitData;

/** Job 3: a hero beaten down loses a life, drops back in from above (states 70, 71) and plays on. */
@RunWith(RobolectricTestRunner.class)
public class PlayLifeTest {
    @Test
    public void aBeatenHeroLosesALifeAndDropsBackIn() {
        GameDriver game = GameDriver.start();
        assertTrue(game.title());
        assertTrue(game.newGame());
        UnitData hero = GameRenderer.player.activeUnit;
        game.touch(MotionEvent.ACTION_DOWN, 120, 253);
        // The gap to sprites[1] shrinks only while the hero walks toward it, so this held touch is
        // the forward move; the wait gives up after 100 frames.
        assertTrue(game.until(() -> GameRenderer.sprites[1].posX - hero.posX < 40, 100));
        game.touch(MotionEvent.ACTION_UP, 120, 253);
        // Lives and ground Y are taken before the fight as the baseline for the loss and for the
        // landing.
        int lives = GameRenderer.player.lives;
        int groundY = hero.posY;

        assertTrue(game.until(() -> GameRenderer.mainState == 70, 1500));
        assertTrue(hero.health <= 0);
        assertEquals(lives - 1, GameRenderer.player.lives);
        game.frames(1);
        assertEquals(71, GameRenderer.mainState);
        // A smaller Y is higher on screen, so this shows the hero dropping in from above.
        assertTrue(hero.posY < groundY);
        assertTrue(game.until(() -> GameRenderer.mainState == 20, 30));
        assertEquals(groundY, hero.posY);
        int x = hero.posX;
        game.touch(MotionEvent.ACTION_DOWN, 16, 253);
        game.frames(5);
        game.touch(MotionEvent.ACTION_UP, 16, 253);
        // Five frames of the touch at 16, 253 must lower posX, proving control is back after the
        // respawn.
        assertTrue(hero.posX < x);
    }
}
