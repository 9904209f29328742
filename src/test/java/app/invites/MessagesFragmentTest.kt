/*
 * Opens the messages tab over contacts, groups and messages stored straight in the database. It
 * checks what each conversation row shows, where a tap or a left swipe leads, and that the list
 * survives switching tabs. settle runs the screen until its condition holds, and withText finds
 * views by their text.
 */
package app.invites

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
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
import com.fenvotor.saltim.db.Group2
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
import org.robolectric.shadows.ShadowDialog

/** The messages tab lists each conversation with its last message; a tap opens the chat. */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestSaltIMApplication::class)
class MessagesFragmentTest {

    /** Bob, a contact, and his last message. */
    private fun storeConversationWithBob() {
        // Bob's contact and the message's related_jid and handle all use the same jid, so the row
        // shows his name with the message.
        AppDatabase.getContactDao().insert(Contact().apply {
            jid = "bob@localhost"; name = "Bob"; jids = listOf("bob@localhost")
        })
        AppDatabase.getMessageDao().insert(Message2().apply {
            body = "see you at noon"; packet_id = "p-1"; related_jid = "bob@localhost"; handle = "bob@localhost"
            // Created now, so the message is recent.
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
        // The chat is opened for the jid in SingleConversationActivity.Launcher.EXTRA_JID.
        assertEquals("bob@localhost", next.getStringExtra(SingleConversationActivity.Launcher.EXTRA_JID))
    }

    /** A swipe left on a group's row offers the group's options, leaving and burning among them. */
    @Test
    fun swipingAGroupLeftOffersLeaveAndBurn() {
        val team = "gchat1@conference.localhost"
        // A joined group that is neither disbanded nor removed, with bob not admin; its message
        // points to it through group_jid.
        AppDatabase.getGroupDao().insert(Group2().apply {
            jid = team; name = "Ski trip"; joined = true; admin = false; disbanded = false; removed = false
        })
        AppDatabase.getMessageDao().insert(Message2().apply {
            body = "lift at nine"; packet_id = "p-2"; group_jid = team; related_jid = "bob@localhost"; created_time = Date()
        })
        val main = openMainTab(R.id.tab_messages)
        val list = main.findViewById<RecyclerView>(R.id.messagesRecycler)
        assertTrue(settle(main) { list.withText("Ski trip") != null })

        // The finger goes down on the row, moves 600 px left (the row follows as the list draws) and lifts.
        val y = list.getChildAt(0).let { it.top + it.height / 2f }
        // Every event uses event time 0 and the vertical middle of the first row, so only x
        // changes.
        fun touch(action: Int, x: Float) = list.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))
        // Down at x 900, then moves to 880, 600 and 300: 600 px to the left in all.
        touch(MotionEvent.ACTION_DOWN, 900f)
        for (x in listOf(880f, 600f, 300f)) {
            touch(MotionEvent.ACTION_MOVE, x)
            list.draw(Canvas(Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)))
        }
        touch(MotionEvent.ACTION_UP, 300f)

        // The options come up as a dialog; its leave_and_burn item must read burn_mine_and_leave
        // and be visible.
        val options = ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.leave_and_burn)
        assertEquals(main.getString(R.string.burn_mine_and_leave), options.text.toString())
        assertEquals(View.VISIBLE, options.visibility)
    }

    @Test
    fun theListStaysAfterVisitingAnotherTabAndNoResultsIsOnlyForASearch() {
        // Bob's conversation is stored before the tab opens, so the list has a row to keep.
        loadBrokerDetails()
        storeConversationWithBob()
        val main = openMainTab(R.id.tab_messages)
        val root = main.findViewById<View>(R.id.content_frame)
        assertTrue(settle(main) { root.withText("Bob") != null })

        // For each other tab, the test switches away and back, then requires Bob still listed and
        // no "No results", since no search was made.
        for (tab in listOf(R.id.tab_contacts, R.id.tab_broadcasts)) {
            main.bottomNavBar.selectedItemId = tab
            settle(main) { false }
            main.bottomNavBar.selectedItemId = R.id.tab_messages
            assertTrue(settle(main) { root.withText("Bob") != null })
            assertEquals(null, root.withText("No results"))
        }
    }
}
