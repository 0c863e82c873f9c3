package app.render;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;

/**
 * InterstitialCallback - Interstitial full-screen content callback.
 * Restores the game state after the interstitial ad closes and preloads the next one.
 */
public final class InterstitialCallback extends FullScreenContentCallback {
    public final AdManager manager;

    public InterstitialCallback(AdManager manager) {
        this.manager = manager;
    }

    public final void onAdDismissedFullScreenContent() {
        if (manager.renderer != null) {
            // State 2 undoes the state 0 set before the ad was shown.
            this.manager.renderer.setState(2);
            this.manager.renderer.getClass();
        }
        this.manager.loadInterstitial();
    }

    public final void onAdFailedToShowFullScreenContent(AdError adError) {
        // A failed show does not reload; the held ad stays and the next show tries it again.
        this.manager.interstitialState = 3;
    }

    public final void onAdShowedFullScreenContent() {
        // The ad is dropped once shown, so it cannot be shown twice.
        manager.interstitialAd = null;
    }
}
