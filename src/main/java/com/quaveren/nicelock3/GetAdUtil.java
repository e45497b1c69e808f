/*
 * Sets up ads for one activity and gates them on Firebase Remote Config flags. prepareAds must run
 * first: it stores the activity and builds the config object that every flag reader uses. When the
 * AppLovin MAX flag is set, it also initializes that SDK, settles consent and then loads a banner
 * and an interstitial. This object is the interstitial's listener, so it keeps a reload cycle
 * going, with backoff after failures and a fresh load after each hide. InterShow shows the cached
 * interstitial on request, resetConsent reopens the consent dialog, and MainDestroying frees the
 * MAX objects.
 */
package com.quaveren.nicelock3;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.applovin.sdk.AppLovinUserService;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.TimeUnit;

/**
 * Acts as the MaxAdListener for mmaxInterAd only; the banner gets its own listener in
 * loadMaxBanner.
 */
public class GetAdUtil implements MaxAdListener {
    public Activity activity;
    private MaxAdView maxBannerView;
    private MaxInterstitialAd mmaxInterAd;
    /**
     * Counts consecutive interstitial load failures and is used as the backoff exponent; a
     * successful load resets it to zero.
     */
    private int retryAttempt;
    private Bundle extras;
    private boolean banner_fallback_result;
    int formreq_count=0;
    int showform_count=0;
    String consentstat;
    boolean splashConsent=false;

    FirebaseRemoteConfig mFirebaseRemoteConfig;
    /**
     * Minimum fetch interval in seconds passed to fetch: 21600 s is six hours, so a fetch inside
     * that window returns cached values.
     */
    int cacheExpiration = 21600;

    /**
     * Must be called before any other method, since every flag reader uses mFirebaseRemoteConfig
     * and the MAX loaders use activity, both set here.
     */
    public void prepareAds(Activity activity2, String myCountryCode) {
        activity=activity2;
        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setDeveloperModeEnabled(false)
                .build();
        mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings);
        mFirebaseRemoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);
        // Fetched values become active only in this asynchronous callback, so the flag check just
        // below still reads the defaults or values activated earlier.
        mFirebaseRemoteConfig.fetch(cacheExpiration).addOnCompleteListener(activity2, new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                if (task.isSuccessful()) {
                    mFirebaseRemoteConfig.activate();
                }
            }
        });
        if (show_applovinmax_ads()) {
            AppLovinSdk.getInstance(activity).setMediationProvider("max");
            AppLovinSdk.initializeSdk(activity, new AppLovinSdk.SdkInitializationListener() {
                @Override
                public void onSdkInitialized(final AppLovinSdkConfiguration configuration) {
                    Log.d("mopub2","Applovin SDK initialized");
                    Log.d("mopub2", "ApplovinCONSENT: " + configuration.getConsentDialogState() + " user consent set: " + AppLovinPrivacySettings.isUserConsentSet(activity) + " Consent Status: " + AppLovinPrivacySettings.hasUserConsent(activity));
                    // Ads are not loaded for users in Turkey
                    if (configuration.getConsentDialogState() == AppLovinSdkConfiguration.ConsentDialogState.APPLIES && !AppLovinPrivacySettings.isUserConsentSet(activity)) {
                        Log.d("mopub2","GDPR APPLIES. Show user consent dialog - APPLOVIN, user consent set: " + AppLovinPrivacySettings.isUserConsentSet(activity));
                        AppLovinSdk.getInstance(activity).getUserService().showConsentDialog(activity, new AppLovinUserService.OnConsentDialogDismissListener() {
                            @Override
                            public void onDismiss() {
                                if (!myCountryCode.equalsIgnoreCase("tr")) {
                                    loadMaxBanner();
                                    prepMaxInter();
                                }
                            }
                        });
                    } else if (configuration.getConsentDialogState() == AppLovinSdkConfiguration.ConsentDialogState.DOES_NOT_APPLY) {
                        if (!myCountryCode.equalsIgnoreCase("tr")) {
                            loadMaxBanner();
                            prepMaxInter();
                        }
                    } else {
                        if (!myCountryCode.equalsIgnoreCase("tr")) {
                            loadMaxBanner();
                            prepMaxInter();
                        }
                    }
                }
            });
        }
        show_google_ads();
    }

    private void loadMaxBanner() {
        Log.d("mopub2", "Trying to load Applovin Max banner ");
        // The view must be in the activity's current layout; if maxAdView is absent, no banner is
        // requested and the field stays null, so MainDestroying skips it.
        maxBannerView = activity.findViewById(R.id.maxAdView);
        if (maxBannerView != null) {
            maxBannerView.setListener(new MaxAdViewAdListener() {
                @Override
                public void onAdLoaded(MaxAd ad) {
                    // Auto refresh starts only after the first successful load.
                    maxBannerView.startAutoRefresh();
                    Log.d("mopub2", "Applovin banner loaded");
                }

                @Override
                public void onAdLoadFailed(String adUnitId, MaxError error) {
                    // A failed banner load is only logged; unlike the interstitial, the banner has
                    // no retry.
                    Log.d("mopub2", "Applovin banner loading falied with : " + error);
                }

                @Override
                public void onAdClicked(MaxAd ad) {

                }

                @Override
                public void onAdDisplayed(MaxAd ad) {
                    Log.d("mopub2", "Applovin banner displayed");
                }

                @Override
                public void onAdHidden(MaxAd ad) {

                }

                @Override
                public void onAdCollapsed(MaxAd ad) {

                }

                @Override
                public void onAdExpanded(MaxAd ad) {

                }

                @Override
                public void onAdDisplayFailed(MaxAd ad, MaxError error) {
                    Log.d("mopub2", "Applovin banner display falied with : " + error);
                }
            });
            maxBannerView.loadAd();
        }
    }




    /**
     * Call this from the activity's onDestroy. The MAX views that were created are destroyed,
     * whatever the applovinMax_ads flag says by then.
     */
    public void MainDestroying() {

        show_mopub_ads();
        if (maxBannerView != null) {
            maxBannerView.destroy();
        }
        if (mmaxInterAd != null) {
            mmaxInterAd.destroy();
        }
    }

    /**
     * Each call destroys and replaces mmaxInterAd. The retry and reload callbacks below always act
     * on whatever instance the field holds when they run.
     */
    void prepMaxInter() {
        if (mmaxInterAd != null) {
            mmaxInterAd.destroy();
        }
        mmaxInterAd = new MaxInterstitialAd("YOUR_MAX_AD_UNIT_ID", activity);
        mmaxInterAd.setListener(this);
        mmaxInterAd.loadAd();
        Log.d("mopub2","Trying to load max inter.");
    }

    /**
     * When the google_ads flag is true nothing is shown. Otherwise, with the MAX flag set and an
     * interstitial created, it shows the ad only if one is ready and returns either way; an
     * unready ad is not waited for.
     */
    public void InterShow() {
        if (show_google_ads()){
        }else {
            if (show_applovinmax_ads()){
                if (mmaxInterAd != null) {
                    if (mmaxInterAd.isReady()) {
                        mmaxInterAd.showAd();
                    }
                    return;
                }
            }
            show_mopub_ads();
        }
    }

    private boolean show_startapp_ads() {
        return mFirebaseRemoteConfig.getBoolean("startapp_ads");
    }

    public boolean show_google_ads() {
        return mFirebaseRemoteConfig.getBoolean("google_ads");
    }

    private boolean show_mopub_ads() {
        return mFirebaseRemoteConfig.getBoolean("mopub_ads");
    }

    private boolean show_applovinmax_ads() {
        return mFirebaseRemoteConfig.getBoolean("applovinMax_ads");
    }


    private boolean show_google_ads_in_Mopub() {
        return mFirebaseRemoteConfig.getBoolean("googleAds_mopub");
    }
    /**
     * True only when the mopub_ads flag is false and AppLovin holds a stored consent choice; for
     * example, the flag false with no stored choice gives false.
     */
    public boolean showResetOption() {
        if (show_mopub_ads()) {
            return false;
        } else if (AppLovinPrivacySettings.isUserConsentSet(activity)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Reopens the consent dialog only when the MAX flag is set; on dismiss it reloads the banner
     * and replaces the interstitial, with no country check, unlike prepareAds.
     */
    public void resetConsent() {
        if(show_applovinmax_ads()){
            AppLovinSdk.getInstance(activity).getUserService().showConsentDialog(activity, new AppLovinUserService.OnConsentDialogDismissListener() {
                @Override
                public void onDismiss() {
                    loadMaxBanner();
                    prepMaxInter();
                }
            });
        }else {
            show_mopub_ads();
        }
    }

    @Override
    public void onAdLoaded(MaxAd ad) {
        // A success resets the backoff, so the next failure waits 2 seconds again.
        retryAttempt = 0;
        Log.d("mopub2", "Applovin max inter ad loaded. ");

    }

    @Override
    public void onAdClicked(MaxAd ad) {

    }

    @Override
    public void onAdLoadFailed(String adUnitId, MaxError error) {
        retryAttempt++;
        // The delay doubles with each failure and caps at 2^6 seconds: failure 1 waits 2 s,
        // failure 3 waits 8 s, and failure 6 and later wait 64 s (64000 ms).
        long delayMillis = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(6, retryAttempt)));
        Log.d("mopub2", "Applovin max inter ad load failed with error: " + error + ". Will try again in after: " + delayMillis + " milliseconds");
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mmaxInterAd.loadAd();
            }
        }, delayMillis);
    }

    @Override
    public void onAdDisplayFailed(MaxAd ad, MaxError error) {
        // Reloads at once, without backoff, so a later InterShow can find an ad ready.
        mmaxInterAd.loadAd();
        Log.d("mopub2","Applovin max inter ad display failed with error: " + error);
    }

    @Override
    public void onAdDisplayed(MaxAd ad) {
        Log.d("mopub2","Displayed max inter.");
    }

    @Override
    public void onAdHidden(MaxAd ad) {
        // A shown interstitial is used up, so loading the next one on hide keeps one ready for the
        // next InterShow.
        mmaxInterAd.loadAd();
    }
    /**
     * Returns null if the URL cannot be parsed; the exception is only printed.
     */
    private URL getAppsPrivacyPolicy() {
        URL myUrl = null;
        try {
            myUrl = new URL("https://apps.example/privacy_policy.html");
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return myUrl;
    }

    /**
     * Always stores and returns false.
     */
    private boolean loadSecondaryBanner() {
        banner_fallback_result = false;
        return banner_fallback_result;
    }

}
