package callbacks;

import app.ui.callbacks.MediaFeedFlowInjector;
import com.fenvotor.saltim.ui.activities.MediaFeedFlowActivity;
import com.fenvotor.saltim.ui.activities.BaseActivity;

/**
 * Base of MediaFeedFlowActivity: injects it once, through MediaFeedFlowInjector, when the activity context becomes available.
 */
public abstract class ActivityBase extends BaseActivity {

    public boolean injected = false;

    @Override
    public final void inject() {
        if (!injected) {
            injected = true;
            ((MediaFeedFlowInjector) getComponent()).inject((MediaFeedFlowActivity) this);
        }
    }
}
