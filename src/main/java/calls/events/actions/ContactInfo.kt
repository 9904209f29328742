/*
 * Plain holder pairing a contact jid with its display name.
 */
package calls.events.actions

class ContactInfo(
    val jid: String,
    val name: String
)
