/*
 * Stand-in for Firebase Remote Config's RemoteConfigComponent (com.google.firebase:firebase-config, not served):
 * only the type that Firebase Performance's module and FirebasePerformance name (providers of it). Nothing
 * creates one here.
 */
package com.google.firebase.remoteconfig;

public class RemoteConfigComponent {
    private RemoteConfigComponent() {
    }
}
