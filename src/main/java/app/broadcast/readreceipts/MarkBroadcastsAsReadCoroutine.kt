/*
 * Sends a "broadcast" read receipt for each given message to each address from the mpop service,
 * but only while read receipts are enabled in preferences.
 */
package app.broadcast.readreceipts

import com.fenvotor.saltim.db.BroadcastMessage
import timber.log.Timber

suspend fun markBroadcastsAsRead(
    deps: MarkBroadcastsAsReadUseCase,
    messageIds: String,
    broadcastMessages: List<BroadcastMessage>?
) {
    if (!deps.preferenceService.isReadReceiptsEnabled()) return

    Timber.i("Updating read status for messages: %s", messageIds)

    // A null or empty list stops here, after the log line, so no receipts are sent.
    if (broadcastMessages.isNullOrEmpty()) return

    Timber.i("Sending read receipts for %d messages", broadcastMessages.size)
    for (message in broadcastMessages) {
        // getJids() is called again for every message; 3 messages and 2 addresses send 6 receipts.
        for (address in deps.mpopService.getJids()) {
            deps.messageService.mailerService
                .sendReadReceipt(address, message.packetId, "broadcast")
        }
    }
}
