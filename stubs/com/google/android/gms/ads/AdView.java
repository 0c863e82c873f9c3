// Stand-in for the Google Mobile Ads SDK (not served by the registries reached here): only the members the game calls.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

/** A banner view that shows nothing. A load succeeds with an empty ad unless a test sets loadError. */
public class AdView extends View {
    public static LoadAdError loadError;
    private AdListener listener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        if (listener == null) {
            return;
        }
        // Calls back at once, unlike the SDK, which loads asynchronously.
        if (loadError != null) {
            listener.onAdFailedToLoad(loadError);
        } else {
            listener.onAdLoaded();
        }
    }
}
