package app.ui.callbacks;

import com.fenvotor.saltim.voip.ConferenceManager;

/**
 * The service component (dagger.hilt ServiceComponentManager) is cast to this to inject a ConferenceManager (see
 * BaseConferenceService).
 */
public interface ConferenceManagerInjector {
    void inject(ConferenceManager conferenceManager);
}
