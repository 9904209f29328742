package app.ui.callbacks

import android.app.AlertDialog
import android.content.DialogInterface
import androidx.core.content.ContextCompat
import com.cascade.secure.R
import com.fenvotor.saltim.ui.activities.NewBroadcastPostActivity

/**
 * [PositiveButtonColorListener] is used to provide an [DialogInterface.OnShowListener] for [NewBroadcastPostActivity].
 * It is used to provide the callback for setting the positive button's text color.
 */
class PositiveButtonColorListener(
    val dialog: AlertDialog,
    val activity: NewBroadcastPostActivity
) : DialogInterface.OnShowListener {
    /**
     * The positive button only exists once the dialog is shown, so its color is set here. The
     * dialog passed to the constructor is used rather than the parameter.
     */
    override fun onShow(dialog: DialogInterface?) {
        this.dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(
            ContextCompat.getColor(
                activity,
                R.color.positive
            )
        )
    }
}
