/*
 * Feeds ad load results into the shared AdManager, setting overlayLoadState to 2 on success or 3
 * on failure.
 */
package app.render;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.LoadAdError;

public final class AdLoadListener extends AdListener {
    public final AdManager manager;

    public AdLoadListener(AdManager manager) {
        this.manager = manager;
    }

    @Override
    public final void onAdLoaded() {
        manager.overlayLoadState = 2;
        // Shows the banner at once only if the overlay is already marked shown.
        if(manager.overlayShown) {
            AdManager.showOverlayBanner(manager);
        }
    }

    @Override
    public final void onAdFailedToLoad(LoadAdError loadAdError) {
        manager.overlayLoadState = 3;
    }
}
