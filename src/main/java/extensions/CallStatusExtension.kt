/*
 * Writes a call-status element from a call type, a name and an outcome, and parses it back in
 * Provider. The two enums are sent by their constant names. Renaming a constant therefore changes
 * the value on the wire, and a stanza that still carries the old name parses to null.
 */
package extensions

import org.jivesoftware.smack.packet.ExtensionElement
import org.jivesoftware.smack.packet.XmlEnvironment
import org.jivesoftware.smack.provider.ExtensionElementProvider
import org.jivesoftware.smack.util.XmlStringBuilder
import org.jivesoftware.smack.xml.XmlPullParser

/**
 * Tells the user's other devices how a call went on this one, e.g. answered here, so they stop ringing:
 * `<call-status xmlns="urn:xmpp:saltspace" type="CONFERENCE_CALL" name="room1" outcome="OTHER_DEVICE_ANSWERED"/>`.
 */
class CallStatusExtension(
    val callType: CallType?,
    val name: String?,
    val outcome: CallOutcome?
) : ExtensionElement {

    override fun getElementName(): String = ELEMENT

    override fun getNamespace(): String = NAMESPACE

    /**
     * A null type or outcome is left out of the XML rather than written as text.
     */
    override fun toXML(enclosingNamespace: XmlEnvironment?): XmlStringBuilder =
        XmlStringBuilder(this, enclosingNamespace)
            .optAttribute("type", callType?.name)
            .optAttribute("name", name)
            .optAttribute("outcome", outcome?.name)
            .closeEmptyElement()

    class Provider : ExtensionElementProvider<CallStatusExtension>() {
        override fun parse(parser: XmlPullParser, initialDepth: Int, xmlEnvironment: XmlEnvironment?): CallStatusExtension {
            // An absent or unknown type or outcome becomes null instead of throwing, as valueOf
            // would. The match is case-sensitive, so outcome="answered" gives null, while ANSWERED
            // matches.
            val extension = CallStatusExtension(
                parser.getAttributeValue("type")?.let { value -> CallType.values().firstOrNull { it.name == value } },
                parser.getAttributeValue("name"),
                parser.getAttributeValue("outcome")?.let { value -> CallOutcome.values().firstOrNull { it.name == value } })
            // The parser is moved to this element's end tag so the caller continues with whatever
            // follows the element.
            ExtensionParsing.skipTo(parser, initialDepth)
            return extension
        }
    }

    companion object {
        const val ELEMENT = "call-status"
        const val NAMESPACE = "urn:xmpp:saltspace"
    }
}
