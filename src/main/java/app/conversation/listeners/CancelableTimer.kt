/*
 * A java.util.Timer tied to a conversation activity, whose cancel reads the elapsed-realtime clock
 * before cancelling normally.
 */
package app.conversation.listeners

import android.os.SystemClock
import com.fenvotor.saltim.conversation.ui.activity.AbstractConversationActivity
import java.util.Timer

class CancelableTimer(val activity: AbstractConversationActivity) : Timer() {
    override fun cancel() {
        SystemClock.elapsedRealtime()
        super.cancel()
    }
}
