package base;

import app.ui.callbacks.BroadcastChannelInjector;
import com.fenvotor.saltim.ui.activities.BroadcastChannelActivity;
import com.fenvotor.saltim.ui.activities.BaseActivity;

/**
 * Base of BroadcastChannelActivity: injects it once, through BroadcastChannelInjector, when the activity context becomes available.
 */
public abstract class ServiceBaseActivity extends BaseActivity {

    public boolean injected = false;

    @Override
    public final void inject() {
        if (!injected) {
            injected = true;
            ((BroadcastChannelInjector) getComponent()).inject((BroadcastChannelActivity) this);
        }
    }
}
