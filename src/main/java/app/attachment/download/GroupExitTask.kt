/*
 * Leaves the group through a blocking network call on a background thread, or disbands it when
 * group.admin is set. It then dismisses the given dialog on the main thread.
 */
package app.attachment.download

import android.app.AlertDialog
import android.os.AsyncTask
import com.fenvotor.saltim.db.Group2
import app.groupsync.GroupChatNetworkUtils

internal class GroupExitTask(
        private val dialog: AlertDialog,
        private val group: Group2
) : AsyncTask<Void, Void, Void?>() {

    override fun doInBackground(vararg voids: Void): Void? {
        Thread.currentThread().name = "Salt-AT-GroupExit"

        if (group.admin) {
            // Disband group
            GroupChatNetworkUtils.disbandGroupSync(group.jid)
        } else {
            // Exit group
            GroupChatNetworkUtils.leaveGroupSync(group.jid)
        }

        return null
    }

    override fun onPostExecute(result: Void?) {
        super.onPostExecute(result)
        // Runs only after the blocking network call has returned.
        dialog.dismiss()
    }

}
