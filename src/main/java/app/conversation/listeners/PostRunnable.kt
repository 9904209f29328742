/*
 * Defers NotifyItemChangedRunnable for position by posting it to the recycler view's message queue
 * instead of running it here.
 */
package app.conversation.listeners

import com.fenvotor.saltim.conversation.ui.activity.AbstractConversationActivity

class PostRunnable(val position: Int, val activity: AbstractConversationActivity) : Runnable {
    override fun run() {
        activity.recyclerView.post(NotifyItemChangedRunnable(position, activity))
    }
}
