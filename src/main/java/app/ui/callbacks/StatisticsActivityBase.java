/*
 * Base for StatisticsActivity. The constructor adds a context listener, and inject() injects
 * through StatisticsInjector only once, setting the flag before the call.
 */
package app.ui.callbacks;

import com.fenvotor.saltim.ui.activities.BaseActivity;
import com.fenvotor.saltim.ui.activities.StatisticsActivity;

public abstract class StatisticsActivityBase extends BaseActivity {
    public boolean injected = false;

    public StatisticsActivityBase() {
        this.addOnContextAvailableListener(new StatisticsContextListener(this));
    }

    @Override
    public final void inject() {
        if (!this.injected) {
            this.injected = true;
            ((StatisticsInjector) this.getComponent()).inject((StatisticsActivity) this);
        }
    }
}
