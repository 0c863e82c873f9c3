/*
 * Stores each loaded consent form on the manager and shows it only while consent is required.
 * After each dismissal it loads a new form with fresh listeners, so the load-and-show cycle
 * repeats for as long as the status stays REQUIRED.
 */
package app.render;

import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.wagame.SpExSangoSPCN.SpExSangoSP;

/**
 * ConsentFormLoadListener - UMP callback.
 * Shows the loaded consent form when consent is required and reloads it after dismissal.
 */
public final class ConsentFormLoadListener implements UserMessagingPlatform.OnConsentFormLoadSuccessListener {
    public final AdManager manager;

    public ConsentFormLoadListener(AdManager manager) {
        this.manager = manager;
    }

    public final void onConsentFormLoadSuccess(ConsentForm consentForm) {
        manager.consentForm = consentForm;
        // For any other status, the form is only stored and is not shown here.
        if (this.manager.consentInfo.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED) {
            consentForm.show(this.manager.activity,
                    new ConsentForm.OnConsentFormDismissedListener() {
                        public final void onConsentFormDismissed(FormError formError) {
                            if (manager.consentInfo.getConsentStatus() == ConsentInformation.ConsentStatus.OBTAINED) {
                                manager.getClass();
                            }
                            // No reload happens when the manager has no activity.
                            SpExSangoSP activity = manager.activity;
                            if (activity != null) {
                                try {
                                    // A form that loads once consent is no longer required is just
                                    // stored, which ends the cycle.
                                    UserMessagingPlatform.loadConsentForm(activity,
                                            new ConsentFormLoadListener(manager),
                                            new ConsentFormLoadFailureListener(manager));
                                } catch (Exception ex) {
                                }
                            }
                        }
                    }
            );
        }
    }
}
