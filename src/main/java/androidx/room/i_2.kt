package androidx.room

import android.view.View
import app.broadcast.MediaFeedAdapter
import app.ui.callbacks.MediaFeedSetupRunnable
import com.cascade.secure.R
import com.fenvotor.saltim.ui.activities.GroupInfoActivity
import com.fenvotor.saltim.ui.activities.GroupInfoFeedListener

class i_2(val target: Any, val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            // Kind 0 was a lambda of Room's QueryInterceptorDatabase (a synthetic member no served version
            // exposes); the app never builds it.
            0 -> throw UnsupportedOperationException("Library lambda 0 is not part of the app")
            else -> {
                val activity: GroupInfoActivity = target as GroupInfoActivity
                // The spinner shows in place of the feed while it loads.
                activity.runOnUiThread {
                    activity.findViewById<View>(R.id.progress).visibility = View.VISIBLE
                    activity.mediaFeedRecycler.visibility = View.GONE
                }
                val mediaItems = activity.getMediaItems()
                // With no feed items only the spinner is hidden, and no adapter is built or assigned.
                if (mediaItems.isEmpty()) {
                    activity.runOnUiThread { activity.findViewById<View>(R.id.progress).visibility = View.GONE }
                } else {
                    val lastMessageTime = activity.messageRepository.countMessages(
                        activity.group!!.jid
                    ) - 12
                    // The adjusted time is added as an extra feed entry only when it is positive.
                    // The same check later decides whether a header thumbnail is set.
                    if (lastMessageTime > 0L) {
                        mediaItems.add(lastMessageTime)
                    }
                    val listener = GroupInfoFeedListener(activity)
                    // thumbnail edge of 90dp converted to pixels
                    val mediaFeedAdapter = MediaFeedAdapter(
                        mediaItems,
                        listener,
                        Math.round(activity.resources.displayMetrics.densityDpi / 160f * 90.0f),
                        activity.callSettings
                    )
                    mediaFeedAdapter.setHasStableIds(true)
                    mediaFeedAdapter.thumbnailSize =
                        Math.round(activity.resources.displayMetrics.densityDpi / 160f * 90.0f)
                    if (lastMessageTime > 0L) {
                        val attachment =
                            activity.messageRepository.getThumbnailAttachment(activity.group!!.jid)
                        attachment?.thumbnail_data?.let { mediaFeedAdapter.headerThumbnail = it }
                    }
                    // Assigned before MediaFeedSetupRunnable is posted, so the UI-thread step sees
                    // the new adapter.
                    activity.mediaFeedAdapter = mediaFeedAdapter
                    activity.runOnUiThread(MediaFeedSetupRunnable(activity))
                }
            }
        }
    }
}
