/*
 * Handles an avatar tap for one of three callers chosen by source: 0 shows a toast on the
 * conference call screen, 1 forwards to the broadcast post screen, and any other value starts
 * downloading a broadcast image or video attachment from its view holder. The target is cast to
 * the type that source implies, so a mismatched pair throws ClassCastException on click.
 */
package app.ui.callbacks

import android.view.View
import android.widget.Toast
import app.attachment.download.DownloadBroadcastAttachmentTask
import app.broadcast.BroadcastMessageAdapter
import com.cascade.secure.R
import com.fenvotor.saltim.ui.activities.ConferenceCallActivity
import com.fenvotor.saltim.ui.activities.NewBroadcastPostActivity
import views.ViewUtils2

class AvatarClickListener(
    val target: Any,
    val source: Int
) : View.OnClickListener {

    override fun onClick(v: View?) {
        when (source) {
            0 -> {
                val conferenceCallActivity = target as ConferenceCallActivity
                Toast.makeText(
                    conferenceCallActivity,
                    conferenceCallActivity.getString(R.string.conference_invite_owner),
                    Toast.LENGTH_SHORT
                ).show()
            }
            1 -> {
                (target as NewBroadcastPostActivity).onAvatarClicked()
            }
            else -> {
                (target as BroadcastMessageAdapter.ImageVideoViewHolder).let {
                    val attachment = it.attachment
                    val context = it.itemView.context
                    val fileService = it.fileService
                    val task = DownloadBroadcastAttachmentTask(fileService, attachment, context)
                    task.execute()
                    // The running task is stored under the attachment id converted to Int, so any
                    // lookup in downloadTasks must use the same conversion, and the id must be
                    // non-null here.
                    BroadcastMessageAdapter.downloadTasks.put(it.attachment.id!!.toInt(), task)
                    // Swaps the download button for the progress indicator so the row shows the
                    // download as in progress.
                    ViewUtils2.show(it.downloadProgress)
                    ViewUtils2.hide(it.download)
                }
            }
        }
    }
}
