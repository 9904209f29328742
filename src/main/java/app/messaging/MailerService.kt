package app.messaging

import app.xmpp.support.StanzaMailer
import org.jivesoftware.smack.packet.Message
import org.jivesoftware.smack.packet.StandardExtensionElement
import org.jivesoftware.smackx.receipts.DeliveryReceipt
import org.jxmpp.jid.impl.JidCreate
import javax.inject.Inject

/**
 * Sends finished messages and the receipts of received ones: a delivery receipt (XEP-0184) when a message
 * arrived, a read marker `<displayed xmlns="urn:xmpp:chat-markers:0" id="..."/>` (XEP-0333) when it was read.
 */
class MailerService @Inject constructor(
    private val stanzaMailer: StanzaMailer
) {

    fun sendMessage(message: Message): Boolean = stanzaMailer.send(message)

    /** Tells to that the message packetId was read; a broadcast's receipt goes as a normal message, a chat's as chat. */
    fun sendReadReceipt(to: String, packetId: String?, type: String): Boolean {
        if (packetId == null) return false
        val receipt = Message(JidCreate.from(to), if (type == "broadcast") Message.Type.normal else Message.Type.chat)
        receipt.addExtension(StandardExtensionElement.builder(DISPLAYED, CHAT_MARKERS).addAttribute("id", packetId).build())
        return stanzaMailer.send(receipt)
    }

    /** Tells to that the message packetId arrived. */
    fun sendDeliveryReceipt(to: String, packetId: String): Boolean {
        val receipt = Message(JidCreate.from(to), Message.Type.chat)
        receipt.addExtension(DeliveryReceipt(packetId))
        return stanzaMailer.send(receipt)
    }

    companion object {
        const val DISPLAYED = "displayed"
        const val CHAT_MARKERS = "urn:xmpp:chat-markers:0"
    }
}
