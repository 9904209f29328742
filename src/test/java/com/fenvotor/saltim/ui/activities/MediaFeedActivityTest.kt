/*
 * Seeds the database with picture messages for one contact plus a text message, opens the media
 * feed for that contact and waits for its adapter. It then checks the month grouping, and that
 * tapping a picture starts the pager at the matching picture index. The helper picture() inserts
 * an image attachment and a message that points at it, dated in the given month.
 */
package com.fenvotor.saltim.ui.activities

import android.content.Intent
import android.os.Looper
import app.broadcast.MediaFeedAdapter
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.TestSaltIMApplication
import com.fenvotor.saltim.db.AppDatabase
import com.fenvotor.saltim.db.Attachment
import com.fenvotor.saltim.db.Contact
import com.fenvotor.saltim.db.Message2
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration
import java.util.Calendar

/** The media screen shows a conversation's pictures newest first, by month, and opens the pager. */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestSaltIMApplication::class)
class MediaFeedActivityTest {

    private val bob = "bob@localhost"
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Inserts the attachment first so its id is set before the message links to it through
     * attachment_id; each body gives a distinct packet_id.
     */
    private fun picture(body: String, month: Int) {
        val attachment = Attachment().apply { mime = "image/jpeg" }
        AppDatabase.getAttachmentDao().insert(attachment)
        AppDatabase.getMessageDao().insert(Message2().apply {
            this.body = body
            packet_id = "p-$body"
            related_jid = bob
            handle = bob
            attachment_id = attachment.id
            // Calendar months count from zero, so Calendar.JANUARY and Calendar.MARCH pass
            // straight through to set.
            created_time = Calendar.getInstance().apply { set(2024, month, 15, 12, 0) }.time
        })
    }

    @Test
    fun theFeedGroupsPicturesByMonthAndATapOpensThePagerAtThatPicture() {
        AppDatabase.getContactDao().insert(Contact().apply { jid = bob; name = "Bob" })
        picture("winter", Calendar.JANUARY)
        picture("spring", Calendar.MARCH)
        picture("later", Calendar.MARCH)
        // A text message is no media.
        AppDatabase.getMessageDao().insert(Message2().apply { body = "hi"; related_jid = bob; handle = bob })

        val activity = Robolectric.buildActivity(
            MediaFeedActivity::class.java,
            Intent(app, MediaFeedActivity::class.java).putExtra("extra_jid", bob),
        ).setup().get()
        val main = shadowOf(Looper.getMainLooper())
        main.idleFor(Duration.ofSeconds(2))
        // The adapter is not set at once after setup. The loop tries up to 50 times, sleeping 100
        // ms of real time and draining the main looper between tries, about five seconds in all.
        var adapter: MediaFeedAdapter? = null
        for (i in 0 until 50) {
            adapter = activity.mediaRecycler.adapter as MediaFeedAdapter?
            if (adapter != null) break
            Thread.sleep(100)
            main.idle()
        }

        // Newest first: the March header at 0, its two pictures at 1 and 2, the January header at
        // 3 and its picture at 4. That makes five items, so the text message isn't counted.
        assertEquals(listOf(0, 3), adapter!!.headerPositions)
        assertEquals(5, adapter.itemCount)
        // Measuring and laying out the list creates the view holders that
        // findViewHolderForAdapterPosition needs.
        activity.mediaRecycler.measure(0, 0)
        activity.mediaRecycler.layout(0, 0, 1080, 1920)
        activity.mediaRecycler.findViewHolderForAdapterPosition(4)!!.itemView.performClick()

        val pager = shadowOf(app).nextStartedActivity
        assertEquals(MediaFeedFlowActivity::class.java.name, pager.component!!.className)
        assertEquals(bob, pager.getStringExtra("EXTRA_JID"))
        // Headers don't count as pager positions, so adapter position 4 is the third picture,
        // index 2.
        assertEquals(2, pager.getIntExtra("EXTRA_STARTING_POSITION", -1))
    }
}
