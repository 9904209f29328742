/*
 * Passes the context-available event on to the find-message base's inject(). The context is
 * ignored, and the base's flag prevents injecting twice.
 */
package app.ui.callbacks;

import android.content.Context;

import androidx.activity.contextaware.OnContextAvailableListener;

public final class FindMessageByIdContextListener implements OnContextAvailableListener {
    public final FindMessageByIdActivityBase target;

    public FindMessageByIdContextListener(FindMessageByIdActivityBase target) {
        this.target = target;
    }

    @Override
    public final void onContextAvailable(Context ignored) {
        target.inject();
    }
}
