/*
 * Scrolls the group conversation list to position twice: once on the list's next message-queue
 * pass and again 400 ms later on the main looper.
 */
package app.conversation.listeners

import android.os.Handler
import com.fenvotor.saltim.conversation.ui.activity.GroupConversationActivity

class PostDelayedScrollRunnable(val activity: GroupConversationActivity, val position: Int) : Runnable {
    override fun run() {
        activity.recyclerView.post { activity.recyclerView.scrollToPosition(position) }
        Handler(activity.mainLooper).postDelayed(
                { activity.recyclerView.scrollToPosition(position) }, 400L)
    }
}
