package app.conversation.viewholder

import android.view.View

/** A long press on a file row starts selection with its message. */
class FileLongClickListener(private val holder: FileMessageViewHolder) : View.OnLongClickListener {
    override fun onLongClick(v: View?): Boolean {
        holder.conversationListener.onMessageLongClick(holder.message)
        return true
    }
}
