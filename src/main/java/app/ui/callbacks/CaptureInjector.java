/*
 * Contract the capture base casts its component to, so inject() can fill a CaptureActivity.
 */
package app.ui.callbacks;

import com.fenvotor.saltim.ui.activities.CaptureActivity;

public interface CaptureInjector {
    void inject(CaptureActivity captureActivity);
}
