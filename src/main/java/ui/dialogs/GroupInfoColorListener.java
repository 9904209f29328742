/*
 * Sets the positive and negative button colours of a group-info confirmation dialog once it shows,
 * resolving both colours against the GroupInfoActivity stored as a plain Activity.
 */
package ui.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.cascade.secure.R;
import com.fenvotor.saltim.ui.activities.GroupInfoActivity;

/** Changes the colour of the buttons in the confirmation dialog on display */
public final class GroupInfoColorListener implements DialogInterface.OnShowListener {
    public final AlertDialog dialog;
    public final Activity activity;

    public GroupInfoColorListener(AlertDialog dialog, GroupInfoActivity activity) {
        this.dialog = dialog;
        this.activity = activity;
    }

    @Override
    public final void onShow(DialogInterface dialog) {
        // The buttons come from the stored dialog, so this listener belongs on that same dialog;
        // onShow runs after they have been created.
        final Button positiveButton = this.dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        positiveButton.setTextColor(ContextCompat.getColor(activity, R.color.positive));
        final Button negativeButton = this.dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        negativeButton.setTextColor(ContextCompat.getColor(activity, R.color.negative));
    }
}
