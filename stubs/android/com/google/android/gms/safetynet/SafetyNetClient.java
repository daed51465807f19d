// Plain stand-in for Google Play services' SafetyNetClient: it yields a "stub-recaptcha:<uuid>" token that the API stand-in accepts.
package com.google.android.gms.safetynet;

import java.util.UUID;

public class SafetyNetClient {
    static final String TOKEN_PREFIX = "stub-recaptcha:";

    SafetyNetClient() {
    }

    public RecaptchaTask<SafetyNetApi.RecaptchaTokenResponse> verifyWithRecaptcha(String siteKey) {
        if (siteKey == null || siteKey.isEmpty()) {
            return RecaptchaTask.failed(new IllegalArgumentException("A reCAPTCHA site key is required."));
        }
        // Succeeds at once, where SafetyNet may first challenge the user.
        return RecaptchaTask.succeeded(new SafetyNetApi.RecaptchaTokenResponse(TOKEN_PREFIX + UUID.randomUUID()));
    }
}
