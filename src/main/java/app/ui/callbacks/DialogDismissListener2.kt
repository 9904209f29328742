/*
 * Closes the dialog when any of its buttons is clicked.
 */
package app.ui.callbacks

import android.content.DialogInterface

class DialogDismissListener2 : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
