/*
 * A Robolectric test of forwarding a message from a one-to-one chat. It stores contacts Bob and
 * Carol and one incoming message from Bob, opens SingleConversationActivity, long-presses the
 * message and picks forward. The intent the chat started for a result is then used to launch
 * ForwardContactSelectorActivity. Picking Carol reveals the send button, and pressing it must
 * record one forwarded request to Carol and set a RESULT_OK result naming her JID.
 */
package com.fenvotor.saltim.messaging.ui.forward

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import com.cascade.secure.R
import com.fenvotor.saltim.ScreenHelpers.settle
import com.fenvotor.saltim.ScreenHelpers.withText
import com.fenvotor.saltim.SentRequests
import com.fenvotor.saltim.TestSaltIMApplication
import com.fenvotor.saltim.conversation.ui.activity.SingleConversationActivity
import com.fenvotor.saltim.db.AppDatabase
import com.fenvotor.saltim.db.Contact
import com.fenvotor.saltim.db.Message2
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** A message of a chat, forwarded from its long-press menu to a chosen contact, is sent to them again, marked as forwarded. */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestSaltIMApplication::class)
class ForwardContactSelectorActivityTest {

    /**
     * The rule must be public for JUnit. sent gives the requests recorded during the test.
     */
    @get:Rule
    val outbox = SentRequests()
    private val sent get() = outbox.sent

    @Test
    fun theMessageIsSentAgainToTheChosenContact() {
        val app = RuntimeEnvironment.getApplication()
        // Both contacts get the messages capability, so either can be listed in the selector.
        for ((jid, name) in listOf("bob@localhost" to "Bob", "carol@localhost" to "Carol")) {
            AppDatabase.getContactDao().insert(Contact().apply {
                this.jid = jid
                this.name = name
                jids = listOf(jid)
                capabilities = listOf(Contact.CAPABILITY_MESSAGES)
            })
        }
        // An incoming message from Bob, with a sent time, which is the one forwarded to Carol.
        AppDatabase.getMessageDao().insert(Message2().apply {
            body = "the plan"
            packet_id = "p-1"
            correlation_id = "c-1"
            related_jid = "bob@localhost"
            handle = "bob@localhost"
            created_time = Date(1_000)
            sent_time = Date(1_000)
        })
        val chat = Robolectric.buildActivity(SingleConversationActivity::class.java,
            Intent(app, SingleConversationActivity::class.java).putExtra(SingleConversationActivity.Launcher.EXTRA_JID, "bob@localhost"))
            .setup().get()
        // The test waits until the message row is drawn, then climbs to the first ancestor that
        // accepts long clicks.
        settle(chat) { chat.recyclerView.withText("the plan") != null }
        var row: View? = chat.recyclerView.withText("the plan")
        while (row != null && !row.isLongClickable) row = row.parent as? View
        row!!.performLongClick()
        shadowOf(chat).clickMenuItem(R.id.forward)

        val activity = Robolectric.buildActivity(ForwardContactSelectorActivity::class.java,
            shadowOf(chat).nextStartedActivityForResult.intent).setup().get()
        // Carol must appear in the selector's list. The send button stays hidden until a contact
        // is picked.
        assertTrue(settle(activity) { activity.chatsRecycler.withText("Carol") != null })
        assertEquals(View.GONE, activity.sendFab.visibility) // nothing picked yet
        var carol: View? = activity.chatsRecycler.withText("Carol")
        // Climbs to the direct child of chatsRecycler, the list item, whose click selects the
        // contact.
        while (carol!!.parent != activity.chatsRecycler) carol = carol.parent as View
        carol.performClick()
        assertEquals(View.VISIBLE, activity.sendFab.visibility)
        activity.sendFab.performClick()
        // Polls at most 50 times, 100 ms apart, idling the main looper each time, until a request
        // is recorded.
        for (i in 0 until 50) {
            if (sent.isNotEmpty()) break
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idle()
        }

        val request = sent.single()
        assertEquals(listOf("carol@localhost"), request.recipients)
        assertEquals("the plan", request.body)
        // The resent request must carry the forwarded flag, besides Carol as sole recipient and
        // the original body.
        assertTrue(request.forwarded)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // The chosen JID is expected under EXTRA_FORWARDED_TO_JID in the result intent.
        assertEquals("carol@localhost", shadowOf(activity).resultIntent.getStringExtra("EXTRA_FORWARDED_TO_JID"))
    }
}
