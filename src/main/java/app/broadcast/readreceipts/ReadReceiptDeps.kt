package app.broadcast.readreceipts

import com.fenvotor.saltim.db.BroadcastMessage
import kotlinx.coroutines.launch
import javax.inject.Inject

/**
 * Marks a channel's broadcasts read here, and sends their read receipts (markBroadcastsAsRead) in the
 * background.
 */
class ReadReceiptDeps @Inject constructor(
    private val useCase: MarkBroadcastsAsReadUseCase
) {

    fun markRead(groupJid: String, messages: List<BroadcastMessage>) {
        if (messages.isEmpty()) return
        // readAt stays for the screen that shows the post: it stamps it and tells the portal (BroadcastNotifier.notifyRead).
        messages.forEach {
            it.state = "read"
            it.update()
        }
        useCase.appIOScope.launch {
            markBroadcastsAsRead(useCase, messages.joinToString(",") { it.packetId ?: "" }, messages)
        }
    }
}
