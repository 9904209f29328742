/*
 * Passes the four holders' current values to MessageViewHolder.updateStatus in sent, unread, read,
 * total order.
 */
package app.conversation.viewholder

import kotlin.jvm.internal.Ref

internal fun applyGroupReadState(
    holder: MessageViewHolder,
    sentCount: Ref.LongRef,
    unreadCount: Ref.LongRef,
    readCount: Ref.LongRef,
    totalCount: Ref.LongRef,
) {
    MessageViewHolder.updateStatus(holder, sentCount.element, unreadCount.element, readCount.element, totalCount.element)
}
