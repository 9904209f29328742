/*
 * Serializes a call-log entry to XML and parses it back through its Provider. toXML writes the
 * single values as attributes, then one name child for each participant name and one jid child for
 * each participant jid, in list order. Provider reads the attributes first, then collects every
 * child element and splits the children by tag name. Names and jids travel as two separate lists,
 * so pairing a name with its jid depends on both lists keeping the same order on both sides.
 */
package extensions

import org.jivesoftware.smack.packet.ExtensionElement
import org.jivesoftware.smack.packet.XmlEnvironment
import org.jivesoftware.smack.provider.ExtensionElementProvider
import org.jivesoftware.smack.util.XmlStringBuilder
import org.jivesoftware.smack.xml.XmlPullParser
import java.util.Date

/**
 * A call-log entry synced to the user's other devices:
 * `<call-log xmlns="urn:xmpp:saltspace" room="r1" id="..." host="true" start="<ms>" end="<ms>" conference="true"
 * inviter="bob@example.org"><name>Bob</name><jid>bob@example.org</jid></call-log>`.
 */
class CallLogExtension(
    val roomName: String?,
    val callId: String?,
    val isHost: Boolean,
    val startTime: Date?,
    val endTime: Date?,
    val isConference: Boolean,
    val inviterJid: String?,
    val participantNames: Collection<String>,
    val participantJids: Collection<String>
) : ExtensionElement {

    override fun getElementName(): String = ELEMENT

    override fun getNamespace(): String = NAMESPACE

    override fun toXML(enclosingNamespace: XmlEnvironment?): XmlStringBuilder {
        // optAttribute leaves out a null room, id, start, end or inviter, while host and
        // conference are always written. Times are written as epoch milliseconds; for example, a
        // start Date of 5000 ms gives start="5000".
        val xml = XmlStringBuilder(this, enclosingNamespace)
            .optAttribute("room", roomName)
            .optAttribute("id", callId)
            .attribute("host", isHost)
            .optAttribute("start", startTime?.time?.toString())
            .optAttribute("end", endTime?.time?.toString())
            .attribute("conference", isConference)
            .optAttribute("inviter", inviterJid)
            .rightAngleBracket()
        // rightAngleBracket left the start tag open for children. An empty list writes no child,
        // and closeElement still writes a full end tag.
        participantNames.forEach { xml.element("name", it) }
        participantJids.forEach { xml.element("jid", it) }
        return xml.closeElement(this)
    }

    class Provider : ExtensionElementProvider<CallLogExtension>() {
        override fun parse(parser: XmlPullParser, initialDepth: Int, xmlEnvironment: XmlEnvironment?): CallLogExtension {
            val room = parser.getAttributeValue("room")
            val id = parser.getAttributeValue("id")
            // A missing attribute, or any text other than "true" in any letter case, gives false,
            // because String?.toBoolean treats null as false.
            val host = parser.getAttributeValue("host").toBoolean()
            // A missing or non-numeric start gives null instead of throwing. The same holds for
            // end below.
            val start = parser.getAttributeValue("start")?.toLongOrNull()?.let { Date(it) }
            val end = parser.getAttributeValue("end")?.toLongOrNull()?.let { Date(it) }
            val conference = parser.getAttributeValue("conference").toBoolean()
            val inviter = parser.getAttributeValue("inviter")
            // children reads up to this element's end tag, so no skipTo is needed here. Child
            // elements other than name and jid are read and then dropped by the filters below.
            val children = ExtensionParsing.children(parser, initialDepth)
            return CallLogExtension(room, id, host, start, end, conference, inviter,
                children.filter { it.first == "name" }.map { it.second },
                children.filter { it.first == "jid" }.map { it.second })
        }
    }

    companion object {
        const val ELEMENT = "call-log"
        const val NAMESPACE = "urn:xmpp:saltspace"
    }
}
