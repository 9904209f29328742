package extensions

import org.jivesoftware.smack.packet.ExtensionElement
import org.jivesoftware.smack.packet.XmlEnvironment
import org.jivesoftware.smack.provider.ExtensionElementProvider
import org.jivesoftware.smack.util.XmlStringBuilder
import org.jivesoftware.smack.xml.XmlPullParser
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * A server event about the account's settings: `<event xmlns="urn:xmpp:saltim:event" type="settings-updated"
 * date="2024-05-01T10:00:00.000Z"/>`. type "new-device-added" announces another device of the user; date is
 * when the app settings last changed on the server (absent or unreadable: null).
 */
class SettingsEvent(
    val type: String?,
    val date: Date?
) : ExtensionElement {

    override fun getElementName(): String = ELEMENT

    override fun getNamespace(): String = NAMESPACE

    override fun toXML(enclosingNamespace: XmlEnvironment?): XmlStringBuilder =
        XmlStringBuilder(this, enclosingNamespace)
            .optAttribute("type", type)
            .optAttribute("date", date?.let { format().format(it) })
            .closeEmptyElement()

    class Provider : ExtensionElementProvider<SettingsEvent>() {
        override fun parse(parser: XmlPullParser, initialDepth: Int, xmlEnvironment: XmlEnvironment?): SettingsEvent {
            val date = parser.getAttributeValue("date")?.let {
                try {
                    format().parse(it)
                } catch (e: ParseException) {
                    null
                }
            }
            val event = SettingsEvent(parser.getAttributeValue("type"), date)
            ExtensionParsing.skipTo(parser, initialDepth)
            return event
        }
    }

    companion object {
        const val ELEMENT = "event"
        const val NAMESPACE = "urn:xmpp:saltim:event"

        /** UTC with milliseconds, as the app's settings sync compares it. */
        private fun format() = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }
    }
}
