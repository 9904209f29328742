/*
 * Stand-in for Firebase Performance's TransportManager (com.google.firebase:firebase-perf, not served): where
 * finished metrics go. Nothing is sent to Firebase: each metric is written to the log (tag FirebasePerformance).
 */
package com.google.firebase.perf.transport;

import android.util.Log;
import com.google.firebase.perf.v1.NetworkRequestMetric;

public class TransportManager {
    private static final TransportManager INSTANCE = new TransportManager();

    public static TransportManager getInstance() {
        return INSTANCE;
    }

    public void log(NetworkRequestMetric metric) {
        Log.d("FirebasePerformance", "Logging network request trace: " + metric);
    }
}
