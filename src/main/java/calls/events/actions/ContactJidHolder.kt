/*
 * Wraps a single non-null contact jid string.
 */
package calls.events.actions

class ContactJidHolder(
    val contactJid: String
)
