/*
 * Stand-in for Firebase Performance's generated Dagger factory (com.google.firebase:firebase-perf, not served):
 * provides ConfigResolver from FirebasePerformanceModule.providesConfigResolver().
 */
package com.google.firebase.perf.injection.modules;

import com.google.firebase.perf.config.ConfigResolver;

public final class FirebasePerformanceModule_ProvidesConfigResolverFactory implements javax.inject.Provider<ConfigResolver> {
    private final FirebasePerformanceModule module;

    public FirebasePerformanceModule_ProvidesConfigResolverFactory(FirebasePerformanceModule module) {
        this.module = module;
    }

    @Override
    public ConfigResolver get() {
        return providesConfigResolver(module);
    }

    public static FirebasePerformanceModule_ProvidesConfigResolverFactory create(FirebasePerformanceModule module) {
        return new FirebasePerformanceModule_ProvidesConfigResolverFactory(module);
    }

    public static ConfigResolver providesConfigResolver(FirebasePerformanceModule instance) {
        // A null from the module passes straight through; Dagger's generated factory throws
        // NullPointerException instead.
        return instance.providesConfigResolver();
    }
}
