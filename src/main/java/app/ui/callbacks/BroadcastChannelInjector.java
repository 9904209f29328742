/*
 * Component contract for member injection into a BroadcastChannelActivity instance.
 */
package app.ui.callbacks;

import com.fenvotor.saltim.ui.activities.BroadcastChannelActivity;

public interface BroadcastChannelInjector {
    void inject(BroadcastChannelActivity broadcastChannelActivity);
}
