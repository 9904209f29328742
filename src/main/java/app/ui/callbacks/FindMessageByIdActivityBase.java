/*
 * Base for FindMessageByIDActivity. A listener registered in the constructor calls inject(), which
 * sets the flag and then injects through FindMessageByIdInjector, at most once per instance.
 */
package app.ui.callbacks;

import com.fenvotor.saltim.ui.activities.BaseActivity;
import com.fenvotor.saltim.ui.activities.FindMessageByIDActivity;

public abstract class FindMessageByIdActivityBase extends BaseActivity {
    public boolean injected = false;

    public FindMessageByIdActivityBase() {
        this.addOnContextAvailableListener(new FindMessageByIdContextListener(this));
    }

    @Override
    public final void inject() {
        if (!this.injected) {
            this.injected = true;
            ((FindMessageByIdInjector) this.getComponent()).inject((FindMessageByIDActivity) this);
        }
    }
}
