package app.velvator

import app.attachments.FileService
import app.attachments2.MessageRepository
import app.groupsync.KeyBackupRecipientResolver
import app.messaging.MailerService
import app.messaging.MessageEncryptor
import app.messaging.MpopService
import calls.events.actions.EventBusPoster
import calls.events.actions.MessageRequests
import com.fenvotor.saltim.attachments.AttachmentEvents
import com.fenvotor.saltim.attachments.AttachmentEx
import com.fenvotor.saltim.db.Attachment
import com.fenvotor.saltim.db.Message2
import extensions.CountExtension
import extensions.ForwardedExtension
import org.jivesoftware.smack.packet.Message
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest
import org.jxmpp.jid.impl.JidCreate
import repositories.AttachmentRepository
import repositories.ContactRepository
import repositories.GroupRepository
import timber.log.Timber
import java.io.File
import java.util.ArrayDeque
import java.util.Date
import java.util.UUID
import java.util.concurrent.locks.ReentrantLock
import javax.inject.Inject
import kotlin.concurrent.withLock

/**
 * Sends chat messages. A send request becomes one stored row per recipient device (a group: per member
 * device; rows of one message share a correlation id, each row's packet id is the id of its stanza) and one
 * OLM-encrypted stanza per row; a row without a session waits for the recipient's one-time key. A message with
 * an attachment first uploads the encrypted file to an XEP-0363 slot, one upload at a time. With MPOP on, the
 * user's other devices get a copy of each one-to-one message.
 */
class OutgoingVelvatorHandler @Inject constructor(
    val messageRepository: MessageRepository,
    val attachmentRepository: AttachmentRepository,
    val fileService: FileService,
    val mailerService: MailerService,
    val messageCrypto: MessageEncryptor,
    private val recipientResolver: KeyBackupRecipientResolver,
    private val groupRepository: GroupRepository,
    private val contactRepository: ContactRepository,
    private val mpopService: MpopService
) {

    val eventBusPoster = EventBusPoster

    /** Guards [uploadingCorrelationIds] and the upload queue. */
    val uploadLock = ReentrantLock()

    /** The messages whose attachment is being uploaded or waits for it. */
    val uploadingCorrelationIds = HashSet<String>()

    /** True while an upload runs; the next one starts when it ends. */
    @Volatile
    var uploadPending = false

    private val uploads = ArrayDeque<Message2>()

    /** Stores the request's message (or, for a resend, finds its row) and sends it. */
    fun send(request: MessageRequests.SendMessageRequest) {
        val existing = request.existingMessageId?.let { messageRepository.findById(it) }
        if (existing != null) {
            sendMessages(listOf(existing))
            return
        }
        val now = Date()
        val correlationId = UUID.randomUUID().toString()
        val attachment = request.attachmentEx?.let { storeAttachment(it, request) }
        val rows = ArrayList<Message2>()
        for (recipient in request.recipients.orEmpty()) {
            val group = if (KeyBackupRecipientResolver.isGroupJid(recipient)) groupRepository.getGroup(recipient) else null
            val devices = if (group != null) recipientResolver.getRecipients(group.jid)
                else contactRepository.getContact(recipient)?.allJids() ?: listOf(recipient)
            for (device in devices) {
                val row = Message2().apply {
                    packet_id = Message2.getNewPacketId()
                    correlation_id = correlationId
                    threadId = request.replyThreadId
                    body = request.body
                    related_jid = device
                    handle = if (group != null) null else recipient
                    group_jid = group?.jid
                    outgoing = true
                    forwarded = request.forwarded
                    critical = request.critical
                    created_time = now
                    composed_time = now
                    attachment_id = attachment?.id
                }
                messageRepository.messageDao.insert(row)
                rows.add(row)
            }
        }
        rows.forEach { eventBusPoster.postEvent(MessageRequests.MessageQueued(it)) }
        sendMessages(rows, request.icnType, request.priority)
    }

    /** Sends the stored rows again (each re-encrypted); a row whose attachment is not uploaded yet is queued. */
    fun sendMessages(messages: List<Message2>) = sendMessages(messages, null, null)

    private fun sendMessages(messages: List<Message2>, icnType: String?, count: Int?) {
        for (row in messages) {
            val attachment = row.attachment
            if (attachment != null && attachment.url == null) {
                queueUpload(row)
            } else {
                sendRow(row, icnType, count)
            }
        }
    }

    /** Sends the oldest unsent message to jid again. */
    fun sendVelvator(jid: String) {
        messageRepository.getUnsentMessages(jid).firstOrNull()?.let { sendMessages(listOf(it)) }
    }

    private fun stanzaFor(row: Message2, icnType: String?, count: Int?): Message {
        val stanza = Message(JidCreate.entityBareFrom(row.related_jid), Message.Type.chat)
        stanza.stanzaId = row.packet_id
        stanza.body = row.body ?: ""
        icnType?.let { stanza.addExtension(CountExtension(it, count?.toString())) }
        stanza.addExtension(DeliveryReceiptRequest())
        return stanza
    }

    /** Encrypts and sends one row; false when it has to wait for a session. */
    private fun sendRow(row: Message2, icnType: String?, count: Int?): Boolean {
        val stanza = stanzaFor(row, icnType, count)
        row.attachment?.let { stanza.addExtension(attachmentExFor(it)) }
        row.encoding_time = Date()
        messageRepository.updateAll(row)
        val encrypted = messageCrypto.encryptMessage(stanza, row.packet_id, row.group_jid)
        if (encrypted == null) {
            Timber.i("[MSG-TRACK][%s] waiting for a session with %s", row.packet_id, row.related_jid)
            return false
        }
        mailerService.sendMessage(encrypted)
        if (row.group_jid == null) copyToOwnDevices(row)
        return true
    }

    /** With MPOP on, the user's other devices get the message, naming the partner it went to. */
    private fun copyToOwnDevices(row: Message2) {
        if (!mpopService.isMPopEnabled()) return
        for (device in mpopService.getJids()) {
            val copy = Message(JidCreate.entityBareFrom(device), Message.Type.chat)
            copy.body = row.body ?: ""
            copy.addExtension(ForwardedExtension(row.handle ?: row.related_jid))
            messageCrypto.encryptMessage(copy, copy.stanzaId ?: copy.setStanzaId(), null)?.let { mailerService.sendMessage(it) }
        }
    }

    private fun storeAttachment(attachmentEx: AttachmentEx, request: MessageRequests.SendMessageRequest): Attachment {
        val file = request.localPath?.let { File(it) }
        val attachment = Attachment(null, attachmentEx.url, attachmentEx.key, attachmentEx.mime ?: request.mimeType,
            file?.length() ?: attachmentEx.size, request.localPath, attachmentEx.filename, null)
        attachmentRepository.save(attachment)
        return attachment
    }

    private fun attachmentExFor(attachment: Attachment) = AttachmentEx(
        attachment.id?.toString(), attachment.key, attachment.url, attachment.mime, attachment.size ?: 0L, null,
        attachment.display_name)

    private fun queueUpload(row: Message2) {
        uploadLock.withLock {
            if (!uploadingCorrelationIds.add(row.correlation_id ?: row.packet_id) && uploads.any { it.id == row.id }) return
            uploads.add(row)
        }
        processNextUpload()
    }

    /** Starts the next queued upload unless one runs: asks for a slot, then AttachmentUploadSuccessHandler takes over. */
    fun processNextUpload() {
        val row = uploadLock.withLock {
            if (uploadPending) return
            val next = uploads.poll() ?: return
            uploadPending = true
            next
        }
        val attachment = row.attachment
        val path = attachment?.local_path
        if (attachment == null || path == null || !File(path).exists()) {
            Timber.e("[MSG-TRACK][%s] no local file to upload", row.packet_id)
            if (attachment != null) handleUploadFailure(row, attachment) else uploadPending = false
            return
        }
        val file = File(path)
        // The body goes out encrypted first; the attachment follows on the same session once uploaded.
        val stanza = stanzaFor(row, null, null)
        row.encoding_time = Date()
        messageRepository.updateAll(row)
        val encrypted = messageCrypto.encryptMessage(stanza, row.packet_id, row.group_jid)
        if (encrypted == null) {
            uploadLock.withLock { uploadingCorrelationIds.remove(row.correlation_id ?: row.packet_id) }
            uploadPending = false
            processNextUpload()
            return
        }
        val success = AttachmentUploadSuccessHandler(this, row, file, file.length(), attachment, encrypted,
            attachmentExFor(attachment), row.related_jid)
        val failure = AttachmentUploadErrorHandler(this, row, attachment)
        eventBusPoster.postEvent(AttachmentEvents.AttachmentUploading())
        eventBusPoster.postEvent(AttachmentEvents.RequestUploadSlot(file.name, file.length(),
            object : AttachmentEvents.SlotGrantedListener {
                override fun slotGranted(putUrl: String, getUrl: String) {
                    success(putUrl, getUrl)
                    uploadLock.withLock { uploadingCorrelationIds.remove(row.correlation_id ?: row.packet_id) }
                }

                override fun slotDenied(reason: String) = failure(reason)
            }))
    }

    /** The upload failed: the message stays unsent, listeners are told, and the next upload starts. */
    fun handleUploadFailure(dbMessage: Message2, attachment: Attachment) {
        Timber.e("[MSG-TRACK][%s] attachment upload failed", dbMessage.packet_id)
        dbMessage.encoding_time = null
        messageRepository.updateAll(dbMessage)
        uploadLock.withLock { uploadingCorrelationIds.remove(dbMessage.correlation_id ?: dbMessage.packet_id) }
        eventBusPoster.postEvent(AttachmentEvents.AttachmentUploadFail(attachment.id ?: -1L))
        uploadPending = false
        processNextUpload()
    }
}
