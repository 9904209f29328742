/*
 * Calls the new broadcast post base's inject() once the activity's context is available. The
 * context argument goes unused, and the base's flag makes repeat calls do nothing.
 */
package app.ui.callbacks;

import android.content.Context;

import androidx.activity.contextaware.OnContextAvailableListener;

public final class NewBroadcastPostContextListener implements OnContextAvailableListener {
    public final NewBroadcastPostActivityBase target;

    public NewBroadcastPostContextListener(NewBroadcastPostActivityBase target) {
        this.target = target;
    }


    @Override
    public final void onContextAvailable(Context ignored) {
        target.inject();
    }
}
