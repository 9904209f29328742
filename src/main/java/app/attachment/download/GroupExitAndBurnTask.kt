/*
 * Leaves the group on a background thread, or disbands it when group.admin is set. It then burns
 * that jid's conversation and posts StringHolder and GroupEvent on the default EventBus. Finally
 * it dismisses the dialog on the main thread.
 */
package app.attachment.download

import android.app.AlertDialog
import android.os.AsyncTask
import com.fenvotor.saltim.db.Group2
import app.burn.BurnManager
import app.groupsync.GroupChatNetworkUtils
import calls.events.actions.GroupEvent
import calls.events.actions.StringHolder
import org.greenrobot.eventbus.EventBus

internal class GroupExitAndBurnTask(
        private val dialog: AlertDialog,
        private val group: Group2,
        private val burnService: BurnManager
) : AsyncTask<Void, Void, Void?>() {

    override fun doInBackground(vararg voids: Void): Void? {
        Thread.currentThread().name = "Salt-AT-GroupExitAndBurn"

        if (group.admin) {
            // Disband group
            GroupChatNetworkUtils.disbandGroupSync(group.jid)
        } else {
            // Exit group
            GroupChatNetworkUtils.leaveGroupSync(group.jid)
        }
        val jid = group.jid
        // Burning starts only after the synchronous network call returns. With MPOP on, the burn
        // also goes to this user's paired clients.
        if (burnService.mpopService.isMPopEnabled()) {
            // Both branches pass the same jid and false; only the sync variant reaches paired
            // clients.
            burnService.burnConversationAndSync(jid, false)
        } else {
            burnService.burnConversation(jid, false)
        }
        // Notify subscribers
        EventBus.getDefault().post(StringHolder())
        // Posted from the background thread, so each subscriber's EventBus thread mode decides
        // where it runs.
        EventBus.getDefault().post(GroupEvent())

        return null
    }

    override fun onPostExecute(result: Void?) {
        super.onPostExecute(result)
        dialog.dismiss()
    }
}
