package app.conversation.viewholder

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.View
import android.widget.TextView
import android.widget.Toast

/**
 * kind 0: a long press on a message row starts selection with that message. Any other kind copies
 * the text of the pressed TextView to the clipboard (the message id on the message info screen).
 */
class CopyLongClickListener(val target: Any, val kind: Int) : View.OnLongClickListener {

    override fun onLongClick(v: View): Boolean {
        when (kind) {
            0 -> {
                val holder = target as MessageViewHolder
                holder.conversationListener.onMessageLongClick(holder.message)
            }
            else -> {
                val text = (v as TextView).text
                val clipboard = v.context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                clipboard.setPrimaryClip(ClipData.newPlainText("text", text))
                Toast.makeText(v.context, "Copied to clipboard", Toast.LENGTH_SHORT).show()
            }
        }
        return true
    }
}
