/*
 * Covers saving from the pause menu and loading from the title, each with yes and no. Gold is the
 * marker: 500 is saved, 7 is set afterwards, and the file and the live player are compared after
 * each answer. The pause-menu save opens state 150 at loadMenuStep 40. Either answer restarts the
 * stage with its talk. From the title, the same menu only loads on yes.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.render.GameRenderer;

@RunWith(RobolectricTestRunner.class)
public class SaveLoadTest {
    /**
     * Set by the test before the helpers run; both helpers read it.
     */
    private GameDriver game;

    /**
     * Reloads the file on every call, so it reports the saved gold and not player.gold.
     */
    private int savedGold() {
        game.renderer.loadSave();
        return game.renderer.saveSlots[0].gold;
    }

    /** The pause menu's save entry, then yes (174) or no (310) in its load/save menu. */
    private void save(int answer) {
        assertTrue(game.pause());
        game.tap(80, 196);
        // 80, 196 is the pause menu's save entry; the menu is ready once state 150 reaches step
        // 40.
        assertTrue(game.until(() -> GameRenderer.mainState == 150 && game.renderer.loadMenuStep == 40, 10));
        game.tap(answer, 203);
        // The helper expects the stage to restart with its talk after either answer, and closes
        // that talk so play can go on.
        assertTrue("the stage starts again", game.until(game::talking, 200) && game.closeTalk());
    }

    @Test
    public void savingWritesTheSlotLoadingCopiesItBackAndCancelKeepsBoth() {
        game = GameDriver.start();
        assertTrue(game.title());
        assertTrue(game.newGame());
        GameRenderer.player.gold = 500;
        save(174);
        assertEquals(500, savedGold());

        GameRenderer.player.gold = 7;
        // Answering no leaves 500 on disk while the live gold stays 7.
        save(310);
        assertEquals(500, savedGold());
        assertEquals(7, GameRenderer.player.gold);

        // Back to the title, where the load entry opens the same menu in its load mode.
        assertTrue(game.pause());
        // 80, 241 in the pause menu followed by yes at 174, 203 goes back to the title.
        game.tap(80, 241);
        game.tap(174, 203);
        assertTrue(game.until(() -> game.renderer.overlayActive && game.renderer.overlayStep == 20, 40));
        game.tap(349, 276);
        assertTrue(game.until(() -> GameRenderer.mainState == 150 && game.renderer.loadMenuStep == 40, 10));
        // Declining the load returns to the title without touching either the live gold or the
        // file.
        game.tap(310, 203);
        assertTrue("title", game.until(() -> game.renderer.overlayActive && game.renderer.titleMenu, 10));
        assertEquals(7, GameRenderer.player.gold);
        assertEquals(500, savedGold());

        assertTrue(game.until(() -> game.renderer.overlayStep == 20, 40));
        game.tap(349, 276);
        assertTrue(game.until(() -> GameRenderer.mainState == 150 && game.renderer.loadMenuStep == 40, 10));
        // Yes loads the slot: the live gold becomes 500 again and play resumes on stage 1.
        game.tap(174, 203);
        assertTrue(game.until(game::talking, 200) && game.closeTalk());
        assertEquals(500, GameRenderer.player.gold);
        assertEquals(1, GameRenderer.currentStage);
    }
}
