// Stand-in for AppLovin MAX's MaxInterstitialAd, not a rebuilt ad service: loadAd posts
// onAdLoaded and makes the ad ready; showAd consumes it and calls onAdDisplayed then onAdHidden
// (posted to the main looper), as if the user closed it at once.
package com.applovin.mediation.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;

public class MaxInterstitialAd {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final MaxAd ad = new MaxAd() {
    };
    private MaxAdListener listener;
    private boolean ready;
    private boolean destroyed;

    public MaxInterstitialAd(String adUnitId, Activity activity) {
    }

    public void setListener(MaxAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (destroyed) {
                    return;
                }
                ready = true;
                if (listener != null) {
                    listener.onAdLoaded(ad);
                }
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void showAd() {
        if (!ready || destroyed) {
            return;
        }
        ready = false;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (destroyed || listener == null) {
                    return;
                }
                listener.onAdDisplayed(ad);
                listener.onAdHidden(ad);
            }
        });
    }

    public void destroy() {
        destroyed = true;
        ready = false;
        listener = null;
    }
}
