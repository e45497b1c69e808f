// Stand-in for the Play Licensing Library's LicenseChecker (LVL): there is no Play Store licence
// service here, so the stand-in server always refuses: checkAccess answers
// dontAllow(Policy.NOT_LICENSED), posted to the main looper. The key is not used.
package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LicenseChecker {
    public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
    }

    public void checkAccess(final LicenseCheckerCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.dontAllow(Policy.NOT_LICENSED);
            }
        });
    }
}
