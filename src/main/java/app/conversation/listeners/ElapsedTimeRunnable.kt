/*
 * Writes the activity's recorded elapsed time into its recording timer label each time it runs.
 */
package app.conversation.listeners

import android.text.format.DateUtils
import com.fenvotor.saltim.conversation.ui.activity.AbstractConversationActivity
import java.util.concurrent.TimeUnit

class ElapsedTimeRunnable(val activity: AbstractConversationActivity) : Runnable {
    override fun run() {
        activity.apply {
            // For example, 75,000 ms becomes 75 seconds, shown as "01:15".
            recordingTimer.text = DateUtils.formatElapsedTime(TimeUnit.MILLISECONDS.toSeconds(recordingElapsed))
        }
    }

}
