/*
 * Calls the launcher base's inject() when the context is available. The context is unused, and the
 * base's flag absorbs repeats.
 */
package app.ui.callbacks;

import android.content.Context;

import androidx.activity.contextaware.OnContextAvailableListener;

public final class LauncherContextListener implements OnContextAvailableListener {
    public final LauncherActivityBase target;

    public LauncherContextListener(LauncherActivityBase target) {
        this.target = target;
    }

    @Override
    public final void onContextAvailable(Context ignored) {
        target.inject();
    }
}
