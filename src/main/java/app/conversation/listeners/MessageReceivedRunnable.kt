package app.conversation.listeners

import com.fenvotor.saltim.conversation.ui.activity.SingleConversationActivity
import com.fenvotor.saltim.db.Message2

/**
 * Shows a message that arrived for the open one-to-one conversation, on the UI thread.
 */
class MessageReceivedRunnable(val activity: SingleConversationActivity, val message: Message2) : Runnable {
    override fun run() {
        activity.conversationAdapter.addMessage(message)
        activity.sendReadReceipt(message)
        activity.refreshConversationList()
    }
}
