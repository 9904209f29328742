/*
 * Writes a message's compose time as epoch milliseconds in a composed element and reads it back as
 * a Date. For example, a Date of 1500 ms becomes time="1500" and parses back to the same instant,
 * so the value survives the round trip to the millisecond.
 */
package extensions

import org.jivesoftware.smack.packet.ExtensionElement
import org.jivesoftware.smack.packet.XmlEnvironment
import org.jivesoftware.smack.provider.ExtensionElementProvider
import org.jivesoftware.smack.util.XmlStringBuilder
import org.jivesoftware.smack.xml.XmlPullParser
import java.util.Date

/**
 * When the sender composed the message, so a resent message keeps its place: `<composed
 * xmlns="urn:xmpp:saltspace" time="<milliseconds since the epoch>"/>`.
 */
class ComposedTimeExtension(
    val time: Date?
) : ExtensionElement {

    override fun getElementName(): String = ELEMENT

    override fun getNamespace(): String = NAMESPACE

    /**
     * A null time writes an empty composed element with no time attribute.
     */
    override fun toXML(enclosingNamespace: XmlEnvironment?): XmlStringBuilder =
        XmlStringBuilder(this, enclosingNamespace)
            .optAttribute("time", time?.time?.toString())
            .closeEmptyElement()

    class Provider : ExtensionElementProvider<ComposedTimeExtension>() {
        override fun parse(parser: XmlPullParser, initialDepth: Int, xmlEnvironment: XmlEnvironment?): ComposedTimeExtension {
            // A missing or non-numeric time, such as time="abc", gives a null time rather than an
            // exception.
            val extension = ComposedTimeExtension(parser.getAttributeValue("time")?.toLongOrNull()?.let { Date(it) })
            ExtensionParsing.skipTo(parser, initialDepth)
            return extension
        }
    }

    companion object {
        const val ELEMENT = "composed"
        const val NAMESPACE = "urn:xmpp:saltspace"
    }
}
