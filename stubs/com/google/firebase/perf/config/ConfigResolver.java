/*
 * Stand-in for Firebase Performance's ConfigResolver (com.google.firebase:firebase-perf, not served): the
 * settings lookup. Only the instance the app's FirebasePerformance provider passes on.
 */
package com.google.firebase.perf.config;

public class ConfigResolver {
    private static final ConfigResolver INSTANCE = new ConfigResolver();

    public static ConfigResolver getInstance() {
        return INSTANCE;
    }

    public boolean isPerformanceMonitoringEnabled() {
        return true;
    }
}
