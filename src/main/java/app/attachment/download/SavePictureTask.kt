/*
 * Writes captured image bytes to a temp file in the app's files directory off the main thread.
 * Back on the main thread, it either returns the file Uri to the caller as the activity result or
 * opens CameraActivity with it. doInBackground sets imageUri, and onPostExecute reads it only
 * after a successful write.
 */
package app.attachment.download

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.AsyncTask
import app.attachments.FileService
import com.fenvotor.saltim.media.camera.CameraActivity
import com.fenvotor.saltim.ui.activities.CaptureActivity
import timber.log.Timber
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class SavePictureTask(
        private val activity: CaptureActivity,
        private val imageBytes: ByteArray,
        private val contactJid: String,
        private val returnResult: Boolean,
        private val listener: FileService
) : AsyncTask<Void, Void, Boolean>() {
    private lateinit var imageUri: Uri

    protected override fun doInBackground(vararg params: Void): Boolean {
        Thread.currentThread().name = "Salt-AT-SavePicTaken"

        // Create the output file
        // Just a temporary file
        var imagePath: String? = null
        // The name is fixed, so each capture overwrites the previous temp file.
        val imageFile = File(activity.filesDir, "temp999007111img.jpg")

        // Save attachment
        try {
            FileOutputStream(imageFile).use { fos ->
                fos.write(imageBytes)
            }
            imagePath = imageFile.absolutePath
        } catch (e: IOException) {
            Timber.e("Error saving attachment to storage: $e")
            return false
        }

        imageUri = Uri.fromFile(imagePath?.let {
            File(it)
        })
        return true
    }

    override fun onPostExecute(result: Boolean?) {
        super.onPostExecute(result)
        // A null or false result skips both branches.
        if (result != true) {
            return
        }

        // When true, the caller gets RESULT_OK with the Uri under extra_image_uri and this
        // activity finishes; otherwise the capture moves on into CameraActivity.
        if (returnResult) {
            val returnIntent = Intent().apply {
                putExtra("extra_image_uri", imageUri)
            }

            activity.run {
                setResult(Activity.RESULT_OK, returnIntent)
                finish()
            }
        } else {
            CameraActivity.Launcher.launch(activity, imageUri, contactJid, true)
        }
    }
}
