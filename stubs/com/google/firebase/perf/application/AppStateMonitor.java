/*
 * Stand-in for Firebase Performance's AppStateMonitor (com.google.firebase:firebase-perf, not served): only the
 * cold-start callback type that the app's Performance initializer implements. Nothing here calls it.
 */
package com.google.firebase.perf.application;

public class AppStateMonitor {
    private AppStateMonitor() {
    }

    public interface AppColdStartCallback {
        void onAppColdStart();
    }
}
