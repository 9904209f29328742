package app.calls.conference

import android.content.DialogInterface
import app.burn.BurnManager

/**
 * Confirms burning the call log of a contact: kind 1 burns every call with [jid], here and on the contact's
 * and the user's devices.
 */
class BurnConfirmListener(
    private val kind: Int,
    private val burnManager: BurnManager,
    private val jid: String
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        burnManager.burnCallLogs(jid, null)
    }
}
