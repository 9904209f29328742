/*
 * Checks NotificationService against Robolectric's shadow notification manager, over a fresh
 * database holding one contact, Bob. Two incoming messages from him must produce a single
 * notification titled with his name and showing the newer text. After the conversation is marked
 * read, a refresh must remove that notification. A second test checks that an unknown channel id
 * reads as disabled. setUp builds the service from real repositories over the same database, so
 * the rows inserted by incoming are the ones the service reads.
 */
package app.notification

import android.app.NotificationManager
import android.content.Context
import app.attachments2.MessageRepository
import com.fenvotor.saltim.TestSaltIMApplication
import com.fenvotor.saltim.api.service.NotificationRaisedNotifierService
import com.fenvotor.saltim.db.AppDatabase
import com.fenvotor.saltim.db.Contact
import com.fenvotor.saltim.db.Message2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import muting.MuteService
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import preferences.PreferenceService
import repositories.ContactRepository
import repositories.GroupRepository
import services.DeviceService
import java.util.Date

/** Message notifications: one per conversation, under the conversation jid's hashCode. */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestSaltIMApplication::class)
class NotificationServiceTest {

    private lateinit var service: NotificationService
    private lateinit var messages: MessageRepository
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The getter fetches the manager again on each use; the shadow behind it holds every posted
     * notification.
     */
    private val manager get() = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    @Before
    fun setUp() {
        app.deleteDatabase(AppDatabase.DB_NAME)
        AppDatabase.setupDb(app, "device-1")
        val contacts = ContactRepository(AppDatabase.getContactDao(), AppDatabase.getMessageDao())
        messages = MessageRepository(
            AppDatabase.getMessageDao(), AppDatabase.getAttachmentDao(), AppDatabase.getBroadcastMessageDao(),
            GroupRepository(AppDatabase.getGroupDao()), contacts
        )
        // The second and third arguments are Bob's jid and display name; the test later expects
        // that name as the notification title.
        AppDatabase.getContactDao().insert(
            Contact(null, "bob@localhost", "Bob Brown", null, null, listOf("bob@localhost"), emptyList(), false, false, false, false)
        )
        service = NotificationService(app, PreferenceService(app), messages, contacts, NotificationRaisedNotifierService(DeviceService(app)), MuteService(app))
    }

    /**
     * incoming inserts the row before returning it, so both the service and markConversationRead
     * can find the message in the database.
     */
    private fun incoming(body: String) = Message2().apply {
        related_jid = "bob@localhost"
        this.body = body
        outgoing = false
        created_time = Date()
    }.also { AppDatabase.getMessageDao().insert(it) }

    @Test
    fun aConversationKeepsOneNotificationUntilItIsRead() {
        // The channels are created first so that the messages channel exists and reads as enabled;
        // the second test creates none.
        NotificationDeps(app).createNotificationChannels()
        assertTrue(service.isChannelEnabled(NotificationDeps.MESSAGES))

        service.createMessageNotification(incoming("Hi"))
        service.createMessageNotification(incoming("Are you there?"))
        val posted = shadowOf(manager).allNotifications
        // Both messages share one conversation, so the second notification replaces the first
        // instead of adding another.
        assertEquals(1, posted.size)
        assertEquals("Bob Brown", shadowOf(posted[0]).contentTitle)
        assertEquals("Are you there?", shadowOf(posted[0]).contentText)

        messages.markConversationRead("bob@localhost")
        // refresh is what re-checks the read state; marking the conversation read alone is not
        // asserted to remove anything.
        service.refresh()
        assertEquals(0, shadowOf(manager).allNotifications.size)
    }

    @Test
    fun aChannelThatDoesNotExistIsOff() {
        assertFalse(service.isChannelEnabled("no_such_channel"))
    }
}
