package authflow;

import app.ui.callbacks.DeferredActivityBase;

/**
 * Base of the sign-in screen: the activity component, from which the screen's ViewModel factory
 * comes. The screen has no injected fields, so inject() has nothing to set.
 */
public abstract class AuthBaseActivity extends DeferredActivityBase {

    @Override
    public void inject() {
    }
}
