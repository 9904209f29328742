/*
 * A function that is true when an entry's jid equals the stored contact's jid.
 */
package app.broadcast

import contacts.ContactEntry

class NameMatchFunction(private val contact: ContactEntry) : (ContactEntry) -> Boolean {

    override fun invoke(entry: ContactEntry) = entry.jid == contact.jid
}
