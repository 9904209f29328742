/*
 * Component contract for member injection into a BroadcastInfoActivity instance.
 */
package app.ui.callbacks;

import com.fenvotor.saltim.ui.activities.BroadcastInfoActivity;

public interface BroadcastInfoInjector {
    void inject(BroadcastInfoActivity broadcastInfoActivity);
}
