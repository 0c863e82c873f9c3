package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.render.GameRenderer;
import app.render.GameState;
import app.render.UnitData;

/** Job 1: stage 2 cleared; the result counts up money and experience, ranks, offers the drops. */
@RunWith(RobolectricTestRunner.class)
public class StageResultTest {
    @Test
    public void aClearedStageCountsUpRanksOffersTheDropsSavesAndGoesOn() throws Exception {
        // A bag of the sword and nine shields: room for one more shield, then a full shield place.
        GameDriver game = BaseMenu.open(0, 1, 2, 2, 2, 2, 2, 2, 2, 2, 2);
        GameRenderer r = game.renderer;
        GameState player = GameRenderer.player;
        BaseMenu.entry(game, 4);
        game.tap(416, 160);                     // stage 2
        game.tap(174, 203);                     // yes
        assertTrue(game.until(game::talking, 100));
        assertTrue(game.closeTalk());
        // Nothing in the game turns autoSave on (it is read only); here it is on to see the save.
        r.autoSave = true;

        UnitData hero = player.activeUnit;
        for (int group = 0; group < 2; group++) {   // three soldiers stand at cell 8, seven at 16
            // Cell centres with 24 px cells: 8 * 24 + 12 = 204 and 16 * 24 + 12 = 396.
            int x = group == 0 ? 8 * 24 + 12 : 16 * 24 + 12;
            game.touch(MotionEvent.ACTION_DOWN, 120, 253);
            // The hero stops within 30 px of the group so that one swing reaches all of it.
            assertTrue(game.until(() -> x - hero.posX < 30, 100));
            game.touch(MotionEvent.ACTION_UP, 120, 253);
            game.tap(438, 220);                 // one swing beats the group
            if (group == 0) {                   // the three shields they drop are picked up
                // Kind 80 marks a dropped item; the test waits until the newest sprite is one.
                assertTrue(game.until(() -> last().kind == 80, 60));
                UnitData item = last();
                // Walk toward the item from whichever side it lies on, until the hero is within 8
                // px of it.
                game.touch(MotionEvent.ACTION_DOWN, item.posX > hero.posX ? 120 : 16, 253);
                assertTrue(game.until(() -> Math.abs(item.posX - hero.posX) < 8, 60));
                game.touch(MotionEvent.ACTION_UP, 120, 253);
                for (int i = 0; i < 3; i++) {
                    game.tap(438, 220);
                    game.frames(10);
                }
            }
        }
        assertTrue(game.until(() -> player.battleScore == 10, 20));
        // The three picked-up shields wait as dropped items until the result, not in the bag.
        assertEquals(3, player.droppedCount);

        assertTrue("result", game.until(() -> GameRenderer.mainState == 200 && r.battleResultStep == 31, 200));
        assertEquals("money: ten kills, combo of ten", 1000, GameRenderer.counters[7]);
        assertEquals("experience: 10 x 2 + 100", 120, GameRenderer.counters[8]);
        assertEquals(1000, player.gold);
        assertEquals(120, player.experience);
        assertEquals(1, GameRenderer.counters[2]);      // rank 1: no losses
        // Thirty frames pass before the tap that moves on to the drops.
        game.frames(30);
        game.tap(440, 300);
        assertEquals("the dropped items", 41, r.battleResultStep);
        game.tap(271, 91);                      // the first, chosen: take it
        game.tap(231, 110);
        // Taking the first drop fills the bag's last place, so 10 records become 11.
        assertEquals(11, player.recordCount);
        game.frames(2);
        game.tap(271, 91);                      // the next: no room among ten shields
        game.tap(231, 110);
        // With no room, the list switches to category 1 so a shield can be chosen for replacement.
        assertTrue(game.until(() -> r.battleResultStep == 41 && r.listCategory == 1, 30));
        game.tap(321, 91);                      // replace the second shield of the list
        game.tap(321, 91);
        // Step 43 asks to confirm the swap; the record count stays at 11 and one drop is left.
        assertEquals(43, r.battleResultStep);
        game.tap(174, 203);
        assertEquals(11, player.recordCount);
        assertEquals(1, player.droppedCount);
        game.tap(271, 91);                      // the last: throw it away
        game.tap(231, 183);
        assertEquals(0, player.droppedCount);
        assertEquals(11, player.recordCount);

        assertTrue("base menu", game.until(() -> GameRenderer.mainState == 100, 60));
        // The slot is read as little-endian values: gold as an int at byte 1886 and the record
        // count as one byte at 1648.
        ByteBuffer save = ByteBuffer.wrap(Files.readAllBytes(GameDriver.file("save_75sp_0").toPath()))
                .order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(3, save.getInt(4));        // the next stage
        assertEquals(1000, save.getInt(1886));
        assertEquals(11, save.get(1648));
    }

    /**
     * The newest sprite is the last of the spriteCount in use.
     */
    private static UnitData last() {
        return GameRenderer.sprites[GameRenderer.spriteCount - 1];
    }
}
