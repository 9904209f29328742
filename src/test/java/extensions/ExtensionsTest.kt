/*
 * Registers the extension providers once, before any test, so parsing can turn elements back into
 * the app's extension classes. Each test attaches extensions to a Smack message, serialises it
 * with toXML and parses the string back, then compares fields. The last test parses hand-written
 * XML instead.
 */
package extensions

import com.fenvotor.saltim.attachments.AttachmentEx
import org.jivesoftware.smack.packet.Message
import org.jivesoftware.smack.util.PacketParserUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.jxmpp.jid.impl.JidCreate
import org.robolectric.RobolectricTestRunner
import java.util.Date

/** The app's stanza extensions as they travel: written to XML and read back through the registered providers. */
@RunWith(RobolectricTestRunner::class)
class ExtensionsTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun registerProviders() = ExtensionProviders.register()
    }

    /**
     * Serialising to a string and reparsing goes through the same providers an incoming stanza
     * would, so only fields written as XML survive.
     */
    private fun roundTrip(message: Message): Message = PacketParserUtils.parseStanza(message.toXML().toString())

    @Test
    fun burnGroupAndAttachmentSurviveTheWire() {
        val message = Message(JidCreate.from("bob@localhost"), Message.Type.chat)
        message.addExtension(BurnExtension.Builder().apply {
            burnType = "groupchat"
            id = "m1"
            pair = "carol@localhost"
            affectedObjectId = "gchat1"
            removed = true
        }.build())
        message.addExtension(GroupExtension("gchat1", "corr-1"))
        // The assertion below compares the raw epoch milliseconds, so the time must survive to the
        // millisecond.
        message.addExtension(ComposedTimeExtension(Date(1_700_000_000_000L)))
        // The jsonString holds <, & and >, which must be escaped when written to come back
        // unchanged.
        message.addExtension(AttachmentEx(null, "k", "https://x/y", "image/png", 10L, null, "a.png").apply {
            jsonString = "?OLM:1:abc<&>"
        })

        val parsed = roundTrip(message)

        // The builder's burnType and pair come back as type and contactJid.
        val burn = parsed.getExtension<BurnExtension>(BurnExtension.ELEMENT, BurnExtension.NAMESPACE)
        assertEquals("groupchat", burn.type)
        assertEquals("m1", burn.id)
        assertEquals("carol@localhost", burn.contactJid)
        assertEquals("gchat1", burn.affectedObjectId)
        assertTrue(burn.removed)
        val group = parsed.getExtension<GroupExtension>(GroupExtension.ELEMENT, GroupExtension.NAMESPACE)
        assertEquals("gchat1", group.groupId)
        assertEquals("corr-1", group.correlationId)
        assertEquals(1_700_000_000_000L, parsed.getExtension<ComposedTimeExtension>(
            ComposedTimeExtension.ELEMENT, ComposedTimeExtension.NAMESPACE).time!!.time)
        // Only the (encrypted) text travels; the fields are read from it once decrypted.
        assertEquals("?OLM:1:abc<&>", parsed.getExtension<AttachmentEx>(AttachmentEx.ELEMENT, AttachmentEx.NAMESPACE).jsonString)
    }

    @Test
    fun callLogKeepsItsParticipants() {
        val message = Message(JidCreate.from("alice@localhost"), Message.Type.chat)
        // Participants are given as linked sets, so their insertion order can be checked after the
        // trip.
        message.addExtension(CallLogExtension("room1", null, true, Date(1000), Date(5000), true, "bob@localhost",
            linkedSetOf("Bob", "Carol"), linkedSetOf("bob@localhost", "carol@localhost")))

        val log = roundTrip(message).getExtension<CallLogExtension>(CallLogExtension.ELEMENT, CallLogExtension.NAMESPACE)

        assertEquals("room1", log.roomName)
        assertNull(log.callId)
        // A start of 1000 ms and an end of 5000 ms give a 4000 ms span, so both times survive.
        assertEquals(4000L, log.endTime!!.time - log.startTime!!.time)
        assertEquals(listOf("Bob", "Carol"), log.participantNames.toList())
        assertEquals(listOf("bob@localhost", "carol@localhost"), log.participantJids.toList())
    }

    @Test
    fun settingsEventWithAnUnreadableDateHasNone() {
        // The date attribute 'yesterday' cannot be read as a date. The event is still parsed, with
        // its type intact and its date null.
        val xml = "<message to='a@localhost'><event xmlns='urn:xmpp:saltim:event' type='new-device-added' date='yesterday'/></message>"
        val event = PacketParserUtils.parseStanza<Message>(xml).getExtension("urn:xmpp:saltim:event") as SettingsEvent
        assertEquals("new-device-added", event.type)
        assertNull(event.date)
    }
}
