/*
 * On a long press, shows session info for the given message on the holder and returns true to
 * consume the event.
 */
package app.broadcast

import android.view.View
import app.messages.MessageInfo

class MessageLongClickListener2(
    private val viewHolder: MessageInfoAdapter.MessageInfoViewHolder,
    private val message: MessageInfo
) : View.OnLongClickListener {
    override fun onLongClick(view: View): Boolean {
        viewHolder.showSessionInfo(message)
        return true
    }
}
