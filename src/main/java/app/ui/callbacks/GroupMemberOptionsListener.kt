/*
 * Acts on the option a user picked for one group member: view their contact info, open a
 * one-to-one conversation, start a call, remove them from the group, or flip their admin status.
 * The picked label is read from options by position and compared against localized strings, so
 * options must hold the same strings, in the same order, as the dialog's items. Removal is allowed
 * only while XMPP is connected and needs a second confirmation that hands off to
 * RemoveMemberConfirmListener.
 */
package app.ui.callbacks

import android.content.DialogInterface
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.cascade.secure.R
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.conversation.ui.activity.SingleConversationActivity
import com.fenvotor.saltim.db.Contact
import com.fenvotor.saltim.db.Group2
import com.fenvotor.saltim.db.GroupMember
import com.fenvotor.saltim.ui.activities.ContactInfoActivity
import com.fenvotor.saltim.ui.activities.GroupInfoActivity
import app.groupsync.GroupChatNetworkUtils
import app.audio2.BottomNavUtils
import chat.helpers.JidUtils
import util.ListUtils

class GroupMemberOptionsListener(
    val options: ArrayList<String?>,
    val activity: GroupInfoActivity,
    val groupMember: GroupMember,
    val contact: Contact?,
    val group: Group2?
) : DialogInterface.OnClickListener {

    override fun onClick(di: DialogInterface?, position: Int) {
        // position indexes options directly, so an out-of-range position throws, and a label that
        // matches none of the branches does nothing.
        val option = options[position]
        when {
            option == activity.getString(R.string.group_info_view) -> {
                ContactInfoActivity.Launcher.start(activity, groupMember.jid)
            }
            option == activity.getString(R.string.group_info_message) -> {
                SingleConversationActivity.Launcher.start(activity, groupMember.jid)
            }
            option == activity.getString(R.string.group_info_call) -> {
                // Without a contact, the call option does nothing.
                if (null != contact) {
                    // The contact is recorded before the permission check, so it is set both when
                    // the call starts at once and when permissions are requested first.
                    activity.pendingCallContact = contact
                    if (activity.permissionService.hasCallPermissions()) {
                        BottomNavUtils.startCall(activity, contact, false)
                    } else {
                        activity.permissionService.requestCallPermissions(activity)
                    }
                }
            }
            option == activity.getString(R.string.group_info_remove) -> {
                val jid = groupMember.jid
                val groupJid = groupMember.group_jid
                // When offline, no confirmation is shown and only a toast explains why.
                if (SaltIMApplication.AppHelper.isXmppConnected()) {
                    val mc = activity.contactRepository
                    // This local contact shadows the constructor's contact and is looked up again
                    // by jid to get the display name.
                    val contact = mc.getContact(jid)
                    // Falls back to the decoded jid when the repository has no contact, so the
                    // message always names the member.
                    val displayName = if (null != contact) contact.name else JidUtils.decodeJid(jid)
                    val confirmationDialog = AlertDialog.Builder(activity)
                    confirmationDialog.setMessage(activity.getString(R.string.are_you_sure_remove_from_group, displayName))
                    confirmationDialog.setPositiveButton(
                        activity.getString(R.string.yes),
                        RemoveMemberConfirmListener(jid, groupJid)
                    )
                    // Cancel is handled by DialogDismissListener, which is given the options
                    // dialog di.
                    confirmationDialog.setNegativeButton(
                        activity.getString(R.string.cancel),
                        DialogDismissListener(di)
                    )
                    confirmationDialog.show()
                } else {
                    Toast.makeText(
                        activity,
                        R.string.cannot_perform_while_offline,
                        Toast.LENGTH_SHORT
                    )
                    .show()
                }
            }
            option == activity.getString(R.string.group_info_make_admin) -> {
                // Passes the inverse of the member's current admin flag, so an admin yields false
                // and a non-admin yields true; group must be non-null.
                GroupChatNetworkUtils.GroupSync.instance.addAdmins(
                    group!!.jid,
                    ListUtils.asArrayList(groupMember.jid),
                    !groupMember.admin
                )
            }
            else -> {
                // Remove admin makes the same call as make admin, and the negated flag decides
                // which way the status changes.
                if (option == activity.getString(R.string.group_info_remove_admin)) {
                    GroupChatNetworkUtils.GroupSync.instance.addAdmins(
                        group!!.jid,
                        ListUtils.asArrayList(groupMember.jid),
                        !groupMember.admin
                    )
                }
            }
        }
    }
}
