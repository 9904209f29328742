/*
 * Stand-in for Firebase Performance's generated Dagger factory (com.google.firebase:firebase-perf, not served):
 * provides Provider<RemoteConfigComponent> from FirebasePerformanceModule.providesRemoteConfigComponent().
 */
package com.google.firebase.perf.injection.modules;

import com.google.firebase.inject.Provider;
import com.google.firebase.remoteconfig.RemoteConfigComponent;

public final class FirebasePerformanceModule_ProvidesRemoteConfigComponentFactory implements javax.inject.Provider<Provider<RemoteConfigComponent>> {
    private final FirebasePerformanceModule module;

    public FirebasePerformanceModule_ProvidesRemoteConfigComponentFactory(FirebasePerformanceModule module) {
        this.module = module;
    }

    @Override
    public Provider<RemoteConfigComponent> get() {
        return providesRemoteConfigComponent(module);
    }

    public static FirebasePerformanceModule_ProvidesRemoteConfigComponentFactory create(FirebasePerformanceModule module) {
        return new FirebasePerformanceModule_ProvidesRemoteConfigComponentFactory(module);
    }

    public static Provider<RemoteConfigComponent> providesRemoteConfigComponent(FirebasePerformanceModule instance) {
        // A null from the module is returned as is, where Dagger's generated factory throws
        // NullPointerException.
        return instance.providesRemoteConfigComponent();
    }
}
