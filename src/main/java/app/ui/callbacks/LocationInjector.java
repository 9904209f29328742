/*
 * Contract the location listener casts the generated component to, for injecting a
 * LocationActivity.
 */
package app.ui.callbacks;

import com.fenvotor.saltim.ui.activities.LocationActivity;

public interface LocationInjector {
    void inject(LocationActivity locationActivity);
}
