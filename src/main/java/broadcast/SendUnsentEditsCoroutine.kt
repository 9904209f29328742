/*
 * Replays pending broadcast edits. Packet ids kept in the default shared preferences select the
 * stored broadcasts. For each one, its attachment details are looked up, and an AttachmentUpload
 * event marked as uploaded is posted on the default EventBus. The preference set is read here but
 * not cleared.
 */
package broadcast

import android.net.Uri
import android.preference.PreferenceManager
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.attachments.AttachmentUtils
import com.fenvotor.saltim.db.AttachmentDao
import com.fenvotor.saltim.db.BroadcastMessageDao
import com.fenvotor.saltim.db.DaoProvider
import org.greenrobot.eventbus.EventBus
import timber.log.Timber
import calls.events.actions.MessageRequests
import java.io.File
import java.io.IOException

/**
 *  Sends all unsent edits.
 */
internal fun BroadcastMessageService.sendUnsentEditsCoroutine() {

    val db = database
    val preferences = PreferenceManager.getDefaultSharedPreferences(SaltIMApplication.AppHelper.getInstance().getApplicationContext())

    val unsentEditServerIds = preferences.getStringSet("unsent_edited_bcs", null)
    // A missing key and an empty set both end here, before any database query.
    if (unsentEditServerIds == null || unsentEditServerIds.isEmpty()) {
        Timber.v("No unsent edits to send")
        return
    }
    // The listLazy call loads rows as the loop reaches them. Ids with no stored broadcast are
    // simply absent from the result.
    val unsentEdits = db.broadcastMessageDao.queryBuilder().where(BroadcastMessageDao.Properties.PacketId.`in`(*unsentEditServerIds.toTypedArray())).listLazy()

    for (m in unsentEdits) {
        // Re-read the stored message to pick up its attachment
        val broadcastMessage = db.broadcastMessageDao.queryBuilder().where(BroadcastMessageDao.Properties.PacketId.eq(m.packetId)).unique()

        var uri: Uri? = null
        var fileName: String? = null
        var localPath: String? = null
        var key: String? = null

        // Without a stored match or an attachment, all four values stay null and the event is
        // still posted.
        if (broadcastMessage != null && broadcastMessage.hasAttachment()) {
            val attachment = DaoProvider.getAttachmentDao().queryBuilder().where(AttachmentDao.Properties.Id.eq(broadcastMessage.attachment_id)).unique()

            val file = File(attachment.local_path)
            uri = Uri.fromFile(file)

            // A thumbnail failure is only logged; the event is posted regardless.
            try {
                AttachmentUtils.getThumbnail(uri)
            } catch (e: IOException) {
                Timber.e("Failed to get thumbnail: %s", e.message)
            }

            fileName = attachment.display_name
            localPath = attachment.local_path
            key = attachment.key
        }

        val event = MessageRequests.AttachmentUpload(m, uri, fileName, localPath, key)
        event.uploaded = true
        EventBus.getDefault().post(event)
    }
}
