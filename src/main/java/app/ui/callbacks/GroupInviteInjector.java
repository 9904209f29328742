/*
 * Contract the group invite selector base casts its component to, for injecting that activity.
 */
package app.ui.callbacks;

import com.fenvotor.saltim.ui.activities.GroupInviteSelectorActivity;

public interface GroupInviteInjector {
    void inject(GroupInviteSelectorActivity groupInviteSelectorActivity);
}
