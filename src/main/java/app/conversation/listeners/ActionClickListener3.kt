package app.conversation.listeners

import android.view.View
import app.conversation.viewholder.MessageViewHolder
import app.invites.SettingsFragment
import ui.dialogs.BurnOptionsDialog

/**
 * kind picks the target: 1 selects the holder's message, 4 burns a contact's messages and calls
 * from the burn options dialog, anything else opens the iManage settings section.
 */
class ActionClickListener3(val target: Any, val kind: Int) : View.OnClickListener {

    override fun onClick(v: View?) {
        when (kind) {
            1 -> {
                val holder = target as MessageViewHolder
                // In selection mode a tap on the row toggles the message's selection.
                holder.conversationListener.onMessageClicked(holder.message)
            }
            4 -> {
                val dialog = target as BurnOptionsDialog
                dialog.selectedContact?.let {
                    dialog.burnService.burnContact(it)
                    dialog.burnService.burnContactData(it)
                }
                dialog.dismiss()
            }
            else -> {
                val fragment = target as SettingsFragment
                fragment.settingsClickListener.showThirdSection()
            }
        }
    }
}
