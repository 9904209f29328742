/*
 * Handles a choice from a dialog on a broadcast message: index 0 forwards the message through the
 * holder and index 1 shares its titlesAsBody text. Both first require any attachment to have a
 * local_path and show a download prompt when it is missing. Other indices do nothing.
 */
package app.broadcast

import android.content.DialogInterface
import android.view.View
import android.widget.Toast
import app.share.shareText
import helpers.CropHelper
import com.cascade.secure.R
import com.fenvotor.saltim.db.BroadcastMessage
import com.fenvotor.saltim.db.Group2

class AttachmentActionClickListener(
    private val itemView: View,
    private val message: BroadcastMessage,
    private val contact: Group2,
    private val holder: BroadcastMessageAdapter.BaseViewHolder
) :
    DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, index: Int) {
        when (index) {
            0 -> {
                if (message.attachment_id != null) {
                    // A missing attachment record and a record without local_path are treated
                    // alike, so forwarding stays blocked until the file exists locally.
                    if (holder.attachmentRepository.getAttachment(message.attachment_id!!)?.local_path == null) {
                        CropHelper.showMessage(itemView.context, R.string.please_download_attachment)
                    } else {
                        holder.forwardMessage(message, contact)
                    }
                } else {
                    holder.forwardMessage(message, contact)
                }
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
                // Reached when there is no attachment or its file has a local_path; only the
                // titlesAsBody string is handed to shareText.
                itemView.context.shareText(message.titlesAsBody)
            }

        }

    }

}
