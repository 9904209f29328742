/*
 * Injects a SendFileActivity once, when its context appears. It obtains the component through
 * generatedComponent(), which builds the manager on first use, and casts it to SendFileInjector.
 */
package app.ui.callbacks;

import android.content.Context;

import androidx.activity.contextaware.OnContextAvailableListener;

import com.fenvotor.saltim.ui.activities.SendFileActivity;

public final class SendFileContextListener implements OnContextAvailableListener {
    public final SendFileActivityBase target;

    public SendFileContextListener(SendFileActivityBase target) {
        this.target = target;
    }

    @Override
    public final void onContextAvailable(Context ignored) {
        if (!this.target.injected) {
            // Flag set before injecting, so a throwing injection is not repeated.
            this.target.injected = true;
            ((SendFileInjector) this.target.generatedComponent()).inject((SendFileActivity) this.target);
        }
    }
}
