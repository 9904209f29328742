/*
 * Recolors the dialog's positive button with the positive color, resolved against the activity's
 * context.
 */
package app.conversation.listeners

import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.cascade.secure.R
import com.fenvotor.saltim.conversation.ui.activity.AbstractConversationActivity

class AlertDialogShowListener(val alertDialog: AlertDialog, val activity: AbstractConversationActivity) : DialogInterface.OnShowListener {
    override fun onShow(pDialog: DialogInterface?) {
        // The button exists only once the dialog is shown, so the color is set here and not while
        // building it.
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(activity, R.color.positive))
    }
}
