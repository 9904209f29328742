package conference

import config.PortalConfig
import org.jivesoftware.smack.filter.StanzaFilter
import org.jivesoftware.smack.packet.IQ
import org.jivesoftware.smack.packet.Stanza

/**
 * The answers of the conference focus (focus.<XMPP host>) to the requests the conference manager sends it.
 */
class ConferenceFilter : StanzaFilter {
    override fun accept(stanza: Stanza): Boolean {
        if (stanza !is IQ) return false
        if (stanza.type != IQ.Type.result && stanza.type != IQ.Type.error) return false
        return stanza.from?.toString() == "focus." + PortalConfig.getXmppHost()
    }
}
