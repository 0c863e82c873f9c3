// Stand-in for the Google Mobile Ads SDK (not served by the registries reached here): only the members the game calls.
package com.google.android.gms.internal.ads;

import android.util.Log;

/** The SDK's internal failure log: writes the message under the given tag. */
public class zzfk {
    public static void zzf(String tag, String message) {
        Log.w(tag, message);
    }
}
