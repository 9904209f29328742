/*
 * Counts the group members whose copy of a message has a read, delivered or sent time, then
 * reports the totals against the group size. update() does the counting through synchronous
 * repository and DAO calls on the caller's thread and only moves to the main thread for the final
 * status update. The three counters are shared Ref objects that are only incremented here, so they
 * must start at zero for the totals to be per-message.
 */
package app.conversation.viewholder

import com.fenvotor.saltim.db.Message2 as Message
import com.fenvotor.saltim.db.MessageDao
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

/**
 * For a given group message, counts the members whose copy of the message has been read,
 * delivered and sent, then passes the counts to the view holder on the main thread.
 */
class GroupReadStateUpdater(
    private val scope: CoroutineScope,
    private val viewHolder: MessageViewHolder,
    private val message: Message,
    private val readCount: Ref.LongRef,
    private val deliveredCount: Ref.LongRef,
    private val sentCount: Ref.LongRef
) {
    /**
     * Each member adds at most one to each counter, however many jids or matching rows it has.
     */
    fun update() {
        val groupMembers = viewHolder.groupMemberRepository.getMembers(message.group_jid)
        groupMembers.forEach { groupMember ->
            var read = false
            var delivered = false
            var sent = false
            viewHolder.contactRepository.getContact(groupMember.jid)?.let { contact ->
                contact.jids.forEach {
                    // With a null correlation id no query runs, so no member is counted and all
                    // three totals stay unchanged.
                    message.correlation_id
                            ?.let { correlationId ->
                                viewHolder.messageRepository.messageDao
                                        .queryBuilder()
                                        .where(MessageDao.Properties.Correlation_id.eq(correlationId))
                                        .where(MessageDao.Properties.Related_jid.eq(it))
                                        .list()
                            }
                            ?.also {
                                // Only the first matching row is checked. A later jid of the same
                                // contact can set a flag but never clear one.
                                if (it.isNotEmpty()) {
                                    val first = it.first()
                                    first.read_time?.let { read = true }
                                    first.delivered_time?.let { delivered = true }
                                    first.sent_time?.let { sent = true }
                                }
                            }
                }
            }
            // Example: with 4 members, 3 of whom have a read_time on some jid, readCount rises by
            // 3.
            if (read) readCount.element++
            if (delivered) deliveredCount.element++
            if (sent) sentCount.element++
        }
        // The total passed is groupMembers.size, which includes members with no contact record.
        // With 4 members and 3 read, updateStatus gets 3 of 4.
        scope.launch(Dispatchers.Main) {
            MessageViewHolder.updateStatus(
                    viewHolder, readCount.element, deliveredCount.element,
                    sentCount.element, groupMembers.size.toLong()
            )
        }
    }

}
