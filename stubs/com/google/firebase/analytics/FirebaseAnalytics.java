// Stand-in for Firebase Analytics (firebase-analytics): records the logged events and the
// current screen in memory and writes them to the log; nothing is sent anywhere.
package com.google.firebase.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics";
    private static FirebaseAnalytics instance;

    private final List<String> events = new ArrayList<>();
    private final Map<String, Bundle> lastParams = new HashMap<>();
    private String currentScreen;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public synchronized void logEvent(String name, Bundle params) {
        events.add(name);
        lastParams.put(name, params);
        Log.d(TAG, "logEvent " + name + " " + params);
    }

    public synchronized void setCurrentScreen(Activity activity, String screenName, String screenClassOverride) {
        currentScreen = screenName;
        Log.d(TAG, "setCurrentScreen " + screenName + " (" + screenClassOverride + ")");
    }

    /** The names of the events logged so far, oldest first. */
    public synchronized List<String> getLoggedEvents() {
        return Collections.unmodifiableList(new ArrayList<>(events));
    }

    /** The parameters of the last event logged with this name, or null. */
    public synchronized Bundle getLastEventParams(String name) {
        return lastParams.get(name);
    }

    public synchronized String getCurrentScreen() {
        return currentScreen;
    }
}
