/*
 * Removes the activity's pending runnable from recordingHandler so seek bar updates stop; does
 * nothing when none is pending.
 */
package app.conversation.listeners

import com.fenvotor.saltim.conversation.ui.activity.AbstractConversationActivity

class CancelSeekBarAction(val activity: AbstractConversationActivity) : () -> Unit {
    override operator fun invoke() {
        activity.pendingRunnable?.let { activity.recordingHandler.removeCallbacks(it) }
    }
}
