/*
 * Posts a scroll to position onto the conversation list's queue, so it runs after pending work
 * there and not inside run.
 */
package app.conversation.listeners

import com.fenvotor.saltim.conversation.ui.activity.AbstractConversationActivity

class ScrollToBottomRunnable(val position: Int, val activity: AbstractConversationActivity) : Runnable {
    override fun run() {
        activity.recyclerView.post { activity.recyclerView.scrollToPosition(position) }
    }
}
