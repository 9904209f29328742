package app.calls.conference

import android.view.View
import app.conversation.listeners.ActionClickListener2
import com.cascade.secure.R
import com.fenvotor.saltim.conversation.ui.activity.AbstractConversationActivity

/**
 * The recording preview's play button while paused: playback resumes and the next tap pauses again (the
 * pausing listener, ActionClickListener2 action 0, takes the button back).
 */
class PlayPauseClickListener(private val activity: AbstractConversationActivity, private val kind: Int) :
    View.OnClickListener {
    override fun onClick(v: View?) {
        activity.audioPreviewPlayer.play()
        activity.playPauseButton.setOnClickListener(ActionClickListener2(activity, 0))
        activity.playPauseButton.setImageResource(R.drawable.ic_pause_dark)
    }
}
