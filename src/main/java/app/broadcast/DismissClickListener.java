/*
 * Dialog button handler that closes the dialog whichever button was pressed.
 */
package app.broadcast;

import android.content.DialogInterface;

/**
 * <p>Click listener that dismisses the dialog.</p>
 */

public final class DismissClickListener
    implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(final DialogInterface dialogInterface, final int i) {
        dialogInterface.dismiss();
    }
}
