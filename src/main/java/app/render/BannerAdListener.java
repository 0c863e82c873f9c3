package app.render;

import android.util.Log;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.LoadAdError;

/**
 * BannerAdListener - Google AdListener for the banner.
 * Tracks the banner load state and shows the banner once loaded if it was requested.
 */
public final class BannerAdListener extends AdListener {
    public final AdManager manager;

    public BannerAdListener(AdManager adManager) {
        this.manager = adManager;
    }

    public final void onAdFailedToLoad(LoadAdError loadAdError) {
        this.manager.getClass();
        Log.d("GameAds", "admob banner:" + loadAdError.toString());
        // State 3 stops dismissOverlay from showing the banner again.
        this.manager.bannerLoadState = 3;
    }

    public final void onAdLoaded() {
        this.manager.bannerLoadState = 2;
        Log.d("GameAds", "admob banner loaded");
        // Only a banner already requested to be shown becomes visible here.
        if (this.manager.bannerShown) {
            this.manager.bannerView.setVisibility(View.VISIBLE);
            this.manager.bannerHeight = this.manager.getAdSize().
                    getHeightInPixels(this.manager.activity);
        }

    }
}
