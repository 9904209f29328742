/*
 * Writes and parses an icn element that holds a notice label and a count. Both stay raw strings:
 * the count is never checked to be numeric. Code that needs a number must convert it and handle
 * null or bad text itself.
 */
package extensions

import org.jivesoftware.smack.packet.ExtensionElement
import org.jivesoftware.smack.packet.XmlEnvironment
import org.jivesoftware.smack.provider.ExtensionElementProvider
import org.jivesoftware.smack.util.XmlStringBuilder
import org.jivesoftware.smack.xml.XmlPullParser

/**
 * An in-conversation notice ("recording", "screenshot", "forward") and, for forwards, how many messages:
 * `<icn xmlns="urn:xmpp:saltspace" label="forward" count="3"/>`.
 */
class CountExtension(
    val label: String?,
    val count: String?
) : ExtensionElement {

    override fun getElementName(): String = ELEMENT

    override fun getNamespace(): String = NAMESPACE

    /**
     * A null label or count is left out; for example, a notice with label "screenshot" and no
     * count writes only label="screenshot".
     */
    override fun toXML(enclosingNamespace: XmlEnvironment?): XmlStringBuilder =
        XmlStringBuilder(this, enclosingNamespace)
            .optAttribute("label", label)
            .optAttribute("count", count)
            .closeEmptyElement()

    class Provider : ExtensionElementProvider<CountExtension>() {
        override fun parse(parser: XmlPullParser, initialDepth: Int, xmlEnvironment: XmlEnvironment?): CountExtension {
            // The count is passed on exactly as received, so count="three" survives parsing
            // unchanged.
            val extension = CountExtension(parser.getAttributeValue("label"), parser.getAttributeValue("count"))
            ExtensionParsing.skipTo(parser, initialDepth)
            return extension
        }
    }

    companion object {
        const val ELEMENT = "icn"
        const val NAMESPACE = "urn:xmpp:saltspace"
    }
}
