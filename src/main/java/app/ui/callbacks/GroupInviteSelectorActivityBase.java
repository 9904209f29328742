/*
 * Base for GroupInviteSelectorActivity built on ContactSelectorActivity. Its constructor registers
 * a listener. inject() casts the component to GroupInviteInjector and injects once, with the flag
 * set before the call.
 */
package app.ui.callbacks;

import com.fenvotor.saltim.ui.activities.GroupInviteSelectorActivity;
import com.fenvotor.saltim.ui.contactselector.ContactSelectorActivity;

public abstract class GroupInviteSelectorActivityBase extends ContactSelectorActivity {
    public boolean injected = false;

    public GroupInviteSelectorActivityBase() {
        this.addOnContextAvailableListener(new GroupInviteContextListener(this));
    }

    @Override
    public final void inject() {
        if (!this.injected) {
            this.injected = true;
            ((GroupInviteInjector) this.getComponent()).inject((GroupInviteSelectorActivity) this);
        }
    }
}
