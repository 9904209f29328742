/*
 * Robolectric tests that open ContactInfoActivity for a jid passed in the "CONTACT" extra, then
 * check its views, its dialogs and the intents it starts. Before each test, seed() puts one
 * contact, a circle holding that contact and one message from that contact into the shared
 * database. open() runs the activity up to resumed and then drains the main looper, so any work
 * the screen posts back has finished before the assertions run. Dialog options are reached through
 * ShadowDialog.getLatestDialog(), so the click that opens a dialog must come before the lookup.
 * The mute test reaches the notification manager through EventBus events and the
 * "mute_start_<jid>" preference.
 */
package com.fenvotor.saltim.ui.activities

import android.app.NotificationManager
import android.content.Context
import android.preference.PreferenceManager
import calls.events.actions.MessageRequests
import com.fenvotor.saltim.ScreenHelpers.loadBrokerDetails
import org.greenrobot.eventbus.EventBus
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.cascade.secure.R
import com.fenvotor.saltim.TestSaltIMApplication
import com.fenvotor.saltim.conversation.ui.activity.SingleConversationActivity
import com.fenvotor.saltim.ScreenHelpers.withText
import com.fenvotor.saltim.db.AppDatabase
import com.fenvotor.saltim.db.Circle
import com.fenvotor.saltim.db.Contact
import com.fenvotor.saltim.db.Message2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.util.Date

/** A contact's info screen (with the circle the user shares with the contact, the guest and call actions it shows); burning the contact's messages from it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestSaltIMApplication::class)
class ContactInfoActivityTest {

    /**
     * One jid serves as the contact's jid, a circle member, and the message's related_jid and
     * handle, so every seeded row points at the same contact.
     */
    private val bob = "bob@localhost"
    /**
     * A getter, so each access asks Robolectric for the application of the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun seed() {
        // This contact has only CAPABILITY_MESSAGES; the call-button test inserts its own contacts
        // with CAPABILITY_CALLS.
        AppDatabase.getContactDao().insert(Contact().apply {
            jid = bob
            name = "Bob"
            jids = listOf(bob)
            capabilities = listOf(Contact.CAPABILITY_MESSAGES)
        })
        // The circle's members include bob, which is why the first test can find "Engineering" in
        // the circles list of bob's screen.
        AppDatabase.getRosterCircleDao().insert(Circle(null, "Engineering", listOf("alice@localhost", bob)))
        // This is the only seeded message, so loadAll() starts at one row and the burn test
        // expects it to drop to zero.
        AppDatabase.getMessageDao().insert(Message2().apply {
            body = "hi"; packet_id = "p-hi"; correlation_id = "c-hi"; related_jid = bob; handle = bob
            created_time = Date(); composed_time = Date(); sent_time = Date()
        })
    }

    /**
     * Returns the controller without any lifecycle calls, so the thread test can drive pause and
     * resume itself; the jid defaults to bob.
     */
    private fun screen(jid: String = bob) =
        Robolectric.buildActivity(ContactInfoActivity::class.java, Intent(app, ContactInfoActivity::class.java).putExtra("CONTACT", jid))

    private fun open(jid: String = bob): ContactInfoActivity {
        // setup() takes the activity through create, start, resume and visible in one call.
        val activity = screen(jid).setup().get()
        // Idling runs the work the screen posted to the main looper, so the views are filled
        // before open() returns.
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    @Test
    fun showsTheContactAndItsMessageButtonOpensTheChat() {
        val activity = open()
        assertEquals("Bob", activity.findViewById<TextView>(R.id.contact_name).text.toString())
        assertTrue(activity.findViewById<View>(R.id.circles_card_recyclerview).withText("Engineering") != null)
        activity.findViewById<View>(R.id.message_button).performClick()
        // The started intent is read from the application shadow and is not launched, so the test
        // checks only its target class and extra.
        val next = shadowOf(app).nextStartedActivity
        assertEquals(SingleConversationActivity::class.java.name, next.component!!.className)
        assertEquals(bob, next.getStringExtra("EXTRA_JID"))
    }

    @Test
    fun aChatMutedForEightHoursPostsNoNotificationUntilTheMuteEnds() {
        loadBrokerDetails()
        val activity = open()
        activity.findViewById<View>(R.id.mute_layout).performClick()
        // The eight-hour option lives in the dialog that the mute row has just opened.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.mute_eight_hours).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The row's title shows the chosen length once the choice has been applied.
        assertEquals("8 hours", activity.findViewById<TextView>(R.id.mute_duration_title).text.toString())
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // What the mailbox posts once it stored a received message.
        val received = { body: String ->
            EventBus.getDefault().post(MessageRequests.ConversationRead(Message2().apply {
                // Each message gets packet id "p-" plus its body, for example "p-muted". also()
                // runs before ConversationRead is built, so the row is stored before the event is
                // posted.
                this.body = body; packet_id = "p-$body"; related_jid = bob; handle = bob; created_time = Date()
            }.also { AppDatabase.getMessageDao().insert(it) }))
        }

        received("muted")
        // The first message arrives inside the eight-hour window, so no notification may exist.
        assertEquals(0, shadowOf(manager).allNotifications.size)

        // Nine hours later.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putLong("mute_start_$bob", System.currentTimeMillis() - 9 * 3_600_000L).commit()
        // With mute_start moved 9 × 3,600,000 = 32,400,000 ms back, the mute ended an hour ago.
        // commit() writes the value before this message is posted.
        received("after the mute")
        // single() also fails if the muted message posted a notification after all, so exactly one
        // must exist, and it must carry the second body.
        assertEquals("after the mute", shadowOf(shadowOf(manager).allNotifications.single()).contentText)
    }

    @Test
    fun burningMessagesDeletesTheConversation() {
        val activity = open()
        // The burn row opens a dialog, and the burnMessages option inside it does the delete.
        activity.findViewById<View>(R.id.burnLayout).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.burnMessages).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The seeded message was the only row, so an empty table shows the conversation is gone.
        assertEquals(0, AppDatabase.getMessageDao().loadAll().size)
    }

    @Test
    fun aGuestInThePersonalInviteCircleAndALaterOneCanStillBeEditedAndDeactivated() {
        // bob now belongs to three circles: the seeded "Engineering", plus "Personal invites" and
        // "Sales".
        listOf("Personal invites", "Sales").forEach { AppDatabase.getRosterCircleDao().insert(Circle(null, it, listOf(bob))) }
        val activity = open()
        // Both the edit and the deactivate controls must stay visible with bob in these circles.
        assertEquals(listOf(View.VISIBLE, View.VISIBLE), listOf(R.id.editButton, R.id.deactivate_guest).map { activity.findViewById<View>(it).visibility })
    }

    @Test
    fun theVideoButtonIsOffLikeTheCallButtonWhileOfflineAndGoneForAHiddenContact() {
        // carol is visible and dave is hidden; both have only CAPABILITY_CALLS.
        listOf("carol@localhost" to false, "dave@localhost" to true).forEach { (jid, hide) ->
            AppDatabase.getContactDao().insert(Contact().apply {
                this.jid = jid; name = jid; jids = listOf(jid); capabilities = listOf(Contact.CAPABILITY_CALLS); hidden = hide
            })
        }
        // Gives a (visible, enabled) pair for the call button and then the video button, in that
        // order.
        val buttons = { activity: ContactInfoActivity ->
            listOf(R.id.call_button, R.id.video_button).map { activity.findViewById<View>(it).let { b -> (b.visibility == View.VISIBLE) to b.isEnabled } }
        }
        assertEquals(listOf(true to false, true to false), buttons(open("carol@localhost"))) // no server connection here
        // For the hidden contact only visibility is checked; the enabled state is not asserted.
        assertEquals(listOf(false, false), buttons(open("dave@localhost")).map { it.first })
    }

    @Test
    fun resumingTheScreenLeavesNoMediaFeedThreadsBehind() {
        val controller = screen().setup()
        // Three pause and resume cycles; each resume is a chance to start another feed thread.
        repeat(3) { controller.pause().resume() }
        shadowOf(Looper.getMainLooper()).idle()
        // Threads are matched by their exact name, read fresh on each call.
        val feedThreads = { Thread.getAllStackTraces().keys.filter { it.name == "populate-media-feed-conferenceDetailAdapter" } }
        // Each thread gets up to five seconds to finish, so a thread that is still completing its
        // work is not counted as left behind.
        feedThreads().forEach { it.join(5_000) }
        assertEquals(0, feedThreads().count { it.isAlive })
    }
}
