/*
 * Tests MessageRepository over a database rebuilt before each test. openDatabase deletes the
 * database file, sets it up again, builds the repository over the DAOs and stores Ann as a contact
 * with two jids. Each test stores its rows through message(), which inserts every message as it
 * builds it. The test then calls repository methods and compares the bodies that come back, in
 * order. The packet and correlation ids are made from the body, so a test can find a message again
 * from its body alone.
 */
package app.attachments2

import com.fenvotor.saltim.db.AppDatabase
import com.fenvotor.saltim.db.Attachment
import com.fenvotor.saltim.db.Contact
import com.fenvotor.saltim.db.Group2
import com.fenvotor.saltim.db.Message2
import com.fenvotor.saltim.db.exceptions.ContactDoesNotExistException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import repositories.ContactRepository
import repositories.GroupRepository
import java.util.Date

/** The message rules jobs rest on, over the app's database on SQLite. */
@RunWith(RobolectricTestRunner::class)
class MessageRepositoryTest {

    /**
     * Built anew in openDatabase before every test, over that test's fresh DAOs.
     */
    private lateinit var repository: MessageRepository

    /**
     * Ann's contact row lists both ann and annPhone, so tests can check that a conversation spans
     * both jids; bob gets no contact row, and team is used only as a group jid.
     */
    private val ann = "ann@xmpp.test"
    private val annPhone = "ann+phone@xmpp.test"
    private val bob = "bob@xmpp.test"
    private val team = "team@conference.xmpp.test"

    @Before
    fun openDatabase() {
        val context = RuntimeEnvironment.getApplication()
        // Deleting the database first means no test sees rows stored by an earlier one.
        context.deleteDatabase(AppDatabase.DB_NAME)
        AppDatabase.setupDb(context, "device-1")
        repository = MessageRepository(
            AppDatabase.getMessageDao(),
            AppDatabase.getAttachmentDao(),
            AppDatabase.getBroadcastMessageDao(),
            GroupRepository(AppDatabase.getGroupDao()),
            ContactRepository(AppDatabase.getContactDao(), AppDatabase.getMessageDao())
        )
        // This is the only contact stored, and deleteConversation relies on it: a jid with no
        // contact row fails.
        AppDatabase.getContactDao().insert(Contact().apply {
            jid = ann
            name = "Ann"
            jids = listOf(ann, annPhone)
        })
    }

    /**
     * Each message is inserted as soon as it is built. For example, body "photo" gets packet id
     * "p-photo" and correlation id "c-photo". Callers that change fields afterwards must call
     * update() themselves.
     */
    private fun message(
        body: String,
        with: String,
        created: Long,
        composed: Long? = null,
        group: String? = null,
        outgoing: Boolean = false,
        read: Boolean = false
    ) = Message2().apply {
        this.body = body
        packet_id = "p-$body"
        correlation_id = "c-$body"
        related_jid = with
        group_jid = group
        this.outgoing = outgoing
        created_time = Date(created)
        // Without a composed time the row keeps only its created time.
        composed_time = composed?.let { Date(it) }
        // A read message gets a read time one millisecond after it was created; otherwise
        // read_time stays null, which is what unread counting looks at.
        if (read) read_time = Date(created + 1)
    }.also { AppDatabase.getMessageDao().insert(it) }

    @Test
    fun conversationIsItsOwnMessagesInComposedOrder() {
        // Composed times 1000 and 2000 and the created time 2500 of "third" give the order first,
        // second, third. Created times alone would give second (10), third (2500), first (3000),
        // so the list sorts by composed time and falls back to created time. Bob's message and
        // Ann's group message are left out.
        message("second", ann, created = 10, composed = 2_000)
        message("first", ann, created = 3_000, composed = 1_000)
        message("third", ann, created = 2_500)
        message("to bob", bob, created = 1_500)
        message("in the group", ann, created = 1_200, group = team)

        assertEquals(listOf("first", "second", "third"), repository.messagesFor(ann).map { it.body })
    }

    @Test
    fun unreadCountsIncomingUnreadMessagesUntilTheConversationIsRead() {
        // The count of 3 is made up of "a", "b" (on annPhone) and the group message. The outgoing
        // message, the read one and the posted notice are not counted.
        message("a", ann, created = 1)
        message("b", annPhone, created = 2)
        message("mine", ann, created = 3, outgoing = true)
        message("seen", ann, created = 4, read = true)
        message("group", bob, created = 5, group = team)
        repository.postNotice(null, "Bob left", bob)

        assertEquals(3L, repository.getUnreadCount())

        // Marking Ann's conversation read also clears "b" on annPhone. Only the group message
        // stays unread, which leaves 1.
        repository.markConversationRead(ann)

        assertEquals(1L, repository.getUnreadCount())
    }

    @Test
    fun burningAMessageDeletesItAndItsAttachmentOnly() {
        // The attachment is inserted first so that it has an id to link, and update() saves the
        // link on the already inserted message.
        val attachment = Attachment().apply { mime = "image/jpeg" }
        AppDatabase.getAttachmentDao().insert(attachment)
        message("photo", ann, created = 1).apply { attachment_id = attachment.id; update() }
        message("text", ann, created = 2)

        // Both calls take the correlation id. Afterwards "text" is the only message left and the
        // attachment row is gone.
        repository.markBurnedById("c-photo")
        repository.deleteMessageById("c-photo")

        assertEquals(listOf("text"), repository.messagesFor(ann).map { it.body })
        assertNull(AppDatabase.getAttachmentDao().load(attachment.id))
    }

    @Test
    fun deletingAConversationDeletesItOnEveryJidOfTheContact() {
        // Deleting by annPhone also removes the message on ann. Bob's message and Ann's group
        // message are kept.
        message("hello", ann, created = 1)
        message("from the phone", annPhone, created = 2)
        message("to bob", bob, created = 3)
        message("group", ann, created = 4, group = team)

        repository.deleteConversation(annPhone)

        assertEquals(emptyList<Message2>(), repository.messagesFor(ann) + repository.messagesFor(annPhone))
        assertEquals(listOf("to bob"), repository.messagesFor(bob).map { it.body })
        assertEquals(listOf("group"), repository.getGroupMessages(team).map { it.body })
    }

    @Test(expected = ContactDoesNotExistException::class)
    fun deletingTheConversationOfAnUnknownContactFails() {
        repository.deleteConversation("nobody@xmpp.test")
    }

    @Test
    fun unsentMessagesStayQueuedUntilSent() {
        // The queue holds outgoing messages that have no sent time, in created order; the incoming
        // one is left out. Passing a packet id excludes that message, and setting sent_time
        // removes it for good.
        message("queued", bob, created = 1, outgoing = true)
        message("also queued", ann, created = 2, outgoing = true)
        message("incoming", bob, created = 3)

        assertEquals(listOf("queued", "also queued"), repository.getUnsentMessagesNotIn(emptyList()).map { it.body })
        assertEquals(listOf("also queued"), repository.getUnsentMessagesNotIn(listOf("p-queued")).map { it.body })

        repository.findByPacketId("p-queued")!!.apply { sent_time = Date() }.update()

        assertEquals(listOf("also queued"), repository.getUnsentMessagesNotIn(emptyList()).map { it.body })
    }

    @Test
    fun leavingAGroupTakesItsUnsentMessagesOutOfTheQueue() {
        // sent_time is set after the insert, so update() stores it; that makes this group message
        // already sent.
        message("sent to the group", bob, created = 1, group = team, outgoing = true).apply { sent_time = Date(2) }.update()
        message("queued for the group", bob, created = 3, group = team, outgoing = true)
        message("from the group", bob, created = 4, group = team)
        message("queued for ann", ann, created = 5, outgoing = true)

        // Leaving the group drops its queued message both from the queue and from the group's
        // messages. The sent message and the received one stay.
        repository.onGroupLeft(Group2().apply { jid = team })

        assertEquals(listOf("queued for ann"), repository.getUnsentMessagesNotIn(emptyList()).map { it.body })
        assertEquals(listOf("sent to the group", "from the group"), repository.getGroupMessages(team).map { it.body })
    }
}
