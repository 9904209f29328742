package app.ui.callbacks;

import com.fenvotor.saltim.voip.CallManager;

/**
 * The service component (dagger.hilt ServiceComponentManager) is cast to this to inject a CallManager (see
 * BaseCallService).
 */
public interface CallManagerInjector {
    void inject(CallManager callManager);
}
