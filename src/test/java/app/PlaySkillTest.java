/*
 * Checks the skill path from no energy through one paid cast. With zero energy the menu in state
 * 50 refuses a slot, and its cancel sign returns to play. Repeated attacks at 438, 220 kill the
 * first foe for 30 energy. Then slot 1, tapped twice, casts. The cast must reach state 59, take 20
 * energy, and on returning to state 20 leave the second foe hurt by 30 less its defense.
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
import app.render.UnitData;

/** Job 4: a kill earns energy; 7 opens the skill menu, a slot tapped twice casts its skill. */
@RunWith(RobolectricTestRunner.class)
public class PlaySkillTest {
    @Test
    public void aSkillPaysItsCostAndHitsTheFoesOnScreen() {
        GameDriver game = GameDriver.start();
        assertTrue(game.title());
        assertTrue(game.newGame());
        // Without energy the skill menu refuses every skill; its cancel sign goes back to play.
        game.tap(285, 283);
        assertEquals(50, GameRenderer.mainState);
        // The slot is tapped with zero energy; ten frames later the menu is still open, so nothing
        // was cast.
        game.tap(160, 118);
        game.frames(10);
        assertEquals(50, GameRenderer.mainState);
        game.tap(435, 290);
        assertTrue(game.until(() -> GameRenderer.mainState == 20 && !GameRenderer.player.menuActive, 20));

        UnitData hero = GameRenderer.player.activeUnit;
        UnitData first = GameRenderer.sprites[1];
        UnitData second = GameRenderer.sprites[2];
        game.touch(MotionEvent.ACTION_DOWN, 120, 253);
        assertTrue(game.until(() -> first.posX - hero.posX < 40, 100));
        game.touch(MotionEvent.ACTION_UP, 120, 253);
        // Each pass swings once and waits 4 frames; the loop stops early once the foe's health
        // reaches 0, and ends after 20 swings.
        for (int i = 0; i < 20 && first.health > 0; i++) {
            game.tap(438, 220);
            game.frames(4);
        }
        assertTrue(game.until(() -> GameRenderer.player.energy > 0, 40));
        // The kill must pay exactly 30, which is what the later cost and damage checks are built
        // on.
        assertEquals(30, GameRenderer.player.energy);
        int health = second.health;

        game.tap(285, 283);
        assertEquals(50, GameRenderer.mainState);
        // The first tap only selects the slot (selectedIndex 1); the second tap on the same slot
        // casts.
        game.tap(247, 180);
        assertEquals(1, GameRenderer.player.selectedIndex);
        game.tap(247, 180);
        assertTrue(game.until(() -> GameRenderer.mainState == 59, 60));
        assertEquals(30 - 20, GameRenderer.player.energy);
        assertTrue(game.until(() -> GameRenderer.mainState == 20, 30));
        // Damage is the skill's 30 minus defense: a defense of 5 would take 25 off the health read
        // before the cast.
        assertEquals(health - (30 - second.defense), second.health);
        game.frames(5);
        assertFalse(GameRenderer.player.menuActive);
    }
}
