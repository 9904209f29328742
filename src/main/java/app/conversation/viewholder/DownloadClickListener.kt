/*
 * Starts a download of the given message's attachment when tapped, using the holder's file,
 * preference and message services.
 */
package app.conversation.viewholder

import android.view.View
import app.attachment.download.DownloadAttachmentTask
import com.fenvotor.saltim.db.Message2

internal class DownloadClickListener(
    private val holder: ImageMessageViewHolder,
    private val message: Message2
) : View.OnClickListener {
    override fun onClick(v: View) {
        val holder = holder
        val msg = message
        // This switches the holder's controls to their second child before the task starts, so
        // that child is on screen while the download runs.
        holder.userControls.displayedChild = 1
        val mr = holder.messageRepository
        DownloadAttachmentTask(msg, holder.fileService, holder.preferenceService, mr).execute()
        // With the button disabled, a second tap cannot start another task for the same message.
        holder.uploadDownloadButton.isEnabled = false
    }

}
