package app.conversation.listeners

import android.view.View
import app.attachment.download.DownloadBroadcastAttachmentTask
import app.broadcast.BroadcastMessageAdapter
import views.ViewUtils2

/**
 * kind 3 (the only kind in use) starts the download of a broadcast audio row's attachment.
 */
class DownloadClickListener(val target: Any, val kind: Int) : View.OnClickListener {

    override fun onClick(v: View?) {
        when (kind) {
            else -> (target as BroadcastMessageAdapter.AudioViewHolder).let {
                val task = DownloadBroadcastAttachmentTask(it.fileService, it.attachment, it.itemView.context)
                task.execute()
                // Kept by attachment id, so a rebind shows progress instead of the button.
                BroadcastMessageAdapter.downloadTasks.put(it.attachment.id!!.toInt(), task)
                ViewUtils2.show(it.transferProgress)
                ViewUtils2.hide(it.downloadButton)
            }
        }
    }
}
