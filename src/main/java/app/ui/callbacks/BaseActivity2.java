package app.ui.callbacks;

import com.fenvotor.saltim.ui.activities.BroadcastInfoActivity;
import com.fenvotor.saltim.ui.activities.BaseActivity;

/**
 * Base of BroadcastInfoActivity: injects it once, through BroadcastInfoInjector, when the activity context becomes available.
 */
public abstract class BaseActivity2 extends BaseActivity {

    public boolean injected = false;

    @Override
    public final void inject() {
        if (!injected) {
            injected = true;
            ((BroadcastInfoInjector) getComponent()).inject((BroadcastInfoActivity) this);
        }
    }
}
