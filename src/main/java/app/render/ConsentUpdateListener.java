/*
 * After a successful consent information update, loads the consent form when one is available and
 * hands the result to ConsentFormLoadListener or ConsentFormLoadFailureListener.
 */
package app.render;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.UserMessagingPlatform;
import com.wagame.SpExSangoSPCN.SpExSangoSP;

/**
 * Loads the UMP consent form once consent information is updated and a form is available.
 */
public final class ConsentUpdateListener implements ConsentInformation.OnConsentInfoUpdateSuccessListener {
    public final AdManager manager;

    public ConsentUpdateListener(AdManager manager) {
        this.manager = manager;
    }

    public final void onConsentInfoUpdateSuccess() {
        // consentInfo must already be set, as AdInitThread does before it requests the update.
        if (manager.consentInfo.isConsentFormAvailable()) {
            SpExSangoSP activity = manager.activity;
            // No form is loaded when the manager has no activity.
            if (activity != null) {
                try {
                    UserMessagingPlatform.loadConsentForm(activity,
                            new ConsentFormLoadListener(manager),
                            new ConsentFormLoadFailureListener(manager));
                } catch (Exception ex) {

                }
            }
        } else {
            manager.getClass();
        }
    }
}
