/*
 * Runs one of three tasks picked by taskId on an untyped target and payload. It shows the
 * unread-mention count in a group conversation, forwards an update event to the main screen on its
 * UI thread, or notifies a format callback.
 */
package app.conversation.listeners

import android.view.View
import com.fenvotor.saltim.conversation.ui.activity.GroupConversationActivity
import com.fenvotor.saltim.ui.main.MainActivity
import calls.events.actions.UpdateEvent
import app.audio2.TimestampFormats

class MultiTaskRunnable(val taskId: Int, val target: Any, val payload: Any) : Runnable {
    override fun run() {
        when (taskId) {
            0 -> {
                val actionBar = target as GroupConversationActivity
                val mentions = payload as List<*>
                actionBar.mentionsLayout.visibility = View.VISIBLE
                // Example: a payload list of 3 mentions shows "3".
                actionBar.mentionsUnreadCount.text = mentions.size.toString()
            }
            1 -> {
                target as MainActivity
                payload as UpdateEvent
                // runOnUiThread runs at once if already on the UI thread, otherwise it posts the
                // call.
                target.runOnUiThread { target.handleUpdateEvent(payload) }
            }
            else -> {
                // target must implement TimestampFormats.Callback, or the cast throws.
                (target as TimestampFormats.Callback).onFormatChanged(null)
            }
        }
    }
}
