/*
 * Lets through only groupchat messages whose sender's domain equals "conference." followed by the
 * configured XMPP host.
 */
package conference

import config.PortalConfig
import org.jivesoftware.smack.filter.StanzaFilter
import org.jivesoftware.smack.packet.Message
import org.jivesoftware.smack.packet.Stanza

/**
 * The group messages of the conference rooms (conference.<XMPP host>).
 */
class MessageFilter : StanzaFilter {
    override fun accept(stanza: Stanza): Boolean {
        if (stanza !is Message || stanza.type != Message.Type.groupchat) return false
        // A sender with no domain compares unequal and is rejected.
        return stanza.from?.domain?.toString() == "conference." + PortalConfig.getXmppHost()
    }
}
