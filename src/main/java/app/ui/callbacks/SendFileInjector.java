/*
 * Contract the send file listener casts the generated component to, for injecting that activity.
 */
package app.ui.callbacks;

import com.fenvotor.saltim.ui.activities.SendFileActivity;

public interface SendFileInjector {
    void inject(SendFileActivity sendFileActivity);
}
