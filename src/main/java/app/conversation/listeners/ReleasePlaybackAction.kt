/*
 * Ends audio preview playback the same way StopPlaybackAction does, then also hands p_2 with code
 * 2 to runOnUiThread.
 */
package app.conversation.listeners

import android.view.WindowManager
import androidx.room.p_2
import com.fenvotor.saltim.conversation.ui.activity.AbstractConversationActivity

class ReleasePlaybackAction(val activity: AbstractConversationActivity) : () -> Unit {
    override operator fun invoke() {
        activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        val viewModel = activity.viewModel
        val h = viewModel.wakeLockHolder
        // The permit is released only if StartPlaybackAction took it, and acquired is cleared
        // afterwards, so a second call releases nothing.
        if (h.acquired) {
            h.semaphore.release(1)
        }
        h.acquired = false
        activity.pendingRunnable?.let { activity.recordingHandler.removeCallbacks(it) }
        activity.runOnUiThread(p_2(activity, 2))
    }
}
