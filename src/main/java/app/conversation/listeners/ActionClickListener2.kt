/*
 * Dispatches a click to one of three unrelated handlers, chosen by the action code given at
 * construction. The host is cast to the type that handler needs. Code 0 pauses the audio preview
 * in a conversation and rewires the play/pause button. Code 1 asks for confirmation before
 * skipping backup restoration. Any other code opens the avatar edit menu of the profile screen.
 */
package app.conversation.listeners

import android.view.View
import app.backup.ui.ConfirmDialogListener
import app.calls.conference.PlayPauseClickListener
import app.dialog.DialogFactory
import com.cascade.secure.R
import com.fenvotor.saltim.conversation.ui.activity.AbstractConversationActivity
import com.fenvotor.saltim.ui.activities.backup.RestoreBackupActivity
import timber.log.Timber
import ui.profile.ProfileFragment

/**
 * host must match action: the cast happens only when the view is clicked, so a mismatched pair
 * fails there with a ClassCastException.
 */
class ActionClickListener2(val host: Any, val action: Int) : View.OnClickListener {
    override fun onClick(v: View) {
        when (action) {
            0 -> {
                val activity = host as AbstractConversationActivity
                activity.audioPreviewPlayer.pause()
                val playPauseButton = activity.playPauseButton
                // Swaps the button's listener so the next press goes to PlayPauseClickListener
                // with code 1 rather than to this pause handler, and switches the icon to play to
                // match.
                playPauseButton.setOnClickListener(PlayPauseClickListener(activity, 1))
                activity.playPauseButton.setImageResource(R.drawable.ic_play_light)
            }
            1 -> {
                val activity = host as RestoreBackupActivity
                DialogFactory.createDialog(
                    activity,
                    R.string.skip_restoration_title,
                    R.string.skip_restoration_message,
                    R.string.skip,
                    ConfirmDialogListener(activity, 0),
                    null
                ).show()
            }
            else -> {
                val fragment = host as ProfileFragment
                val preferenceService = fragment.preferenceService
                val avatar = preferenceService.getString("my_avatar", null)
                Timber.i("Returning avatar url: $avatar")
                // without an avatar there is nothing to remove
                if (avatar == null || avatar.isEmpty()) {
                    fragment.avatarEditDialog.showDefaultAvatarMenu(
                        ProfileFragment.PermissionCameraAction(fragment),
                        ProfileFragment.PermissionGalleryAction(fragment)
                    )

                } else {
                    // With a stored, non-empty avatar the menu gets the Retry camera and gallery
                    // actions plus RemoveAvatarAction; an empty string is treated the same as no
                    // avatar.
                    fragment.avatarEditDialog.showAvatarMenu(
                        ProfileFragment.PermissionCameraRetry(fragment),
                        ProfileFragment.PermissionGalleryRetry(fragment),
                        ProfileFragment.RemoveAvatarAction(fragment)
                    )
                }
            }
        }
    }
}
