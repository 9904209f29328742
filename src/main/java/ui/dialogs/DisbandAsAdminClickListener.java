package ui.dialogs;

import android.content.DialogInterface;

import app.groupsync.GroupChatNetworkUtils;
import com.fenvotor.saltim.db.Group2;
import timber.log.Timber;

/** Tapping 'disband' on the 'leave group' dialog. */
public final class DisbandAsAdminClickListener implements DialogInterface.OnClickListener {
    public final Group2 group;

    public DisbandAsAdminClickListener(Group2 groupGroup2) {
        group = groupGroup2;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Timber.i("GROUP-DISBAND: User has tapped 'disband' while leaving as an admin");
        // The shared instance is read first (made if missing), on every click. The disband itself is
        // asynchronous and keyed by the group's JID.
        GroupChatNetworkUtils.GroupSync.getInstance();
        GroupChatNetworkUtils.disbandGroupAsync(group.getJid());
    }
}
