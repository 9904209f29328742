/*
 * Downloads one message's attachment on an AsyncTask background thread, stores it through
 * FileService, fills in missing thumbnail data, saves the attachment and posts
 * AttachmentDataReceived. The OkHttp client is built per run with AttachmentProgressInterceptor,
 * which wraps the body in ProgressResponseBody, so doInBackground can cast the body back to that
 * type. On success, onPostExecute reloads the message from the database and, when isMPopEnabled,
 * copies its attachment onto messages sharing the correlation_id. It then posts a ChatMessageInfo
 * carrying the local path and a completion flag. The message field is read by the interceptor and
 * both phases, and the reload replaces it.
 */
package app.attachment.download

import android.os.AsyncTask
import android.util.Base64

import androidx.compose.runtime.internal.StabilityInferred

import com.fenvotor.saltim.attachments.AttachmentEvents
import com.fenvotor.saltim.attachments.AttachmentUtils
import com.fenvotor.saltim.attachments.ProgressResponseBody
import com.fenvotor.saltim.db.AppDatabase
import com.fenvotor.saltim.db.MessageDao
import com.fenvotor.saltim.db.Message2

import app.attachments.FileService
import preferences.PreferenceService
import app.attachments2.MessageRepository

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import java.io.IOException

import org.greenrobot.eventbus.EventBus

import timber.log.Timber

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import calls.events.actions.ChatMessageInfo

@StabilityInferred(parameters = 0)
class DownloadAttachmentTask
/**
 * message may be null; doInBackground then returns false, and onPostExecute posts no
 * ChatMessageInfo because correlation_id is read through the null message.
 */
constructor(
    var message: Message2?,
    val fileService: FileService,
    val preferenceService: PreferenceService,
    val messageRepository: MessageRepository
) : AsyncTask<Void?, Void?, Boolean>() {
    val logTag = "[DL-ATTACHMENT]"

    override fun doInBackground(vararg params: Void?): Boolean {
        Thread.currentThread().name = "Salt-AT-DownloadAttTask - ${message?.attachment_id}"
        if (message == null) {
            Timber.i("$logTag message is null. Cannot continue")
            return false
        }
        if (message!!.attachment == null) {
            Timber.i("$logTag[${message?.packet_id}] message attachment is null. Cannot continue")
            return false
        }
        // Cancellation is checked only here, before the download starts; a cancel during the
        // transfer is not seen until onPostExecute.
        if (isCancelled) {
            Timber.i("$logTag[${message?.packet_id}][${message?.attachment?.id}] this task is cancelled. Cannot continue")
            return false
        }
        var response: Response? = null
        try {
            // The interceptor holds this task and reads message.correlation_id from it on each
            // network response, so both must be set before the call runs.
            val client =
                OkHttpClient.Builder()
                    .addNetworkInterceptor(AttachmentProgressInterceptor(this@DownloadAttachmentTask))
                    .build()

            try {
                Timber.i("$logTag[${message?.packet_id}][${message?.attachment?.id}] attempting attachment download")
                val request = Request.Builder().url(message!!.attachment.url).build()
                response = client.newCall(request).execute()
                // A non-success status throws into the inner catch, so the method falls through to
                // return false.
                if (!response.isSuccessful) throw IOException(response.toString())
                // The cast holds because the network interceptor replaced the body; any failure
                // here is also caught below.
                val responseBody = response.body as ProgressResponseBody
                message!!.attachment.local_path =
                    FileService.storeDownloadedAttachment(responseBody.byteStream(), message!!.attachment)

                // A thumbnail is made only when the file was stored and none exists yet; a failure
                // is logged and does not fail the download.
                if (message!!.attachment.local_path != null && message!!.attachment.thumbnail_data == null) {
                    try {
                        val b64 = AttachmentUtils.bitmapToBase64(fileService.getThumbnail(message!!.attachment))
                        message!!.attachment.thumbnail_data = Base64.decode(b64, Base64.DEFAULT)
                    } catch (e: Exception) {
                        Timber.e(e, "Thumbnail data was missing and failed to create it when downloading attachment")
                    }
                }

                AppDatabase.getAttachmentDao().updateInTx(message!!.attachment)
                // For outgoing messages the event is posted one second later on GlobalScope, after
                // doInBackground has already returned true; incoming messages post it at once.
                if (message!!.outgoing) {
                    GlobalScope.launch {
                        delay(1000)
                        EventBus.getDefault().post(AttachmentEvents.AttachmentDataReceived())
                    }
                } else {
                    EventBus.getDefault().post(AttachmentEvents.AttachmentDataReceived())
                }
                return true

            } catch (e: Exception) {
                Timber.e("$logTag[${message?.packet_id}][${message?.attachment?.id}] failed to download: $e")
            } finally {
                // Runs on both success and failure, and is skipped when no response was received.
                response?.close()
                response?.body?.close()
            }
        } catch (e: Exception) {
            Timber.e("$logTag[${message?.packet_id}][${message?.attachment?.id}] Error downloading attachment: $e")
        }
        return false
    }

    // Returns before any event is posted when the task was cancelled, so listeners get no
    // ChatMessageInfo for it.
    override fun onPostExecute(aBoolean: Boolean) {
        if (isCancelled) {
            Timber.i("$logTag[${message?.packet_id}][${message?.attachment?.id}] task was cancelled between pre + post execute. Returning")
            return
        }
        var isComplete = false
        // Captured from the in-memory attachment before the reload below, so the event carries the
        // path set during doInBackground.
        val localPath = message?.attachment?.local_path
        if (!aBoolean) {
            Timber.e("$logTag[${message?.packet_id}][${message?.attachment?.id}] Download failed")
        } else {
            Timber.i("$logTag[${message?.packet_id}][${message?.attachment?.id}] Download succeeded, Updating DB entry")
            isComplete = true

            // Reload message with attachment
            message = AppDatabase.getMessageDao()
                .queryBuilder()
                .apply { where(MessageDao.Properties.Id.eq(message!!.id)) }
                .unique()

            var attachmentMessages: List<Message2>? = null
            if (message?.correlation_id != null) {
                attachmentMessages = messageRepository.getMessagesByCorrelationId(message!!.correlation_id)
            }

            // Sibling messages get this attachment and are updated only when isMPopEnabled and a
            // correlation_id was found.
            if (preferenceService.isMPopEnabled && attachmentMessages != null) {
                for (msg in attachmentMessages) {
                    msg.attachment = message?.attachment
                    msg.update()
                }
            }
        }
        // Posted on failure too, with isComplete false, provided a correlation_id is known.
        if (message?.correlation_id != null) {
            Timber.i("$logTag[${message?.packet_id}][${message?.attachment?.id}] posting messageDownloadComplete event for correlationId: ${message!!.correlation_id}")
            EventBus.getDefault().post(ChatMessageInfo(message!!.correlation_id, localPath, message?.group_jid, isComplete))
        }

        if (localPath == null) {
            Timber.e("$logTag[${message?.packet_id}][${message?.attachment?.id}] no local path found onPostExecute")
        }

    }

}
