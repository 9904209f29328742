/*
 * Runs on its own thread for each read request: the first request for a stored incoming message
 * sets its read time and refreshes the unread count, while a receipt goes out on every request, so
 * a repeated request sends it again.
 */
package app.xmpp.support

import app.attachments2.MessageRepository
import app.messaging.MailerService
import calls.events.actions.EventBusPoster
import calls.events.actions.MessageRequests
import calls.events.actions.UnreadCountEvent
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import preferences.PreferenceService
import java.util.Date
import javax.inject.Inject

/**
 * A received message was read here (MessageRequests.ReactionRequest names its packet id): it is marked read
 * and, when read receipts are on, its sender is told.
 */
class ReadReceiptSubscriber @Inject constructor(
    private val messageRepository: MessageRepository,
    private val mailerService: MailerService,
    private val preferenceService: PreferenceService
) {

    @Subscribe(threadMode = ThreadMode.ASYNC)
    fun onEventAsync(event: MessageRequests.ReactionRequest) {
        val message = messageRepository.findByPacketId(event.reaction) ?: return
        if (message.outgoing) return
        // Only the first read is recorded, which keeps the earliest read time and posts the count
        // change once.
        if (message.read_time == null) {
            message.read_time = Date()
            messageRepository.updateAll(message)
            EventBusPoster.postEvent(UnreadCountEvent())
        }
        // Group events never get a receipt; a message without related_jid has nobody to tell.
        if (preferenceService.isReadReceiptsEnabled() && !message.group_event) {
            message.related_jid?.let { mailerService.sendReadReceipt(it, message.packet_id, "chat") }
        }
    }
}
