/*
 * Extension functions on an attachment: an upload check, and two ways to get a thumbnail bitmap,
 * from the video file at its local path or from stored image bytes.
 */
package app.media

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ThumbnailUtils
import android.os.Build
import android.provider.MediaStore
import android.util.Size
import com.fenvotor.saltim.db.Attachment
import java.io.File
import java.io.IOException
import timber.log.Timber

const val VIDEO_THUMBNAIL_WIDTH = 512
const val VIDEO_THUMBNAIL_HEIGHT = 384

fun Attachment.hasBeenUploaded(): Boolean {
    // Both url and key must be non-null and non-empty; either one missing means not uploaded.
    return !(url.isNullOrEmpty() || key.isNullOrEmpty())
}

@Throws(IOException::class)
fun Attachment.thumbnailForVideo(): Bitmap? {
    Timber.i("Attempting to create thumbnail from: $local_path")

    // From API 29 the file overload asks for a 512x384 thumbnail with no cancellation signal and
    // throws IOException on failure; older versions use the path-based mini-kind overload.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        val file = File(local_path)
        ThumbnailUtils.createVideoThumbnail(file, Size(VIDEO_THUMBNAIL_WIDTH, VIDEO_THUMBNAIL_HEIGHT), null)
    } else {
        ThumbnailUtils.createVideoThumbnail(
            local_path,
            MediaStore.Images.Thumbnails.MINI_KIND
        )
    }
}

fun Attachment.thumbnailFromThumbnailData(): Bitmap? {
    return thumbnail_data?.let {
        // Null when no bytes are stored; decodeByteArray also returns null for undecodable bytes.
        BitmapFactory.decodeByteArray(it, 0, it.size)
    }
}
