// Stand-in for the Google Mobile Ads SDK (not served by the registries reached here): only the members the game calls.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

/**
 * An empty full-screen ad: a load succeeds unless a test sets loadError; show() reports shown at
 * once, and dismissed when the user closes it on the main thread, closeAfterMs of main-looper
 * time later (0: as soon as the main looper runs).
 */
public class InterstitialAd {
    public static LoadAdError loadError;
    public static long closeAfterMs;
    private FullScreenContentCallback callback;

    public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback loadCallback) {
        // The result is given synchronously here, while the SDK delivers it asynchronously.
        if (loadError != null) {
            loadCallback.onAdFailedToLoad(loadError);
        } else {
            loadCallback.onAdLoaded(new InterstitialAd());
        }
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    public void show(Activity activity) {
        if (callback != null) {
            final FullScreenContentCallback shown = callback;
            shown.onAdShowedFullScreenContent();
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                public void run() {
                    shown.onAdDismissedFullScreenContent();
                }
            }, closeAfterMs);
        }
    }
}
