package app.ui.callbacks;

import com.fenvotor.saltim.calls.ui.activity.CallActivity;

/**
 * getComponent() results are cast to this to inject a CallActivity (see BaseCallActivity).
 */
public interface CallInjector {
    void inject(CallActivity callActivity);
}
