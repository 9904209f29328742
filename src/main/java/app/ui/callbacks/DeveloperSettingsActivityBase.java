/*
 * Base for DeveloperSettingsActivity. Construction registers a context listener that calls
 * inject(), which sets the flag and then injects through DeveloperSettingsInjector, so injection
 * happens at most once.
 */
package app.ui.callbacks;

import com.fenvotor.saltim.ui.activities.BaseActivity;
import com.fenvotor.saltim.ui.activities.DeveloperSettingsActivity;

public abstract class DeveloperSettingsActivityBase extends BaseActivity {
    public boolean injected = false;

    public DeveloperSettingsActivityBase() {
        this.addOnContextAvailableListener(new DeveloperSettingsContextListener(this));
    }

    @Override
    public final void inject() {
        if (!this.injected) {
            this.injected = true;
            ((DeveloperSettingsInjector) this.getComponent()).inject((DeveloperSettingsActivity) this);
        }
    }
}
