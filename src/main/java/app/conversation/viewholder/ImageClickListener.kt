/*
 * Opens the image viewer when the holder's image is already stored locally and no audio recording
 * is running. A tap during recording only shows a toast. Without a local path, the tap starts a
 * download instead.
 */
package app.conversation.viewholder

import android.view.View
import android.widget.Toast
import app.attachment.download.DownloadAttachmentTask
import app.attachments2.MessageRepository
import app.audio2.AudioHelper
import preferences.PreferenceService
import com.cascade.secure.R
import com.fenvotor.saltim.ui.activities.ViewImageActivity

internal class ImageClickListener(
    private val holder: ImageMessageViewHolder,
    private val view: View,
    private val preferenceService: PreferenceService,
    private val messageRepository: MessageRepository
    ) : View.OnClickListener {
        override fun onClick(v: View) {
            holder.apply {
                // Only the presence of a path counts as downloaded here; whether the file still
                // exists is not checked.
                if (message.attachment.local_path != null){
                    if (!AudioHelper.recording){
                        ViewImageActivity.ViewImageLauncher.start(
                            view.context,
                            message.body,
                            message.attachment.id,
                            message.group_jid ?: message.related_jid
                        )
                    }else{
                        Toast.makeText(view.context, R.string.cannot_open, Toast.LENGTH_SHORT).show()
                    }
                }else{
                    DownloadAttachmentTask(
                        message,
                        fileService,
                        this@ImageClickListener.preferenceService,
                        this@ImageClickListener.messageRepository
                    ).execute()
                }
            }

        }
    }
