/*
 * When the burn-conversation dialog appears, sets its positive button text to the positive colour
 * and its negative button text to the negative colour, both resolved from the stored activity.
 */
package ui.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.cascade.secure.R;

/** Changes the colour of the buttons in the confirmation dialog on display */
public final class BurnConversationColorListener implements DialogInterface.OnShowListener {
    public final AlertDialog dialog;
    public final Activity activity;

    public BurnConversationColorListener(AlertDialog dialog, FragmentActivity activity) {
        this.dialog = dialog;
        this.activity = activity;
    }

    @Override
    public final void onShow(DialogInterface dialog) {
        // The stored dialog is queried rather than the argument, so this must be attached to the
        // dialog it was constructed with; by onShow both buttons have been created.
        final Button positiveButton = this.dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        positiveButton.setTextColor(ContextCompat.getColor(activity, R.color.positive));
        final Button negativeButton = this.dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        negativeButton.setTextColor(ContextCompat.getColor(activity, R.color.negative));
    }
}
