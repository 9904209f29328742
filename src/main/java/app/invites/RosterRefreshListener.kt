/*
 * Forwards an auto-lock dialog selection to the settings fragment so that it refreshes its timeout
 * state.
 */
package app.invites

import ui.dialogs.AutoLockDialog

class RosterRefreshListener(private val fragment: SettingsFragment) : AutoLockDialog.AutoLockListener {
    override fun onSelected() {
        fragment.updateAutolockTimeoutState()
    }
}
