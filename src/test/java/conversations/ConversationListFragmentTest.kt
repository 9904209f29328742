/*
 * Stores two contacts and three call records, two for bob and one for carol, then opens the main
 * screen on the calls tab. Rows are grouped per contact, with a count in brackets when there are
 * several. Switching to the missed filter must drop carol while bob stays. Tapping bob's row must
 * open the detail for his latest call.
 */
package conversations

import android.view.View
import com.cascade.secure.R
import com.fenvotor.saltim.ScreenHelpers.openMainTab
import com.fenvotor.saltim.ScreenHelpers.rowWithText
import com.fenvotor.saltim.ScreenHelpers.settle
import com.fenvotor.saltim.ScreenHelpers.withText
import com.fenvotor.saltim.TestSaltIMApplication
import com.fenvotor.saltim.calls.ui.activity.CallDetailActivity
import com.fenvotor.saltim.db.AppDatabase
import com.fenvotor.saltim.db.CallRecord
import com.fenvotor.saltim.db.Contact
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The calls tab lists the calls per contact (all, or the missed ones); a tap opens the call's detail. */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestSaltIMApplication::class)
class ConversationListFragmentTest {

    @Test
    fun listsTheCallsByTypeAndOpensTheTappedOne() {
        for ((jid, name) in listOf("bob@localhost" to "Bob", "carol@localhost" to "Carol")) {
            AppDatabase.getContactDao().insert(Contact().apply { this.jid = jid; this.name = name; jids = emptyList() })
        }
        val now = System.currentTimeMillis()
        // Bob's calls are 60 and 30 seconds old and carry the same flags. Only the later one, c2,
        // is kept in a variable, because its id, read after the insert, is what the tap must pass.
        AppDatabase.getCallDao().insert(CallRecord(null, "c1", "bob@localhost", null, Date(now - 60_000), 0, false, true, false))
        val bobsLatest = CallRecord(null, "c2", "bob@localhost", null, Date(now - 30_000), 0, false, true, false)
        AppDatabase.getCallDao().insert(bobsLatest)
        // Carol's record is the newest, has a 42_000 duration and a different flag pattern, and
        // the missed filter hides it.
        AppDatabase.getCallDao().insert(CallRecord(null, "c3", "carol@localhost", null, Date(now), 42_000, true, false, false))

        val main = openMainTab(R.id.tab_calls)
        val frame = main.findViewById<View>(R.id.content_frame)
        assertTrue(settle(main) { frame.withText("Bob (2)") != null && frame.withText("Carol") != null })

        frame.rowWithText(main.getString(R.string.calls_tab_missed))!!.performClick()
        assertTrue(settle(main) { frame.withText("Carol") == null && frame.withText("Bob (2)") != null })

        frame.rowWithText("Bob (2)")!!.performClick()
        val next = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(CallDetailActivity::class.java.name, next.component!!.className)
        assertEquals(bobsLatest.id, next.getLongExtra(CallDetailActivity.EXTRA_CALL_ID, -1))
    }
}
