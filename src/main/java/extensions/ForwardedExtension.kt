package extensions

import org.jivesoftware.smack.packet.ExtensionElement
import org.jivesoftware.smack.packet.XmlEnvironment
import org.jivesoftware.smack.provider.ExtensionElementProvider
import org.jivesoftware.smack.util.XmlStringBuilder
import org.jivesoftware.smack.xml.XmlPullParser

/**
 * On a copy that one of the user's devices sends to the user's other devices (MPOP): the conversation
 * partner the original went to, `<mpop-forward xmlns="urn:xmpp:saltspace" jid="bob@example.org"/>`.
 */
class ForwardedExtension(
    val senderJid: String?
) : ExtensionElement {

    override fun getElementName(): String = ELEMENT

    override fun getNamespace(): String = NAMESPACE

    override fun toXML(enclosingNamespace: XmlEnvironment?): XmlStringBuilder =
        XmlStringBuilder(this, enclosingNamespace)
            .optAttribute("jid", senderJid)
            .closeEmptyElement()

    class Provider : ExtensionElementProvider<ForwardedExtension>() {
        override fun parse(parser: XmlPullParser, initialDepth: Int, xmlEnvironment: XmlEnvironment?): ForwardedExtension {
            val extension = ForwardedExtension(parser.getAttributeValue("jid"))
            ExtensionParsing.skipTo(parser, initialDepth)
            return extension
        }
    }

    companion object {
        const val ELEMENT = "mpop-forward"
        const val NAMESPACE = "urn:xmpp:saltspace"
    }
}
