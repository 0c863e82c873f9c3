/*
 * Checks how autoDetectLanguage maps the device locale, set per test through Robolectric
 * qualifiers, to a static languageId and a code. zh-TW gives 1/tc, zh-CN 2/sc, ja 4/jp, and any
 * other locale 0/en. Other Chinese regions take tc but leave the id as it was.
 */
package app.engine;

import static org.junit.Assert.assertEquals;

import org.robolectric.RuntimeEnvironment;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class LanguageSelectorTest {
    /**
     * Each test gets a new selector, but languageId is static, so it has to be reset in setUp.
     */
    private final LanguageSelector selector = new LanguageSelector();

    @Before
    public void setUp() {
        LanguageSelector.context = RuntimeEnvironment.getApplication();
        // -1 before every test shows whether a case wrote an id at all, as the Hong Kong case does
        // not.
        LanguageSelector.languageId = -1;
    }

    @Test
    @Config(qualifiers = "zh-rTW")
    public void traditionalChineseInTaiwan() {
        selector.autoDetectLanguage();
        assertEquals(1, LanguageSelector.languageId);
        assertEquals("tc", selector.code);
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void simplifiedChineseInChina() {
        selector.autoDetectLanguage();
        assertEquals(2, LanguageSelector.languageId);
        assertEquals("sc", selector.code);
    }

    @Test
    @Config(qualifiers = "zh-rHK")
    public void otherChineseFallsBackToTraditionalAndKeepsTheId() {
        selector.autoDetectLanguage();
        // The id stays at the -1 from setUp while the code is still set to tc.
        assertEquals(-1, LanguageSelector.languageId);
        assertEquals("tc", selector.code);
    }

    @Test
    @Config(qualifiers = "ja")
    public void japanese() {
        selector.autoDetectLanguage();
        assertEquals(4, LanguageSelector.languageId);
        assertEquals("jp", selector.code);
    }

    @Test
    @Config(qualifiers = "fr-rFR")
    public void anythingElseIsEnglish() {
        selector.autoDetectLanguage();
        // A French locale takes the English fallback, which does set id 0, unlike the Chinese
        // fallback.
        assertEquals(0, LanguageSelector.languageId);
        assertEquals("en", selector.code);
    }
}
