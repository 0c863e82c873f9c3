/*
 * Checks CONTINUE on the title. With no save it is greyed out (allowContinue false), and a tap
 * only runs the overlay to step 20 while mainState stays 10. A new game then saves its start.
 * Later changes to gold, the first record and maximum health are left unsaved, and the game goes
 * back to the title through the pause menu. CONTINUE must then restore the saved values into the
 * base menu (mainState 100).
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.render.GameRenderer;
import app.render.GameState;
import app.render.UnitData;

@RunWith(RobolectricTestRunner.class)
public class ContinueTest {
    @Test
    public void continueIsGreyWithoutASaveAndRestoresTheSavedGameIntoTheBaseMenu() {
        GameDriver game = GameDriver.start();
        assertTrue(game.title());
        assertFalse(game.renderer.allowContinue);
        game.tap(371, 102);
        game.frames(5);
        assertEquals(20, game.renderer.overlayStep);
        assertEquals(10, GameRenderer.mainState);

        // An earlier game: its start is saved, then it plays on unsaved and goes back to the title.
        assertTrue(game.newGame());
        GameState player = GameRenderer.player;
        int health = player.activeUnit.maxHealth;
        // Each change is made after the save, so restoring must overwrite it: gold 1234 becomes 0,
        // the record 0 becomes 1 (the sword), and health 1 returns to the saved maximum.
        player.gold = 1234;
        player.records[0][0] = 0;
        player.activeUnit.maxHealth = 1;
        assertTrue(game.pause());
        // These two taps on the pause screen leave the game for the title, where the overlay waits
        // at step 20 and CONTINUE is now enabled.
        game.tap(80, 241);
        game.tap(174, 203);
        assertTrue(game.until(() -> game.renderer.overlayActive && game.renderer.overlayStep == 20, 40));
        assertTrue(game.renderer.allowContinue);

        game.tap(371, 102);
        assertTrue("base menu", game.until(() -> GameRenderer.mainState == 100 && !game.renderer.overlayActive, 40));
        assertEquals(0, player.gold);
        assertEquals("stage", 1, player.countP);
        assertEquals("sword", 1, player.records[0][0]);
        UnitData hero = player.activeUnit;
        assertEquals(health, hero.maxHealth);
        assertTrue("the base menu's list", game.until(() -> game.renderer.menuState == 10, 100));
    }
}
