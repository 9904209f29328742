/*
 * Stand-in for Firebase Performance's generated Dagger factory (com.google.firebase:firebase-perf, not served):
 * provides RemoteConfigManager from FirebasePerformanceModule.providesRemoteConfigManager().
 */
package com.google.firebase.perf.injection.modules;

import com.google.firebase.perf.config.RemoteConfigManager;

public final class FirebasePerformanceModule_ProvidesRemoteConfigManagerFactory implements javax.inject.Provider<RemoteConfigManager> {
    private final FirebasePerformanceModule module;

    public FirebasePerformanceModule_ProvidesRemoteConfigManagerFactory(FirebasePerformanceModule module) {
        this.module = module;
    }

    @Override
    public RemoteConfigManager get() {
        return providesRemoteConfigManager(module);
    }

    public static FirebasePerformanceModule_ProvidesRemoteConfigManagerFactory create(FirebasePerformanceModule module) {
        return new FirebasePerformanceModule_ProvidesRemoteConfigManagerFactory(module);
    }

    public static RemoteConfigManager providesRemoteConfigManager(FirebasePerformanceModule instance) {
        // A null from the module is returned as is, where Dagger's generated factory throws
        // NullPointerException.
        return instance.providesRemoteConfigManager();
    }
}
