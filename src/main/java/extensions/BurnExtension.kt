package extensions

import org.jivesoftware.smack.packet.ExtensionElement
import org.jivesoftware.smack.packet.XmlEnvironment
import org.jivesoftware.smack.provider.ExtensionElementProvider
import org.jivesoftware.smack.util.XmlStringBuilder
import org.jivesoftware.smack.xml.XmlPullParser

/**
 * Asks the receiver to burn (delete) data: `<burn xmlns="urn:xmpp:saltspace" type="message" id="..."
 * pair="..." object="..." removed="true"/>`. type is "message", "groupchat", "groupchat_message", "call" or
 * "conference"; id names one message or call (none: the whole conversation); pair is the contact whose
 * conversation a paired device of ours burns; object is the group concerned; removed marks a burn that
 * also removes the conversation.
 */
class BurnExtension(
    val type: String?,
    val id: String?,
    val contactJid: String?,
    val affectedObjectId: String?,
    val removed: Boolean
) : ExtensionElement {

    override fun getElementName(): String = ELEMENT

    override fun getNamespace(): String = NAMESPACE

    override fun toXML(enclosingNamespace: XmlEnvironment?): XmlStringBuilder =
        XmlStringBuilder(this, enclosingNamespace)
            .optAttribute("type", type)
            .optAttribute("id", id)
            .optAttribute("pair", contactJid)
            .optAttribute("object", affectedObjectId)
            .optBooleanAttribute("removed", removed)
            .closeEmptyElement()

    /** Collects the fields of a burn; build() may be called again after changing them. */
    class Builder {
        var burnType: String? = null
        var id: String? = null
        var pair: String? = null
        var affectedObjectId: String? = null
        var removed: Boolean = false

        fun build() = BurnExtension(burnType, id, pair, affectedObjectId, removed)
    }

    class Provider : ExtensionElementProvider<BurnExtension>() {
        override fun parse(parser: XmlPullParser, initialDepth: Int, xmlEnvironment: XmlEnvironment?): BurnExtension {
            val burn = BurnExtension(
                parser.getAttributeValue("type"),
                parser.getAttributeValue("id"),
                parser.getAttributeValue("pair"),
                parser.getAttributeValue("object"),
                parser.getAttributeValue("removed").toBoolean()
            )
            ExtensionParsing.skipTo(parser, initialDepth)
            return burn
        }
    }

    companion object {
        const val ELEMENT = "burn"
        const val NAMESPACE = "urn:xmpp:saltspace"
    }
}
