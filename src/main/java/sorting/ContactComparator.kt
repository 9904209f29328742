package sorting

import com.fenvotor.saltim.db.Contact

/**
 * Orders contacts by the name shown for them (the friendly name, or the JID when there is none),
 * ignoring case.
 */
class ContactComparator : Comparator<Contact> {
    override fun compare(a: Contact, b: Contact): Int = shownName(a).compareTo(shownName(b), ignoreCase = true)

    private fun shownName(contact: Contact): String =
        contact.friendlyName?.takeIf { it.isNotEmpty() } ?: contact.jid ?: ""
}
