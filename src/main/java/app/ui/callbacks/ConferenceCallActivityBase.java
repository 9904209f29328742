/*
 * Base for ConferenceCallActivity built on CallActivity. The constructor runs CallActivity's
 * constructor first, then adds a listener whose callback triggers a one-time injection through
 * ConferenceCallInjector.
 */
package app.ui.callbacks;

import com.fenvotor.saltim.calls.ui.activity.CallActivity;
import com.fenvotor.saltim.ui.activities.ConferenceCallActivity;

public abstract class ConferenceCallActivityBase extends CallActivity {
    public boolean injected = false;

    public ConferenceCallActivityBase() {
        super();

        this.addOnContextAvailableListener(new ConferenceCallContextListener(this));
    }

    @Override
    public final void inject() {
        if (!injected) {
            injected = true;
            ((ConferenceCallInjector) this.getComponent()).inject((ConferenceCallActivity) this);
        }
    }
}
