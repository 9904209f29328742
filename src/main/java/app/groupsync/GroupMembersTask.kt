/*
 * Asks the server to add the members in memberJids, passed as one string, to the group groupJid.
 * On success it reads and logs the response body, posts a GroupEvent, and then calls
 * GroupChatNetworkUtils.changeGroupMembers for the group. On failure it logs and closes the
 * response.
 */
package app.groupsync

import calls.events.actions.GroupEvent
import com.fenvotor.saltim.api.ApiUtils
import java.io.IOException
import org.greenrobot.eventbus.EventBus
import timber.log.Timber

class GroupMembersTask(private val memberJids: StringBuilder,
                       private val groupJid: String) : Runnable {

    // Fixed to true, so this task always adds members
    private val adding = true

    override fun run() {
        val response = if(adding) {
            ApiUtils.apiAddMembersToGroup(groupJid, memberJids.toString())
        } else {
            ApiUtils.apiRemoveMembersFromGroup(groupJid, memberJids.toString())
        }

        if (response.isSuccessful) {
            try {
                // An IOException while reading the body skips both the event and the member
                // update.
                val body = response.body!!.string()
                Timber.v("changeMembers request response received: $body")
                Timber.d("Successfully ${ if(adding) "added" else "removed" } members from group with id: "
                        + groupJid + " Message: " + body)
                EventBus.getDefault().post(GroupEvent())
                // The stored group takes the members the portal now has.
                GroupChatNetworkUtils.changeGroupMembers(groupJid)

            } catch (ioe3: IOException) {
                Timber.e(ioe3)
            }

        } else {
            Timber.e("Failed to ${ if(adding) "add" else "remove" } members from group")
            // The response is closed here because its body is not read on this path.
            response.close()
        }
    }
}
