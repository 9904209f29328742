/*
 * Handles clicks for two kinds of target, chosen by type. Type 0 treats the target as a
 * NewBroadcastPostActivity and opens the location picker. Any other type treats it as an
 * ImageVideoViewHolder and opens a viewer for its attachment.
 */
package app.ui.callbacks

import android.content.Intent
import android.view.View
import app.broadcast.BroadcastMessageAdapter
import app.broadcast.BroadcastMessageAdapter.ImageVideoViewHolder
import com.fenvotor.saltim.ui.activities.LocationActivity
import com.fenvotor.saltim.ui.activities.NewBroadcastPostActivity
import com.fenvotor.saltim.ui.activities.ViewImageActivity
import com.fenvotor.saltim.ui.activities.ViewVideoActivity

class BroadcastAttachmentClickListener(private val target: Any, private val type: Int): View.OnClickListener {
    override fun onClick(v: View) {
        if (type == 0) {
            with(target as NewBroadcastPostActivity) {
                // Pauses the data store before the activity leaves the screen.
                dataStore?.setPaused(true)
                hideAttachmentOptions()
                // Request code 13 identifies the location result when it comes back to the
                // activity.
                startActivityForResult(Intent(this, LocationActivity::class.java), 13)
            }
        } else {
            with(target as ImageVideoViewHolder) {
                // The image viewer opens only for a decodable image that is stored locally and has
                // a non-empty key. Otherwise a video opens the video player and anything else does
                // nothing.
                if (!(fileService.isDecodableImage(attachment) && BroadcastMessageAdapter.BaseViewHolder.isFileLocal(attachment) && !attachment.key.isNullOrEmpty())) {
                    if (isVideo()) {
                        ViewVideoActivity.start(itemView.context, attachment.id)
                    }
                    return
                }
                ViewImageActivity.ViewImageLauncher.start(itemView.context, message.description, attachment.id, message.groupJid)
            }
        }
    }
}
