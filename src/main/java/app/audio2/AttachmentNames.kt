package app.audio2

import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import app.attachments.FileService
import com.fenvotor.saltim.db.Attachment
import java.io.File
import java.io.IOException

/**
 * Names and exports attachments: an attachment is kept encrypted; to be viewed or shared by
 * another app it is decrypted into the app's export folder under its own name, and handed over
 * through the file provider.
 */
class AttachmentNames(private val fileService: FileService) {

    enum class AttachmentType(val extension: String) {
        IMAGE(".jpg"),
        VIDEO(".mp4"),
    }

    /** The name the attachment is exported under: its own name, or one made from its id. */
    fun fileName(attachment: Attachment, type: AttachmentType? = null): String =
        attachment.display_name?.takeIf { it.isNotBlank() }?.let { File(it).name }
            ?: ("attachment_" + (attachment.id ?: 0L) + (type?.extension ?: ""))

    /** Decrypts the attachment into the export folder and returns its content uri. */
    @Throws(IOException::class)
    fun exportAttachment(context: Context, attachment: Attachment, type: AttachmentType): Uri {
        val decrypted = fileService.getAttachmentFile(attachment)
            ?: throw IOException("Attachment ${attachment.id} has no local file")
        val folder = File(context.cacheDir, "exports").apply { mkdirs() }
        val exported = File(folder, fileName(attachment, type))
        // The decrypted copy is moved, so no second plain copy is left behind.
        if (!decrypted.renameTo(exported)) {
            decrypted.copyTo(exported, overwrite = true)
            decrypted.delete()
        }
        return FileProvider.getUriForFile(context, context.packageName + ".fileprovider", exported)
    }
}
