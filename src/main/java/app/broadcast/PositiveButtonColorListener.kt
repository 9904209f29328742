/*
 * Colours a dialog's positive button with the positive colour when the dialog is shown. It uses
 * the dialog passed to the constructor, not the onShow argument.
 */
package app.broadcast

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import androidx.core.content.ContextCompat
import com.cascade.secure.R

class PositiveButtonColorListener(private val dialog: AlertDialog, private val itemView: View) : DialogInterface.OnShowListener {
    override fun onShow(dialog: DialogInterface?) {
        this.dialog.getButton(AlertDialog.BUTTON_POSITIVE).
        setTextColor(ContextCompat.getColor(itemView.context, R.color.positive))
    }
}
