/*
 * Contract the settings listener casts the generated component to, for injecting that activity.
 */
package app.ui.callbacks;

import com.fenvotor.saltim.ui.activities.SettingsActivity;

public interface SettingsInjector {
    void inject(SettingsActivity settingsActivity);
}
