package h9

import app.common.BackupBuildFailedEvent
import app.common.BackupBuildProgressEvent
import app.common.BackupUploadFailedEvent
import app.common.BackupUploadProgressEvent
import app.common.StabilityMarker
import com.fenvotor.saltim.api.ApiUtils
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okio.BufferedSink
import org.greenrobot.eventbus.EventBus
import preferences.PreferenceService
import timber.log.Timber

/**
 * Builds the backup encrypted with the stored backup password and uploads it to the portal,
 * reporting each step over the event bus: build progress, then upload progress, then
 * StabilityMarker (uploaded) or BackupBuildFailedEvent / BackupUploadFailedEvent.
 */
class BackupTask(private val preferenceService: PreferenceService) {

    /** Runs on the caller's thread (BackupService starts a thread for it). */
    fun run() {
        val password = preferenceService.getPassword()
        val backup = try {
            require(!password.isNullOrEmpty()) { "No backup password set" }
            BackupArchive.build(password) { done, total -> post(BackupBuildProgressEvent(done, total)) }
        } catch (e: Exception) {
            Timber.e(e, "[BACKUP] Failed to build the backup")
            post(BackupBuildFailedEvent())
            return
        }
        Timber.i("[BACKUP] Built backup of ${backup.size} bytes, uploading")
        val response = try {
            ApiUtils.apiPutBackup(UploadBody(backup))
        } catch (e: Exception) {
            Timber.e(e, "[BACKUP] Failed to upload the backup")
            post(BackupUploadFailedEvent())
            return
        }
        response.use {
            if (it.isSuccessful) {
                post(StabilityMarker())
            } else {
                Timber.e("[BACKUP] Upload refused: ${it.code} ${it.message}")
                post(BackupUploadFailedEvent())
            }
        }
    }

    private fun post(event: Any) = EventBus.getDefault().post(event)

    /** The backup as a request body that reports how much of it has been written. */
    private inner class UploadBody(private val data: ByteArray) : RequestBody() {
        override fun contentType() = "application/octet-stream".toMediaType()

        override fun contentLength() = data.size.toLong()

        override fun writeTo(sink: BufferedSink) {
            var written = 0
            while (written < data.size) {
                val count = minOf(CHUNK, data.size - written)
                sink.write(data, written, count)
                written += count
                post(BackupUploadProgressEvent(written.toDouble(), data.size.toDouble()))
            }
        }
    }

    private companion object {
        const val CHUNK = 64 * 1024
    }
}
