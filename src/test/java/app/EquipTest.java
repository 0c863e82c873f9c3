package app;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.render.GameRenderer;
import app.render.GameState;
import app.render.UnitData;

@RunWith(RobolectricTestRunner.class)
public class EquipTest {
    @Test
    public void equipsAndTakesOffAShieldAndTheHeroDefenceFollows() throws Exception {
        GameDriver game = BaseMenu.open(0, 1, 2, 4);
        GameState player = GameRenderer.player;
        UnitData hero = player.activeUnit;
        BaseMenu.entry(game, 0);
        // Entry 0 of the base menu is the equip screen, menu state 20.
        assertEquals(20, game.renderer.menuState);
        game.tap(35, 134);                      // tab 9: shields
        game.tap(271, 91);                      // the first (and only) shield is chosen: equip it
        // The hero's base defense of 5 plus the shield's 3.
        assertEquals(5 + 3, hero.defense);
        assertEquals(1, player.shieldRecords[0]);   // bag slot 1 in the first shield place
        game.tap(35, 236);                      // tab 11: other items
        game.tap(271, 91);                      // the charm: charge max +20
        // The base charge max of 100 plus the charm's 20.
        assertEquals(120, hero.chargeMax);
        game.tap(35, 134);
        game.tap(271, 91);                      // take the shield off
        assertEquals(5, hero.defense);
        assertEquals(-1, player.shieldRecords[0]);
        // Taking the shield off also clears the 0x1000000 bit of bag record 1, not just the shield
        // place.
        assertEquals(0, player.records[1][1] & 0x1000000);
        game.tap(35, 287);                      // close (12)
        // Frames are played so that the close can bring the base menu (10) back.
        game.frames(2);
        assertEquals(10, game.renderer.menuState);
    }
}
