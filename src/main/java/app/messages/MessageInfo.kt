package app.messages

import com.fenvotor.saltim.db.Contact
import com.fenvotor.saltim.db.Group2
import java.util.Date

/**
 * One recipient's receipt of a message, as the message info screen lists it: who (jid, and the
 * contact or group when known) and when the message was queued, sent, delivered and read.
 */
class MessageInfo(
    val jid: String?,
    val contact: Contact?,
    val group: Group2?,
    val isIncoming: Boolean,
    val queuedAt: Date?,
    val sentAt: Date?,
    val deliveredAt: Date?,
    val readAt: Date?,
)
