/*
 * Contract the conference call base casts its component to before injecting a
 * ConferenceCallActivity.
 */
package app.ui.callbacks;

import com.fenvotor.saltim.ui.activities.ConferenceCallActivity;

public interface ConferenceCallInjector {
    void inject(ConferenceCallActivity conferenceCallActivity);
}
