/*
 * Injects a LocationActivity once, when its context becomes available. It takes the component from
 * generatedComponent(), which creates the manager on first use, and casts it to LocationInjector.
 */
package app.ui.callbacks;

import android.content.Context;

import androidx.activity.contextaware.OnContextAvailableListener;

import com.fenvotor.saltim.ui.activities.LocationActivity;

public final class LocationContextListener implements OnContextAvailableListener {
    public final LocationActivityBase target;

    public LocationContextListener(LocationActivityBase target) {
        this.target = target;
    }

    @Override
    public final void onContextAvailable(Context ignored) {
        if (!this.target.injected) {
            // Flag set before injecting, so a failed injection is not retried.
            this.target.injected = true;
            ((LocationInjector) this.target.generatedComponent()).inject((LocationActivity) this.target);
        }
    }
}
