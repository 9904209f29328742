/*
 * When the preference to show message timestamps is off, a click toggles the holder's details view
 * between height 0 and WRAP_CONTENT. It reassigns the layout params so the new height is laid out,
 * then reports the adapter position to the conversation listener. With the preference on, clicks
 * do nothing.
 */
package app.conversation.viewholder

import android.view.View
import android.view.ViewGroup

class TimestampToggleClickListener(private val holder: MessageViewHolder): View.OnClickListener{
    override fun onClick(v: View?) {
        if (!holder.preferenceService.isShowMessageTimestampsEnabled()) {
            if (holder.messageDetails.layoutParams.height != 0) {
                val params: ViewGroup.LayoutParams = holder.messageDetails.layoutParams
                params.height = 0
                holder.messageDetails.layoutParams = params
            } else {
                val params: ViewGroup.LayoutParams = holder.messageDetails.layoutParams
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT
                holder.messageDetails.layoutParams = params
            }
            holder.conversationListener.onMessageDetailsToggled(holder.absoluteAdapterPosition)
        }
    }
}
