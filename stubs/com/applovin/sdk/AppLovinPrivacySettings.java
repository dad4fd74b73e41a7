// Plain stand-in for AppLovin's privacy settings, which the registry does not serve.
package com.applovin.sdk;

import android.content.Context;

public class AppLovinPrivacySettings {
    private static boolean hasUserConsent;

    public static void setHasUserConsent(boolean consent, Context context) {
        // Kept only here, and nothing reads it; the context is ignored.
        hasUserConsent = consent;
    }
}
