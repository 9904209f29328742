/*
 * Base for MessageInfoActivity. The constructor registers a context listener. inject() sets the
 * flag, then injects through MessageInfoInjector, and does nothing on later calls.
 */
package app.ui.callbacks;

import com.fenvotor.saltim.ui.activities.BaseActivity;
import com.fenvotor.saltim.ui.activities.MessageInfoActivity;

public abstract class MessageInfoActivityBase extends BaseActivity {
    public boolean injected = false;

    public MessageInfoActivityBase() {
        this.addOnContextAvailableListener(new MessageInfoContextListener(this));
    }

    @Override
    public final void inject() {
        if (!this.injected) {
            this.injected = true;
            ((MessageInfoInjector) this.getComponent()).inject((MessageInfoActivity) this);
        }
    }
}
