package app.conversation.listeners

import android.content.DialogInterface

/** A dialog's cancel button: the dialog closes and nothing is done. */
class CancelDialogClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.cancel()
    }
}
