/*
 * One click handler serves two dialogs, chosen by switch. A value of 0 records that the
 * do-not-disturb override was asked about, and any other value leaves the group in target
 * asynchronously.
 */
package app.ui.dialogs

import android.content.DialogInterface
import app.groupsync.GroupChatNetworkUtils
import com.fenvotor.saltim.db.Group2
import timber.log.Timber
import ui.dialogs.GroupLeaveDialog

class MultiActionClickListener(private val target: Any, private val switch: Int) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        // target must be a DialogFactory for 0 and a Group2 otherwise, or the cast throws.
        when (switch) {
            0 -> {
                val factory = target as DialogFactory
                factory.preferenceService.setBoolean("override_no_not_disturb_asked", true)
            }
            else -> {
                val group = target as Group2
                val code = GroupLeaveDialog.DEFAULT_CODE
                Timber.i("GROUP-DISBAND: User has tapped 'leave'")
                GroupChatNetworkUtils.leaveGroupAsync(group.jid)
            }
        }
    }
}
