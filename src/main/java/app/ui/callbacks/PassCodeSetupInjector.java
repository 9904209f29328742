package app.ui.callbacks;

import com.fenvotor.saltim.ui.activities.PassCodeSetupActivity;

/**
 * getComponent() results are cast to this to inject a PassCodeSetupActivity.
 */
public interface PassCodeSetupInjector {
    void inject(PassCodeSetupActivity passCodeSetupActivity);
}
