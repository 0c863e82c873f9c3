/*
 * Saves from the base menu opened with 100 gold and records 1 and 2. The raw save file is compared
 * before and after. Answering no at menuState 21 returns to 10 with every byte unchanged.
 * Answering yes shows state 22, returns to 10 on its own, and rewrites the file, which loadSave
 * then reads back with the same gold, record count and bit flags.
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
public class SaveFromMenuTest {
    @Test
    public void noLeavesTheSaveAndYesWritesTheGameAsItStands() throws Exception {
        GameDriver game = BaseMenu.open(100, 1, 2);
        GameRenderer r = game.renderer;
        // The snapshot is taken before the entry is opened, so the no answer can be shown to write
        // nothing at all.
        byte[] before = Files.readAllBytes(GameDriver.file("save_75sp_0").toPath());
        BaseMenu.entry(game, 3);
        assertEquals(21, r.menuState);          // "save the game?"
        game.tap(310, 203);                     // no
        assertEquals(10, r.menuState);
        assertArrayEquals(before, Files.readAllBytes(GameDriver.file("save_75sp_0").toPath()));
        BaseMenu.entry(game, 3);
        game.tap(174, 203);                     // yes
        assertEquals(22, r.menuState);          // "Game saved."
        // The "Game saved." state needs no tap; it falls back to 10 within 30 frames.
        assertTrue(game.until(() -> r.menuState == 10, 30));
        assertFalse(Arrays.equals(before, Files.readAllBytes(GameDriver.file("save_75sp_0").toPath())));
        // loadSave must return a positive value and refill saveSlots[0] from the file, so the
        // checks below read the disk, not the live player.
        assertTrue(r.loadSave() > 0);
        assertEquals(100, r.saveSlots[0].gold);
        assertEquals(2, r.saveSlots[0].recordCount);
        assertArrayEquals("the stage unlock bits the game set", GameRenderer.bitFlags, r.saveSlots[0].savedBitFlags);
    }
}
