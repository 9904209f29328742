package app.ui.callbacks

import android.view.View
import app.broadcast.BroadcastMessageAdapter.ImageVideoViewHolder
import app.attachments.FileService
import com.fenvotor.saltim.ui.activities.ViewImageActivity
import com.fenvotor.saltim.ui.activities.ViewVideoActivity

/**
 * kind 1 (the only kind in use): a tap on the picture of a broadcast image or video row opens the
 * local file in the image or video viewer.
 */
class ImageClickListener(private val target: Any, private val kind: Int) : View.OnClickListener {
    override fun onClick(v: View) {
        when (kind) {
            else -> with(target as ImageVideoViewHolder) {
                if (FileService.isVideoMime(attachment.mime)) {
                    ViewVideoActivity.start(itemView.context, attachment.id)
                } else {
                    ViewImageActivity.ViewImageLauncher.start(itemView.context, message.description, attachment.id, message.groupJid)
                }
            }
        }
    }
}
