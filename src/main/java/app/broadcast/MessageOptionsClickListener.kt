/*
 * Handles choices 0 to 4 from an options dialog on a broadcast message. Index 0 asks to confirm a
 * burn, 1 opens the post editor, 2 opens the message's info screen, 3 starts forwarding and 4
 * shares the text. Editing, forwarding and sharing first require any attachment to have a
 * local_path. Otherwise a short toast asks for a download and nothing else happens.
 */
package app.broadcast

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.Toast
import app.share.shareText
import com.cascade.secure.R
import com.fenvotor.saltim.db.BroadcastMessage
import com.fenvotor.saltim.db.Group2
import com.fenvotor.saltim.messaging.ui.forward.ForwardContactSelectorActivity
import com.fenvotor.saltim.ui.activities.BroadcastInfoActivity
import com.fenvotor.saltim.ui.activities.NewBroadcastPostActivity

class MessageOptionsClickListener(
    private val itemView: View,
    private val message: BroadcastMessage,
    private val contact: Group2,
    private val holder: BroadcastMessageAdapter.BaseViewHolder
) :
    DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, index: Int) {
        when (index) {
            // The confirmation dialog runs BurnConfirmClickListener on its positive button and
            // DismissClickListener on its negative one.
            0 -> AlertDialog.Builder(itemView.context, R.style.CustomAppCompatAlertDialog)
                .setTitle(itemView.context.getString(R.string.bc_burn_post_title))
                .setMessage(itemView.context.getString(R.string.bc_burn_post_message))
                .setPositiveButton(
                    itemView.context.getString(R.string.bc_burn),
                    BurnConfirmClickListener(itemView, message)
                )
                .setNegativeButton(itemView.context.getString(R.string.cancel), DismissClickListener())
                .create()
                .apply {
                    // Registered before show() so it runs on the first show, when the positive
                    // button exists and can be coloured.
                    setOnShowListener(PositiveButtonColorListener(this, itemView))
                    show()
                }
            1 -> {
                if (message.hasAttachment()) {
                    val attachmentId = message.attachment_id!!
                    val attachment = holder.attachmentRepository.getAttachment(attachmentId)
                    if (attachment?.local_path == null) {
                        Toast.makeText(itemView.context, "Please download the attachment first", Toast.LENGTH_SHORT)
                            .show()
                        return
                    }
                }

                // Needs a saved message: message.id is forced non-null here, as it is in the info
                // and forward branches.
                NewBroadcastPostActivity.start(itemView.context, message.id!!, message.groupJid)
            }
            // The info screen receives the message id under the EXTRA_BC_ID extra.
            2 -> itemView.context.startActivity(Intent(itemView.context, BroadcastInfoActivity::class.java).putExtra("EXTRA_BC_ID", message.id!!))
            3 -> {
                if (message.attachment_id != null) {
                    if (holder.attachmentRepository.getAttachment(message.attachment_id!!)?.local_path == null) {
                        Toast.makeText(
                            itemView.context,
                            itemView.context.getString(R.string.please_download_attachment), Toast.LENGTH_SHORT
                        )
                            .show()
                    } else {
                        // Passes only this message's id, together with the contact's jid, to the
                        // forward selector.
                        ForwardContactSelectorActivity.Launcher.start(itemView.context, longArrayOf(message.id!!), contact.jid)
                    }
                } else {
                    ForwardContactSelectorActivity.Launcher.start(itemView.context, longArrayOf(message.id!!), contact.jid)
                }
            }
            4 -> {
                if (message.hasAttachment()) {
                    val attachmentId = message.attachment_id!!
                    val attachment = holder.attachmentRepository.getAttachment(attachmentId)
                    if (attachment?.local_path == null) {
                        Toast.makeText(itemView.context, "Please download the attachment first", Toast.LENGTH_SHORT)
                            .show()
                        return
                    }
                }

                // Follows the same attachment rule as editing: sharing proceeds only when there is
                // no attachment or its file has a local_path.
                itemView.context.shareText(message.titlesAsBody)
            }
        }
    }
}
