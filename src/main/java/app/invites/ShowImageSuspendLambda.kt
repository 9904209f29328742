/*
 * Suspend lambda that loads the fragment's attachment by id and stores it on the fragment. When
 * the attachment exists, Glide loads its image file into the fragment's image view at immediate
 * priority.
 */
package app.invites

import com.fenvotor.saltim.db.AppDatabase
import kotlinx.coroutines.CoroutineScope
import com.fenvotor.saltim.ui.GlideApp
import java.io.File

internal class ShowImageSuspendLambda(
        private var fragment: DocumentFragment): suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val attachment = AppDatabase.getAttachmentDao().load(fragment.attachmentId)
        // Assigned even when null, so a missing row clears any earlier attachment.
        fragment.attachment = attachment
        if (attachment != null) {
            val file: File? =

                fragment.fileService.getAttachmentFile(attachment, "image")

            val activity = fragment.requireActivity()
            val requestBuilder =
                GlideApp.with(activity).load(file)
                    .priority(com.bumptech.glide.Priority.IMMEDIATE)

            requestBuilder.into(fragment.imageView)
        }
    }
}
