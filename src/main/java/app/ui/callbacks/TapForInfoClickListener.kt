/*
 * Handles a tap according to source: 0 toggles the conference call info layout, and any other
 * value opens a broadcast file attachment from its view holder. Videos go to the video viewer and
 * PDFs to the PDF viewer by attachment id, and every other type is opened through FileService.
 */
package app.ui.callbacks

import app.attachments.FileService
import android.content.Intent
import android.view.View
import com.fenvotor.saltim.ui.activities.ConferenceCallActivity
import com.fenvotor.saltim.ui.activities.ViewVideoActivity
import com.fenvotor.saltim.ui.pdfviewer.ViewPDFActivity
import app.broadcast.BroadcastMessageAdapter

class TapForInfoClickListener(
    val target: Any,
    val source: Int
) : View.OnClickListener {

    override fun onClick(v: View?) {
        when (source) {
            0 -> {
                (target as ConferenceCallActivity).toggleInfoLayout()
            }
            else -> {
                (target as BroadcastMessageAdapter.FileViewHolder).let {
                    val mime = it.attachment.mime
                    // Video is checked before PDF, so a mime that passes the video check never
                    // reaches the PDF viewer.
                    if (FileService.isVideoMime(mime)) {
                        // The video and PDF branches require a non-null attachment id, but the
                        // fallback branch does not read it.
                        ViewVideoActivity.ViewVideoLauncher.start(
                            it.itemView.context,
                            it.attachment.id!!
                        )
                    } else if (FileService.isPdfMime(it.attachment.mime)) {
                        val intent = Intent(it.itemView.context, ViewPDFActivity::class.java)
                        intent.putExtra("EXTRA_ATTACHMENT_ID", it.attachment.id!!)
                        it.itemView.context.startActivity(intent)
                    } else {
                        val context = it.itemView.context
                        // Remaining types are passed to fileService along with the view's context
                        // and the full attachment.
                        it.fileService.openAttachment(context, it.attachment)
                    }
                }
            }
        }
    }
}
