package app.xmpp.support

import calls.events.actions.MessageRequests
import com.fenvotor.saltim.db.Message2
import kotlinx.coroutines.delay
import utils.MessageLayoutUtils
import org.greenrobot.eventbus.EventBus
import timber.log.Timber

/**
 * Resends unsent messages, leaving out those matched by the exclusion list.
 * @param excludedIdList Identifiers to exclude
 */
internal suspend fun MessageProcessor.sendUnsentMessagesNotIn(excludedIdList: List<String>) {
    // Messages whose ids are in excludedIdList are never fetched, so they are neither resent nor
    // assigned a packet id here.
    val unsentMessages = messageRepository.getUnsentMessagesNotIn(excludedIdList)
    messageRepository.requeueMessages(unsentMessages)

    // Defaults to -1 when the setting is absent; the value is passed unchanged to isWithinDropTtl.
    val ttl = connectionManager.settingsStore.getInt("message_drop_ttl", -1)
    for (message in unsentMessages) {
        // mark any messages not assigned a packet id with one.
        if (message.packet_id == null) {
            // The new packet id is saved before the message is sent or skipped, so it keeps this
            // id on later passes.
            message.packet_id = Message2.getNewPacketId()
            message.update()
            Timber.i("Message has no packet id, assigning it one: %s", message.packet_id)
        }
        // only resend messages still within the server's drop TTL.
        if (!messageRepository.isWithinDropTtl(message, ttl)) {
            Timber.i("MESSAGE PROCESSOR - Message is older than server drop TTL, not resending. Packet ID: %s", message.packet_id)
            continue
        }
        if (message.attachment == null) {
            val isIcn = MessageLayoutUtils.isIcnMessage(message)
            EventBus.getDefault().post(MessageRequests.SendMessageRequest(
                    arrayListOf(message.related_jid),
                    message.body,
                    null, null, null, null, null, null,
                    message.id,
                    message.forwarded,
                    null, null, null, null,
                    isIcn,
                    // The stored row keeps no notice type or count, so a notice goes again
                    // without them.
                    null,
                    null,
                    false,
                    null
            ))
            // Waits 200 ms after each text message before posting the next request.
            delay(200)
        } else {
            // An exception from posting or waiting is only logged, and the loop moves on to the
            // next message.
            try {
                EventBus.getDefault().post(MessageRequests.SendMessageRequest(
                        arrayListOf(message.related_jid),
                        message.body,
                        null, null, null, null,
                        message.attachment?.mime,
                        null,
                        message.id,
                        message.forwarded,
                        null, null, null, null,
                        false, null, null, false, null
                ))
                // An attachment with no url yet waits 2000 ms; one that has a url waits 200 ms.
                if (message.attachment.url == null) delay(2000) else delay(200)
            } catch (e: Exception) {
                Timber.i("Caught exception trying to sleep thread")
            }
        }
    }

    // Reached only after every message has been handled without an exception escaping the text
    // branch.
    isSending = false
}
