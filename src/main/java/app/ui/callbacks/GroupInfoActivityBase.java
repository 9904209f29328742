/*
 * Base for GroupInfoActivity. The constructor adds a context listener, and inject() injects
 * through GroupInfoInjector only while the flag is still false, setting it first.
 */
package app.ui.callbacks;

import com.fenvotor.saltim.ui.activities.BaseActivity;
import com.fenvotor.saltim.ui.activities.GroupInfoActivity;

public abstract class GroupInfoActivityBase extends BaseActivity {
    public boolean injected = false;

    public GroupInfoActivityBase() {
        this.addOnContextAvailableListener(new GroupInfoContextListener(this));
    }

    @Override
    public final void inject() {
        if (!this.injected) {
            this.injected = true;
            ((GroupInfoInjector) this.getComponent()).inject((GroupInfoActivity) this);
        }
    }
}
