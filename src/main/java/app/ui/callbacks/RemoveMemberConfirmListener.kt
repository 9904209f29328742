/*
 * On confirmation, builds a one-element participant list from jid and wraps it in a JSON array. It
 * then posts work built from that payload, the group id, the constant 3 and the list to a
 * short-lived background HandlerThread.
 */
package app.ui.callbacks

import android.content.DialogInterface
import android.os.Handler
import android.os.HandlerThread
import app.groupsync.GroupChatNetworkUtils
import util.ListUtils
import org.json.JSONArray
import timber.log.Timber
import androidx.room.k_2

class RemoveMemberConfirmListener(
    val jid: String?,
    val groupJid: String?
) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {
        GroupChatNetworkUtils.GroupSync.instance
        val participants = ListUtils.asArrayList(jid)
        // groupJid must be non-null, because a null throws here before any thread starts.
        val groupId = groupJid!!
        Timber.i("Requesting group member removal from: $groupId")
        val payload = JSONArray(participants)
        val thread = HandlerThread("remove-from-group")
        thread.start()
        Handler(thread.looper).post(
            k_2(
                payload,
                groupId,
                3,
                participants
            )
        )
        // quitSafely lets the work already posted run before the looper stops.
        thread.quitSafely()
    }
}
