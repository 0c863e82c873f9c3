/*
 * Background thread that waits for the ad manager's states to settle and attaches a banner
 * listener once when autoShow is on. It then runs on the UI thread, where it requests a banner ad,
 * hides the banner unless bannerShown is set, and clears AdManager.bannerLoading.
 */
package app.render;

import com.google.android.gms.ads.AdRequest;

public final class MusicThread extends Thread {
   public final AdManager adManager;

   public MusicThread(AdManager adManager) {
      this.adManager = adManager;
   }

   @Override
   public final void run() {
      super.run();

      long startTime = System.currentTimeMillis();
      // Busy-waits until the ad manager is free, waiting at most 10 seconds for it to finish initialising
      while(this.adManager.interstitialState == 1 || this.adManager.overlayLoadState == 1 || this.adManager.initState < 2 && System.currentTimeMillis() - startTime < 10000L) {
      }

      // The bannerListenerSet flag ensures repeated runs attach the listener only once.
      if(this.adManager.autoShow && !this.adManager.bannerListenerSet && this.adManager.bannerView != null) {
         this.adManager.bannerListenerSet = true;
         this.adManager.bannerView.setAdListener(new BannerAdListener(this.adManager));
      }

      this.adManager.activity.runOnUiThread(new Runnable() {
         @Override
         public final void run() {
            try {
               // Setting bannerLoadState to 1 before loadAd keeps a later run from starting
               // another load while the state stays 1.
               if(MusicThread.this.adManager.bannerView != null && MusicThread.this.adManager.bannerLoadState != 1) {
                  MusicThread.this.adManager.bannerLoadState = 1;
                  MusicThread.this.adManager.bannerView.loadAd(new AdRequest.Builder().build());
                  if(!MusicThread.this.adManager.bannerShown) {
                     AdManager.hideBanner(MusicThread.this.adManager);
                  }
               }
            } catch (Exception e) {
               // A failed load or hide is ignored; bannerLoading is still cleared after it.
               ;
            }

            AdManager.bannerLoading = false;
         }
      });
   }
}
