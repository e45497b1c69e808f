// Stand-in for AppLovin MAX's banner view MaxAdView, not a rebuilt ad service: inflates from the
// layout like the real one, and once loadAd succeeds (posted to the main looper) shows a plain
// grey placeholder with the word "Ad" and calls onAdLoaded.
package com.applovin.mediation.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdViewAdListener;

public class MaxAdView extends FrameLayout {
    private MaxAdViewAdListener listener;
    private boolean destroyed;

    public MaxAdView(Context context) {
        super(context);
    }

    public MaxAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(MaxAdViewAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (destroyed) {
                    return;
                }
                removeAllViews();
                setBackgroundColor(Color.LTGRAY);
                TextView label = new TextView(getContext());
                label.setText("Ad");
                label.setTextColor(Color.DKGRAY);
                label.setGravity(Gravity.CENTER);
                addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                if (listener != null) {
                    listener.onAdLoaded(new MaxAd() {
                    });
                }
            }
        });
    }

    /** The placeholder never changes, so there is nothing to refresh. */
    public void startAutoRefresh() {
    }

    public void destroy() {
        destroyed = true;
        listener = null;
        removeAllViews();
    }
}
