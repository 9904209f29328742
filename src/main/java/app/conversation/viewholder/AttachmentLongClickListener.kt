/*
 * Handles a long press on an attachment bubble: it reports the message to the conversation
 * listener, then makes later taps on the bubble go to selection.
 */
package app.conversation.viewholder

import android.view.View

internal class AttachmentLongClickListener (private val holder: ImageMessageViewHolder):
    View.OnLongClickListener {

        override fun onLongClick(v: View?): Boolean {
            holder. apply {
                conversationListener.onMessageLongClick(message)
                holder.bubbleLayout.apply {
                    setOnClickListener(null)
                    setOnClickListener(selectClickListener)
                }
                // Returning true consumes the long press, so Android does not also deliver a click
                // for it.
                return true
            }
        }

    }
