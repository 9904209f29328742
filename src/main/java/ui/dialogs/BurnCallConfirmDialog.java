/*
 * Builds and immediately shows a non-cancelable confirmation dialog for burning a call;
 * constructing this object is what displays it.
 */
package ui.dialogs;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import app.burn.BurnManager;

import com.cascade.secure.R;

public final class BurnCallConfirmDialog extends AlertDialog {

    public BurnCallConfirmDialog(final FragmentActivity activity, String sender, String jidBare, Context context,
                                 BurnManager listener) {
        super(context);

        // The dialog shown is a separate one built from the activity with the custom style; this
        // instance only hands the context to super.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.CustomAppCompatAlertDialog);

        // Set the dialog title, message, actions
        builder.setTitle(R.string.confirm_burn_call);
        builder.setMessage(R.string.confirm_burn_call_msg);
        builder.setPositiveButton(R.string.confirm,  new CallCancelClickListener(listener, sender, jidBare));
        builder.setNegativeButton(R.string.cancel, new CancelClickListener());
        // Not cancelable: back press and outside taps don't close it, so the user must pick
        // confirm or cancel.
        builder.setCancelable(false);

        // Create the dialog
        AlertDialog dialog = builder.create();
        // Set before show so the button colours are applied on the first display.
        dialog.setOnShowListener(new BurnCallColorListener(dialog, activity));
        dialog.show();
    }
}
