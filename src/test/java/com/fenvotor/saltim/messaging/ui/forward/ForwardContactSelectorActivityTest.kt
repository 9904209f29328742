package com.fenvotor.saltim.messaging.ui.forward

import android.app.Activity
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
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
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

/** J16: a message forwarded to a chosen contact is sent to them again, marked as forwarded. */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestSaltIMApplication::class)
class ForwardContactSelectorActivityTest {

    @get:Rule
    val outbox = SentRequests()
    private val sent get() = outbox.sent

    @Test
    fun theMessageIsSentAgainToTheChosenContact() {
        val app = RuntimeEnvironment.getApplication()
        for ((jid, name) in listOf("bob@localhost" to "Bob", "carol@localhost" to "Carol")) {
            AppDatabase.getContactDao().insert(Contact().apply {
                this.jid = jid
                this.name = name
                jids = listOf(jid)
                capabilities = listOf(Contact.CAPABILITY_MESSAGES)
            })
        }
        val message = Message2().apply {
            body = "the plan"
            packet_id = "p-1"
            related_jid = "bob@localhost"
            handle = "bob@localhost"
        }
        AppDatabase.getMessageDao().insert(message)

        val intent = Intent(app, ForwardContactSelectorActivity::class.java)
            .putExtra("EXTRA_MSG_IDS", longArrayOf(message.id))
            .putExtra("EXTRA_CURRENT_JID", "bob@localhost")
        val activity = Robolectric.buildActivity(ForwardContactSelectorActivity::class.java, intent).setup().get()
        val list = activity.chatsRecycler
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        (0 until list.childCount).map { list.getChildAt(it) }.first { it.withText("Carol") != null }.performClick()
        activity.findViewById<View>(R.id.sendFab).performClick()
        for (i in 0 until 50) {
            if (sent.isNotEmpty()) break
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idle()
        }

        val request = sent.single()
        assertEquals(listOf("carol@localhost"), request.recipients)
        assertEquals("the plan", request.body)
        assertTrue(request.forwarded)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals("carol@localhost", shadowOf(activity).resultIntent.getStringExtra("EXTRA_FORWARDED_TO_JID"))
    }
}
