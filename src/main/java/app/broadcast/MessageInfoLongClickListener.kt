/*
 * On a long press, shows session info for the status item's message and returns true, which
 * consumes the event.
 */
package app.broadcast

import android.view.View

class MessageInfoLongClickListener(
    private val viewHolder: MessageInfoAdapter.MessageInfoViewHolder,
    private val messageInfo: MessageInfoAdapter.StatusItem
) : View.OnLongClickListener {
    override fun onLongClick(view: View): Boolean {
        viewHolder.showSessionInfo(messageInfo.message)
        return true
    }
}
