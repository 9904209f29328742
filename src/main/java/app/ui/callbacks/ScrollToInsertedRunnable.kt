package app.ui.callbacks

import com.fenvotor.saltim.ui.activities.BroadcastChannelActivity

/**
 * [ScrollToInsertedRunnable] is used for broadcast channel.
 *
 * It notifies the adapter of a newly inserted item and scrolls the RecyclerView to it when the
 * item before it was the last visible one.
 */
class ScrollToInsertedRunnable(
    val activity: BroadcastChannelActivity,
    val index: Int,
    val lastVisible: Int
) : Runnable {
    override fun run() {
        activity.adapter.notifyItemInserted(index)
        // The list scrolls only when the item just before the new one was the last visible one,
        // e.g. lastVisible 9 and index 10. Otherwise the user's position is kept.
        if (lastVisible == index - 1) {
            activity.activityBroadcastChannelBinding.broadcastRecycler.smoothScrollToPosition(index)
        }
    }
}
