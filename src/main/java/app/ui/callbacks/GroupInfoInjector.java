/*
 * Contract the group info base casts its component to, for injecting that activity.
 */
package app.ui.callbacks;

import com.fenvotor.saltim.ui.activities.GroupInfoActivity;

public interface GroupInfoInjector {
    void inject(GroupInfoActivity groupInfoActivity);
}
