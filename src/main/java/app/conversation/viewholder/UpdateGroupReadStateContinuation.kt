/*
 * Runs four counts for a message's correlation_id over the holder's contactList on the calling
 * thread, then starts a Main-dispatcher block that passes them to applyGroupReadState. The
 * repository gives the read, unread and sent counts. The total comes from a query requiring
 * related_jid and handle both in the contact list and a matching correlation_id. Results go into
 * the caller's LongRef holders, which the Main block reads when it runs.
 */
package app.conversation.viewholder

import app.util.CoroutineUtils
import com.fenvotor.saltim.db.Message2
import com.fenvotor.saltim.db.MessageDao
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

internal inline fun updateGroupReadState(
    scope: CoroutineScope,
    holder: MessageViewHolder,
    message: Message2,
    readCount: Ref.LongRef,
    unreadCount: Ref.LongRef,
    sentCount: Ref.LongRef,
    totalCount: Ref.LongRef,
) {
    val contactStrings = holder.contactList
    val messageRepository = holder.messageRepository
    readCount.element = messageRepository.getReadCount(message.correlation_id, contactStrings)
    unreadCount.element = messageRepository.getUnreadCount(message.correlation_id, contactStrings)
    sentCount.element = messageRepository.getSentCount(message.correlation_id, contactStrings)

    val contacts = holder.contactList
    val queryBuilder = messageRepository.messageDao.queryBuilder()
    queryBuilder.where(MessageDao.Properties.Related_jid.`in`(contacts))
    queryBuilder.where(MessageDao.Properties.Handle.`in`(contacts))
    queryBuilder.where(MessageDao.Properties.Correlation_id.eq(message.correlation_id))
    totalCount.element = queryBuilder.count()

    CoroutineUtils.asyncWithStart(scope, Dispatchers.Main) {
        applyGroupReadState(
            holder,
            sentCount,
            unreadCount,
            readCount,
            totalCount
        )
    }
}
