/*
 * Base for ViewImageActivity. A listener added in the constructor calls inject(), which sets the
 * flag and then injects through ViewImageInjector, at most once.
 */
package app.ui.callbacks;

import com.fenvotor.saltim.ui.activities.BaseActivity;
import com.fenvotor.saltim.ui.activities.ViewImageActivity;

public abstract class ViewImageActivityBase extends BaseActivity {
    public boolean injected = false;

    public ViewImageActivityBase() {
        this.addOnContextAvailableListener(new ViewImageContextListener(this));
    }

    @Override
    public final void inject() {
        if (!this.injected) {
            this.injected = true;
            ((ViewImageInjector) this.getComponent()).inject((ViewImageActivity) this);
        }
    }
}
