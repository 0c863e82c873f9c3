// Stand-in for the Google Mobile Ads SDK (not served by the registries reached here): only the members the game calls.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}
