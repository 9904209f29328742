/*
 * Contract the new broadcast post base casts its component to, for injecting that activity.
 */
package app.ui.callbacks;

import com.fenvotor.saltim.ui.activities.NewBroadcastPostActivity;

public interface NewBroadcastPostInjector {
    void inject(NewBroadcastPostActivity newBroadcastPostActivity);
}
