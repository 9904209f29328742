package backup

import android.content.Context
import android.content.Intent
import com.fenvotor.saltim.services.backup.RestoreBackupService
import h9.RestoreTask

/**
 * What the restore screen needs besides the restore service: skipping a restore that is under way.
 */
class BackupHelper(private val context: Context, private val restoreTask: RestoreTask) {

    /** Stops the restore before it changes anything, and the service that runs it. */
    fun cancelRestore() {
        restoreTask.cancel()
        context.stopService(Intent(context, RestoreBackupService::class.java))
    }
}
