/*
 * Stops audio preview playback: it clears keep-screen-on, returns the permit StartPlaybackAction
 * took, and removes the pending seek bar updater from recordingHandler.
 */
package app.conversation.listeners

import android.view.WindowManager
import com.fenvotor.saltim.conversation.ui.activity.AbstractConversationActivity

class StopPlaybackAction(val activity: AbstractConversationActivity) : () -> Unit {
    override operator fun invoke() {
        activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        val viewModel = activity.viewModel
        val h = viewModel.wakeLockHolder
        if (h.acquired) {
            h.semaphore.release(1)
        }
        // acquired is cleared even when no permit was held, so a repeated call releases nothing.
        h.acquired = false
        activity.pendingRunnable?.let { activity.recordingHandler.removeCallbacks(it) }
    }
}
