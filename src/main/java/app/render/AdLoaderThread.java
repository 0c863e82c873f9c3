/*
 * Waits on a background thread until the shared AdManager has no interstitial or banner load in
 * progress and has finished initialising, then asks for an overlay banner ad on the activity's UI
 * thread. The wait spins with no sleep, and only the initialisation part of it gives up after 10
 * seconds. AdManager.overlayLoading is cleared on each path that leaves run, including when
 * initialisation never reaches state 2 and when the ad request throws.
 */
package app.render;

import android.view.View;

import com.google.android.gms.ads.AdRequest;

public final class AdLoaderThread extends Thread {
    public final AdManager manager;

    public AdLoaderThread(AdManager adManager) {
        this.manager = adManager;
    }

    @Override
    public final void run() {
        super.run();
        long startTime = System.currentTimeMillis();
        // busy-wait until the manager is idle and initialised, giving up after 10 seconds
        while (this.manager.interstitialState == 1 || this.manager.bannerLoadState == 1 || (this.manager.initState < 2 && System.currentTimeMillis() - startTime < 10000)) {
        }
        // Initialisation did not reach exactly 2, either because the 10-second limit ran out or
        // because initState went above 2, so no ad is requested.
        if (this.manager.initState != 2) {
            AdManager.overlayLoading = false;
            return;
        }
        // overlayListenerSet makes sure the listener is attached to the banner only once per
        // manager, however many loader threads run.
        if (!this.manager.overlayListenerSet) {
            if (this.manager.overlayBanner != null) {
                this.manager.overlayListenerSet = true;
                this.manager.overlayBanner.setAdListener(new AdLoadListener(this.manager));
            }
        }
        // loadAd and setVisibility act on a view, so they are posted to the UI thread and not run
        // on this worker thread.
        this.manager.activity.runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                try {
                    // overlayLoadState of 1 stops a second request from being made; the banner stays
                    // hidden unless it is already meant to be shown.
                    if (AdLoaderThread.this.manager.overlayBanner != null && AdLoaderThread.this.manager.overlayLoadState != 1) {
                        AdLoaderThread.this.manager.overlayLoadState = 1;
                        AdRequest request = new AdRequest.Builder().build();
                        AdLoaderThread.this.manager.overlayBanner.loadAd(request);
                        // A fresh request restarts the overlay's show count and elapsed time from
                        // zero.
                        AdLoaderThread.this.manager.overlayShowCount = 0;
                        AdLoaderThread.this.manager.elapsedTime = 0L;
                        if (!AdLoaderThread.this.manager.overlayShown) {
                            AdLoaderThread.this.manager.overlayBanner.setVisibility(View.GONE);
                        }
                    }
                    AdManager.overlayLoading = false;
                } catch (Exception e) {
                    AdManager.overlayLoading = false;
                }
            }
        });
    }
}
