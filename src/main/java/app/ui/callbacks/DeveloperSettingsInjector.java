/*
 * Contract the developer settings base casts its component to, for injecting that activity.
 */
package app.ui.callbacks;

import com.fenvotor.saltim.ui.activities.DeveloperSettingsActivity;

public interface DeveloperSettingsInjector {
    void inject(DeveloperSettingsActivity developerSettingsActivity);
}
