package repositories

import com.fenvotor.saltim.db.Attachment
import com.fenvotor.saltim.db.AttachmentDao
import javax.inject.Inject

/**
 * The stored attachments of messages and broadcasts.
 */
class AttachmentRepository @Inject constructor(
    val attachmentDao: AttachmentDao
) {

    fun getAttachment(id: Long): Attachment? = attachmentDao.load(id)

    /** Stores a new attachment or overwrites the stored one with the same id. */
    fun save(attachment: Attachment) = attachmentDao.insertOrReplace(attachment)

    fun update(attachment: Attachment) = attachmentDao.update(attachment)
}
