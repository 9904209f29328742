/*
 * Stand-in for Firebase Performance's generated Dagger factory (com.google.firebase:firebase-perf, not served):
 * provides SessionManager from FirebasePerformanceModule.providesSessionManager().
 */
package com.google.firebase.perf.injection.modules;

import com.google.firebase.perf.session.SessionManager;

public final class FirebasePerformanceModule_ProvidesSessionManagerFactory implements javax.inject.Provider<SessionManager> {
    private final FirebasePerformanceModule module;

    public FirebasePerformanceModule_ProvidesSessionManagerFactory(FirebasePerformanceModule module) {
        this.module = module;
    }

    @Override
    public SessionManager get() {
        return providesSessionManager(module);
    }

    public static FirebasePerformanceModule_ProvidesSessionManagerFactory create(FirebasePerformanceModule module) {
        return new FirebasePerformanceModule_ProvidesSessionManagerFactory(module);
    }

    public static SessionManager providesSessionManager(FirebasePerformanceModule instance) {
        // A null from the module is returned as is, where Dagger's generated factory throws
        // NullPointerException.
        return instance.providesSessionManager();
    }
}
