/*
 * Dismisses the dialog given at construction on any click, ignoring both the dialog argument and
 * the button index.
 */
package app.ui.callbacks;

import android.content.DialogInterface;

public final class DialogDismissListener implements DialogInterface.OnClickListener {
    public final DialogInterface dialog;

    public DialogDismissListener(DialogInterface dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(DialogInterface ignored, int which) {
        dialog.dismiss();
    }
}
