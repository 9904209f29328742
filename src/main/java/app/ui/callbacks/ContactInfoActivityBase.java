/*
 * Base for ContactInfoActivity. The context listener added in the constructor calls inject(),
 * which injects through ContactInfoInjector the first time only, because the flag is set before
 * the call.
 */
package app.ui.callbacks;

import com.fenvotor.saltim.ui.activities.BaseActivity;
import com.fenvotor.saltim.ui.activities.ContactInfoActivity;

public abstract class ContactInfoActivityBase extends BaseActivity {
    public boolean injected = false;

    public ContactInfoActivityBase() {
        this.addOnContextAvailableListener(new ContactInfoContextListener(this));
    }

    @Override
    public final void inject() {
        if (!this.injected) {
            this.injected = true;
            ((ContactInfoInjector) this.getComponent()).inject((ContactInfoActivity) this);
        }
    }
}
