package listeners

import android.view.View
import app.conversation.listeners.ActionClickListener2
import com.cascade.secure.R
import com.fenvotor.saltim.conversation.ui.activity.AbstractConversationActivity

/**
 * kind 1 (the only kind in use): the play button of a recorded voice message plays it again; the
 * next tap pauses it.
 */
class ConversationClickListener(private val activity: AbstractConversationActivity, private val kind: Int) :
    View.OnClickListener {
    override fun onClick(v: View?) {
        when (kind) {
            else -> {
                activity.audioPreviewPlayer.play()
                activity.playPauseButton.setOnClickListener(ActionClickListener2(activity, 0))
                activity.playPauseButton.setImageResource(R.drawable.ic_pause_dark)
            }
        }
    }
}
