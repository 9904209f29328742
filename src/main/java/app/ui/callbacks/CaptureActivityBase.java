/*
 * Base for CaptureActivity. A listener added at construction calls inject(), which hands the
 * activity once to the component, cast as CaptureInjector.
 */
package app.ui.callbacks;

import com.fenvotor.saltim.ui.activities.BaseActivity;
import com.fenvotor.saltim.ui.activities.CaptureActivity;

public abstract class CaptureActivityBase extends BaseActivity {
    /* Injection runs only once, when the context first becomes available. */
    public boolean injected = false;

    public CaptureActivityBase() {
        this.addOnContextAvailableListener(new CaptureActivityContextListener(this));
    }

    @Override
    public final void inject() {
        if (!this.injected) {
            // Set before injecting, so an injection that throws is never retried.
            this.injected = true;
            ((CaptureInjector) this.getComponent()).inject((CaptureActivity) this);
        }
    }
}
