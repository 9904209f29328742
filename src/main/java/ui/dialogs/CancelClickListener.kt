package ui.dialogs

import android.content.DialogInterface

/**
 * The negative button of a confirmation dialog: closes the dialog and does nothing else.
 */
class CancelClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
