package app.factory;

import appcore.CoreApp;
import appstate.StateMonitor;
import perfconfig.PerfConfigResolver;

/**
 * Reading the shared config state and fetching the component from the app forces both to be
 * initialised.
 */
public final class ConfigReadyCallback implements StateMonitor.ReadyCallback {
    /**
     * Called when the state monitor reports the config is ready; the component is looked up by its
     * class.
     */
    @Override
    public final void onConfigReady() {
        PerfConfigResolver configResolver = PerfComponent.configResolver;
        CoreApp appComp = CoreApp.getInstance();
        PerfComponent perfComponent = appComp.get(PerfComponent.class);
    }
}
