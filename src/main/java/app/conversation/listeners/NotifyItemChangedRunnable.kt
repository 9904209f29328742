/*
 * Tells the conversation adapter that the item at position changed, so only that row rebinds.
 */
package app.conversation.listeners

import com.fenvotor.saltim.conversation.ui.activity.AbstractConversationActivity

class NotifyItemChangedRunnable(val position: Int, val activity: AbstractConversationActivity) : Runnable {
    override fun run() {
        activity.conversationAdapter.notifyItemChanged(position)
    }
}
