// Stand-in for the AppLovin SDK entry point (applovin-sdk), not a rebuilt ad service:
// initializeSdk reports success on the main thread with a configuration where consent applies.
package com.applovin.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class AppLovinSdk {
    private static final String TAG = "AppLovinSdk";
    private static AppLovinSdk instance;

    private final AppLovinUserService userService = new AppLovinUserService();

    private AppLovinSdk() {
    }

    public interface SdkInitializationListener {
        void onSdkInitialized(AppLovinSdkConfiguration configuration);
    }

    public static synchronized AppLovinSdk getInstance(Context context) {
        if (instance == null) {
            instance = new AppLovinSdk();
        }
        return instance;
    }

    public static void initializeSdk(Context context, final SdkInitializationListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "SDK initialized (stand-in)");
                if (listener != null) {
                    listener.onSdkInitialized(new AppLovinSdkConfiguration());
                }
            }
        });
    }

    /**
     * The provider is only logged; the real SDK keeps it for its mediation setup.
     */
    public void setMediationProvider(String mediationProvider) {
        Log.d(TAG, "Mediation provider: " + mediationProvider);
    }

    public AppLovinUserService getUserService() {
        return userService;
    }
}
