/*
 * When the password dialog is shown, colours its confirm button with the positive colour and moves
 * focus to the password input held by PasswordDialog; the cancel button keeps its default colour.
 */
package ui.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.cascade.secure.R;

/** Set the password button colour and put focus on the input */
public final class PasswordDialogShowListener implements DialogInterface.OnShowListener {
    public final PasswordDialog passwordDialog;
    public final AlertDialog dialog;
    public final Activity activity;

    public PasswordDialogShowListener(PasswordDialog dialog, AlertDialog alertDialog, FragmentActivity activity) {
        this.passwordDialog = dialog;
        this.dialog = alertDialog;
        this.activity = activity;
    }

    @Override
    public final void onShow(DialogInterface dialog) {
        // Read from the stored dialog, so this listener must be registered on the same dialog
        // passed in as alertDialog.
        final Button button = this.dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        button.setTextColor(ContextCompat.getColor(activity, R.color.positive));

        // Put focus on the input
        passwordDialog.passwordInput.requestFocus();
    }
}
