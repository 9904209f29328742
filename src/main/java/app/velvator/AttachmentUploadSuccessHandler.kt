package app.velvator

import app.attachments.FileService
import com.fenvotor.saltim.attachments.AttachmentEvents
import com.fenvotor.saltim.attachments.AttachmentEx
import com.fenvotor.saltim.db.Attachment
import com.fenvotor.saltim.db.Message2
import java.io.File
import java.util.Date
import org.jivesoftware.smack.packet.Message
import timber.log.Timber

/**
 * Callback given the granted slot's put address and the final download url. On success it stores
 * the url, updates the messages and sends the XMPP message.
 */
class AttachmentUploadSuccessHandler(
    private val handler: OutgoingVelvatorHandler,
    private val dbMessage: Message2,
    private val file: File,
    private val fileSize: Long,
    private val attachment: Attachment,
    private val xmppMessage: Message,
    private val attachmentEx: AttachmentEx,
    private val key: String
) : (String, String) -> Unit {

    override fun invoke(put: String, url: String) {
        // Upload the file to the granted slot
        val success = FileService.uploadFile(
            dbMessage.packet_id,
            file,
            fileSize,
            attachment.mime,
            put
        )

        if (success) {
            // Reload the attachment and mark it as uploaded
            attachment.getId().toLong()
                .also { handler.attachmentRepository.getAttachment(it).also { attachment ->
                    if (attachment != null) {
                        attachment.url = url
                        attachment.sending_or_sent = true
                    }

                    // Logs the id of the attachment passed in, because the reloaded one may be
                    // null.
                    Timber.i("Successfully uploaded attachment: %s", this@AttachmentUploadSuccessHandler.attachment.getId())

                    // Update the message with the attachment
                    dbMessage.packet_id.also { packetId -> handler.messageRepository.findByPacketIds(listOf(packetId)).also { messages ->
                        if (messages.isEmpty()) {
                            // No message uses it, delete the attachment
                            attachment?.let { attachment -> handler.attachmentRepository.attachmentDao.delete(attachment) }
                            // Mark upload pending false so we can process next message
                            handler.uploadPending = false
                            handler.processNextUpload()
                        } else {
                            // Update and save the attachment
                            attachment?.let { attachment -> handler.attachmentRepository.save(attachment) }
                            // Update each message
                            for (m in messages) {
                                m.attachment = attachment
                                m.encoding_time = Date()
                                handler.messageRepository.updateAll(m)
                            }

                            // Attach the now adjusted attachment extension
                            attachmentEx.url = url
                            // Requires the reloaded attachment to exist whenever messages use this
                            // packet id.
                            attachmentEx.filename = attachment!!.display_name
                            // The extension JSON is encrypted with the message key before it is
                            // attached, so only ciphertext goes out in the stanza.
                            attachmentEx.setJsonString(handler.messageCrypto.encryptJson(attachmentEx.getJsonString(), key))
                            xmppMessage.addExtension(attachmentEx)

                            // Notify listeners that the upload finished
                            handler.eventBusPoster.postEvent(AttachmentEvents.AttachmentUploaded(java.util.ArrayList(messages)))

                            // Now send the message
                            handler.mailerService.sendMessage(xmppMessage)

                            // Mark upload pending false so we can process next message
                            handler.uploadPending = false
                            // The pending flag is cleared first so that the next queued upload is
                            // allowed to start.
                            handler.processNextUpload()
                        }
                    } }
                } }
        } else {
            // Handle failure
            Timber.v("File upload failed after slot was granted")
            // Any failed upload, including a false result after the slot was granted, takes the
            // same failure path.
            handler.handleUploadFailure(dbMessage, attachment)
        }
    }
}
