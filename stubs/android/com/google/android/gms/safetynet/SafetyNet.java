// Plain stand-in for Google Play services' SafetyNet entry point (reCAPTCHA needs Play services, which cannot run here).
package com.google.android.gms.safetynet;

import android.app.Activity;

public final class SafetyNet {
    private SafetyNet() {
    }

    public static SafetyNetClient getClient(Activity activity) {
        // The activity is ignored, unlike in SafetyNet, which uses it.
        return new SafetyNetClient();
    }
}
