/*
 * Acts as an observer that rebuilds the activity's packet ID dialog builder whenever the related
 * messages change, then sets a click listener on the message ID view. The first message decides
 * between a P2P title and a correlation ID title. Each message adds one line, either its packet ID
 * or "packetId: name", where the name is looked up in the recipient repository and falls back to
 * related_jid.
 */
package app.ui.callbacks

import android.graphics.drawable.ColorDrawable
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import com.cascade.secure.R
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.fenvotor.saltim.db.Message2
import com.fenvotor.saltim.ui.activities.MessageInfoActivity
import app.misc.AttachmentClickListener

/**
 * [PacketIdDialogUpdater] is used in [MessageInfoActivity] for building the packet ID dialog
 * from the related messages.
 */
class PacketIdDialogUpdater(
    val activity: MessageInfoActivity
) : Observer<List<Message2>> {
    override fun onChanged(messages: List<Message2>) {
        // Each change replaces any previous builder; an empty list leaves it without a title or
        // message.
        activity.dialogBuilder = MaterialAlertDialogBuilder(activity)
        val message = messages.getOrNull(0)
        message?.let {
            activity.dialogBuilder!!.setBackground(ColorDrawable(ContextCompat.getColor(activity, R.color.white)))
            // The P2P title uses the activity's msgPacketId, not the first message's packet_id.
            val title = if (it.isP2PMessage()) "Correlation ID for packet ID: ${activity.msgPacketId}"
            else "Packet IDs for correlation ID: ${it.correlation_id}"
            activity.dialogBuilder!!.setTitle(title)

            val message = buildString {
                messages.forEach {
                    append(if (it.isP2PMessage()) it.packet_id
                    else "${it.packet_id}: ${activity.recipientRepository.findMember(it.group_jid, it.related_jid)?.displayName ?: it.related_jid}")
                    append("\n")
                }
            }
            activity.dialogBuilder!!.setMessage(message)

        }
        // The listener is set on every change, even when the list was empty.
        activity.messageId.setOnClickListener(
            AttachmentClickListener(
                activity,
                1
            )
        )
    }
}
