/*
 * Passes on an already recorded video file: doInBackground only wraps it in a file Uri, and
 * onPostExecute either returns that Uri as the activity result or starts CameraActivity.
 * CameraActivity receives the Uri, the file path, the contact jid and a taken-via-camera flag.
 */
package app.attachment.download

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.AsyncTask
import app.attachments.FileService
import com.fenvotor.saltim.media.camera.CameraActivity
import com.fenvotor.saltim.ui.activities.CaptureActivity
import java.io.File

class SaveVideoTask(
        private val activity: CaptureActivity,
        private val videoFile: File,
        private val contactJid: String,
        private val returnResult: Boolean,
        listener: FileService
) : AsyncTask<Void, Void, Boolean>() {
    private lateinit var videoUri: Uri

    protected override fun doInBackground(vararg params: Void): Boolean {
        Thread.currentThread().name = "Salt-AT-SaveVidTaken"
        videoUri = Uri.fromFile(videoFile)
        return true
    }

    override fun onPostExecute(result: Boolean?) {
        // doInBackground can only return true, so the result is not checked.
        super.onPostExecute(result)

        if (returnResult) {
            val returnIntent: Intent = Intent().apply {
                putExtra("extra_video_uri", videoUri)
            }

            activity.run {
                setResult(Activity.RESULT_OK, returnIntent)
                finish()
            }
        } else {
            activity.run {
                // Unlike SavePictureTask, this intent is built here directly instead of through
                // CameraActivity.Launcher.
                Intent(this, CameraActivity::class.java).apply {
                    putExtra("VIDEO", videoUri)
                    putExtra("VIDEO_PATH", videoFile.path)
                    putExtra("EXTRA_CONTACT_JID", contactJid)
                    putExtra("TAKEN_VIA_CAMERA", true)
                }.also {
                    startActivity(it)
                }
            }
        }
    }
}
