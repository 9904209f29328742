package app.factory;

import com.google.firebase.FirebaseApp;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.application.AppStateMonitor;

/**
 * Fetching the component from the app forces it to be initialised.
 */
public final class ConfigReadyCallback implements AppStateMonitor.AppColdStartCallback {
    /**
     * Called when the state monitor reports the app's cold start; the component is looked up by its
     * class.
     */
    @Override
    public final void onAppColdStart() {
        FirebaseApp appComp = FirebaseApp.getInstance();
        FirebasePerformance perfComponent = appComp.get(FirebasePerformance.class);
    }
}
