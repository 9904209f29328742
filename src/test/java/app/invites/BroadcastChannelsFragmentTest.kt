/*
 * Stores one broadcast channel and one group chat, then opens the broadcasts tab. Only the channel
 * may be listed. Tapping it must start BroadcastChannelActivity with the channel's jid under
 * "EXTRA_JID".
 */
package app.invites

import android.view.View
import com.cascade.secure.R
import com.fenvotor.saltim.ScreenHelpers.openMainTab
import com.fenvotor.saltim.ScreenHelpers.rowWithText
import com.fenvotor.saltim.ScreenHelpers.settle
import com.fenvotor.saltim.ScreenHelpers.withText
import com.fenvotor.saltim.TestSaltIMApplication
import com.fenvotor.saltim.db.AppDatabase
import com.fenvotor.saltim.db.Group2
import com.fenvotor.saltim.ui.activities.BroadcastChannelActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The broadcasts tab lists the broadcast channels (not the group chats); a tap opens the channel. */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestSaltIMApplication::class)
class BroadcastChannelsFragmentTest {

    @Test
    fun listsTheChannelsAndOpensTheTappedOne() {
        // The broadcast flag is the only difference between the two rows, so it alone decides
        // which row is listed.
        AppDatabase.getGroupDao().insert(Group2().apply { jid = "acme-news@conference.localhost"; name = "Acme News"; broadcast = true })
        AppDatabase.getGroupDao().insert(Group2().apply { jid = "team@conference.localhost"; name = "Team"; broadcast = false })

        val main = openMainTab(R.id.tab_broadcasts)
        val root = main.findViewById<View>(R.id.content_frame)
        // Team's absence is checked only after Acme News shows, so the list has loaded by then.
        assertTrue(settle(main) { root.withText("Acme News") != null })
        assertNull(root.withText("Team"))

        root.rowWithText("Acme News")!!.performClick()
        // The tap's result is the next activity the application started.
        val next = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(BroadcastChannelActivity::class.java.name, next.component!!.className)
        assertEquals("acme-news@conference.localhost", next.getStringExtra("EXTRA_JID"))
    }
}
