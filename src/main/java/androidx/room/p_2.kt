/*
 * Resets UI state on an activity or a panel, chosen by kind. Kind 2 returns the audio preview to
 * its stopped state, and any other kind from 3 up, or below 0, sets the visibility of the
 * attachment panel's action view.
 */
package androidx.room

import android.text.format.DateUtils
import attachments.AttachmentPanel
import com.cascade.secure.R
import com.fenvotor.saltim.conversation.ui.activity.AbstractConversationActivity
import java.util.concurrent.TimeUnit
import listeners.ConversationClickListener

class p_2(val target: Any, val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            // Kinds 0 and 1 were lambdas of Room's RoomTrackingLiveData and WorkManager's
            // DelayMetCommandHandler (synthetic members no served version exposes); the app never builds them.
            0, 1 -> throw UnsupportedOperationException("Library lambda $kind is not part of the app")
            2 -> {
                val activity = target as AbstractConversationActivity
                activity.seekBar.progress = 0
                activity.playPauseButton.setImageResource(R.drawable.ic_play_light)
                activity.playPauseButton.setOnClickListener(ConversationClickListener(activity, 1))
                val view = activity.recordingPreviewDuration
                val mediaPlayer = activity.audioPreviewPlayer.mediaPlayer
                // The player's duration in milliseconds becomes whole seconds for display, e.g.
                // 125000 ms gives 125 s and shows as 02:05; with no player it shows 00:00.
                view.text = DateUtils.formatElapsedTime(
                    TimeUnit.MILLISECONDS.toSeconds((mediaPlayer?.duration ?: 0).toLong())
                )
            }
            else -> {
                val panel = target as AttachmentPanel
                panel.attachmentAction.visibility = 8
            }
        }
    }
}
