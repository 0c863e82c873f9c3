/*
 * Drives the whole game through GameDriver under Robolectric and checks how AdManager handles
 * consent, banner and interstitial outcomes. Each test sets static fields on
 * UserMessagingPlatform, AdView and InterstitialAd before GameDriver.start(), because the Activity
 * starts the ad work while it is created. The results read back are AdManager's load states (2
 * loaded, 3 failed, as asserted here), the visibility of bannerView and overlayBanner,
 * SpriteRenderer.topInset and renderer.runState. The @After method puts those SDK fields back to
 * their defaults so one test's setup cannot reach the next.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;

import java.util.concurrent.TimeUnit;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.ump.ConsentInformation.ConsentStatus;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import app.engine.SpriteRenderer;
import app.render.AdManager;
import app.render.GameRenderer;

/** Consent, banner and interstitial as the Activity and the splash start them, the SDK stand-ins answering. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    /** A fresh process: an earlier test may have stopped while the splash's ad threads were still queued. */
    @Before
    public void freshProcess() {
        // These loading flags are static and outlive an Activity, so a flag an earlier test left
        // set is cleared before this test's AdManager starts.
        AdManager.bannerLoading = false;
        AdManager.loadingInterstitial = false;
        AdManager.overlayLoading = false;
    }

    @After
    public void resetStandIns() {
        // Defaults are consent NOT_REQUIRED with no form, no load or update errors, zero form
        // counters and closeAfterMs 0.
        UserMessagingPlatform.status = ConsentStatus.NOT_REQUIRED;
        UserMessagingPlatform.formAvailable = false;
        UserMessagingPlatform.updateError = null;
        UserMessagingPlatform.formsLoaded = 0;
        UserMessagingPlatform.formsShown = 0;
        AdView.loadError = null;
        InterstitialAd.loadError = null;
        InterstitialAd.closeAfterMs = 0;
    }

    @Test
    public void requiredConsentFormIsShownThenReloaded() {
        // With consent REQUIRED and a form available, formsLoaded reaching 2 means the form was
        // loaded, shown once and loaded again. OBTAINED and formsShown 1 confirm it, and
        // dataLoaded still false shows all of this ran during the splash.
        UserMessagingPlatform.status = ConsentStatus.REQUIRED;
        UserMessagingPlatform.formAvailable = true;
        GameDriver game = GameDriver.start();
        assertTrue(game.until(() -> UserMessagingPlatform.formsLoaded == 2, 200));
        assertFalse("during the splash", GameRenderer.dataLoaded);
        assertEquals(1, UserMessagingPlatform.formsShown);
        assertEquals(ConsentStatus.OBTAINED, game.activity.adManager.consentInfo.getConsentStatus());
        assertTrue(game.title());
    }

    @Test
    public void failedConsentUpdateLeavesTheGameRunning() {
        UserMessagingPlatform.status = ConsentStatus.REQUIRED;
        UserMessagingPlatform.formAvailable = true;
        // The consent update itself fails with FormError code 2, so no form is loaded. The title
        // is still reached, and the banner and interstitial still load.
        UserMessagingPlatform.updateError = new FormError(2, "no network");
        GameDriver game = GameDriver.start();
        AdManager ads = game.activity.adManager;
        assertTrue(game.title());
        assertNotNull("the update ran", ads.consentInfo);
        assertEquals(0, UserMessagingPlatform.formsLoaded);
        assertEquals("banner loaded", 2, ads.bannerLoadState);
        assertNotNull("interstitial preloaded", ads.interstitialAd);
    }

    @Test
    public void bannerLoadsAfterInitializationAndShowsAndHidesWithTheGame() {
        GameDriver game = GameDriver.start();
        AdManager ads = game.activity.adManager;
        assertTrue(game.title());
        // Once the title is reached, initState is 2 and both banners are loaded, but the top
        // banner stays GONE until a game runs.
        assertEquals(2, ads.initState);
        assertEquals("banner loaded", 2, ads.bannerLoadState);
        assertEquals("overlay loaded", 2, ads.overlayLoadState);
        assertEquals("hidden on the title", View.GONE, ads.bannerView.getVisibility());

        assertTrue(game.newGame());
        assertTrue(game.until(() -> visible(ads.bannerView), 100));
        // While the banner shows, topInset equals its height, so the game is drawn below it.
        assertEquals("room left above the game", ads.bannerHeight, SpriteRenderer.topInset);
        // Pausing swaps the top banner for the overlay banner at the bottom. The tap at (80, 61)
        // on the pause screen resumes the game and swaps them back.
        assertTrue(game.pause());
        assertTrue(game.until(() -> visible(ads.overlayBanner) && !visible(ads.bannerView), 100));
        game.tap(80, 61);
        assertTrue("resumed", game.until(() -> !visible(ads.overlayBanner) && visible(ads.bannerView), 100));
    }

    @Test
    public void failedBannerLoadKeepsItHidden() {
        // A load error of code 3 leaves bannerLoadState at 3. After a pause, a resume and five
        // frames the banner is still hidden and topInset stays 0.
        AdView.loadError = new LoadAdError(3, "no fill");
        GameDriver game = GameDriver.start();
        AdManager ads = game.activity.adManager;
        assertTrue(game.title());
        assertEquals(3, ads.bannerLoadState);
        assertTrue(game.newGame());
        assertTrue(game.pause());
        game.tap(80, 61);
        game.frames(5);
        assertFalse(visible(ads.bannerView));
        assertEquals("no room kept for it", 0, SpriteRenderer.topInset);
    }

    private static boolean visible(View view) {
        return view.getVisibility() == View.VISIBLE;
    }

    @Test
    public void interstitialIsPreloadedAtTheSplashAndShownAtAStageExit() {
        // closeAfterMs 5000 keeps the interstitial open until five seconds of main-looper time
        // pass.
        InterstitialAd.closeAfterMs = 5000;
        GameDriver game = GameDriver.start();
        AdManager ads = game.activity.adManager;
        assertTrue(game.title());
        InterstitialAd preloaded = ads.interstitialAd;
        assertNotNull("preloaded at the splash", preloaded);
        assertTrue(game.newGame());
        // The touch at (120, 253) is held until mainState leaves 20, which happens at the exit on
        // the right edge. State 30 follows.
        game.touch(MotionEvent.ACTION_DOWN, 120, 253);
        assertTrue("the exit at the right edge", game.until(() -> GameRenderer.mainState != 20, 400));
        game.touch(MotionEvent.ACTION_UP, 120, 253);
        assertEquals(30, GameRenderer.mainState);
        assertTrue("shown", game.until(() -> ads.interstitialAd == null, 100));
        // While the interstitial shows, runState is 0, and ten more frames do not change it.
        assertEquals(0, game.renderer.runState);
        game.frames(10);
        assertEquals("while it shows", 0, game.renderer.runState);
        // Advancing the main looper five seconds passes closeAfterMs, which dismisses the ad.
        // runState returns to 2 and a new interstitial, distinct from the preloaded one, is
        // loaded.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals("dismissed", 2, game.renderer.runState);
        assertTrue("the next one", game.until(() -> ads.interstitialAd != null && ads.interstitialAd != preloaded, 100));
    }

    /** A failed interstitial load left it marked as loading, and the overlay's reload waited on it for good. */
    @Test
    public void failedInterstitialLoadLetsTheOverlayBannerReload() throws InterruptedException {
        // The interstitial never loads, so interstitialAd is still null at the title.
        InterstitialAd.loadError = new LoadAdError(3, "no fill");
        GameDriver game = GameDriver.start();
        AdManager ads = game.activity.adManager;
        assertTrue(game.title());
        assertNull(ads.interstitialAd);
        assertTrue(game.newGame());
        assertTrue(game.pause());
        assertTrue(game.until(() -> ads.overlayShown, 100));
        // More than a second of real time passes while the overlay shows, before the tap resumes
        // the game.
        Thread.sleep(1100);
        game.tap(80, 61);
        // The overlay must finish its reload (count 0, not loading, state 2) even though the
        // interstitial load failed.
        assertTrue(game.until(() -> ads.overlayShowCount == 0 && !AdManager.overlayLoading && ads.overlayLoadState == 2, 200));
    }
}
