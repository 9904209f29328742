package base;

import app.ui.callbacks.DeferredActivityBase;

/**
 * Base of the navigation-host screens: a content layout given to the constructor (0 = none, the
 * subclass sets its own) and the activity component for the screen's ViewModels. These screens
 * have no injected fields, so inject() has nothing to set.
 */
public abstract class BaseNavActivity extends DeferredActivityBase {

    public BaseNavActivity(int contentLayoutId) {
        super(contentLayoutId);
    }

    @Override
    public void inject() {
    }
}
