package app.ui.callbacks;

import com.fenvotor.saltim.calls.ui.activity.CallDetailActivity;

/**
 * getComponent() results are cast to this to inject a CallDetailActivity.
 */
public interface CallDetailInjector {
    void inject(CallDetailActivity callDetailActivity);
}
