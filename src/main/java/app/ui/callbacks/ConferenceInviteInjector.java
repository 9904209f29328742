/*
 * Component contract whose single method performs member injection into a
 * ConferenceInviteSelectorActivity.
 */
package app.ui.callbacks;

import com.fenvotor.saltim.ui.activities.ConferenceInviteSelectorActivity;

public interface ConferenceInviteInjector {
    void inject(ConferenceInviteSelectorActivity conferenceInviteSelectorActivity);
}
