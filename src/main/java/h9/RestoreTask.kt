package h9

import app.common.ErrorWrapper
import app.common.RestoreDownloadFailedEvent
import app.common.RestoreDownloadProgressEvent
import app.common.RestoreDownloadSuccessEvent
import app.common.RestoreProgressEvent
import app.common.RestoreSuccessEvent
import com.fenvotor.saltim.api.ApiUtils
import org.greenrobot.eventbus.EventBus
import timber.log.Timber
import java.io.ByteArrayOutputStream

/**
 * Downloads the account's backup from the portal, opens it with the password the user entered and
 * replaces the local history with it, reporting each step over the event bus: download progress,
 * RestoreDownloadSuccessEvent (or RestoreDownloadFailedEvent), apply progress, then
 * RestoreSuccessEvent or ErrorWrapper (wrong password, damaged backup).
 */
class RestoreTask {

    @Volatile
    private var cancelled = false

    /** Stops a running restore before it changes anything; the next run starts afresh. */
    fun cancel() {
        cancelled = true
    }

    /** Runs on the caller's thread (RestoreBackupService starts a thread for it). */
    fun run(password: String) {
        cancelled = false
        val backup = download() ?: return
        if (cancelled) return
        post(RestoreDownloadSuccessEvent())
        try {
            val tables = BackupArchive.open(backup, password)
            if (!BackupArchive.apply(tables, { done, total -> post(RestoreProgressEvent(done, total)) }, { cancelled })) {
                Timber.i("[RESTORE] Cancelled")
                return
            }
        } catch (e: Exception) {
            Timber.e(e, "[RESTORE] Failed to restore the backup")
            post(ErrorWrapper("The backup could not be restored", e))
            return
        }
        post(RestoreSuccessEvent())
    }

    /** The backup's bytes, or null (after RestoreDownloadFailedEvent) when it can't be had. */
    private fun download(): ByteArray? {
        try {
            ApiUtils.apiGetBackup().use { response ->
                val body = response.body
                if (!response.isSuccessful || body == null) {
                    Timber.e("[RESTORE] Download refused: ${response.code} ${response.message}")
                    post(RestoreDownloadFailedEvent())
                    return null
                }
                val total = body.contentLength()
                val out = ByteArrayOutputStream()
                val buffer = ByteArray(64 * 1024)
                body.byteStream().use { input ->
                    while (!cancelled) {
                        val count = input.read(buffer)
                        if (count < 0) break
                        out.write(buffer, 0, count)
                        post(RestoreDownloadProgressEvent(out.size().toDouble(), if (total > 0) total.toDouble() else out.size().toDouble()))
                    }
                }
                return out.toByteArray()
            }
        } catch (e: Exception) {
            Timber.e(e, "[RESTORE] Failed to download the backup")
            post(RestoreDownloadFailedEvent())
            return null
        }
    }

    private fun post(event: Any) = EventBus.getDefault().post(event)
}
