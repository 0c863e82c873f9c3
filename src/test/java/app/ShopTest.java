package app;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.render.GameRenderer;
import app.render.GameState;

@RunWith(RobolectricTestRunner.class)
public class ShopTest {
    @Test
    public void buysWhatTheMoneyCoversRefusesTheRestAndSellsFromTheBag() throws Exception {
        // 100 gold, so the 150 armour is refused and the 20 charm leaves 80.
        GameDriver game = BaseMenu.open(100, 1, 2);
        GameRenderer r = game.renderer;
        GameState player = GameRenderer.player;
        BaseMenu.entry(game, 1);
        assertEquals(35, r.menuState);
        assertEquals(2, r.itemTotal);           // armour (150) and charm (20); sword and shield are owned
        game.tap(201, 87);                      // armour: too dear, nothing happens
        assertEquals(20, r.itemMenuState);
        game.tap(272, 87);                      // choose the charm
        // The first tap on an item selects it and the second asks to buy it.
        game.tap(272, 87);                      // buy it
        assertEquals(30, r.itemMenuState);
        game.tap(174, 203);                     // yes
        assertEquals(80, player.gold);
        assertEquals(3, player.recordCount);
        // The charm is stored as a new third record with id 4.
        assertEquals(4, player.records[2][0]);
        game.tap(35, 163);                      // bag tab (8): shield and charm (the sword is equipped)
        assertEquals(2, r.itemTotal);
        game.tap(201, 87);                      // the shield
        game.tap(174, 203);                     // sell it for a tenth of 80
        assertEquals(88, player.gold);
        // The sale removes the shield's record, so 3 records become 2.
        assertEquals(2, player.recordCount);
        game.tap(35, 243);                      // leave (9)
        assertEquals(10, r.menuState);
    }
}
