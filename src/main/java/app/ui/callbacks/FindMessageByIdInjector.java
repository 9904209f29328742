/*
 * Contract the find-message base casts its component to, for injecting that activity.
 */
package app.ui.callbacks;

import com.fenvotor.saltim.ui.activities.FindMessageByIDActivity;

public interface FindMessageByIdInjector {
    void inject(FindMessageByIDActivity findMessageByIDActivity);
}
