/*
 * Gives the positive button of an alert dialog the activity's positive color once the dialog is
 * shown, and recolors the negative button too. Button views exist only after showing, so the work
 * runs from the show listener.
 */
package app.conversation.listeners

import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import app.ui.theme.ColorPalette
import com.cascade.secure.R
import com.fenvotor.saltim.conversation.ui.activity.AbstractConversationActivity

class CaptionDialogColorizer(
    val alertDialog: AlertDialog,
    val activity: AbstractConversationActivity,
) : DialogInterface.OnShowListener {
    override fun onShow(dialog: DialogInterface?) {
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(activity, R.color.positive))
        alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ColorPalette.overlayColor.hashCode())
    }
}
