package app.xmpp.support

import app.attachments2.MessageRepository
import app.db.stanza.UnsentStanzaRepository
import calls.events.actions.EventBusPoster
import calls.events.actions.MessageRequests
import calls.events.actions.PacketSentEvent
import org.jivesoftware.smack.packet.Message
import org.jivesoftware.smack.packet.Stanza
import org.jivesoftware.smack.tcp.XMPPTCPConnection
import timber.log.Timber
import java.util.Date
import javax.inject.Inject

/**
 * Puts stanzas on the XMPP connection. A stanza that cannot go now, or that the server has not acknowledged
 * yet (XEP-0198), is kept in the unsent store and sent again after the next connect; an OLM-encrypted one is
 * not kept, since it has to be encrypted anew, which its message row takes care of. Once the server has a
 * message, its rows are marked sent.
 */
class StanzaMailer @Inject constructor(
    private val connectionHolder: XmppConnectionHolder,
    private val unsentStanzaRepository: UnsentStanzaRepository,
    val messageRepository: MessageRepository
) {

    /** Sends the stanza (giving it an id when it has none); true when it went out on the connection. */
    fun send(stanza: Stanza): Boolean {
        if (!stanza.hasStanzaIdSet()) stanza.setStanzaId()
        val id = stanza.stanzaId
        val olm = stanza is Message && AccountVerifier.isOlmMessage(stanza.body)
        val connection = connectionHolder.connection
        if (connection == null || !connection.isConnected || !connection.isAuthenticated) {
            Timber.i("[MSG-TRACK][%s] not connected, %s", id, if (olm) "its message row stays unsent" else "kept for later")
            if (!olm) keep(stanza)
            return false
        }
        val acknowledged = connection is XMPPTCPConnection && connection.isSmEnabled
        if (acknowledged && !olm) keep(stanza)
        return try {
            if (acknowledged) {
                connection.addStanzaIdAcknowledgedListener(id) { reachedServer(id) }
            }
            connection.sendStanza(stanza)
            if (!acknowledged) reachedServer(id)
            true
        } catch (e: Exception) {
            Timber.e("[MSG-TRACK][%s] sending failed: %s", id, e.toString())
            if (!olm && !acknowledged) keep(stanza)
            false
        }
    }

    private fun keep(stanza: Stanza) {
        unsentStanzaRepository.removeStanza(stanza.stanzaId)
        unsentStanzaRepository.addStanza(stanza)
    }

    private fun reachedServer(id: String) {
        unsentStanzaRepository.removeStanza(id)
        val rows = messageRepository.findByPacketIds(listOf(id)).filter { it.sent_time == null }
        if (rows.isNotEmpty()) {
            val now = Date()
            rows.forEach { it.sent_time = now }
            messageRepository.updateAll(*rows.toTypedArray())
            // The open conversation shows the rows' new state, as for a receipt.
            rows.forEach { EventBusPoster.postEvent(MessageRequests.NamedAction(it.group_jid ?: it.related_jid, it.packet_id)) }
        }
        EventBusPoster.postEvent(PacketSentEvent(id))
    }
}
