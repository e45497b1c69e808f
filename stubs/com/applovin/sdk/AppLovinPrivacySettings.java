// Stand-in for AppLovin's AppLovinPrivacySettings: the user's consent, kept in the stand-in's own
// SharedPreferences and set by the consent dialog of AppLovinUserService.
package com.applovin.sdk;

import android.content.Context;
import android.content.SharedPreferences;

public class AppLovinPrivacySettings {
    static final String PREFS_NAME = "applovin_privacy_stub";
    private static final String KEY_CONSENT = "has_user_consent";

    private AppLovinPrivacySettings() {
    }

    public static boolean isUserConsentSet(Context context) {
        return prefs(context).contains(KEY_CONSENT);
    }

    public static boolean hasUserConsent(Context context) {
        return prefs(context).getBoolean(KEY_CONSENT, false);
    }

    static void setHasUserConsent(boolean hasUserConsent, Context context) {
        prefs(context).edit().putBoolean(KEY_CONSENT, hasUserConsent).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
