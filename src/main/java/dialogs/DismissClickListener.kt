/*
 * On click, finishes the host's activity first and then dismisses the dialog.
 */
package dialogs

import android.view.View
import androidx.appcompat.app.AlertDialog
import pdfviewer.PdfHost

class DismissClickListener(
    private val listener: PdfHost,
    private val dialog: AlertDialog,
) : View.OnClickListener {

    override fun onClick(view: View) {
            listener.activity.finish()
            dialog.dismiss()
    }
}
