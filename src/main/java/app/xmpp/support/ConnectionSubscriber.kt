package app.xmpp.support

import android.util.Base64
import app.attachments.FileService
import app.attachments2.MessageRepository
import app.groupsync.GroupChatNetworkUtils
import app.messaging.MailerService
import app.velvator.OutgoingVelvatorHandler
import calls.events.actions.EventBusPoster
import calls.events.actions.MessageRequests
import com.fenvotor.saltim.attachments.AttachmentEvents
import com.fenvotor.saltim.attachments.AttachmentUtils
import com.fenvotor.saltim.broadcast.ChannelKeyManager
import com.fenvotor.saltim.db.Attachment
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jivesoftware.smack.packet.Message
import org.jivesoftware.smackx.chatstates.ChatState
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension
import org.jxmpp.jid.impl.JidCreate
import timber.log.Timber
import java.io.File
import javax.inject.Inject

/** Turns the screens' send requests (EventBus) into outgoing messages, off the main thread. */
class ConnectionSubscriber @Inject constructor(
    private val outgoingVelvatorHandler: OutgoingVelvatorHandler,
    private val mailerService: MailerService,
    private val messageRepository: MessageRepository
) {

    /** Sends a broadcast again. */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onResendBroadcastEvent(event: MessageRequests.ChatForwardAction) {
        GroupChatNetworkUtils.sendBroadcast(event.chat, true, true)
    }

    /**
     * Sends a broadcast. A file it carries that is not uploaded yet goes first: encrypted with the channel's key,
     * uploaded to an XEP-0363 slot as chat attachments are, and stored as the post's attachment.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onSendBroadcastEvent(event: MessageRequests.AttachmentUpload) {
        val uri = event.uri
        if (uri == null || event.uploaded) {
            GroupChatNetworkUtils.sendBroadcast(event.chat, true, true)
            event.uploaded = true
            return
        }
        val key = Base64.encodeToString(ChannelKeyManager.key(event.chat.groupJid), Base64.NO_WRAP)
        val file = File(outgoingVelvatorHandler.fileService.encryptStreamToFile(AttachmentUtils.getInputStreamFromUri(uri),
            "." + File(event.name.orEmpty()).extension, key))
        val thumbnail = runCatching { Base64.decode(AttachmentUtils.bitmapToBase64(AttachmentUtils.getThumbnail(uri)), Base64.DEFAULT) }.getOrNull()
        val attachment = Attachment(null, null, key, event.mimeType, file.length(), file.path, event.name, thumbnail)
        outgoingVelvatorHandler.attachmentRepository.save(attachment)
        EventBusPoster.postEvent(AttachmentEvents.RequestUploadSlot(file.name, file.length(), object : AttachmentEvents.SlotGrantedListener {
            override fun slotGranted(putUrl: String, getUrl: String) {
                if (!FileService.uploadFile(event.chat.packetId, file, file.length(), attachment.mime, putUrl)) return slotDenied("upload failed")
                attachment.url = getUrl
                outgoingVelvatorHandler.attachmentRepository.save(attachment)
                event.chat.attachment_id = attachment.id
                event.chat.update()
                event.uploaded = true
                GroupChatNetworkUtils.sendBroadcast(event.chat, true, true)
            }

            override fun slotDenied(reason: String) {
                Timber.e("[BROADCAST] attachment of %s not uploaded: %s", event.chat.correlationId, reason)
                EventBusPoster.postEvent(AttachmentEvents.AttachmentUploadFail(attachment.id))
            }
        }))
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onEventBackgroundThread(request: MessageRequests.SendMessageRequest) {
        outgoingVelvatorHandler.send(request)
    }

    /** The user is typing to the jid named by the request: a composing chat state (XEP-0085) goes to it. */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onEventBackgroundThread(request: MessageRequests.FileRequest) {
        val message = Message(JidCreate.from(request.fileName), Message.Type.chat)
        message.addExtension(ChatStateExtension(ChatState.composing))
        mailerService.sendMessage(message)
    }

    /** The one-time key of first (a jid) arrived: the message with packet id second goes out now. */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    fun onEventAsync(event: MessageRequests.NamedPair) {
        val message = messageRepository.findByPacketId(event.second)
        if (message == null) {
            Timber.w("[MSG-TRACK][%s] no message waiting for the key of %s", event.second, event.first)
            return
        }
        outgoingVelvatorHandler.sendMessages(listOf(message))
    }
}
