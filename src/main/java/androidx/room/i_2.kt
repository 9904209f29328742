package androidx.room

import app.broadcast.MediaFeedAdapter
import app.ui.callbacks.MediaFeedSetupRunnable
import com.fenvotor.saltim.ui.activities.GroupInfoActivity
import com.fenvotor.saltim.ui.activities.GroupInfoFeedListener

class i_2(val target: Any, val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            0 -> QueryInterceptorDatabase.l(target as QueryInterceptorDatabase)
            else -> {
                val activity: GroupInfoActivity = target as GroupInfoActivity
                activity.runOnUiThread(androidx.lifecycle.b_2(activity, 4))
                val mediaItems = activity.getMediaItems()
                // With no feed items only the a_2 runnable is posted, and no adapter is built or
                // assigned.
                if (mediaItems.isEmpty()) {
                    activity.runOnUiThread(androidx.core.app.a_2(activity, 3))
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
                        activity.fileService
                    )
                    mediaFeedAdapter.setHasStableIds(true)
                    mediaFeedAdapter.thumbnailSize =
                        Math.round(activity.resources.displayMetrics.densityDpi / 160f * 90.0f)
                    if (lastMessageTime > 0L) {
                        val attachment =
                            activity.messageRepository.getThumbnailAttachment(activity.group!!.jid)
                        mediaFeedAdapter.headerThumbnail = attachment?.thumbnail_data!!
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
