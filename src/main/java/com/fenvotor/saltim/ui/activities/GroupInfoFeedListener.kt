package com.fenvotor.saltim.ui.activities

import app.broadcast.MediaFeedAdapter
import com.fenvotor.saltim.db.Message2

/**
 * Opens the group's media feed screens from the group info screen.
 */
class GroupInfoFeedListener(private val activity: GroupInfoActivity) : MediaFeedAdapter.ItemClickListener {
    override fun onItemClick(message: Message2, pos: Int) {
        // Throws if the activity's group is null; the clicked position becomes the feed's start
        // position.
        MediaFeedFlowActivity.Launcher.start(activity, activity.group!!.jid, pos)
    }

    override fun onViewAll() {
        // Throws if the activity's group is null.
        MediaFeedActivity.Launcher.start(activity, activity.group!!.jid)
    }
}
