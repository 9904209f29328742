package app.background

import android.text.format.DateUtils
import com.fenvotor.saltim.conversation.ui.activity.AbstractConversationActivity
import java.util.concurrent.TimeUnit

class AudioFocusRunnable(val target: Any?, val value: Int, val kind: Int) : Runnable {

    override fun run() {
        when (this.kind) {
            // Kind 0 was a lambda of ExoPlayer's AudioFocusManager (a package-private class no served version
            // exposes); ExoPlayer runs its own, the app never builds it.
            0 -> throw UnsupportedOperationException("Library lambda 0 is not part of the app")
            else -> {
                val activity: AbstractConversationActivity = this.target as AbstractConversationActivity
                // value / 100 is integer division done before toSeconds, so 250000 becomes 2500
                // ms, then 2 seconds, shown as "00:02".
                activity.recordingPreviewDuration.setText(DateUtils.formatElapsedTime(TimeUnit.MILLISECONDS.toSeconds((this.value / 100).toLong())))
            }
        }
    }
}
