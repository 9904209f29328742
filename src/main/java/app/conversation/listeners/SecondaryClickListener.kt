package app.conversation.listeners

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.view.View
import app.broadcast.BroadcastMessageAdapter
import app.invites.SettingsFragment
import ui.dialogs.BurnOptionsDialog

/**
 * kind picks the target: 1 plays or pauses a broadcast audio row, 2 burns a contact's call logs
 * from the burn options dialog, anything else opens the system storage page of the app.
 */
class SecondaryClickListener(val target: Any, val kind: Int) : View.OnClickListener {

    override fun onClick(v: View?) {
        when (kind) {
            1 -> (target as BroadcastMessageAdapter.AudioViewHolder).let {
                // A tap pauses the row that is playing, otherwise it plays this row's file.
                if (it.audioListener.isPlayingAttachment(it.attachment)) {
                    it.audioListener.pause()
                } else {
                    it.playerListener?.let { listener -> it.audioListener.play(it.itemView.context, it.attachment, listener) }
                }
            }
            2 -> {
                val dialog = target as BurnOptionsDialog
                dialog.selectedContact?.let { dialog.burnService.burnContactData(it) }
                dialog.dismiss()
            }
            else -> {
                val fragment = target as SettingsFragment
                val context = fragment.requireContext()
                // Local attachments are kept in the app's storage, which the system page shows
                // and can clear.
                fragment.startActivity(
                    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                        .setData(Uri.fromParts("package", context.packageName, null))
                )
            }
        }
    }
}
