package app.conversation.listeners

import android.view.View
import app.conversation.viewholder.VideoMessageViewHolder
import app.invites.SettingsFragment

/**
 * kind 1 opens the video of an outgoing video row; anything else flips the notification previews
 * switch of the settings page, whose own listener stores the choice.
 */
class ToggleClickListener(val target: Any, val kind: Int) : View.OnClickListener {

    override fun onClick(v: View?) {
        when (kind) {
            1 -> (target as VideoMessageViewHolder).openVideo()
            else -> {
                val fragment = target as SettingsFragment
                fragment.showNotificationPreviewsState.toggle()
            }
        }
    }
}
