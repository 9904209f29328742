/*
 * Pairs an OLM session id with a stanza id in one olm-session element, writing both as optional
 * attributes and parsing them back in Provider. The two values are independent strings; nothing
 * here checks that either one is present.
 */
package extensions

import org.jivesoftware.smack.packet.ExtensionElement
import org.jivesoftware.smack.packet.XmlEnvironment
import org.jivesoftware.smack.provider.ExtensionElementProvider
import org.jivesoftware.smack.util.XmlStringBuilder
import org.jivesoftware.smack.xml.XmlPullParser

/**
 * Names the OLM session a message was encrypted with and the stanza it went out as: `<olm-session
 * xmlns="urn:xmpp:saltspace" id="<session id>" stanza="<stanza id>"/>`.
 */
class OlmSessionIdExtension(
    val sessionId: String?,
    val stanzaId: String?
) : ExtensionElement {

    override fun getElementName(): String = ELEMENT

    override fun getNamespace(): String = NAMESPACE

    /**
     * The id attribute carries the session id, and the stanza attribute carries the stanza id.
     */
    override fun toXML(enclosingNamespace: XmlEnvironment?): XmlStringBuilder =
        XmlStringBuilder(this, enclosingNamespace)
            .optAttribute("id", sessionId)
            .optAttribute("stanza", stanzaId)
            .closeEmptyElement()

    class Provider : ExtensionElementProvider<OlmSessionIdExtension>() {
        override fun parse(parser: XmlPullParser, initialDepth: Int, xmlEnvironment: XmlEnvironment?): OlmSessionIdExtension {
            // Attribute order matches constructor order, id first for sessionId and stanza second
            // for stanzaId; swapping them would mix up the two ids without any error.
            val extension = OlmSessionIdExtension(parser.getAttributeValue("id"), parser.getAttributeValue("stanza"))
            ExtensionParsing.skipTo(parser, initialDepth)
            return extension
        }
    }

    companion object {
        const val ELEMENT = "olm-session"
        const val NAMESPACE = "urn:xmpp:saltspace"
    }
}
