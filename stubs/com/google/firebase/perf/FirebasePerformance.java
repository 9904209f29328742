/*
 * Stand-in for FirebasePerformance (com.google.firebase:firebase-perf, not served): built from the same seven
 * dependencies as the library's injected constructor (what the app's provider - the library's
 * FirebasePerformance_Factory - passes). It hands the Remote Config provider to the RemoteConfigManager and
 * keeps the collection switch; it collects nothing itself.
 */
package com.google.firebase.perf;

import com.google.android.datatransport.TransportFactory;
import com.google.firebase.FirebaseApp;
import com.google.firebase.inject.Provider;
import com.google.firebase.installations.FirebaseInstallationsApi;
import com.google.firebase.perf.config.ConfigResolver;
import com.google.firebase.perf.config.RemoteConfigManager;
import com.google.firebase.perf.session.SessionManager;
import com.google.firebase.remoteconfig.RemoteConfigComponent;

public class FirebasePerformance {
    private final ConfigResolver configResolver;
    private volatile boolean collectionEnabled;

    public FirebasePerformance(FirebaseApp firebaseApp, Provider<RemoteConfigComponent> firebaseRemoteConfigProvider,
            FirebaseInstallationsApi firebaseInstallationsApi, Provider<TransportFactory> transportFactoryProvider,
            RemoteConfigManager remoteConfigManager, ConfigResolver configResolver, SessionManager sessionManager) {
        this.configResolver = configResolver;
        if (remoteConfigManager != null) remoteConfigManager.setFirebaseRemoteConfigProvider(firebaseRemoteConfigProvider);
        collectionEnabled = configResolver == null || configResolver.isPerformanceMonitoringEnabled();
    }

    public boolean isPerformanceCollectionEnabled() {
        return collectionEnabled;
    }

    public void setPerformanceCollectionEnabled(boolean enable) {
        collectionEnabled = enable;
    }
}
