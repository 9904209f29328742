package app.conversation.listeners

import android.view.View
import app.conversation.viewholder.VideoMessageViewHolder

/**
 * kind 1 (the only kind in use): a tap on a video row whose file is not local yet shows the
 * transfer progress and opens the video once it is downloaded.
 */
class DeleteAudioClickListener(val target: Any, val kind: Int) : View.OnClickListener {

    override fun onClick(v: View?) {
        when (kind) {
            else -> (target as VideoMessageViewHolder).downloadOrPlay()
        }
    }
}
