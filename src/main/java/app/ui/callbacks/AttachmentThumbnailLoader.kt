/*
 * Restores a saved broadcast message's attachment into a NewBroadcastPostActivity and runs inside
 * that activity's scope. It looks up the attachment by the message's id, sets the file name and a
 * Uri, and decodes a thumbnail for image types. It then posts two tasks to the UI thread and
 * copies capturePhoto into openGalleryPicker. The thumbnail step blocks the thread that calls
 * run() until the decode finishes.
 */
package app.ui.callbacks

import android.media.ThumbnailUtils
import android.net.Uri
import com.bumptech.glide.Glide as ImageLoader
import com.fenvotor.saltim.SaltIMApplication
import app.attachments.FileService
import com.fenvotor.saltim.db.AppDatabase
import com.fenvotor.saltim.db.BroadcastMessage
import com.fenvotor.saltim.ui.activities.NewBroadcastPostActivity
import java.io.File

class AttachmentThumbnailLoader(
    private val message: BroadcastMessage,
    private val activity: NewBroadcastPostActivity,
): Runnable {
    override fun run() {
        with(activity) {
            // A null result leaves every attachment field as it was, but the UI-thread posts and
            // the openGalleryPicker copy still run.
            val attachment = AppDatabase.getAttachmentDao().load(message.attachment_id)
            if (attachment != null) {
                mFileName = attachment.display_name
                // A local copy gives a file Uri and sets mLocalPath. Without one, the remote url
                // is parsed instead and mLocalPath keeps its old value.
                if (attachment.local_path != null) {
                    capturePhoto = Uri.fromFile(File(attachment.local_path))
                    if (FileService.isImageMime(attachment.mime)) attachThumbnail(attachment.thumbnail_data)
                    mLocalPath = attachment.local_path
                } else {
                    capturePhoto = Uri.parse(attachment.url)
                    if (FileService.isImageMime(attachment.mime)) attachThumbnail(attachment.thumbnail_data)
                }
            }
            runOnUiThread(androidx.room.a_2(activity, 3))
            runOnUiThread(androidx.room.b_2(activity, 1))
            // If no attachment was found, this copies whatever capturePhoto already held.
            openGalleryPicker = capturePhoto
        }
    }

    // Loads the thumbnail data synchronously and scales it to 200x200
    private fun attachThumbnail(thumbnailData: ByteArray?) {
        // Glide's submit().get() blocks until the bitmap is ready and throws if loading fails or
        // it is called on the main thread.
        val bitmap = ImageLoader.with(SaltIMApplication.instance.applicationContext)
            .asBitmap()
            .override(200, 200)
            .load(thumbnailData)
            .submit()
            .get()
        ThumbnailUtils.extractThumbnail(bitmap, 200, 200)
    }
}
