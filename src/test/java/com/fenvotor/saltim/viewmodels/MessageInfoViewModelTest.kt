/*
 * Tests MessageInfoViewModel against a database that is deleted and reopened before each test.
 * setUp wires the repositories and services the view model needs. Each test stores outgoing rows
 * of one group message, one row per member. It then calls loadReceipts with a packet id and reads
 * the map posted to statusLists, keyed by status name.
 */
package com.fenvotor.saltim.viewmodels

import android.os.Looper
import app.messages.MessageRepository
import app.messages.StoreHolder
import app.messaging.MpopService
import com.fenvotor.saltim.db.AppDatabase
import com.fenvotor.saltim.db.Message2
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import preferences.PreferenceService
import repositories.ContactRepository
import repositories.GroupRepository
import java.util.Date

/** A message's receipts, by status, as the message info screen lists them. */
@RunWith(RobolectricTestRunner::class)
class MessageInfoViewModelTest {

    private lateinit var viewModel: MessageInfoViewModel
    private val team = "team@conference.localhost"

    @Before
    fun setUp() {
        val context = RuntimeEnvironment.getApplication()
        // Deleting first gives each test an empty database, so no rows from an earlier test
        // remain.
        context.deleteDatabase(AppDatabase.DB_NAME)
        AppDatabase.setupDb(context, "device-1")
        val contacts = ContactRepository(AppDatabase.getContactDao(), AppDatabase.getMessageDao())
        // Two classes named MessageRepository are used: this fully qualified one is built on the
        // DAOs, and StoreHolder and the imported one wrap it.
        val messages = app.attachments2.MessageRepository(
            AppDatabase.getMessageDao(), AppDatabase.getAttachmentDao(), AppDatabase.getBroadcastMessageDao(),
            GroupRepository(AppDatabase.getGroupDao()), contacts
        )
        val preferences = PreferenceService(context)
        val mpop = MpopService(preferences, contacts)
        viewModel = MessageInfoViewModel(StoreHolder(messages), MessageRepository(messages, preferences, mpop), mpop, contacts)
    }

    /** One row of a group message, as stored for one member's device. */
    private fun row(member: String, sent: Boolean, delivered: Boolean, read: Boolean) = Message2().apply {
        body = "lunch?"
        // The rows share only correlation_id, and loading by ann's packet id alone is still
        // expected to list all four members.
        packet_id = "p-$member"
        correlation_id = "c-lunch"
        group_jid = team
        related_jid = member
        outgoing = true
        created_time = Date(1_000)
        // Times rise from sent to delivered to read, and each is set only when its flag is true.
        // Dan, with none set, is expected under Queued.
        if (sent) sent_time = Date(2_000)
        if (delivered) delivered_time = Date(3_000)
        if (read) read_time = Date(4_000)
    }.also { AppDatabase.getMessageDao().insert(it) }

    @Test
    fun eachRecipientIsListedUnderItsFurthestStatus() = runBlocking {
        row("ann@localhost", sent = true, delivered = true, read = true)
        row("bob@localhost", sent = true, delivered = true, read = false)
        row("carol@localhost", sent = true, delivered = false, read = false)
        row("dan@localhost", sent = false, delivered = false, read = false)

        viewModel.loadReceipts("p-ann@localhost")
        shadowOf(Looper.getMainLooper()).idle() // the lists are posted to the main thread
        val lists = viewModel.statusLists.value!!

        assertEquals(listOf("ann@localhost"), lists["Read"]!!.map { it.jid })
        assertEquals(listOf("bob@localhost"), lists["Delivered"]!!.map { it.jid })
        assertEquals(listOf("carol@localhost"), lists["Sent"]!!.map { it.jid })
        assertEquals(listOf("dan@localhost"), lists["Queued"]!!.map { it.jid })
    }

    @Test
    fun aMessageThatIsGonePublishesNothing() = runBlocking {
        // No row has this packet id, so the posted value is an empty map rather than null.
        viewModel.loadReceipts("p-missing")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(emptyMap<String, Any>(), viewModel.statusLists.value)
    }
}
