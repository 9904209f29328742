/*
 * Stand-in for Firebase Performance's generated Dagger factory (com.google.firebase:firebase-perf, not served):
 * provides FirebaseApp from FirebasePerformanceModule.providesFirebaseApp().
 */
package com.google.firebase.perf.injection.modules;

import com.google.firebase.FirebaseApp;

public final class FirebasePerformanceModule_ProvidesFirebaseAppFactory implements javax.inject.Provider<FirebaseApp> {
    private final FirebasePerformanceModule module;

    public FirebasePerformanceModule_ProvidesFirebaseAppFactory(FirebasePerformanceModule module) {
        this.module = module;
    }

    @Override
    public FirebaseApp get() {
        return providesFirebaseApp(module);
    }

    public static FirebasePerformanceModule_ProvidesFirebaseAppFactory create(FirebasePerformanceModule module) {
        return new FirebasePerformanceModule_ProvidesFirebaseAppFactory(module);
    }

    public static FirebaseApp providesFirebaseApp(FirebasePerformanceModule instance) {
        // A null from the module is returned as is, where Dagger's generated factory throws
        // NullPointerException.
        return instance.providesFirebaseApp();
    }
}
