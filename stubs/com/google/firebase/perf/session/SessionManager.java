/*
 * Stand-in for Firebase Performance's SessionManager (com.google.firebase:firebase-perf, not served): the
 * current performance session. Only the instance the app's FirebasePerformance provider passes on.
 */
package com.google.firebase.perf.session;

public class SessionManager {
    private static final SessionManager INSTANCE = new SessionManager();

    public static SessionManager getInstance() {
        return INSTANCE;
    }
}
