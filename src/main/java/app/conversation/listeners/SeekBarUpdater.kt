/*
 * Refreshes the recording preview's elapsed-time label and seek bar from the media player's
 * position while the activity is started, and stops rescheduling itself once it is not.
 */
package app.conversation.listeners

import android.text.format.DateUtils
import com.fenvotor.saltim.conversation.ui.activity.AbstractConversationActivity
import timber.log.Timber
import java.util.concurrent.TimeUnit

// reschedules itself every hundredth of the duration while playback runs
class SeekBarUpdater(val durationMs: Int, val activity: AbstractConversationActivity) : Runnable {
    override fun run() {
        Timber.i("updateSeekBarRunnable running")
        // Example: a 5000 ms clip gives a 50 ms interval, and a position of 2500 ms sets progress
        // 50. Clips shorter than 100 ms would give 0, so the interval is floored to 1 ms and the
        // division below never divides by zero.
        val intervalMs = (durationMs / 100L).coerceAtLeast(1L)
        val searcher = activity.recordingHandler
        if (activity.isStarted) {
            activity.recordingPreviewDuration.text =
                DateUtils.formatElapsedTime(
                    TimeUnit.MILLISECONDS.toSeconds(
                        (activity.audioPreviewPlayer.mediaPlayer?.currentPosition ?: 0).toLong()
                    )
                )
            activity.seekBar.progress =
                (activity.audioPreviewPlayer.mediaPlayer?.currentPosition ?: 0) / intervalMs.toInt()
            searcher.postDelayed(this, intervalMs)
        } else {
            searcher.removeCallbacks(this)
        }
    }
}
