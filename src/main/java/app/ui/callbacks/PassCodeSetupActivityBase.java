/*
 * Base for PassCodeSetupActivity built on PasscodeActivity. Its constructor registers a listener,
 * and inject() injects through PassCodeSetupInjector once, with the flag set before the call.
 */
package app.ui.callbacks;

import com.fenvotor.saltim.ui.activities.PassCodeSetupActivity;
import com.fenvotor.saltim.ui.activities.PasscodeActivity;

public abstract class PassCodeSetupActivityBase extends PasscodeActivity {
    public boolean injected = false;

    public PassCodeSetupActivityBase() {
        this.addOnContextAvailableListener(new PassCodeSetupContextListener(this));
    }

    @Override
    public final void inject() {
        if (!this.injected) {
            this.injected = true;
            ((PassCodeSetupInjector) this.getComponent()).inject((PassCodeSetupActivity) this);
        }
    }
}
