/*
 * Opens the options screen from the base menu (entry 2, menu state 14). Cancel must undo a
 * language pick, and OK must keep sound off, store it in byte 0 of cfg and return to menu state
 * 10.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.engine.LanguageSelector;
import app.render.GameRenderer;

@RunWith(RobolectricTestRunner.class)
public class MenuOptionsTest {
    @Test
    public void theOptionsScreenOpensCancelsAndStoresItsChoices() throws Exception {
        GameDriver game = BaseMenu.open(0, 1);
        GameRenderer r = game.renderer;
        BaseMenu.entry(game, 2);
        assertEquals(14, r.menuState);
        game.tap(364, 107);                     // Simplified Chinese
        // The language id changes as soon as its button is tapped, before OK or cancel is pressed.
        assertEquals(2, LanguageSelector.languageId);
        game.tap(412, 273);                     // cancel
        assertTrue(game.until(() -> r.menuState == 10, 20));
        // Cancel restores the id that was in force before the pick, which is 0 here.
        assertEquals(0, LanguageSelector.languageId);
        BaseMenu.entry(game, 2);
        game.tap(364, 214);                     // sound off
        game.tap(70, 273);                      // OK
        assertTrue(game.until(() -> r.menuState == 10, 20));
        assertFalse(GameRenderer.soundEnabled);
        assertEquals(0, Files.readAllBytes(GameDriver.file("cfg").toPath())[0]);
        // After OK with sound off, the current music id reads 2.
        assertEquals(2, GameRenderer.soundManager.currentMusicId);
    }
}
