/*
 * Stand-in for Firebase Performance's AndroidLogger (com.google.firebase:firebase-perf, not served): the
 * library's log. Only error(), which the app's HttpURLConnection wrapper calls; written to the Android log
 * (tag FirebasePerformance).
 */
package com.google.firebase.perf.logging;

import android.util.Log;

public class AndroidLogger {
    private static final AndroidLogger INSTANCE = new AndroidLogger();

    public static AndroidLogger getInstance() {
        return INSTANCE;
    }

    public void error(String logMessage) {
        Log.e("FirebasePerformance", logMessage);
    }
}
