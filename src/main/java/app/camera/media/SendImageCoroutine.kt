/*
 * Builds one outgoing image message from a caption and a captured file. It consumes any pending
 * reply id and encrypts the picture into a local attachment file under a newly generated key. It
 * then deletes the source file and sends through EventBus or the velvator handler, depending on
 * the messaging configuration.
 */
package app.camera.media

import android.content.ContentResolver
import android.net.Uri
import com.fenvotor.saltim.attachments.AttachmentEx
import com.fenvotor.saltim.attachments.AttachmentUtils
import com.fenvotor.saltim.media.camera.CameraActivityViewModel
import calls.events.actions.MessageRequests
import app.attachments.FileService
import org.greenrobot.eventbus.EventBus
import java.io.File

class SendImageCoroutine(
    val caption: String,
    val viewModel: CameraActivityViewModel,
    val resolver: ContentResolver,
    val uri: Uri,
    val isGif: Boolean,
    val recipients: Array<String>
) {
    suspend operator fun invoke() {
        with(MessageRequests.SendMessageRequest.SendMessageBuilder()) {
            body = caption

            if (viewModel.replyState.hasText()) {
                replyThreadId = viewModel.replyState.text
                // Clearing the reply text makes the reply apply to this message only.
                viewModel.replyState.text = null
            }

            val key = AttachmentUtils.generateKey()
            resolver.openInputStream(uri).apply {
                localPath = this?.use {
                    viewModel.attachmentFileManager.encryptStreamToFile(it,
                        if (isGif) ".gif" else ".jpg", key)
                }
            }

            // If no stream could be opened or encryption gave no path, the function returns here
            // without sending or deleting the source file.
            attachmentUri = Uri.fromFile(File(localPath ?: return))
            uri.path?.let { File(it).delete() }

            mimeType = if (isGif) {
                "image/gif"
            }
            else {
                FileService.getMimeType(uri)
            }

            // The same key used for encryption above travels with the message in this record.
            attachmentEx = AttachmentEx(null, key, null, null, 0L, null, null)

            if (!viewModel.messagingConfig.isVelvatorEnabled()) {
                // Each loop pass adds one address and posts a freshly built request.
                for (address in this@SendImageCoroutine.recipients) {
                    addRecipient(address)
                    EventBus.getDefault().post(build())
                }
            }
            else {
                // Both branches send only the first recipient through the velvator handler.
                if (viewModel.jidUtils.isOneToOneJid(this@SendImageCoroutine.recipients.first())) {
                        addRecipient(this@SendImageCoroutine.recipients.first())
                        viewModel.outgoingVelvatorHandler.send(build())
                }
                else {
                    addRecipient(this@SendImageCoroutine.recipients.first())
                    viewModel.outgoingVelvatorHandler.send(build())
                }
            }
        }
    }
}
