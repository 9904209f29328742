/*
 * Finishes showing the group's media feed. It wires the "view all" title to MediaFeedActivity and
 * attaches the adapter and padding decoration once. It hides the progress view and reveals the
 * recycler, so running it more than once is harmless.
 */
package app.ui.callbacks

import android.view.View
import com.fenvotor.saltim.ui.activities.GroupInfoActivity
import app.broadcast.PaddingItemDecoration
import com.cascade.secure.R
import com.fenvotor.saltim.ui.activities.MediaFeedActivity

class MediaFeedSetupRunnable(private val activity: GroupInfoActivity): Runnable {
    override fun run() {
        with(activity) {
            viewAllTitle.setOnClickListener { MediaFeedActivity.Launcher.start(activity, group!!.jid) }
            // Keeps an existing adapter instead of replacing it on a repeat run.
            if (mediaFeedRecycler.adapter == null) {
                mediaFeedRecycler.adapter = mediaFeedAdapter
            }
            findViewById<View>(R.id.progress).visibility = View.GONE
            // Adds the decoration only once, so repeat runs don't stack extra padding.
            if (mediaFeedRecycler.itemDecorationCount == 0) mediaFeedRecycler.addItemDecoration(PaddingItemDecoration(activity))
            mediaFeedRecycler.visibility = View.VISIBLE
        }
    }
}
