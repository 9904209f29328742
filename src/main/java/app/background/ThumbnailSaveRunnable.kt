package app.background

import android.graphics.Bitmap
import com.fenvotor.saltim.db.DaoProvider
import com.fenvotor.saltim.db.Attachment
import java.io.ByteArrayOutputStream

/**
 * Any kind other than 0 stores a PNG thumbnail. The three arguments must match the casts for that
 * kind.
 */
class ThumbnailSaveRunnable(val primary: Any?, val secondary: Any?, val kind: Int, val tertiary: Any?) : Runnable {

    override fun run() {
        when (this.kind) {
            // Kind 0 was a lambda of ExoPlayer's MediaPeriodQueue (a private member no served version exposes);
            // ExoPlayer runs its own, the app never builds it.
            0 -> throw UnsupportedOperationException("Library lambda 0 is not part of the app")
            else -> {
                val bitmap = this.primary as Bitmap
                val byteArrayOutputStream = this.secondary as ByteArrayOutputStream
                val attachment = this.tertiary as Attachment

                // PNG is lossless, so quality 100 is ignored. The stream must start empty, or its
                // earlier bytes end up in thumbnail_data.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream)
                attachment.thumbnail_data = byteArrayOutputStream.toByteArray()
                DaoProvider.getAttachmentDao().update(attachment)
            }
        }
    }
}
