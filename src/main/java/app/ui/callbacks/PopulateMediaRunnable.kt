/*
 * run() reads the messages for jid and flattens them into one list of month-header strings and
 * messages. It wraps that list in an adapter before touching any view, and only the final view
 * changes run on the UI thread.
 */
package app.ui.callbacks

import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import app.broadcast.MediaFeedAdapter
import com.fenvotor.saltim.db.Contact
import com.fenvotor.saltim.db.Group2
import com.fenvotor.saltim.db.Message2
import com.fenvotor.saltim.ui.activities.MediaFeedActivity
import java.util.Date

/**
 * Fills the media screen, off the main thread: the conversation's pictures and videos, newest
 * first, under a header for each month, four to a row.
 */
class PopulateMediaRunnable(
    private val activity: MediaFeedActivity,
    private val jid: String?,
    private val contact: Contact?,
    private val group: Group2?,
) : Runnable {
    override fun run() {
        // Without a jid nothing is loaded, so the grid ends up empty instead of failing.
        val media = if (jid == null) emptyList() else activity.messageRepository.loadMessages(-1, jid)
        val items = ArrayList<Any>()
        var lastHeader: String? = null
        for (message in media) {
            val header = monthOf(message)
            // A header goes in only when the month differs from the previous message's, so months
            // A, A, B give header A, two messages, header B, one message.
            if (header != lastHeader) {
                items.add(header)
                lastHeader = header
            }
            items.add(message)
        }
        val adapter = MediaFeedAdapter(items, MediaFeedActivity.MediaItemClickListener(activity, contact, group), 0, null)
        adapter.setHasStableIds(true)
        activity.runOnUiThread {
            val layoutManager = GridLayoutManager(activity, 4)
            layoutManager.spanSizeLookup = MediaFeedActivity.MediaSpanSizeLookup(adapter)
            activity.mediaRecycler.layoutManager = layoutManager
            activity.mediaRecycler.adapter = adapter
            activity.progress.visibility = View.GONE
            activity.mediaRecycler.visibility = View.VISIBLE
        }
    }

    private fun monthOf(message: Message2): String {
        // A message with no created time is grouped under the month of the epoch.
        val time = message.created_time ?: Date(0)
        return android.text.format.DateFormat.format("MMMM yyyy", time).toString()
    }
}
