// Stand-in for Firebase Remote Config (firebase-config): defaults come from the app's XML
// (defaultsMap/entry/key, value); the "server" is a local JSON file ({key: value}) named by the
// system property nicelock.remoteconfig.file, read on every fetch. Values are kept as strings,
// as the real client does. Tasks are real play-services Tasks completed on the main thread.
package com.google.firebase.remoteconfig;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FirebaseRemoteConfig {
    static final String FILE_PROPERTY = "nicelock.remoteconfig.file";
    private static final String TAG = "FirebaseRemoteConfig";
    private static FirebaseRemoteConfig instance;

    private final Map<String, String> defaults = new HashMap<>();
    private Map<String, String> fetched;
    private Map<String, String> activated;

    private FirebaseRemoteConfig() {
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    /**
     * The settings are ignored, so a minimum fetch interval or timeout set here has no effect,
     * unlike the real client, which applies them.
     */
    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        return complete(null, null);
    }

    /** Parses the XML defaults at once, so reads right after this call already see them. */
    public Task<Void> setDefaultsAsync(int resourceId) {
        Map<String, String> parsed = new HashMap<>();
        try {
            XmlResourceParser parser = application().getResources().getXml(resourceId);
            String tag = null;
            String key = null;
            String value = null;
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                } else if (event == XmlPullParser.END_TAG) {
                    if ("entry".equals(parser.getName())) {
                        if (key != null && value != null) {
                            parsed.put(key, value);
                        }
                        key = null;
                        value = null;
                    }
                    tag = null;
                } else if (event == XmlPullParser.TEXT) {
                    if ("key".equals(tag)) {
                        key = parser.getText();
                    } else if ("value".equals(tag)) {
                        value = parser.getText();
                    }
                }
                event = parser.next();
            }
        } catch (Exception e) {
            Log.e(TAG, "Encountered an error while parsing the defaults XML file.", e);
        }
        defaults.clear();
        defaults.putAll(parsed);
        return complete(null, null);
    }

    /** Reads the server values from the file; they take effect only after activate(). */
    public Task<Void> fetch(long minimumFetchIntervalInSeconds) {
        // The interval argument is ignored and the file is read on every call; the real client
        // throttles fetches and can serve cached values within the interval.
        try {
            fetched = readServerValues();
            return complete(null, null);
        } catch (Exception e) {
            return complete(null, e);
        }
    }

    /** True when fetched values were made active, false when they already were. */
    public Task<Boolean> activate() {
        if (fetched != null) {
            activated = fetched;
            fetched = null;
            return complete(true, null);
        }
        if (activated != null) {
            return complete(false, null);
        }
        // With nothing fetched or active, this Task fails, while the real client completes
        // activate() with false.
        return complete(null, new Exception("Remote Config stand-in: nothing fetched to activate"));
    }

    public Task<Boolean> fetchAndActivate() {
        try {
            // Always reports true, even when the file holds the values already active; the real
            // client reports false when nothing changed.
            activated = readServerValues();
            fetched = null;
            return complete(true, null);
        } catch (Exception e) {
            return complete(null, e);
        }
    }

    public boolean getBoolean(String key) {
        String value = getValue(key);
        // Only "true" in any case, or "1", counts as true; the real client also accepts "t",
        // "yes", "y" and "on".
        return value != null && ("true".equalsIgnoreCase(value) || "1".equals(value));
    }

    public long getLong(String key) {
        String value = getValue(key);
        if (value != null) {
            try {
                return Long.parseLong(value.trim());
            } catch (NumberFormatException e) {
                // not a number: fall through
            }
        }
        return 0L;
    }

    public String getString(String key) {
        String value = getValue(key);
        return value != null ? value : "";
    }

    private String getValue(String key) {
        if (activated != null && activated.containsKey(key)) {
            return activated.get(key);
        }
        return defaults.get(key);
    }

    private static Map<String, String> readServerValues() throws Exception {
        String path = System.getProperty(FILE_PROPERTY);
        if (path == null || !new File(path).isFile()) {
            throw new Exception("Remote Config stand-in: no values file (system property "
                    + FILE_PROPERTY + " = " + path + ")");
        }
        JSONObject json = new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
        Map<String, String> values = new HashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = json.get(key);
            if (value != JSONObject.NULL) {
                values.put(key, String.valueOf(value));
            }
        }
        return values;
    }

    private static Context application() throws Exception {
        return (Context) Class.forName("android.app.ActivityThread")
                .getMethod("currentApplication").invoke(null);
    }

    private static <T> Task<T> complete(final T result, final Exception error) {
        final TaskCompletionSource<T> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (error != null) {
                    source.setException(error);
                } else {
                    source.setResult(result);
                }
            }
        });
        return source.getTask();
    }
}
