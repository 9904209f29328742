package ui.dialogs;

import android.content.DialogInterface;

import app.groupsync.GroupChatNetworkUtils;
import com.fenvotor.saltim.db.Group2;
import timber.log.Timber;

/** Tapping 'leave' on the 'leave group' dialog. */
public final class LeaveGroupClickListener implements DialogInterface.OnClickListener {
    public final Group2 group;

    public LeaveGroupClickListener(Group2 groupGroup2) {
        group = groupGroup2;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Timber.i("GROUP-DISBAND: User has tapped 'leave'");
        // The shared instance is read first (made if missing); leaving happens asynchronously, keyed by the
        // group's JID.
        GroupChatNetworkUtils.GroupSync.getInstance();
        GroupChatNetworkUtils.leaveGroupAsync(group.getJid());
    }
}
