package conference

import com.fenvotor.saltim.voip.ConferenceManager
import org.jivesoftware.smack.StanzaListener
import org.jivesoftware.smack.packet.IQ
import org.jivesoftware.smack.packet.Stanza
import timber.log.Timber

/**
 * Reads the focus's answers (ConferenceFilter): a refused request is logged; the conference goes on between
 * its participants without the focus.
 */
class IqStanzaListener(private val conferenceManager: ConferenceManager) : StanzaListener {
    override fun processStanza(packet: Stanza) {
        val iq = packet as IQ
        if (iq.type == IQ.Type.error) {
            Timber.w("[CONF-MGR] focus refused %s: %s", iq.stanzaId, iq.error)
        } else {
            Timber.d("[CONF-MGR] focus accepted %s (in conference: %s)", iq.stanzaId, conferenceManager.isInConference())
        }
    }
}
