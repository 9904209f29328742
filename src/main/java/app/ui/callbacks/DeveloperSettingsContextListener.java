/*
 * Calls the developer settings base's inject() once a context is available. The context passed in
 * is unused, and the base's flag blocks a second injection.
 */
package app.ui.callbacks;

import android.content.Context;

import androidx.activity.contextaware.OnContextAvailableListener;

public final class DeveloperSettingsContextListener implements OnContextAvailableListener {
    public final DeveloperSettingsActivityBase target;

    public DeveloperSettingsContextListener(DeveloperSettingsActivityBase target) {
        this.target = target;
    }

    @Override
    public final void onContextAvailable(Context ignored) {
        target.inject();
    }
}
