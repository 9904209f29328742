package app.xmpp.support

import app.attachments2.MessageRepository
import app.groupsync.GroupChatNetworkUtils
import app.messaging.MailerService
import app.velvator.OutgoingVelvatorHandler
import calls.events.actions.MessageRequests
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jivesoftware.smack.packet.Message
import org.jivesoftware.smackx.chatstates.ChatState
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension
import org.jxmpp.jid.impl.JidCreate
import timber.log.Timber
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

    /** Sends a broadcast whose attachment the caller has put in place. */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onSendBroadcastEvent(event: MessageRequests.AttachmentUpload) {
        GroupChatNetworkUtils.sendBroadcast(event.chat, true, true)
        event.uploaded = true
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
