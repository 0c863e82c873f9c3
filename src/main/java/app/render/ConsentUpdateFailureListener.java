/*
 * Receives a failed consent information update and ignores it, so no consent form is loaded after
 * such a failure.
 */
package app.render;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.FormError;

/**
 * Ignores failed UMP consent information updates.
 */
public final class ConsentUpdateFailureListener implements ConsentInformation.OnConsentInfoUpdateFailureListener {
    public final AdManager manager;

    public ConsentUpdateFailureListener(AdManager manager) {
        this.manager = manager;
    }

    /**
     * Leaves consentInfo and consentForm as they were.
     */
    public final void onConsentInfoUpdateFailure(FormError formError) {
        this.manager.getClass();
    }
}
