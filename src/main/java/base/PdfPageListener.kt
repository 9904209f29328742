package base

import androidx.appcompat.app.AppCompatActivity
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener
import timber.log.Timber

/**
 * Shows the page the PDF viewer is on as the screen's subtitle ("3 / 12"); [initialPage] is the
 * page the document was opened at.
 */
class PdfPageListener(private val activity: AppCompatActivity, private val initialPage: Int) : OnPageChangeListener {
    override fun onPageChanged(page: Int, pageCount: Int) {
        Timber.i("[PDF-VIEWER] Page %d of %d (opened at %d)", page + 1, pageCount, initialPage + 1)
        activity.supportActionBar?.subtitle = "${page + 1} / $pageCount"
    }
}
