package ui.dialogs

import android.content.DialogInterface

/**
 * Listener for the dismissal of the
 * PermissionDialog.
 */
class DismissInvokeListener(private val owner: PermissionDialog) : DialogInterface.OnDismissListener {

    override fun onDismiss(p0: DialogInterface?) {
        // Fires the owner's callback on every dismissal, whatever caused it.
        owner.callback() // Invoke the dialog's callback
    }
}
