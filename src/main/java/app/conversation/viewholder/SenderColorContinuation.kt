/*
 * Sets the sender name view's text color to the given color.
 */
package app.conversation.viewholder

internal fun MessageViewHolder.setSenderColor(color: Int) {
    senderName.setTextColor(color)
}
