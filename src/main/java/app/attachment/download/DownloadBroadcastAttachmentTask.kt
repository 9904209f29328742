/*
 * Downloads a broadcast attachment with the client from ApiClientProvider, stores it through
 * FileService, fills in missing thumbnail data, saves the attachment and posts
 * AttachmentDataReceived from the background thread. onPostExecute shows a download-failed toast
 * on failure, and on both outcomes it posts DownloadCompleteEvent with the local path, the result
 * and the attachment id.
 */
package app.attachment.download

import android.content.Context
import android.os.AsyncTask
import android.util.Base64
import android.widget.Toast

import androidx.compose.runtime.internal.StabilityInferred

import com.cascade.secure.R
import com.fenvotor.saltim.api.service.ApiClientProvider
import com.fenvotor.saltim.attachments.AttachmentEvents
import com.fenvotor.saltim.attachments.AttachmentUtils
import com.fenvotor.saltim.db.AppDatabase
import com.fenvotor.saltim.db.Attachment

import app.attachments.FileService

import calls.events.actions.DownloadCompleteEvent

import java.io.IOException

import org.greenrobot.eventbus.EventBus

import timber.log.Timber

import okhttp3.Request

@StabilityInferred(parameters = 0)
class DownloadBroadcastAttachmentTask
internal constructor(
    val fileService: FileService,
    val attachment: Attachment,
    val context: Context
) : AsyncTask<Void?, Void?, Boolean>() {

    override fun doInBackground(vararg voids: Void?): Boolean {
        Thread.currentThread().name = "Salt-AT-DownloadBCAttTask"

        val request = Request.Builder().url(attachment.url).build()

        try {
            // use closes the response on every exit from the block, including the early returns.
            ApiClientProvider.getClient().newCall(request).execute().use { response ->

            if (!response.isSuccessful) {
                Timber.e("Failed to download attachment from: ${attachment.url}")
                // A non-success status returns false before local_path is touched.
                return false
            } else {
                val responseBody = response.body!!

                attachment.local_path =
                    FileService.storeDownloadedAttachment(responseBody.byteStream(), attachment)

                // A failure to create the thumbnail is only logged; the download still counts as
                // successful.
                if (attachment.local_path != null && attachment.thumbnail_data == null) {
                    try {
                        val b64 = AttachmentUtils.bitmapToBase64(fileService.getThumbnail(attachment))
                        attachment.thumbnail_data = Base64.decode(b64, Base64.DEFAULT)
                    } catch (e: Exception) {
                        Timber.e(e, "Thumbnail data was missing and failed to create it when downloading attachment")
                    }
                }

                AppDatabase.getAttachmentDao().updateInTx(attachment)
                EventBus.getDefault().post(AttachmentEvents.AttachmentDataReceived())
                return true
            }
            }
        } catch (e: IOException) {
            // An IOException raised in the block ends here and leads to return false.
            e.printStackTrace()
        }
        return false
    }

    override fun onPostExecute(success: Boolean) {
        if (!success) {
            Timber.i("Broadcast attachment download failed")
            Toast.makeText(context, R.string.download_failed, Toast.LENGTH_SHORT).show()
        } else {
            Timber.i("Broadcast attachment download succeeded")
        }
        // Posted on both outcomes; a null attachment id is sent as -1L.
        EventBus.getDefault().post(DownloadCompleteEvent(attachment.local_path, success, attachment.id ?: -1L))
    }

}
