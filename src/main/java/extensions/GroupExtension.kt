package extensions

import org.jivesoftware.smack.packet.ExtensionElement
import org.jivesoftware.smack.packet.XmlEnvironment
import org.jivesoftware.smack.provider.ExtensionElementProvider
import org.jivesoftware.smack.util.XmlStringBuilder
import org.jivesoftware.smack.xml.XmlPullParser

/**
 * Marks a one-to-one stanza as belonging to a group conversation: `<groupchat xmlns="urn:xmpp:saltspace"
 * id="<group jid>" correlation="<correlation id>"/>`. A group message goes to each member as its own
 * encrypted stanza; the correlation id ties the copies of one message together.
 */
class GroupExtension(
    val groupId: String?,
    val correlationId: String? = null
) : ExtensionElement {

    override fun getElementName(): String = ELEMENT

    override fun getNamespace(): String = NAMESPACE

    override fun toXML(enclosingNamespace: XmlEnvironment?): XmlStringBuilder =
        XmlStringBuilder(this, enclosingNamespace)
            .optAttribute("id", groupId)
            .optAttribute("correlation", correlationId)
            .closeEmptyElement()

    class Provider : ExtensionElementProvider<GroupExtension>() {
        override fun parse(parser: XmlPullParser, initialDepth: Int, xmlEnvironment: XmlEnvironment?): GroupExtension {
            val group = GroupExtension(parser.getAttributeValue("id"), parser.getAttributeValue("correlation"))
            ExtensionParsing.skipTo(parser, initialDepth)
            return group
        }
    }

    companion object {
        const val ELEMENT = "groupchat"
        const val NAMESPACE = "urn:xmpp:saltspace"
    }
}
