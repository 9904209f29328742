/*
 * Stand-in for Firebase Performance's generated Dagger factory (com.google.firebase:firebase-perf, not served):
 * provides FirebaseInstallationsApi from FirebasePerformanceModule.providesFirebaseInstallations().
 */
package com.google.firebase.perf.injection.modules;

import com.google.firebase.installations.FirebaseInstallationsApi;

public final class FirebasePerformanceModule_ProvidesFirebaseInstallationsFactory implements javax.inject.Provider<FirebaseInstallationsApi> {
    private final FirebasePerformanceModule module;

    public FirebasePerformanceModule_ProvidesFirebaseInstallationsFactory(FirebasePerformanceModule module) {
        this.module = module;
    }

    @Override
    public FirebaseInstallationsApi get() {
        return providesFirebaseInstallations(module);
    }

    public static FirebasePerformanceModule_ProvidesFirebaseInstallationsFactory create(FirebasePerformanceModule module) {
        return new FirebasePerformanceModule_ProvidesFirebaseInstallationsFactory(module);
    }

    public static FirebaseInstallationsApi providesFirebaseInstallations(FirebasePerformanceModule instance) {
        // A null from the module is returned as is, where Dagger's generated factory throws
        // NullPointerException.
        return instance.providesFirebaseInstallations();
    }
}
