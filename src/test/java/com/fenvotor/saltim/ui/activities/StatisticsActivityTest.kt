/*
 * Inserts one contact, two one-to-one messages and one group event, then opens the statistics
 * screen. It waits for the screen's list to fill and reads each row as a label-to-value pair.
 */
package com.fenvotor.saltim.ui.activities

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cascade.secure.R
import com.fenvotor.saltim.ScreenHelpers
import com.fenvotor.saltim.TestSaltIMApplication
import com.fenvotor.saltim.db.AppDatabase
import com.fenvotor.saltim.db.Contact
import com.fenvotor.saltim.db.Message2
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Statistics: the counts of what the app stores, one row each. */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestSaltIMApplication::class)
class StatisticsActivityTest {

    @Test
    fun showsTheStoredCounts() {
        AppDatabase.getContactDao().insert(Contact().apply { jid = "bob@localhost"; name = "Bob Brown"; jids = emptyList() })
        AppDatabase.getMessageDao().insert(Message2().apply { packet_id = "p1"; body = "Hi"; related_jid = "bob@localhost" })
        AppDatabase.getMessageDao().insert(Message2().apply { packet_id = "p2"; body = "Yo"; related_jid = "bob@localhost"; outgoing = true })
        AppDatabase.getMessageDao().insert(Message2().apply { packet_id = "p3"; body = "joined"; group_jid = "g@conference.localhost"; group_event = true })

        val screen = Robolectric.buildActivity(StatisticsActivity::class.java).setup().get()
        val list = screen.findViewById<RecyclerView>(R.id.recycler_view)
        // settle waits until the list has rows to read.
        ScreenHelpers.settle(screen) { list.childCount > 0 }
        // Keys each row by its label text, so the checks don't depend on row order.
        val rows = (0 until list.childCount).map { list.getChildAt(it) }.associate {
            it.findViewById<TextView>(R.id.statistic_label).text.toString() to it.findViewById<TextView>(R.id.statistic_value).text.toString()
        }
        assertEquals("1", rows["Total User Count:"])
        // The expected counts are 2 messages and 1 unread, which leave out the group event and the
        // outgoing message. The 2 conversations are the contact's chat and the group.
        assertEquals("2", rows["Message Count:"])
        assertEquals("1", rows["Unread Message Count:"])
        assertEquals("2", rows["Total Conversation Count:"])
    }
}
