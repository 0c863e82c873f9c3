/*
 * Starts MobileAds initialization and then, without waiting for it to finish, posts a UMP consent
 * information request to the UI thread. The completion listener sets initState to 2, which
 * loadInterstitial polls before it loads. If initialize or the post throws, initState becomes 3,
 * which also ends that wait. Consent results go to ConsentUpdateListener or
 * ConsentUpdateFailureListener.
 */
package app.render;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;
import com.wagame.SpExSangoSPCN.SpExSangoSP;

/**
 * Initializes AdMob and then schedules UMP consent setup on the UI thread.
 */
public final class AdInitThread extends Thread {
    public final AdManager manager;

    public AdInitThread(AdManager manager) {
        this.manager = manager;
    }

    public final void run() {
        super.run();
        try {
            MobileAds.initialize(this.manager.activity,
                    new OnInitializationCompleteListener() {
                        public final void onInitializationComplete(InitializationStatus initializationStatus) {
                            manager.initState = 2;
                        }
                    }
            );
            // The consent request runs on the UI thread, while run itself executes on this worker
            // thread.
            manager.activity.runOnUiThread(new Runnable() {
                public final void run() {
                    SpExSangoSP activity = manager.activity;
                    try {
                        ConsentRequestParameters params = new ConsentRequestParameters.Builder()
                                .setTagForUnderAgeOfConsent(false).build();
                        // consentInfo is stored before the request because both consent listeners
                        // read the status from it.
                        manager.consentInfo = UserMessagingPlatform.getConsentInformation(activity);
                        manager.consentInfo.requestConsentInfoUpdate(manager.activity,
                                params,
                                new ConsentUpdateListener(manager),
                                new ConsentUpdateFailureListener(manager));
                    } catch (Exception ex) {
                    }
                }
            });
        } catch (Exception ex) {
            manager.initState = 3;
        }
    }
}
