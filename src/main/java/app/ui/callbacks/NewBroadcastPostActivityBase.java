/*
 * Base for NewBroadcastPostActivity. A listener added at construction calls inject(), which
 * injects through NewBroadcastPostInjector the first time and is skipped afterwards because the
 * flag is already set.
 */
package app.ui.callbacks;

import com.fenvotor.saltim.ui.activities.BaseActivity;
import com.fenvotor.saltim.ui.activities.NewBroadcastPostActivity;

public abstract class NewBroadcastPostActivityBase extends BaseActivity {
    public boolean injected = false;

    public NewBroadcastPostActivityBase() {
        this.addOnContextAvailableListener(new NewBroadcastPostContextListener(this));
    }

    @Override
    public final void inject() {
        if (!this.injected) {
            this.injected = true;
            ((NewBroadcastPostInjector) this.getComponent()).inject((NewBroadcastPostActivity) this);
        }
    }
}
