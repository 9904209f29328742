/*
 * Recolors the positive and negative buttons as the dialog appears on screen, resolving both
 * colors through the owner's context.
 */
package ui.dialogs

import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.cascade.secure.R

class ButtonColorListener constructor(private val alertDialog: AlertDialog, private val owner: DialogServices) :
    DialogInterface.OnShowListener {
    override fun onShow(dialog: DialogInterface?) {
        // The dialog argument passed in is not used; both buttons are read from the stored
        // alertDialog.
        val b = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
        b.setTextColor(ContextCompat.getColor(owner.context, R.color.positive))
        alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE)
            .setTextColor(ContextCompat.getColor(owner.context, R.color.negative))
    }
}
