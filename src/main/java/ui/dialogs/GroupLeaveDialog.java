/*
 * Builds and shows a non-cancelable dialog for leaving or disbanding a group, where the buttons
 * offered depend on whether the user is the group admin and whether only disbanding is allowed; a
 * neutral cancel button is always added.
 */
package ui.dialogs;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import com.cascade.secure.R;
import com.fenvotor.saltim.db.Group2;
import com.fenvotor.saltim.ui.activities.GroupInfoActivity;

import app.ui.dialogs.MultiActionClickListener;

public final class GroupLeaveDialog extends AlertDialog {

    public static final int DEFAULT_CODE = 0;
    public GroupLeaveDialog(GroupInfoActivity activity, Group2 group, Context context, boolean disbandOnly) {
        super(context);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.CustomAppCompatAlertDialog);

        // As an admin you can either disband or leave.
        if (group.getAdmin()) {
            // Admin with disbandOnly gets a title and a single disband button, no message;
            // otherwise the admin gets a message plus disband as positive and leave as negative.
            if (disbandOnly) {
                builder.setTitle(R.string.are_you_sure_disband);
                builder.setPositiveButton(R.string.disband, new DisbandGroupClickListener(group));
            } else {
                builder.setTitle(R.string.leave_confirm_title);
                builder.setMessage(R.string.leave_confirm_message);
                builder.setPositiveButton(R.string.disband, new DisbandAsAdminClickListener(group));
                builder.setNegativeButton(R.string.leave, new LeaveGroupClickListener(group));
            }
        } else {
            // Regular members can only leave.
            builder.setPositiveButton(R.string.leave, new MultiActionClickListener(group, 1));
        }

        // Every variant, including the non-admin one with only a leave button and no title, gets
        // this cancel; with cancelable false the buttons are the only way to close it.
        builder.setNeutralButton(R.string.cancel, new DismissNeutralListener());
        builder.setCancelable(false);

        AlertDialog dialog = builder.create();
        // Colours the positive and negative buttons on show, for every variant.
        dialog.setOnShowListener(new GroupInfoColorListener(dialog, activity));
        dialog.show();
    }
}
