package calls.events.actions

import org.jxmpp.jid.Jid

/**
 * Names the jid whose conversation was burned.
 */
class JidEvent(
    val jid: String
) {
    constructor(jid: Jid) : this(jid.toString())
}
