package app.ui.callbacks;

import com.fenvotor.saltim.ui.activities.BaseActivity;
import com.fenvotor.saltim.ui.activities.MediaFeedActivity;

/**
 * Injects the media screen at most once, through its own injector.
 */
public abstract class MediaFeedActivityBase extends BaseActivity {
    public boolean injected = false;

    @Override
    public void inject() {
        if (!this.injected) {
            this.injected = true;
            ((MediaFeedInjector) this.getComponent()).inject((MediaFeedActivity) this);
        }
    }
}
