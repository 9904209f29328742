package documents

import app.attachments.FileService
import com.fenvotor.saltim.db.AppDatabase
import java.io.ByteArrayOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * The files of an export: the attachments of the given messages, decrypted, in one ZIP.
 */
class ZipService(private val fileService: FileService) {

    /**
     * A ZIP of the attachments of messages [messageIds] (entries named "<message id>_<file name>");
     * empty (no bytes) when none of them has an attachment.
     */
    fun createZip(messageIds: LongArray): ByteArray {
        val out = ByteArrayOutputStream()
        var entries = 0
        ZipOutputStream(out).use { zip ->
            for (id in messageIds) {
                val message = AppDatabase.getMessageDao().load(id) ?: continue
                val attachmentId = message.attachment_id ?: continue
                val attachment = AppDatabase.getAttachmentDao().load(attachmentId) ?: continue
                val file = fileService.decryptAttachmentFile(attachment) ?: continue
                try {
                    zip.putNextEntry(ZipEntry("${id}_${attachment.display_name ?: file.name}"))
                    file.inputStream().use { it.copyTo(zip) }
                    zip.closeEntry()
                    entries++
                } finally {
                    file.delete()
                }
            }
        }
        return if (entries == 0) ByteArray(0) else out.toByteArray()
    }
}
