package app.recipients

import app.attachments2.MessageRepository
import com.fenvotor.saltim.db.Message2

class RecipientLookup(private val repository: MessageRepository) {

    /**
     * Result keeps the repository's order and is empty when no message has this correlation id.
     */
    fun findDistinctRecipients(correlationId: String): MutableList<Message2> {
        var items = ArrayList<Message2>()
        val messages = repository.getMessagesByCorrelationId(correlationId)
        val handles = HashSet<String?>()
        // keep the first message per handle, falling back to the related JID when there is no handle
        for (message in messages) {
            val handle = message.handle
            val target = if (handle.isNullOrEmpty()) message.related_jid else message.handle
            // A null target is one key, so only one message lacking both handle and related JID is
            // kept.
            if (handles.add(target)) {
                items.add(message)
            }
        }

        return items.toMutableList()
    }
}
