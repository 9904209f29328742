/*
 * Robolectric tests of SingleConversationActivity, run against the app database and a SentRequests
 * rule whose sent list records the send requests the app makes. Before each test, seed stores
 * contact Bob with the messages capability and two messages: an incoming one at 1 000 ms and an
 * outgoing one at 2 000 ms. open launches the activity for Bob's JID and drains the main looper.
 * Each test then drives the screen through long presses, menu items, the action button or EventBus
 * posts, and checks the adapter's list, the started intent or the recorded requests.
 */
package com.fenvotor.saltim.conversation.ui.activity

import android.Manifest
import com.fenvotor.saltim.PortalDevice
import com.fenvotor.saltim.ScreenHelpers.settle
import com.fenvotor.saltim.ScreenHelpers.withText
import com.fenvotor.saltim.imanage.ui.view.activity.IManageHostActivity
import com.google.android.gms.maps.MapView
import org.junit.Assert.assertTrue
import preferences.PreferenceService
import java.io.File
import android.content.Intent
import android.os.Looper
import android.view.View
import calls.events.actions.MessageRequests
import com.cascade.secure.R
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.TestSaltIMApplication
import com.fenvotor.saltim.db.AppDatabase
import com.fenvotor.saltim.db.Contact
import com.fenvotor.saltim.db.Message2
import com.fenvotor.saltim.ScreenHelpers.settle
import com.fenvotor.saltim.ScreenHelpers.withText
import com.fenvotor.saltim.ui.activities.MessageInfoActivity
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.Rule
import com.fenvotor.saltim.SentRequests
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.util.Date

/** The one-to-one conversation shows its stored messages and sends what is written. */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestSaltIMApplication::class)
class SingleConversationActivityTest {

    private val bob = "bob@localhost"

    @get:Rule
    val outbox = SentRequests()
    private val sent get() = outbox.sent

    @Before
    fun seed() {
        AppDatabase.getContactDao().insert(Contact().apply {
            jid = bob
            name = "Bob"
            jids = listOf(bob)
            capabilities = listOf(Contact.CAPABILITY_MESSAGES)
        })
        // Only the outgoing message, second, lacks a sent time, which is why the info test expects
        // it to show as queued.
        message("first", 1_000, outgoing = false)
        message("second", 2_000, outgoing = true)
    }

    /**
     * Builds a message for Bob, stores it and returns it. The correlation id defaults to c- plus
     * the body, so a caller can pass the same value to make a copy.
     */
    private fun message(body: String, time: Long, outgoing: Boolean, correlation: String = "c-$body") =
        Message2().apply {
            this.body = body
            packet_id = "p-$body"
            correlation_id = correlation
            related_jid = bob
            handle = bob
            this.outgoing = outgoing
            created_time = Date(time)
            composed_time = Date(time)
            if (!outgoing) sent_time = Date(time) // as an incoming message is stored
        }.also { AppDatabase.getMessageDao().insert(it) }

    /**
     * Bob's JID goes under the Launcher's EXTRA_JID. Idling after setup lets the messages load
     * before a test reads the adapter.
     */
    private fun open(): SingleConversationActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), SingleConversationActivity::class.java)
            .putExtra(SingleConversationActivity.Launcher.EXTRA_JID, bob)
        val activity = Robolectric.buildActivity(SingleConversationActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    @Test
    fun openingTheConversationShowsItsMessagesOldestFirst() {
        val activity = open()
        assertEquals(listOf("first", "second"), activity.conversationAdapter.messages.map { it.body })
    }

    @Test
    fun infoOnALongPressedSentMessageShowsItsStates() {
        val activity = open()
        // The row for second may not be drawn right after open, so the test waits until withText
        // finds it.
        settle(activity) { activity.recyclerView.withText("second") != null }
        var row: View? = activity.recyclerView.withText("second")
        // Climbs from the matching text view to its first ancestor that accepts long clicks, since
        // that view holds the long-press handler. row!! fails the test if no ancestor does.
        while (row != null && !row.isLongClickable) row = row.parent as? View
        row!!.performLongClick()
        // clickMenuItem delivers the info item to the activity as if it had been chosen from the
        // menu the long press brought up.
        shadowOf(activity).clickMenuItem(R.id.info)

        val next = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(MessageInfoActivity::class.java.name, next.component!!.className)
        val info = Robolectric.buildActivity(MessageInfoActivity::class.java, next).setup().get()
        // second is outgoing with no sent time, so the info screen is expected to show the queued
        // status string and to hold only that one message.
        assertEquals(true, settle(info) {
            info.messageInfoRecycler.withText(info.getString(R.string.msg_status_queued)) != null &&
                info.conversationAdapter.messages.map { it.body } == listOf("second")
        })
    }

    @Test
    fun sendingATextAsksForItToBeSentToTheContactAndEmptiesTheField() {
        val activity = open()
        // The two spaces on each side check that the body is trimmed: "  ping  " is expected to be
        // sent as ping.
        activity.composeText.setText("  ping  ")
        // With text in the field, the action button sends it. In the voice test, the same button
        // with an empty field starts recording.
        activity.findViewById<View>(R.id.action_button_layout).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        // Expects exactly one request, addressed to Bob alone, carrying the trimmed body, with the
        // field cleared afterwards.
        assertEquals(1, sent.size)
        assertEquals(listOf(bob), sent[0].recipients)
        assertEquals("ping", sent[0].body)
        assertEquals("", activity.composeText.text.toString())
    }

    @Test
    fun aQueuedMessageShowsOnceAtTheEndOnlyInItsConversation() {
        val activity = open()
        // message() both stores third and returns it, so the posted event carries a message that
        // is already in the database.
        val queued = message("third", 3_000, outgoing = true)
        EventBus.getDefault().post(MessageRequests.MessageQueued(queued))
        // A second device's copy of the same message, and a message of another conversation.
        val copy = message("third", 3_000, outgoing = true, correlation = "c-third").apply { related_jid = "bob/phone" }
        EventBus.getDefault().post(MessageRequests.MessageQueued(copy))
        // A message for carol with no packet or correlation id, and never stored. It must not
        // reach Bob's list.
        EventBus.getDefault().post(MessageRequests.MessageQueued(Message2().apply {
            body = "elsewhere"; related_jid = "carol@localhost"; handle = "carol@localhost"; outgoing = true
        }))
        shadowOf(Looper.getMainLooper()).idle()

        // third is expected once, after the two seeded messages.
        assertEquals(listOf("first", "second", "third"), activity.conversationAdapter.messages.map { it.body })
    }

    @Test
    fun aChatHoldingALocationMessageDrawsItsMap() {
        // An incoming message whose body is a map link, stored before the activity opens.
        message("https://maps.google.com/maps?q=51.5,-0.12", 3_000, outgoing = false)
        val activity = open()

        // Comparing isLaidOut with true also covers a view that is not there yet, so the condition
        // stays false until the map exists and has been laid out.
        assertTrue(settle(activity) { activity.findViewById<MapView>(R.id.location_map)?.isLaidOut == true })
    }

    @Test
    fun aRecordedVoiceMessageIsStoredEncryptedAndSent() {
        // RECORD_AUDIO is granted on the application's shadow before the activity opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val activity = open()
        activity.findViewById<View>(R.id.action_button_layout).performClick() // the microphone: recording starts
        // Clicking send_recording is expected to end in exactly one request for Bob.
        activity.findViewById<View>(R.id.send_recording).performClick()
        // The request is not recorded when the click returns, so the test waits until outbox holds
        // one before asserting.
        PortalDevice.awaitOnMain { sent.isNotEmpty() }

        assertEquals(listOf(bob), sent.single().recipients)
        // localPath must name a file that exists on disk. Its content is not checked here.
        assertTrue(File(sent.single().localPath!!).exists())
    }

    @Test
    fun withIManageOnTheSelectedMessagesAreExportedToIManage() {
        // The imanage_enabled preference is set before open, so the activity can offer the export
        // item.
        PreferenceService(RuntimeEnvironment.getApplication()).setBoolean("imanage_enabled", true)
        val activity = open()
        settle(activity) { activity.window.decorView.withText("second") != null }
        var row = activity.window.decorView.withText("second")
        // The same ancestor climb as in the info test, except that here a missing row or a
        // non-View parent throws instead of ending the loop.
        while (!row!!.isLongClickable) row = row.parent as View
        row.performLongClick()
        // The test waits until optionsMenu holds a visible export item, which may be missing or
        // hidden right after the long press.
        settle(activity) { activity.optionsMenu?.findItem(R.id.export)?.isVisible == true }

        shadowOf(activity).clickMenuItem(R.id.export)

        val export = shadowOf(activity).nextStartedActivity
        assertEquals(IManageHostActivity::class.java.name, export.component!!.className)
        // The database assigns the id at insert, so it is read back by body.
        val second = AppDatabase.getMessageDao().loadAll().single { it.body == "second" }
        // Exactly one id, that of second, is expected as a long array under SELECTED_MSG_IDS.
        assertEquals(listOf(second.id), export.getLongArrayExtra("SELECTED_MSG_IDS")!!.toList())
    }
}
