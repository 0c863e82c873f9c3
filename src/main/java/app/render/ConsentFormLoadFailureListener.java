/*
 * Receives a consent form load failure and does nothing with it, so consentForm keeps any earlier
 * form.
 */
package app.render;

import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

/**
 * Ignores consent form load failures.
 */
public final class ConsentFormLoadFailureListener implements UserMessagingPlatform.OnConsentFormLoadFailureListener {
    public final AdManager manager;

    public ConsentFormLoadFailureListener(AdManager manager) {
        this.manager = manager;
    }

    /**
     * No retry is scheduled from here.
     */
    public final void onConsentFormLoadFailure(FormError formError) {
        this.manager.getClass();
    }
}
