package pdfviewer

import com.fenvotor.saltim.ui.pdfviewer.ViewPDFActivity

/** What the PDF viewer's password dialog acts on: the viewer. */
interface PdfHost {
    val activity: ViewPDFActivity
}
