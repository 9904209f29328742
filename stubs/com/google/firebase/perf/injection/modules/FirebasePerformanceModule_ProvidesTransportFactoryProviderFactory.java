/*
 * Stand-in for Firebase Performance's generated Dagger factory (com.google.firebase:firebase-perf, not served):
 * provides Provider<TransportFactory> from FirebasePerformanceModule.providesTransportFactoryProvider().
 */
package com.google.firebase.perf.injection.modules;

import com.google.android.datatransport.TransportFactory;
import com.google.firebase.inject.Provider;

public final class FirebasePerformanceModule_ProvidesTransportFactoryProviderFactory implements javax.inject.Provider<Provider<TransportFactory>> {
    private final FirebasePerformanceModule module;

    public FirebasePerformanceModule_ProvidesTransportFactoryProviderFactory(FirebasePerformanceModule module) {
        this.module = module;
    }

    @Override
    public Provider<TransportFactory> get() {
        return providesTransportFactoryProvider(module);
    }

    public static FirebasePerformanceModule_ProvidesTransportFactoryProviderFactory create(FirebasePerformanceModule module) {
        return new FirebasePerformanceModule_ProvidesTransportFactoryProviderFactory(module);
    }

    public static Provider<TransportFactory> providesTransportFactoryProvider(FirebasePerformanceModule instance) {
        // A null from the module is returned as is, where Dagger's generated factory throws
        // NullPointerException.
        return instance.providesTransportFactoryProvider();
    }
}
