package jingle

import org.jivesoftware.smack.packet.ExtensionElement
import org.jivesoftware.smack.packet.XmlEnvironment
import org.jivesoftware.smack.util.XmlStringBuilder
import org.jivesoftware.smack.xml.XmlPullParser

/**
 * An element of a Jingle stanza with its attributes and child elements, as the conference focus sends them:
 * content, its RTP description, the sources and their owners. Children of unknown kinds are kept as plain
 * elements.
 */
open class JingleElement(
    private val elementName: String,
    private val namespace: String
) : ExtensionElement {

    val attributes = LinkedHashMap<String, String>()
    val children = ArrayList<JingleElement>()

    /** The attribute, or "" when the element has none. */
    fun getAttribute(name: String): String = attributes[name] ?: ""

    fun <T : JingleElement> getFirstChild(type: Class<T>): T? = children.firstOrNull { type.isInstance(it) }?.let { type.cast(it) }

    fun <T : JingleElement> getChildren(type: Class<T>): List<T> = children.filter { type.isInstance(it) }.map { type.cast(it) }

    override fun getElementName(): String = elementName

    override fun getNamespace(): String = namespace

    override fun toXML(enclosingNamespace: XmlEnvironment?): XmlStringBuilder {
        val xml = XmlStringBuilder(this, enclosingNamespace)
        for ((name, value) in attributes) xml.attribute(name, value)
        if (children.isEmpty()) return xml.closeEmptyElement()
        xml.rightAngleBracket()
        for (child in children) xml.append(child.toXML(XmlEnvironment(namespace)))
        return xml.closeElement(this)
    }

    companion object {
        /** Reads the element the parser is on, with its subtree, into the matching element class. */
        @JvmStatic
        fun parse(parser: XmlPullParser): JingleElement {
            val depth = parser.depth
            val name = parser.name
            val element = create(name, parser.namespace)
            for (i in 0 until parser.attributeCount) {
                element.attributes[parser.getAttributeName(i)] = parser.getAttributeValue(i)
            }
            while (true) {
                val event = parser.next()
                if (event == XmlPullParser.Event.START_ELEMENT && parser.depth == depth + 1) {
                    element.children.add(parse(parser))
                } else if (event == XmlPullParser.Event.END_ELEMENT && parser.depth == depth) {
                    return element
                }
            }
        }

        private fun create(name: String, namespace: String): JingleElement = when (name) {
            "content" -> ContentElement(namespace)
            "description" -> RtpDescriptionElement(namespace)
            "source" -> sources.SourceElement(namespace)
            "ssrc-info" -> sources.SourceInfoElement(namespace)
            else -> JingleElement(name, namespace)
        }
    }
}

/** A Jingle content: one media of the session (its description, transport). */
class ContentElement(namespace: String = JingleStanza.NAMESPACE) : JingleElement("content", namespace)
