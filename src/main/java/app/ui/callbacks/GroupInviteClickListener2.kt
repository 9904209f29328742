/*
 * Handles a click on the invite button by adding the selected contacts to the group named by the
 * given jid. It looks the group up, builds a JSON member list from the selected contacts, posts a
 * GroupMembersTask with that list to a new background thread, and finishes the activity. If the
 * jid is null or no group is found, it logs the error, shows a toast and leaves the activity open.
 */
package app.ui.callbacks

import android.os.Handler
import android.os.HandlerThread
import android.view.View
import android.widget.Toast
import app.groupsync.GroupChatNetworkUtils
import app.groupsync.GroupMembersTask
import com.fenvotor.saltim.db.Group2 as Group
import com.fenvotor.saltim.ui.activities.GroupInviteSelectorActivity
import timber.log.Timber
import java.util.ArrayList

class  GroupInviteClickListener2(private val activity: GroupInviteSelectorActivity, private val groupJid: String?) : View.OnClickListener {

    override fun onClick(v: View?) {
        // The button is re-enabled only on the failure path; on success the activity finishes.
        activity.inviteButton.isEnabled = false
        val group: Group? = groupJid?.let { activity.groupRepository.getGroup(it) }

        if (group != null) {
            GroupChatNetworkUtils.GroupSync.instance
            val jid = group.jid
            val memberJids = ArrayList<String>()
            for (contact in activity.selectionModel.selectedContacts) {
                memberJids.add(contact.jid)
            }

            // Builds the JSON member list: [{"jid":"...","admin":false},...]
            val members = StringBuilder()
            members.append("[")
            val size = memberJids.size
            for (i in 0 until size) {
                members.append("{\"jid\":\"")
                members.append(memberJids[i])
                members.append("\",\"admin\":false}")
                // Adds a comma after every entry but the last, so jids a and b give
                // [{"jid":"a","admin":false},{"jid":"b","admin":false}]. No selection gives [].
                if (i != memberJids.size - 1) {
                    members.append(",")
                }
            }
            members.append("]")

            val thread = HandlerThread("change-members")
            thread.start()
            Handler(thread.looper).post(GroupMembersTask(members, jid))
            // quitSafely lets the already posted task run before the looper stops.
            thread.quitSafely()
            activity.finish()
        } else {
            Timber.e("Could not send invite as group is null with jid: $groupJid")
            activity.inviteButton.isEnabled = true
            Toast.makeText(activity.applicationContext, "Failed to send invite. Please try again!", Toast.LENGTH_SHORT).show()
        }
    }
}
