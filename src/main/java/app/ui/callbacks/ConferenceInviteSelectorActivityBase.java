/*
 * Base for ConferenceInviteSelectorActivity built on ContactSelectorActivity. Its constructor
 * registers a listener. inject() casts the component to ConferenceInviteInjector and injects once,
 * guarded by a flag that is set beforehand.
 */
package app.ui.callbacks;

import com.fenvotor.saltim.ui.activities.ConferenceInviteSelectorActivity;
import com.fenvotor.saltim.ui.contactselector.ContactSelectorActivity;

public abstract class ConferenceInviteSelectorActivityBase extends ContactSelectorActivity {
    public boolean injected = false;

    public ConferenceInviteSelectorActivityBase() {
        this.addOnContextAvailableListener(new ConferenceInviteContextListener(this));
    }

    @Override
    public final void inject() {
        if (!this.injected) {
            this.injected = true;
            ((ConferenceInviteInjector) this.getComponent()).inject((ConferenceInviteSelectorActivity) this);
        }
    }
}
