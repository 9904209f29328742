/*
 * Injects a SettingsActivity once, when its context becomes available. It casts the component from
 * generatedComponent(), which creates the manager if needed, to SettingsInjector.
 */
package app.ui.callbacks;

import android.content.Context;

import androidx.activity.contextaware.OnContextAvailableListener;

import com.fenvotor.saltim.ui.activities.SettingsActivity;

public final class SettingsContextListener implements OnContextAvailableListener {

    public final SettingsActivityBase target;

    public SettingsContextListener(SettingsActivityBase target) {
        this.target = target;
    }

    @Override
    public final void onContextAvailable(Context ignored) {
        if (!this.target.injected) {
            // Flag set before injecting, so a failed injection is not retried.
            this.target.injected = true;
            ((SettingsInjector) this.target.generatedComponent()).inject((SettingsActivity) this.target);
        }
    }
}
