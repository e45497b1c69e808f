// Stand-in for the Play Licensing Library's LicenseCheckerCallback (LVL): the three answers a
// licence check can give.
package com.google.android.vending.licensing;

public interface LicenseCheckerCallback {
    void allow(int reason);

    void dontAllow(int reason);

    void applicationError(int errorCode);
}
