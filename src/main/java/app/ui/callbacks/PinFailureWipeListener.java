/*
 * On any button of its dialog, logs a verbose message through Timber and calls SecureWipe.wipe().
 * It does not dismiss the dialog.
 */
package app.ui.callbacks;

import android.content.DialogInterface;

import app.audio2.SecureWipe;

import timber.log.Timber;

public final class PinFailureWipeListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Timber.v("Wiping data because the user has attempted pin entry too many times");
        SecureWipe.wipe();
    }
}
