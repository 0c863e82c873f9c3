/*
 * Holds the ad state that the thread, listener and callback classes share, and drives the banner,
 * the overlay banner and the interstitial. The show, hide, load and dismiss methods first check
 * ready, and they post view changes to the UI thread through the activity, often from a
 * short-lived worker thread. Integer fields act as small state machines for initialization, banner
 * loading and interstitial loading. Static flags stop loads from overlapping.
 */
package app.render;

import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.wagame.SpExSangoSPCN.SpExSangoSP;

/**
 * AdManager - AdMob / UMP helper state.
 * Controls banner visibility and the interstitial ad lifecycle.
 */
public final class AdManager {
    /**
     * Static, so it is shared by every instance. It is set before the loader thread starts, so a
     * second call returns at once, and it is cleared on every outcome of the load.
     */
    public static boolean loadingInterstitial = false;
    public static boolean bannerLoading = false;
    public boolean autoShow = true;
    public boolean bannerListenerSet = false;
    public boolean overlayListenerSet = false;
    /**
     * Gate for the show, hide, load and dismiss methods; while it is false they return without
     * effect.
     */
    public boolean ready = false;
    public boolean paused = false;
    /**
     * 0 at start, 2 once MobileAds initialization completes, and 3 when the initialize call in
     * AdInitThread throws.
     */
    public int initState = 0;
    public ConsentInformation consentInfo;
    public ConsentForm consentForm;
    public com.google.android.gms.ads.interstitial.InterstitialAd interstitialAd;
    public SpExSangoSP activity;
    public AdView bannerView;
    public AdView overlayBanner;
    public boolean bannerShown = false;
    public boolean overlayShown = false;
    /**
     * Keeps the default of 50 until showBanner or a banner load replaces it with the adaptive
     * size's height in pixels.
     */
    public int bannerHeight = 50;
    /**
     * BannerAdListener sets this to 2 on load and 3 on failure; dismissOverlay restores the banner
     * only while it is below 3.
     */
    public int bannerLoadState = 0;
    public GameRenderer renderer;
    /**
     * Overlay shows counted since the last reload; dismissOverlay reloads only when this is above
     * zero.
     */
    public int overlayShowCount = 0;
    public int overlayLoadState = 0;
    /**
     * Milliseconds the overlay has been visible, summed over dismissals until the total passes
     * 1000.
     */
    public long elapsedTime = 0L;
    public long lastShowTime = 0L;
    public static boolean overlayLoading = false;
    /**
     * 1 while an interstitial loads, 2 once it has loaded, and 3 when loading or showing failed.
     */
    public int interstitialState = 0;
    public RelativeLayout bannerLayout = null;

    /**
     * bannerShown is set even without a bannerView, so BannerAdListener can reveal the banner when
     * it loads later.
     */
    public static void showBanner(AdManager manager) {
        if (manager.ready && manager.autoShow) {
            manager.bannerShown = true;
            if (manager.bannerView != null) {
                manager.bannerView.setVisibility(View.VISIBLE);
                // The height is refreshed from the adaptive size each time the banner is shown.
                manager.bannerHeight = manager.getAdSize().getHeightInPixels(manager.activity);
            }
        }
    }

    public static void hideBanner(AdManager manager) {
        if (manager.ready && manager.autoShow) {
            manager.bannerShown = false;
            if (manager.bannerView != null) {
                manager.bannerView.setVisibility(View.GONE);
            }
        }
    }

    public static void showOverlayBanner(AdManager manager) {
        if (!manager.ready) return;
        manager.overlayShown = true;
        if (manager.overlayBanner != null) {
            manager.overlayBanner.setVisibility(View.VISIBLE);
            // Overlay shows are counted for pacing only once overlayLoadState is at least 2.
            if (manager.overlayLoadState >= 2) {
                manager.overlayShowCount++;
                manager.lastShowTime = System.currentTimeMillis();
            }
        }
    }

    public final void dismissOverlay() {
        if (!ready) {
            return;
        }
        // The worker thread only posts to the UI thread, where the views and counters are changed.
        new Thread() {
            public final void run() {
                super.run();
                AdManager.this.activity.runOnUiThread(new Runnable() {
                    public final void run() {
                        // ready is checked again because it may change before the posted task
                        // runs.
                        if (ready) {
                            overlayShown = false;
                            if (overlayBanner != null) {
                                overlayBanner.setVisibility(View.GONE);
                                if (overlayShowCount > 0 && overlayLoadState >= 2) {
                                    // Visible time accumulates across dismissals. With 400 ms
                                    // stored and 700 ms this time, the total is 1100, which is
                                    // above 1000 (0x3E8), so the counters reset and a reload
                                    // starts. A total of 900 ms would not reload yet.
                                    long elapsed = elapsedTime + (System.currentTimeMillis() - lastShowTime);
                                    elapsedTime = elapsed;
                                    if (elapsed > 0x3E8L) {
                                        lastShowTime = System.currentTimeMillis();
                                        overlayShowCount = 0;
                                        elapsedTime = 0L;
                                        if (ready) {
                                            // The static overlayLoading flag keeps a second
                                            // AdLoaderThread from starting while the flag is set.
                                            if (!overlayLoading) {
                                                overlayLoading = true;
                                                new AdLoaderThread(AdManager.this).start();
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // The regular banner returns after an overlay dismissal unless its load
                        // failed.
                        if (bannerLoadState < 3) {
                            AdManager.showBanner(AdManager.this);
                        }
                    }
                });
            }
        }.start();
        return;
    }

    /**
     * The early check avoids starting a thread that hideBanner would ignore; hideBanner checks
     * again on the UI thread.
     */
    public final void hideBannerAsync() {
        if (!ready || !autoShow) {
            return;
        }
        new Thread() {
            public final void run() {
                AdManager.this.activity.runOnUiThread(new Runnable() {
                    public final void run() {
                        AdManager.hideBanner(AdManager.this);
                    }
                });
            }
        }.start();
    }

    public final void showBannerAsync() {
        if (!ready || !autoShow) {
            return;
        }
        new Thread() {
            public final void run() {
                AdManager.this.activity.runOnUiThread(new Runnable() {
                    public final void run() {
                        AdManager.showBanner(AdManager.this);
                    }
                });
            }
        }.start();
    }

    /**
     * Converts the screen width to density-independent pixels for the adaptive banner; for
     * example, 1080 px at density 2.625 gives 411.
     */
    public final AdSize getAdSize() {
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float adWidthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;
        int adWidth = (int) (adWidthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this.activity, adWidth);
    }

    // =========================================================================
    // Interstitial flow
    // Preloads and shows interstitial ads.
    // =========================================================================

    public final void loadInterstitial() {
        if (!ready) {
            return;
        }
        if (loadingInterstitial) {
            return;
        }
        loadingInterstitial = true;
        new Thread() {
            public final void run() {
                super.run();
                long startTime = System.currentTimeMillis();
                // wait up to 10 seconds for MobileAds initialization
                while (initState < 2 &&
                        System.currentTimeMillis() - startTime < 0x2710L) {
                }
                // This covers both a failed initialization (3) and a 10-second timeout still at 0.
                // Clearing the flag lets a later call try again.
                if (initState != 2) {
                    loadingInterstitial = false;
                } else {

                    // InterstitialAd.load is called on the UI thread, and its result goes to the
                    // callback below.
                    activity.runOnUiThread(new Runnable() {
                        public final void run() {
                            try {
                                interstitialState = 1;
                                AdRequest adRequest = new AdRequest.Builder().build();
                                InterstitialAd.load(activity, "YOUR_INTERSTITIAL_AD_UNIT_ID", adRequest,
                                        new InterstitialAdLoadCallback() {
                                            public final void onAdFailedToLoad(LoadAdError loadAdError) {
                                                interstitialAd = null;
                                                // 3 marks the failed load, so the banner loaders
                                                // no longer wait on a load in progress (1).
                                                interstitialState = 3;
                                                loadingInterstitial = false;
                                            }

                                            public final void onAdLoaded(InterstitialAd interstitialAd) {
                                                AdManager.this.interstitialAd = interstitialAd;
                                                interstitialState = 2;
                                                loadingInterstitial = false;
                                                if (interstitialAd != null) {
                                                    // After dismissal, InterstitialCallback restores the
                                                    // renderer state and preloads the next ad.
                                                    interstitialAd.setFullScreenContentCallback(new InterstitialCallback(AdManager.this));
                                                }
                                            }
                                        });
                            } catch (Exception e) {
                                loadingInterstitial = false;
                            }
                        }
                    });
                }
            }
        }.start();
        return;
    }

    /**
     * With an ad ready, the renderer is set to state 0 before the ad shows. InterstitialCallback
     * clears interstitialAd once the ad is shown and sets the renderer to 2 after dismissal. With
     * no ad, a load starts and nothing is shown this time.
     */
    public final void showInterstitial() {
        if (!ready) {
            return;
        }
        new Thread() {
            public final void run() {
                super.run();
                activity.runOnUiThread(new Runnable() {
                    public final void run() {
                        if (interstitialAd != null) {
                            GameRenderer current = renderer;
                            if (current != null) {
                                current.setState(0);
                            }
                            interstitialAd.show(activity);
                        } else {
                            AdManager.this.loadInterstitial();
                        }
                    }
                });
            }
        }.start();
        return;
    }
}
