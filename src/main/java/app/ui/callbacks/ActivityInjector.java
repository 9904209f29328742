/*
 * Component contract for member injection into a given BaseActivity instance.
 */
package app.ui.callbacks;

import com.fenvotor.saltim.ui.activities.BaseActivity;

public interface ActivityInjector {
    void inject(BaseActivity activity);
}
