package jingle

import org.jivesoftware.smack.packet.IQ
import org.jivesoftware.smack.packet.XmlEnvironment
import org.jivesoftware.smack.provider.IQProvider
import org.jivesoftware.smack.provider.ProviderManager
import org.jivesoftware.smack.xml.XmlPullParser
import java.util.Collections

/**
 * A Jingle request of the conference focus (urn:xmpp:jingle:1): [action] (session-initiate, source-add,
 * source-remove ...), the session [sid] and the [contents], each with its RTP description and sources.
 */
class JingleStanza : IQ(ELEMENT, NAMESPACE) {

    var action: String? = null
    var sid: String? = null

    /** Guarded by itself: copy it under its lock before walking it. */
    val contents: MutableList<ContentElement> = Collections.synchronizedList(ArrayList())

    override fun getIQChildElementBuilder(xml: IQChildElementXmlStringBuilder): IQChildElementXmlStringBuilder {
        xml.optAttribute("action", action)
        xml.optAttribute("sid", sid)
        val list = synchronized(contents) { ArrayList(contents) }
        if (list.isEmpty()) {
            xml.setEmptyElement()
            return xml
        }
        xml.rightAngleBracket()
        for (content in list) xml.append(content.toXML(XmlEnvironment(NAMESPACE)))
        return xml
    }

    class Provider : IQProvider<JingleStanza>() {
        override fun parse(parser: XmlPullParser, initialDepth: Int, xmlEnvironment: XmlEnvironment?): JingleStanza {
            val stanza = JingleStanza()
            stanza.action = parser.getAttributeValue("action")
            stanza.sid = parser.getAttributeValue("sid")
            while (true) {
                val event = parser.next()
                if (event == XmlPullParser.Event.START_ELEMENT && parser.depth == initialDepth + 1) {
                    val element = JingleElement.parse(parser)
                    if (element is ContentElement) stanza.contents.add(element)
                } else if (event == XmlPullParser.Event.END_ELEMENT && parser.depth == initialDepth) {
                    return stanza
                }
            }
        }
    }

    companion object {
        const val ELEMENT = "jingle"
        const val NAMESPACE = "urn:xmpp:jingle:1"

        /** Parses the focus's Jingle requests into JingleStanza from now on. */
        @JvmStatic
        fun registerProvider() {
            ProviderManager.addIQProvider(ELEMENT, NAMESPACE, Provider())
        }
    }
}
