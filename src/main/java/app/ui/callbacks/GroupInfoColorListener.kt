/*
 * Colors the positive and negative buttons of a group info dialog with the app's positive and
 * negative color resources once the dialog is shown.
 */
package app.ui.callbacks

import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.cascade.secure.R
import com.fenvotor.saltim.ui.activities.GroupInfoActivity

class GroupInfoColorListener(
    val dialog: AlertDialog,
    val activity: GroupInfoActivity
) : DialogInterface.OnShowListener {

    /**
     * Colors are applied here because the dialog's buttons are sure to exist by the time it is
     * shown.
     */
    override fun onShow(di: DialogInterface?) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            .setTextColor(ContextCompat.getColor(activity, R.color.positive))
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
            .setTextColor(ContextCompat.getColor(activity, R.color.negative))
    }
}
