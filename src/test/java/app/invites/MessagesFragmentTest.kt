package app.invites

import android.view.View
import com.cascade.secure.R
import com.fenvotor.saltim.ScreenHelpers.loadBrokerDetails
import com.fenvotor.saltim.ScreenHelpers.openMainTab
import com.fenvotor.saltim.ScreenHelpers.rowWithText
import com.fenvotor.saltim.ScreenHelpers.settle
import com.fenvotor.saltim.ScreenHelpers.withText
import com.fenvotor.saltim.TestSaltIMApplication
import com.fenvotor.saltim.conversation.ui.activity.SingleConversationActivity
import com.fenvotor.saltim.db.AppDatabase
import com.fenvotor.saltim.db.Contact
import com.fenvotor.saltim.db.Message2
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** J07: the messages tab lists each conversation with its last message; a tap opens the chat. */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestSaltIMApplication::class)
class MessagesFragmentTest {

    /** Bob, a contact, and his last message. */
    private fun storeConversationWithBob() {
        AppDatabase.getContactDao().insert(Contact().apply {
            jid = "bob@localhost"; name = "Bob"; jids = listOf("bob@localhost")
        })
        AppDatabase.getMessageDao().insert(Message2().apply {
            body = "see you at noon"; packet_id = "p-1"; related_jid = "bob@localhost"; handle = "bob@localhost"
            created_time = Date()
        })
    }

    @Test
    fun listsTheConversationAndOpensItsChat() {
        storeConversationWithBob()

        val main = openMainTab(R.id.tab_messages)
        val root = main.findViewById<View>(R.id.content_frame)
        assertTrue(settle(main) { root.withText("Bob") != null })
        assertTrue(root.withText("see you at noon") != null)

        root.rowWithText("Bob")!!.performClick()
        val next = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(SingleConversationActivity::class.java.name, next.component!!.className)
        assertEquals("bob@localhost", next.getStringExtra(SingleConversationActivity.Launcher.EXTRA_JID))
    }

    @Test
    fun theListStaysAfterVisitingAnotherTabAndNoResultsIsOnlyForASearch() {
        loadBrokerDetails()
        storeConversationWithBob()
        val main = openMainTab(R.id.tab_messages)
        val root = main.findViewById<View>(R.id.content_frame)
        assertTrue(settle(main) { root.withText("Bob") != null })

        for (tab in listOf(R.id.tab_contacts, R.id.tab_broadcasts)) {
            main.bottomNavBar.selectedItemId = tab
            settle(main) { false }
            main.bottomNavBar.selectedItemId = R.id.tab_messages
            assertTrue(settle(main) { root.withText("Bob") != null })
            assertEquals(null, root.withText("No results"))
        }
    }
}
