package app.ui.callbacks;

import com.fenvotor.saltim.ui.creategroup.activity.CreateGroupActivity;

/**
 * The component is cast to this to inject a CreateGroupActivity.
 */
public interface CreateGroupInjector {
    void inject(CreateGroupActivity target);
}
