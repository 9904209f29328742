package app.ui.callbacks;

import com.fenvotor.saltim.ui.activities.LockScreenActivity;

/**
 * The component is cast to this to inject a LockScreenActivity.
 */
public interface LockScreenInjector {
    void inject(LockScreenActivity target);
}
