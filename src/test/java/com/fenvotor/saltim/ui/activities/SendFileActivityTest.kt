/*
 * Opens the share target with a plain-text ACTION_SEND intent, picks a stored contact from the
 * list and sends. It then checks both what was sent and which chat opens. The SentRequests rule
 * gathers the outgoing requests, which sent reads back.
 */
package com.fenvotor.saltim.ui.activities

import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import calls.events.actions.MessageRequests
import com.cascade.secure.R
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.TestSaltIMApplication
import com.fenvotor.saltim.conversation.ui.activity.SingleConversationActivity
import com.fenvotor.saltim.db.AppDatabase
import com.fenvotor.saltim.db.Contact
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.Rule
import com.fenvotor.saltim.SentRequests
import com.fenvotor.saltim.ScreenHelpers.withText
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Text shared into the app goes to the chat picked, which then opens. */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestSaltIMApplication::class)
class SendFileActivityTest {

    private val bob = "bob@localhost"

    @get:Rule
    val outbox = SentRequests()
    private val sent get() = outbox.sent

    @Test
    fun sharedTextIsSentToThePickedContactWhoseChatOpens() {
        val app = RuntimeEnvironment.getApplication()
        AppDatabase.getContactDao().insert(Contact().apply {
            jid = bob
            name = "Bob"
            jids = listOf(bob)
            capabilities = listOf(Contact.CAPABILITY_MESSAGES)
        })
        val share = Intent(app, SendFileActivity::class.java)
            .setAction(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "see you at 5")
        val activity = Robolectric.buildActivity(SendFileActivity::class.java, share).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.contact_list)
        // Exact 1080 by 1920 measure specs and a layout at that size make the RecyclerView bind
        // its rows, so they exist as children to search.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)

        (0 until list.childCount).map { list.getChildAt(it) }.first { it.withText("Bob") != null }.performClick()
        activity.findViewById<View>(R.id.send_button).performClick()
        // Drains the main looper so the send and the chat's start have happened before the checks.
        shadowOf(Looper.getMainLooper()).idle()

        // Exactly one request is expected, addressed only to bob's JID, with the shared text as
        // its body.
        assertEquals(1, sent.size)
        assertEquals(listOf(bob), sent[0].recipients)
        assertEquals("see you at 5", sent[0].body)
        val chat = shadowOf(app).nextStartedActivity
        assertEquals(SingleConversationActivity::class.java.name, chat.component!!.className)
        assertEquals(bob, chat.getStringExtra("EXTRA_JID"))
    }
}
