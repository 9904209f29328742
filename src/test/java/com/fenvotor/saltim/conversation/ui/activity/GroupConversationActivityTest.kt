/*
 * Robolectric tests of GroupConversationActivity. Each test first stores the group row for the
 * team JID in the app database, then launches the activity through its newIntent with that JID and
 * drains the main looper. One test checks the order of the adapter's messages, and the other
 * checks the intent that the title bar starts. storeTeam must run before open, so that the group
 * exists when the activity starts.
 */
package com.fenvotor.saltim.conversation.ui.activity

import android.os.Looper
import android.widget.TextView
import com.cascade.secure.R
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.TestSaltIMApplication
import com.fenvotor.saltim.db.AppDatabase
import com.fenvotor.saltim.db.Group2
import com.fenvotor.saltim.db.Message2
import com.fenvotor.saltim.ui.activities.GroupInfoActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.util.Date

/** The group conversation shows the group's messages, oldest first. */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestSaltIMApplication::class)
class GroupConversationActivityTest {

    /**
     * The group JID is used for the stored group row, for the launch intent, for each message's
     * group_jid and for the expected GROUP extra.
     */
    private val team = "team@conference.localhost"

    /**
     * Stores a group that is joined, has no admin flag, and is neither disbanded nor removed. Both
     * tests call it before open().
     */
    private fun storeTeam() = AppDatabase.getGroupDao().insert(Group2().apply {
        jid = team
        name = "Team"
        joined = true
        admin = false
        disbanded = false
        removed = false
    })

    private fun open(): GroupConversationActivity {
        val intent = GroupConversationActivity.newIntent(RuntimeEnvironment.getApplication(), team)
        // setup() takes the activity through create, start and resume. Idling the main looper
        // afterwards runs the tasks the activity posted while starting, so the assertions see the
        // loaded state.
        val activity = Robolectric.buildActivity(GroupConversationActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    @Test
    fun openingTheGroupShowsItsMessages() {
        storeTeam()
        // The two messages have increasing times, 1 000 ms and 2 000 ms, so the expected list
        // hello then welcome follows their time order. Ids such as p-hello and c-hello are built
        // from each body, so they differ per message.
        listOf("hello" to 1_000L, "welcome" to 2_000L).forEach { (body, time) ->
            AppDatabase.getMessageDao().insert(Message2().apply {
                this.body = body
                packet_id = "p-$body"
                correlation_id = "c-$body"
                group_jid = team
                related_jid = "alice@localhost"
                created_time = Date(time)
                composed_time = Date(time)
                sent_time = Date(time) // as an incoming message is stored
            })
        }
        val activity = open()

        // The adapter's message bodies are compared in adapter order, so a reversed or partial
        // list fails.
        assertEquals(listOf("hello", "welcome"), activity.conversationAdapter.messages.map { it.body })
    }

    /** The title bar's "Tap for info" opens the group's info screen. */
    @Test
    fun tappingTheTitleOpensGroupInfo() {
        storeTeam()
        // The action bar's custom view serves as the title. Its onlineStatusView text is the hint
        // checked first.
        val title = open().supportActionBar!!.customView
        assertEquals("Tap for info", title.findViewById<TextView>(R.id.onlineStatusView).text.toString())

        title.performClick()

        // nextStartedActivity returns the intent that the click passed to startActivity, as
        // recorded by the application's shadow.
        val opened = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(GroupInfoActivity::class.java.name, opened.component!!.className)
        // The group's JID is expected under the GROUP extra, so the info screen knows which group
        // to show.
        assertEquals(team, opened.getStringExtra("GROUP"))
    }
}
