/*
 * Stand-in for Firebase Performance's Dagger module (com.google.firebase:firebase-perf, not served): holds the
 * Firebase parts the component registrar passes in and provides them, plus the Performance singletons, to the
 * FirebasePerformanceModule_Provides*Factory classes.
 */
package com.google.firebase.perf.injection.modules;

import com.google.android.datatransport.TransportFactory;
import com.google.firebase.FirebaseApp;
import com.google.firebase.inject.Provider;
import com.google.firebase.installations.FirebaseInstallationsApi;
import com.google.firebase.perf.config.ConfigResolver;
import com.google.firebase.perf.config.RemoteConfigManager;
import com.google.firebase.perf.session.SessionManager;
import com.google.firebase.remoteconfig.RemoteConfigComponent;

public class FirebasePerformanceModule {
    private final FirebaseApp firebaseApp;
    private final FirebaseInstallationsApi firebaseInstallations;
    private final Provider<RemoteConfigComponent> remoteConfigComponentProvider;
    private final Provider<TransportFactory> transportFactoryProvider;

    public FirebasePerformanceModule(FirebaseApp firebaseApp, FirebaseInstallationsApi firebaseInstallations,
            Provider<RemoteConfigComponent> remoteConfigComponentProvider,
            Provider<TransportFactory> transportFactoryProvider) {
        this.firebaseApp = firebaseApp;
        this.firebaseInstallations = firebaseInstallations;
        this.remoteConfigComponentProvider = remoteConfigComponentProvider;
        this.transportFactoryProvider = transportFactoryProvider;
    }

    public FirebaseApp providesFirebaseApp() {
        return firebaseApp;
    }

    public FirebaseInstallationsApi providesFirebaseInstallations() {
        return firebaseInstallations;
    }

    public Provider<RemoteConfigComponent> providesRemoteConfigComponent() {
        return remoteConfigComponentProvider;
    }

    public Provider<TransportFactory> providesTransportFactoryProvider() {
        return transportFactoryProvider;
    }

    /**
     * The manager and resolver singletons are this build's stubs: the manager only stores its
     * provider and fetches no Remote Config, and the resolver reports monitoring as always enabled
     * instead of reading settings.
     */
    public RemoteConfigManager providesRemoteConfigManager() {
        return RemoteConfigManager.getInstance();
    }

    public ConfigResolver providesConfigResolver() {
        return ConfigResolver.getInstance();
    }

    public SessionManager providesSessionManager() {
        return SessionManager.getInstance();
    }
}
