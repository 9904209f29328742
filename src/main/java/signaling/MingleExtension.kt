package signaling

import org.jivesoftware.smack.filter.StanzaExtensionFilter
import org.jivesoftware.smack.filter.StanzaFilter
import org.jivesoftware.smack.packet.ExtensionElement
import org.jivesoftware.smack.packet.Message
import org.jivesoftware.smack.packet.Stanza
import org.jivesoftware.smack.packet.XmlEnvironment
import org.jivesoftware.smack.provider.ExtensionElementProvider
import org.jivesoftware.smack.util.XmlStringBuilder
import org.jivesoftware.smack.xml.XmlPullParser
import org.jxmpp.jid.impl.JidCreate

/**
 * One signal between two participants of a conference, sent as a private message to the other's occupant
 * address in the room:
 *
 *     <message to="room@conference.localhost/bob" type="chat">
 *       <mingle xmlns="http://www.saltim.com/sm" sid="SESSION" type="OFFER" room="room">
 *         <sdp>v=0 ...</sdp>
 *         <data key="k">v</data>
 *       </mingle>
 *     </message>
 *
 * [sdp] holds the SDP of OFFER and ANSWER, a JSON candidate {"mid","mline","sdp"} for TRANSPORT_INFO, and is
 * empty otherwise. [signalType] is null for a type that this version does not know (or a missing one); such a signal
 * is ignored.
 */
class MingleExtension(
    val sessionId: String,
    val roomName: String,
    val signalType: SignalType?,
    val sdp: String,
    val data: Map<String, String>
) : ExtensionElement {

    enum class SignalType {
        INITIATE,
        INITIATE_ACK,
        OFFER,
        ANSWER,
        ANSWER_ACK,
        TRANSPORT_INFO
    }

    override fun getElementName(): String = ELEMENT

    override fun getNamespace(): String = NAMESPACE

    override fun toXML(enclosingNamespace: XmlEnvironment?): XmlStringBuilder {
        val xml = XmlStringBuilder(this, enclosingNamespace)
            .attribute("sid", sessionId)
            .optAttribute("type", signalType?.name)
            .attribute("room", roomName)
            .rightAngleBracket()
        xml.element("sdp", sdp)
        for ((key, value) in data) {
            xml.halfOpenElement("data").attribute("key", key).rightAngleBracket()
            xml.escape(value)
            xml.closeElement("data")
        }
        return xml.closeElement(this)
    }

    class Provider : ExtensionElementProvider<MingleExtension>() {
        override fun parse(parser: XmlPullParser, initialDepth: Int, xmlEnvironment: XmlEnvironment?): MingleExtension {
            val sessionId = parser.getAttributeValue("sid") ?: ""
            val type = SignalType.values().firstOrNull { it.name == parser.getAttributeValue("type") }
            val room = parser.getAttributeValue("room") ?: ""
            var sdp = ""
            val data = LinkedHashMap<String, String>()
            while (true) {
                val event = parser.next()
                if (event == XmlPullParser.Event.START_ELEMENT && parser.depth == initialDepth + 1) {
                    when (parser.name) {
                        "sdp" -> sdp = parser.nextText()
                        "data" -> {
                            val key = parser.getAttributeValue("key")
                            val value = parser.nextText()
                            if (key != null) data[key] = value
                        }
                    }
                } else if (event == XmlPullParser.Event.END_ELEMENT && parser.depth == initialDepth) {
                    break
                }
            }
            return MingleExtension(sessionId, room, type, sdp, data)
        }
    }

    companion object {
        const val ELEMENT = "mingle"
        const val NAMESPACE = "http://www.saltim.com/sm"

        /** The messages that carry a conference signal. */
        @JvmField
        val filter: StanzaFilter = StanzaExtensionFilter(ELEMENT, NAMESPACE)

        /** The private message to the occupant [to] that carries one signal of the session [sessionId]. */
        @JvmStatic
        fun build(
            to: String,
            sessionId: String,
            roomName: String,
            signalType: SignalType,
            sdp: String,
            data: Map<String, String>
        ): Stanza {
            val message = Message(JidCreate.from(to), Message.Type.chat)
            message.addExtension(MingleExtension(sessionId, roomName, signalType, sdp, data))
            return message
        }
    }
}
