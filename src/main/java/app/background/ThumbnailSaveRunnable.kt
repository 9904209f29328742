package app.background

import android.graphics.Bitmap
import collections.SequenceList
import com.fenvotor.saltim.db.DaoProvider
import com.fenvotor.saltim.db.Attachment
import mediasource.MediaSourceDescriptor
import java.io.ByteArrayOutputStream

/**
 * Kind 0 passes the built list to H; any other kind stores a PNG thumbnail. The three arguments
 * must match the casts for the chosen kind.
 */
class ThumbnailSaveRunnable(val primary: Any?, val secondary: Any?, val kind: Int, val tertiary: Any?) : Runnable {

    override fun run() {
        when (this.kind) {
            0 -> (this.primary as com.google.android.exoplayer2.s_2).c.H((this.secondary as SequenceList.Builder).build(), this.tertiary as MediaSourceDescriptor.PeriodKey)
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
