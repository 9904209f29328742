package app.xmpp.support

import org.jivesoftware.smack.util.StringUtils

/**
 * What a broadcast alert says, as its CAP (Common Alerting Protocol 1.2) info block carries it: headline,
 * event (the sender's name), description, severity, and the message type ("Alert", "Update" or "Cancel").
 */
data class AlertContent(
    val headline: String?,
    val event: String?,
    val description: String?,
    val severity: String?,
    val status: String,
    val shortId: String?
)

/**
 * A broadcast as the alert XML the portal relays to the channel's members:
 * `<alert xmlns="urn:oasis:names:tc:emergency:cap1.2"><identifier>corr id</identifier><sender>...</sender>
 * <status>Actual</status><msgType>Alert|Update|Cancel</msgType><scope>Restricted</scope><restriction>group jid
 * </restriction><info><event/><headline/><description/><severity/><senderName>short id</senderName></info></alert>`;
 * a cancel has no info block.
 */
data class AlertData(
    val content: AlertContent,
    val sender: String?,
    val correlationId: String?,
    val groupJid: String?,
    val isCancel: Boolean
) {
    fun toXml(): String {
        val xml = StringBuilder("<alert xmlns=\"urn:oasis:names:tc:emergency:cap1.2\">")
        element(xml, "identifier", correlationId)
        element(xml, "sender", sender)
        element(xml, "status", "Actual")
        element(xml, "msgType", content.status)
        element(xml, "scope", "Restricted")
        element(xml, "restriction", groupJid)
        if (!isCancel) {
            xml.append("<info>")
            element(xml, "event", content.event)
            element(xml, "headline", content.headline)
            element(xml, "description", content.description)
            element(xml, "severity", content.severity)
            element(xml, "senderName", content.shortId)
            xml.append("</info>")
        }
        return xml.append("</alert>").toString()
    }

    private fun element(xml: StringBuilder, name: String, value: String?) {
        if (value == null) return
        xml.append('<').append(name).append('>').append(StringUtils.escapeForXmlText(value)).append("</").append(name).append('>')
    }
}
