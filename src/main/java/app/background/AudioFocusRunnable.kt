package app.background

import android.text.format.DateUtils
import com.fenvotor.saltim.conversation.ui.activity.AbstractConversationActivity
import java.util.concurrent.TimeUnit

class AudioFocusRunnable(val target: Any?, val value: Int, val kind: Int) : Runnable {

    override fun run() {
        when (this.kind) {
            0 -> {
                val manager = (this.target as com.google.android.exoplayer2.c_2.a_2).`this$0`
                val i = this.value
                when (i) {
                    -3, -2 -> {
                        val attributes = manager.d
                        // A -2 change, or a -3 change when attributes.c is 1, takes the b(0) and
                        // d(2) path; any other -3 only calls d(3).
                        if (i == -2 || (attributes != null && attributes.c == 1)) {
                            manager.b(0)
                            manager.d(2)
                        } else {
                            manager.d(3)
                        }
                    }
                    -1 -> {
                        manager.b(-1)
                        manager.a()
                    }
                    1 -> {
                        manager.d(1)
                        manager.b(1)
                    }
                    else -> TaggedLog.log("Unknown focus change type: ", i, "AudioFocusManager")
                }
            }
            else -> {
                val activity: AbstractConversationActivity = this.target as AbstractConversationActivity
                // value / 100 is integer division done before toSeconds, so 250000 becomes 2500
                // ms, then 2 seconds, shown as "00:02".
                activity.getRecordingPreviewDuration().setText(DateUtils.formatElapsedTime(TimeUnit.MILLISECONDS.toSeconds((this.value / 100).toLong())))
            }
        }
    }
}
