// Stand-in for SafeDK's Logger (com.safedk.android.utils), which SafeDK's build step calls from
// the code it rewrites: d writes the message to the debug log.
package com.safedk.android.utils;

import android.util.Log;

public class Logger {
    private Logger() {
    }

    public static void d(String message) {
        Log.d("SafeDK", message);
    }
}
