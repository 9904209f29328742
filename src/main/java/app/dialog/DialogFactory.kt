package app.dialog

import android.content.Context
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import com.cascade.secure.R
import com.fenvotor.saltim.SaltIMApplication
import app.ui.dialogs.MultiActionClickListener
import ui.dialogs.DismissClickListener

/**
 * Utility functions for dialog creation.
 *
 */
public class DialogFactory {

  /**
   * Utility for constructing simple dialogs.
   */
  public companion object DialogBuilder {
    /**
     * @param context context the dialog is built with
     * @param title string resource ID for dialog title text
     * @param message string resource ID for dialog message text
     * @param positiveText string resource ID for positive button text
     * @param listener [DialogInterface.OnClickListener] instance for positive button
     * @param negativeListener listener for the cancel button, or null to use [DismissClickListener]
     */
    public fun createDialog(
      context: Context,
      title: Int,
      message: Int,
      positiveText: Int,
      listener: DialogInterface.OnClickListener,
      negativeListener: MultiActionClickListener?,
    ): AlertDialog {

      // The theme comes from the shared app helper, so every dialog built here looks the same.
      val theme = SaltIMApplication.getAlertDialogTheme()

      val builder: AlertDialog.Builder = AlertDialog.Builder(
        context,
        theme,
      )
      builder.setTitle(title)
      builder.setMessage(message)
      builder.setPositiveButton(positiveText, listener)
      // A null listener falls back to DismissClickListener, so a cancel button is always present.
      if (negativeListener != null) {
        builder.setNegativeButton(R.string.cancel, negativeListener)
      }
      else {
        builder.setNegativeButton(R.string.cancel, DismissClickListener())
      }
      // Back presses and outside touches do not close the dialog; only its buttons do.
      builder.setCancelable(false)
      val dialog: AlertDialog = builder.create()
      // The colors apply when the caller shows the dialog, not at creation.
      dialog.setOnShowListener(AlertButtonColorizer(dialog, context))
      return dialog
    }
  }
}
