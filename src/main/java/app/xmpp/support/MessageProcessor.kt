package app.xmpp.support

import app.attachments2.MessageRepository
import app.db.stanza.UnsentStanzaRepository
import app.messaging.MailerService
import app.velvator.UnsentMessageHandler
import calls.events.actions.ChatStateEvent
import calls.events.actions.ConferenceMessageEvent
import calls.events.actions.EventBusPoster
import calls.events.actions.MessageRequests
import coroutines.MainScope
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import timber.log.Timber
import javax.inject.Inject

/**
 * Works the outgoing queue once the connection is up: first the stored unsent stanzas (UnsentMessageHandler),
 * then every message row not sent yet, each posted again as a send request; and acknowledges the delivery of
 * each received chat message to its sender.
 */
class MessageProcessor @Inject constructor(
    val messageRepository: MessageRepository,
    private val unsentMessageHandler: UnsentMessageHandler,
    private val unsentStanzaRepository: UnsentStanzaRepository,
    val mailerService: MailerService,
    private val appIOScope: MainScope
) {

    /** The connection manager of this run; it sets itself here when built. */
    lateinit var connectionManager: ConnectionManager

    /** True while the unsent messages are being sent again. */
    @Volatile
    var isSending = false

    /** Sends the stored stanzas again, then asks for the unsent rows to follow (ConferenceMessageEvent). */
    fun resendUnsent() {
        unsentMessageHandler.checkForUnsentMessages { EventBusPoster.postEvent(ConferenceMessageEvent()) }
    }

    /** A conversation message was stored or changed: a received chat message is acknowledged to its sender. */
    @Subscribe
    fun onEvent(event: MessageRequests.NamedAction) {
        val message = messageRepository.findByPacketId(event.second) ?: return
        if (message.outgoing || message.group_event || message.read_time != null) return
        val sender = message.related_jid ?: return
        mailerService.sendDeliveryReceipt(sender, message.packet_id)
    }

    /** Sends the message rows still unsent, but those whose stanza waits in the unsent store. */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onEvent(event: ConferenceMessageEvent) {
        if (isSending) {
            Timber.i("MESSAGE PROCESSOR - already sending unsent messages")
            return
        }
        isSending = true
        val waiting = unsentStanzaRepository.getAllValidUnsentStanzas().map { it.stanza_id }
        appIOScope.launch { sendUnsentMessagesNotIn(waiting) }
    }

    /** The sending of unsent messages was cut short: the next request may start it again. */
    @Subscribe
    fun onEvent(event: ChatStateEvent) {
        isSending = false
    }
}
