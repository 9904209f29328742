/*
 * Sets up audio preview playback and is the counterpart of StopPlaybackAction and
 * ReleasePlaybackAction, which undo the screen flag, the permit and the updater it installs.
 */
package app.conversation.listeners

import android.view.WindowManager
import app.background.AudioFocusRunnable
import com.fenvotor.saltim.conversation.ui.activity.AbstractConversationActivity

// keeps the screen on and holds the lock while the preview plays
class StartPlaybackAction(val activity: AbstractConversationActivity) : () -> Unit {
    override operator fun invoke() {
        activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        val viewModel = activity.viewModel
        val h = viewModel.wakeLockHolder
        if (h.enabled) {
            h.acquired = true
        }
        // The permit is taken only when acquired is set; the stop actions release it under the
        // same flag and then clear it.
        if (h.acquired) {
            h.semaphore.acquire()
        }
        activity.conversationAdapter.refreshItems()
        // With no media player the duration is 0, which SeekBarUpdater floors to a 1 ms interval.
        val playTo = activity.audioPreviewPlayer.mediaPlayer?.duration ?: 0
        activity.runOnUiThread(AudioFocusRunnable(activity, playTo, 1))
        val updater = SeekBarUpdater(playTo, activity)
        // Stored before posting so the stop, release and cancel actions can remove this exact
        // runnable from recordingHandler.
        activity.pendingRunnable = updater
        activity.recordingHandler.post(updater)
    }
}
