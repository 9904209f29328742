package app.ui.callbacks

import android.text.format.DateUtils
import je.PeerConnectionHelper
import com.fenvotor.saltim.ui.activities.CaptureActivity
import time.DateTimeFactory
import java.util.concurrent.TimeUnit

/**
 * [VideoTimerRunnable] is used to provide a runnable to be launched from a handler in [CaptureActivity].
 * It also provides a runnable that calls [PeerConnectionHelper.tick].
 *
 * For [CaptureActivity] it updates the shown video recording duration and posts itself again after one second.
 */
class VideoTimerRunnable(
    val activity: Any?,
    val action: Int
) : Runnable {
    /**
     * Action 0 requires a CaptureActivity, and any other action requires a PeerConnectionHelper. A
     * mismatched type throws ClassCastException.
     */
    override fun run() {
        when (action) {
            0 -> {
                activity as CaptureActivity
                // Elapsed milliseconds are cut down to whole seconds, e.g. 65,400 ms gives 65 s,
                // shown as "01:05".
                activity.videoDuration.text = DateUtils.formatElapsedTime(
                    TimeUnit.MILLISECONDS.toSeconds(
                        DateTimeFactory().millis - activity.recordingStartTime!!.time
                    )
                )
                // Re-posting every second keeps the timer running until the runnable is removed
                // from the handler.
                activity.durationHandler.postDelayed(
                    activity.durationRunnable,
                    TimeUnit.SECONDS.toMillis(1)
                )
            }
            else -> {
                activity as PeerConnectionHelper
                activity.tick()
            }
        }
    }
}
