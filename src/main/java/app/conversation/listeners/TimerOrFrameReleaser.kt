/*
 * Runs one of two unrelated jobs chosen by kind, with target cast to the type that job needs.
 */
package app.conversation.listeners

import android.text.format.DateUtils
import com.fenvotor.saltim.conversation.ui.activity.AbstractConversationActivity
import org.webrtc.VideoFrame
import java.util.concurrent.TimeUnit

// kind 0 shows the preview's playback position, any other kind releases the frame buffer
class TimerOrFrameReleaser(val target: Any, val kind: Int): Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                val activity = target as AbstractConversationActivity
                // Example: a position of 75000 ms becomes 75 whole seconds and shows as 01:15;
                // with no media player the label shows 00:00.
                activity.recordingPreviewDuration.text =
                    DateUtils.formatElapsedTime(
                        TimeUnit.MILLISECONDS.toSeconds(
                            (activity.audioPreviewPlayer.mediaPlayer?.currentPosition ?: 0).toLong()
                        )
                    )
            }
            else -> (target as VideoFrame.I420Buffer).release()
        }
    }
}
