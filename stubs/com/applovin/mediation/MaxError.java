// Stand-in for AppLovin MAX's MaxError: the error of a failed load or display; the stand-in ads
// never fail, and the app only prints it.
package com.applovin.mediation;

public interface MaxError {
}
