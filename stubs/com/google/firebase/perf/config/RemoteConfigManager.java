/*
 * Stand-in for Firebase Performance's RemoteConfigManager (com.google.firebase:firebase-perf, not served): reads
 * Firebase Remote Config for Performance. There is no Remote Config here: the provider is only kept. Only the
 * instance the app's FirebasePerformance provider passes on. (The app also calls an R8-renamed private lambda,
 * "b", of the library's fetch-failure listener, which has no public counterpart.)
 */
package com.google.firebase.perf.config;

import com.google.firebase.inject.Provider;
import com.google.firebase.remoteconfig.RemoteConfigComponent;

public class RemoteConfigManager {
    private static final RemoteConfigManager INSTANCE = new RemoteConfigManager();

    private Provider<RemoteConfigComponent> firebaseRemoteConfigProvider;

    public static RemoteConfigManager getInstance() {
        return INSTANCE;
    }

    public void setFirebaseRemoteConfigProvider(Provider<RemoteConfigComponent> provider) {
        firebaseRemoteConfigProvider = provider;
    }
}
