/*
 * Carries a group-chat change as a chat-event element and parses it back. It uses its own
 * namespace, not the saltspace one that most extensions here share. Both attributes are optional
 * when writing and when reading, so a parsed event may have a null type or a null group.
 */
package extensions

import org.jivesoftware.smack.packet.ExtensionElement
import org.jivesoftware.smack.packet.XmlEnvironment
import org.jivesoftware.smack.provider.ExtensionElementProvider
import org.jivesoftware.smack.util.XmlStringBuilder
import org.jivesoftware.smack.xml.XmlPullParser

/**
 * A change to a group chat that the server announces: `<chat-event xmlns="urn:xmpp:saltim:chat-event"
 * type="updated" group="<group jid>"/>`; the receiver reloads that group.
 */
class ChatEventExtension(
    val type: String?,
    val groupId: String?
) : ExtensionElement {

    override fun getElementName(): String = ELEMENT

    override fun getNamespace(): String = NAMESPACE

    override fun toXML(enclosingNamespace: XmlEnvironment?): XmlStringBuilder =
        XmlStringBuilder(this, enclosingNamespace)
            .optAttribute("type", type)
            .optAttribute("group", groupId)
            .closeEmptyElement()

    /**
     * ExtensionProviders registers this Provider under ELEMENT and NAMESPACE, so both constants
     * must match the incoming element exactly for it to be used.
     */
    class Provider : ExtensionElementProvider<ChatEventExtension>() {
        override fun parse(parser: XmlPullParser, initialDepth: Int, xmlEnvironment: XmlEnvironment?): ChatEventExtension {
            // Both attributes are read while the parser still sits on the start tag; once skipTo
            // moves it to the end tag, they can no longer be read.
            val event = ChatEventExtension(parser.getAttributeValue("type"), parser.getAttributeValue("group"))
            ExtensionParsing.skipTo(parser, initialDepth)
            return event
        }
    }

    companion object {
        const val ELEMENT = "chat-event"
        const val NAMESPACE = "urn:xmpp:saltim:chat-event"
    }
}
