// Stand-in for the Play Licensing Library's StrictPolicy (LVL): the policy passed to
// LicenseChecker; it holds no state here, since the stand-in server always refuses.
package com.google.android.vending.licensing;

public class StrictPolicy implements Policy {
    public StrictPolicy() {
    }
}
