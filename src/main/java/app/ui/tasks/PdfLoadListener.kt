package app.ui.tasks

import android.os.Bundle
import androidx.core.view.inputmethod.InputConnectionCompat
import androidx.core.view.inputmethod.InputContentInfoCompat
import com.fenvotor.saltim.ui.custom.SaltEditText
import com.fenvotor.saltim.ui.pdfviewer.ViewPDFActivity
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener
import timber.log.Timber

/**
 * Two listeners in one, by target: on the compose field, a picture the keyboard commits (a GIF
 * or sticker) goes to the field's GIF listener; on the PDF viewer, the document finished loading.
 */
class PdfLoadListener(private val target: Any) :
    InputConnectionCompat.OnCommitContentListener, OnLoadCompleteListener {

    override fun onCommitContent(inputContentInfo: InputContentInfoCompat, flags: Int, opts: Bundle?): Boolean {
        val editText = target as SaltEditText
        if (flags and InputConnectionCompat.INPUT_CONTENT_GRANT_READ_URI_PERMISSION != 0) {
            try {
                inputContentInfo.requestPermission()
            } catch (e: Exception) {
                Timber.e(e, "No permission to read the committed content")
                return false
            }
        }
        val listener = editText.gifListener ?: return false
        listener.onGifSelected(inputContentInfo.contentUri)
        return true
    }

    override fun loadComplete(nbPages: Int) {
        val activity = target as ViewPDFActivity
        Timber.i("[PDF-VIEWER] Loaded %d pages", nbPages)
        if (activity.supportActionBar?.subtitle == null) activity.supportActionBar?.subtitle = "1 / $nbPages"
    }
}
