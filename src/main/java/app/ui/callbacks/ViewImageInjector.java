/*
 * Contract the view image base casts its component to, for injecting that activity.
 */
package app.ui.callbacks;

import com.fenvotor.saltim.ui.activities.ViewImageActivity;

public interface ViewImageInjector {
    void inject(ViewImageActivity viewImageActivity);
}
