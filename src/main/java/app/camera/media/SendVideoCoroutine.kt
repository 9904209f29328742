/*
 * Sends a recorded video as a message to one recipient. The caption and any pending reply id come
 * from the view model, and the file is encrypted to a local .mp4 under a new key. The source is
 * deleted, and one request goes to EventBus or the velvator handler.
 */
package app.camera.media

import android.content.ContentResolver
import android.net.Uri
import com.fenvotor.saltim.attachments.AttachmentEx
import com.fenvotor.saltim.attachments.AttachmentUtils
import com.fenvotor.saltim.media.camera.CameraActivityViewModel
import calls.events.actions.MessageRequests
import org.greenrobot.eventbus.EventBus
import java.io.File

class SendVideoCoroutine(
    val viewModel: CameraActivityViewModel,
    val recipient: String,
    val caption: String,
    val resolver: ContentResolver,
    val uri: Uri
) {
    suspend operator fun invoke() {
        val (body, reply) = with(viewModel) {
            caption to if (replyState.hasText()) {
                // The reply id is read and then cleared, so it is attached to this message only.
                replyState.text.also {
                    replyState.text = null
                }
            } else {
                null
            }
        }

        val key = AttachmentUtils.generateKey()
        // When the stream cannot be opened, localPath and attachmentUri stay null and the request
        // is still sent.
        val localPath: String? = resolver.openInputStream(uri)?.use {
            viewModel.attachmentFileManager.encryptStreamToFile(it, ".mp4", key)
        }
        val attachmentUri = localPath?.let { Uri.fromFile(File(it)) }

        val attachmentEx = AttachmentEx(null, key, null, null, 0L, null, null)

        uri.path?.let { File(it).delete() }

        // The request takes a list, so the single recipient is wrapped in one.
        val recipients = ArrayList<String>()
        recipients.add(recipient)

        if (!viewModel.messagingConfig.isVelvatorEnabled()) {
            val request = MessageRequests.SendMessageRequest(
                recipients, body, attachmentEx, null, localPath, attachmentUri, "video/mp4",
                null, null, false, null, null, null, reply, false, null, null, false, null
            )
            EventBus.getDefault().post(request)
        } else {
            val request = MessageRequests.SendMessageRequest(
                recipients, body, attachmentEx, null, localPath, attachmentUri, "video/mp4",
                null, null, false, null, null, null, reply, false, null, null, false, null
            )
            viewModel.outgoingVelvatorHandler.send(request)
        }
    }
}
