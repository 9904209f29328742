/*
 * When the dialog this is registered on is dismissed, it also dismisses the held CapabilityDialog.
 */
package ui.dialogs

import android.content.DialogInterface

class DialogDismissListener(private val dialog: CapabilityDialog) : DialogInterface.OnDismissListener {

    override fun onDismiss(dialogInterface: DialogInterface?) {
        dialog.dismiss()
    }
}
