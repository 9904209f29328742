/*
 * Inserts three picture messages for one contact, with created_time one, two and three seconds
 * after the epoch. It opens the media pager with that contact's JID and a starting position of 1,
 * then checks that the pager holds all three pictures and shows the second.
 */
package com.fenvotor.saltim.ui.activities

import android.content.Intent
import android.os.Looper
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.TestSaltIMApplication
import com.fenvotor.saltim.db.AppDatabase
import com.fenvotor.saltim.db.Attachment
import com.fenvotor.saltim.db.Message2
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.util.Date

/** The media pager pages through the conversation's pictures from the one asked for. */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestSaltIMApplication::class)
class MediaFeedFlowActivityTest {

    @Test
    fun thePagerOpensAtTheStartingPicture() {
        // Each picture gets its own attachment row, inserted first so its id can be linked from
        // the message.
        for (i in 1..3) {
            val attachment = Attachment().apply { mime = "image/jpeg" }
            AppDatabase.getAttachmentDao().insert(attachment)
            AppDatabase.getMessageDao().insert(Message2().apply {
                body = "picture $i"
                packet_id = "p-$i"
                related_jid = "bob@localhost"
                handle = "bob@localhost"
                attachment_id = attachment.id
                created_time = Date(i * 1000L)
            })
        }

        val intent = Intent(RuntimeEnvironment.getApplication(), MediaFeedFlowActivity::class.java)
            .putExtra("EXTRA_JID", "bob@localhost")
            .putExtra("EXTRA_STARTING_POSITION", 1)
        val activity = Robolectric.buildActivity(MediaFeedFlowActivity::class.java, intent).setup().get()
        // Drains the main looper so the pager's adapter and current item are set before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(3, activity.viewPager.adapter!!.itemCount)
        assertEquals(1, activity.viewPager.currentItem)
    }
}
