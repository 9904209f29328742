/*
 * Colours an AlertDialog's positive and negative buttons using the colour resources that the
 * owner's resourceService supplies.
 */
package app.ui.dialogs

import android.content.Context
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat

// Set up a dialog that is to be stylized to the app theme
class DialogColorListener(private val dialog: AlertDialog,
                          private val owner: DialogFactory,
                          private val activityContext: Context) : DialogInterface.OnShowListener {
    /**
     * This runs on show because getButton returns null until the dialog has been created, so
     * setting the colours earlier would fail.
     */
    override fun onShow(dialogInterface: DialogInterface) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(activityContext, owner.resourceService.positiveColour))
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(activityContext, owner.resourceService.negativeColour))
    }
}
