package app.broadcast

import com.fenvotor.saltim.db.Contact
import com.fenvotor.saltim.db.Group2

/**
 * The data-binding variable viewModel of a selectable chat row (row_message_selectable): the contact or
 * group the row shows.
 */
class ChatRowViewModel {
    var jid: String? = null
        private set
    var name: String? = null
        private set

    fun bindContact(contact: Contact) {
        jid = contact.jid
        name = contact.friendlyName
    }

    fun bindGroup(group: Group2) {
        jid = group.jid
        name = group.name
    }
}
