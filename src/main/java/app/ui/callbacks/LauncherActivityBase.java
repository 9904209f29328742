/*
 * Base for LauncherActivity. A constructor-registered listener calls inject(), which sets the flag
 * and then injects through LauncherInjector, so injection runs at most once.
 */
package app.ui.callbacks;

import com.fenvotor.saltim.ui.activities.BaseActivity;
import com.fenvotor.saltim.ui.activities.LauncherActivity;

public abstract class LauncherActivityBase extends BaseActivity {
    public boolean injected = false;

    public LauncherActivityBase() {
        this.addOnContextAvailableListener(new LauncherContextListener(this));
    }

    @Override
    public final void inject() {
        if (!this.injected) {
            this.injected = true;
            ((LauncherInjector) this.getComponent()).inject((LauncherActivity) this);
        }
    }
}
