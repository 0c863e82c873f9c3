// Stand-in for the Google User Messaging Platform (not served by the registries reached here): only the members the game calls.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;

/**
 * One consent state for the process. An update succeeds with no form required, unless a test sets
 * status (and formAvailable) or updateError first. Showing a form obtains consent, then dismisses it.
 * formsLoaded and formsShown count the forms loaded and shown.
 */
public class UserMessagingPlatform {
    public static int status = ConsentInformation.ConsentStatus.NOT_REQUIRED;
    public static boolean formAvailable = false;
    public static FormError updateError;
    public static FormError formLoadError;
    public static int formsLoaded = 0;
    public static int formsShown = 0;

    public interface OnConsentFormLoadSuccessListener {
        void onConsentFormLoadSuccess(ConsentForm consentForm);
    }

    public interface OnConsentFormLoadFailureListener {
        void onConsentFormLoadFailure(FormError formError);
    }

    public static ConsentInformation getConsentInformation(Context context) {
        return new ConsentInformation() {
            public int getConsentStatus() {
                return status;
            }

            public boolean isConsentFormAvailable() {
                return formAvailable;
            }

            public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                    OnConsentInfoUpdateSuccessListener success, OnConsentInfoUpdateFailureListener failure) {
                // Either listener runs before this call returns. The real platform calls them
                // later, on the main thread.
                if (updateError != null) {
                    failure.onConsentInfoUpdateFailure(updateError);
                } else {
                    success.onConsentInfoUpdateSuccess();
                }
            }
        };
    }

    public static void loadConsentForm(Context context, OnConsentFormLoadSuccessListener success,
            OnConsentFormLoadFailureListener failure) {
        if (formLoadError != null) {
            failure.onConsentFormLoadFailure(formLoadError);
            return;
        }
        formsLoaded++;
        success.onConsentFormLoadSuccess(new ConsentForm() {
            public void show(Activity activity, OnConsentFormDismissedListener listener) {
                formsShown++;
                status = ConsentInformation.ConsentStatus.OBTAINED;
                formAvailable = false;
                listener.onConsentFormDismissed(null);
            }
        });
    }
}
