package app.signaling

import org.jivesoftware.smack.filter.AndFilter
import org.jivesoftware.smack.filter.MessageTypeFilter
import org.jivesoftware.smack.filter.NotFilter
import org.jivesoftware.smack.filter.StanzaExtensionFilter
import org.jivesoftware.smack.filter.StanzaFilter
import org.jivesoftware.smack.packet.ExtensionElement
import org.jivesoftware.smack.packet.Message
import org.jivesoftware.smack.packet.Stanza
import org.jivesoftware.smack.packet.XmlEnvironment
import org.jivesoftware.smack.provider.ExtensionElementProvider
import org.jivesoftware.smack.provider.ProviderManager
import org.jivesoftware.smack.util.XmlStringBuilder
import org.jivesoftware.smack.xml.XmlPullParser
import org.jxmpp.jid.impl.JidCreate

/**
 * One signal of a one-to-one call, carried in a headline message to the other party's device:
 *
 *     <message to="bob@localhost/res" type="headline">
 *       <call xmlns="http://www.saltim.com/sm" id="CALL-ID" action="OFFER" room="optional">
 *         <content>v=0 ...</content>
 *         <data key="video">true</data>
 *       </call>
 *     </message>
 *
 * [content] depends on the action: the call kind for INITIATE ("VIDEO" or "AUDIO"), the SDP for OFFER and ANSWER,
 * a JSON candidate {"mid","mline","sdp"} for TRANSPORT_INFO, "ON"/"OFF" for HOLD and VIDEO, the reason for
 * TERMINATE ("TERMINATED", "REJECTED", "BUSY", "CANCELLED"). [action] is null for an action that this version does not
 * know (or a missing one); such a signal is ignored.
 */
class CallMessage(
    val callId: String,
    val roomName: String?,
    val action: Action?,
    val content: String,
    val extraData: Map<String, String>
) : ExtensionElement {

    enum class Action {
        INITIATE,
        INITIATE_ACK,
        ACCEPT,
        OFFER,
        ANSWER,
        TRANSPORT_INFO,
        HOLD,
        VIDEO,
        TERMINATE
    }

    override fun getElementName(): String = ELEMENT

    override fun getNamespace(): String = NAMESPACE

    override fun toXML(enclosingNamespace: XmlEnvironment?): XmlStringBuilder {
        val xml = XmlStringBuilder(this, enclosingNamespace)
            .attribute("id", callId)
            .optAttribute("action", action?.name)
            .optAttribute("room", roomName)
            .rightAngleBracket()
        xml.element("content", content)
        for ((key, value) in extraData) {
            xml.halfOpenElement("data").attribute("key", key).rightAngleBracket()
            xml.escape(value)
            xml.closeElement("data")
        }
        return xml.closeElement(this)
    }

    class Provider : ExtensionElementProvider<CallMessage>() {
        override fun parse(parser: XmlPullParser, initialDepth: Int, xmlEnvironment: XmlEnvironment?): CallMessage {
            val callId = parser.getAttributeValue("id") ?: ""
            val action = Action.values().firstOrNull { it.name == parser.getAttributeValue("action") }
            val room = parser.getAttributeValue("room")
            var content = ""
            val data = LinkedHashMap<String, String>()
            while (true) {
                val event = parser.next()
                if (event == XmlPullParser.Event.START_ELEMENT && parser.depth == initialDepth + 1) {
                    when (parser.name) {
                        "content" -> content = parser.nextText()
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
            return CallMessage(callId, room, action, content, data)
        }
    }

    companion object {
        const val ELEMENT = "call"
        const val NAMESPACE = "http://www.saltim.com/sm"

        init {
            ProviderManager.addExtensionProvider(ELEMENT, NAMESPACE, Provider())
        }

        /** Messages that carry a call signal; error bounces are left out. */
        @JvmField
        val filter: StanzaFilter =
            AndFilter(StanzaExtensionFilter(ELEMENT, NAMESPACE), NotFilter(MessageTypeFilter.ERROR))

        /** The message to [peerJid] that carries one signal of the call [callId]. */
        @JvmStatic
        fun createMessage(
            peerJid: String,
            callId: String,
            roomName: String?,
            action: Action,
            content: String,
            extraData: Map<String, String>
        ): Message {
            val message = Message(JidCreate.from(peerJid), Message.Type.headline)
            message.addExtension(CallMessage(callId, roomName, action, content, extraData))
            return message
        }

        /** The call signal a stanza carries, or null. */
        @JvmStatic
        fun from(stanza: Stanza): CallMessage? = stanza.getExtensionElement(ELEMENT, NAMESPACE) as? CallMessage
    }
}
