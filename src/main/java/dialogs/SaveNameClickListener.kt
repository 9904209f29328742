/*
 * On click, passes the input's text and the activity's current page to the host activity's
 * loadPdf, then dismisses the dialog.
 */
package dialogs

import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatEditText
import pdfviewer.PdfHost

class SaveNameClickListener(
    private val listener: PdfHost,
    private val input: AppCompatEditText?,
    private val dialog: AlertDialog,
) : View.OnClickListener {

    override fun onClick(view: View) {
        listener.activity.loadPdf(input?.text.toString(), listener.activity.currentPage)
        dialog.dismiss()
    }
}
