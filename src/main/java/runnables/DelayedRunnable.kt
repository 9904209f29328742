package runnables

import android.content.Context
import com.fenvotor.saltim.conversation.ui.activity.SingleConversationActivity
import com.fenvotor.saltim.receivers.BurnDelayReceiver

/**
 * kind picks the target: 1 closes the attachment menu of a SingleConversationActivity once a file
 * was chosen; any other kind sets the burn alarm for the next message due to burn (target is a
 * Context).
 */
class DelayedRunnable(private val target: Any, private val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            1 -> (target as SingleConversationActivity).hideAttachmentMenu()
            else -> BurnDelayReceiver.triggerBdAlarmFromReceiver(target as Context)
        }
    }
}
