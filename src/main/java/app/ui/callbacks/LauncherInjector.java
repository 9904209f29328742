/*
 * Contract the launcher base casts its component to, for injecting a LauncherActivity.
 */
package app.ui.callbacks;

import com.fenvotor.saltim.ui.activities.LauncherActivity;

public interface LauncherInjector {
    void inject(LauncherActivity launcherActivity);
}
