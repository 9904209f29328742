/*
 * Closes the clicked dialog for any button, whichever one was pressed.
 */
package ui.dialogs

import android.content.DialogInterface

class DismissClickListener2 : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, i: Int) {
        dialog.dismiss()
    }
}
