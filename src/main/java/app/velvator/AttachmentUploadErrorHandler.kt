/*
 * Serves as a one-argument upload-failure callback that logs the error text and passes its stored
 * message and attachment to the outgoing handler's failure path.
 */
package app.velvator

import com.fenvotor.saltim.db.Attachment
import com.fenvotor.saltim.db.Message2
import timber.log.Timber

class AttachmentUploadErrorHandler(
    private val handler: OutgoingVelvatorHandler,
    private val dbMessage: Message2,
    private val attachment: Attachment
) : (String) -> Unit {
    /**
     * The error text is used only for logging; the handler gets the message and attachment fixed
     * at construction.
     */
    override fun invoke(error: String) {
        Timber.e("Failed to upload attachment: $error")
        handler.handleUploadFailure(dbMessage, attachment)
    }
}
