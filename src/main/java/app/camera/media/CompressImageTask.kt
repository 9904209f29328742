package app.camera.media

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.os.Handler
import android.os.HandlerThread
import android.view.View
import androidx.exifinterface.media.ExifInterface
import com.fenvotor.saltim.attachments.AttachmentUtils
import com.fenvotor.saltim.media.camera.CameraActivity
import timber.log.Timber
import java.io.ByteArrayOutputStream
import java.io.FileNotFoundException
import java.io.IOException

/**
 * If the preference to compress is true and compression
 * is not skipped, the image is compressed on a background
 * thread.
 *
 * The bitmap is sampled to the width and height of the
 * screen if the image is larger than the screen in either
 * dimension.
 *
 * Then, the Exif rotation is applied (if it is not 0).
 *
 * Then, the image is compressed as JPEG with quality 30
 * before being turned into a byte array.
 *
 * Otherwise, the image is turned into a
 * byte array without compression.
 *
 *
 * Once finished, handler switches to main thread.
 */
class CompressImageTask(val activity: CameraActivity,
                        val uri: Uri,
                        val handlerThread: HandlerThread): Runnable {
    override fun run() {
        val c = activity
        try {
            val boolean = c.preferences!!.getBoolean("compress_images", false)
            // skipCompression overrides the preference, and the preference defaults to false, so
            // raw bytes are the default path.
            if (boolean && !activity.skipCompression) {
                // Read Exif metadata and rotate manually if needed
                val inputStream =
                    c.contentResolver.openInputStream(uri)
                val ei = inputStream!!.use { ExifInterface(it) }
                Timber.v("Rotation deg: ${ei.rotationDegrees}")
                val orientation = ei.rotationDegrees

                // Get the dimensions of the bitmap
                val bmOptions = BitmapFactory.Options()
                // Only outWidth and outHeight are filled and no pixels are allocated. A fresh
                // stream is opened because the first one was read for Exif.
                bmOptions.inJustDecodeBounds = true
                c.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bmOptions) }

                var targetH = bmOptions.outHeight
                var imageW = bmOptions.outWidth
                val screenH = c.resources.displayMetrics.heightPixels
                val screenW = c.resources.displayMetrics.widthPixels
                // If either side exceeds the screen, both targets become the screen size. For
                // example, a 3000 wide by 4000 high image on a 1080 by 2400 screen requests 1080
                // by 2400.
                if (targetH > screenH || imageW > screenW) {
                    targetH = screenH
                    imageW = screenW
                }

                c.bitmap = AttachmentUtils.decodeSampledBitmapFromUri(c.viewModel.imageUri, imageW, targetH)

                // The re-encoded JPEG below carries no Exif orientation, so any rotation must be
                // applied to the pixels here or it is lost.
                if (orientation != 0) {
                    Timber.v("Applying rotation matrix as original image had a rotation != 0")
                    // define a matrix object.
                    val mat = Matrix()
                    // Apply the rotation as suggested via Exif metadata.
                    mat.setRotate(orientation.toFloat())
                    // Filtering is off; rotations by multiples of 90 degrees need no resampling.
                    c.bitmap = Bitmap.createBitmap(c.bitmap!!, 0, 0,
                        c.bitmap!!.width,
                        c.bitmap!!.height, mat, false)
                }

                val stream = ByteArrayOutputStream()
                // Quality ranges from 0 to 100; 30 trades detail for a much smaller payload.
                c.bitmap!!.compress(Bitmap.CompressFormat.JPEG, 30, stream)
                c.imageBytes = stream.toByteArray()
            }
            else {
                c.imageBytes = AttachmentUtils.bytesFromUri(uri)
            }

            val mainLooper = c.mainLooper
            // Views may only be touched on the main thread. The button appears only after
            // imageBytes has been set.
            Handler(mainLooper).post {
                c.sendButton.visibility = View.VISIBLE
            }
            // Lets messages already posted to the background looper finish, then stops that
            // thread.
            handlerThread.quitSafely()
        } catch (e: FileNotFoundException) {
            Timber.e(e)
            handlerThread.quitSafely()
        } catch (e: IOException) {
            e.printStackTrace()
            handlerThread.quitSafely()
        }
    }
}
