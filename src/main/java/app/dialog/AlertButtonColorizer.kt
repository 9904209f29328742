package app.dialog

import android.content.Context
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.cascade.secure.R

/**
 * Implementation of [DialogInterface.OnShowListener] that colors the
 * Positive/Negative buttons of an [AlertDialog] with the positive and negative color resources.
 */
public class AlertButtonColorizer(
  private val dialog: AlertDialog,
  private val context: Context,
) : DialogInterface.OnShowListener {

  /**
   * Runs on show because AlertDialog creates its buttons then; before that getButton returns null.
   */
  override fun onShow(di: DialogInterface) {
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(
      ContextCompat.getColor(
        context,
        R.color.positive,
      ),
    )
    // createDialog always sets a negative button, so this lookup finds one there.
    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(
      ContextCompat.getColor(
        context,
        R.color.negative,
      ),
    )
  }
}
