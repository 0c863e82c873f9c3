/*
 * Checks how the language folder code is chosen at start. Under the ja qualifier the locale gives
 * "jp".
 */
package app;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.render.GameRenderer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ja")
public class LanguageStartTest {
    @Test
    public void theLocalePicksTheLanguageFolder() {
        GameDriver.start();
        assertEquals("jp", GameRenderer.languageSelector.code);
    }

    @Test
    public void aSavedSettingOverridesTheLocale() throws Exception {
        // Byte 1 of cfg is the language id, as OptionsTest's cfg check shows. Id 2 gives "sc"
        // despite the ja locale.
        GameDriver.saveFile("cfg", (byte) 1, (byte) 2, (byte) 3);
        GameDriver.start();
        assertEquals("sc", GameRenderer.languageSelector.code);
    }
}
