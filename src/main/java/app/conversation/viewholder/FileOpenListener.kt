package app.conversation.viewholder

import android.view.View
import app.attachment.download.DownloadAttachmentTask
import app.attachments2.MessageRepository
import preferences.PreferenceService

/**
 * A tap on a received file: opens it when it is on the device, otherwise downloads it (the row
 * shows the progress).
 */
class FileOpenListener(
    private val holder: FileMessageViewHolder,
    private val view: View,
    private val preferenceService: PreferenceService,
    private val messageRepository: MessageRepository
) : View.OnClickListener {
    override fun onClick(v: View?) {
        holder.apply {
            if (message.attachment?.local_path != null) {
                openAttachment()
            } else {
                userControls.displayedChild = 1
                DownloadAttachmentTask(message, fileService, preferenceService, messageRepository).execute()
            }
        }
    }
}
