/*
 * Downloads and applies a backup through RestoreTask on its own thread, using the password passed
 * in the start intent. Notification progress moves through two phases, downloading and then
 * applying, each with its own message. A download failure, an ErrorWrapper event or a
 * RestoreSuccessEvent cancels the task and stops the service. Only success clears the
 * "restore_todo" preference. As in the backup service, the companion running flag marks the span
 * from the first start command to onDestroy.
 */
package com.fenvotor.saltim.services.backup

import android.content.Intent
import android.preference.PreferenceManager
import com.cascade.secure.R
import com.fenvotor.saltim.SaltIMApplication
import h9.RestoreTask
import oc.BaseRestoreService
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import app.common.ErrorWrapper
import app.common.RestoreDownloadFailedEvent
import app.common.RestoreDownloadProgressEvent
import app.common.RestoreProgressEvent
import app.common.RestoreSuccessEvent

class RestoreBackupService: BaseRestoreService() {
    override fun notificationId(): Int = 9
    override fun iconRes(): Int = R.drawable.ic_cloud_download
    override fun titleRes(): Int = R.string.restore_backup
    override fun messageRes(): Int = R.string.downloading_backup

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDownloadProgressUpdated(event: RestoreDownloadProgressEvent) {
        // Download progress comes first. Apply progress below reuses the same notification with a
        // different message.
        updateProgress(R.string.downloading_backup, event.max.toInt(), event.current.toInt())
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDownloadFailed(event: RestoreDownloadFailedEvent) {
        cancelTask()
        stopSelf()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onApplyProgressUpdated(event: RestoreProgressEvent) {
        updateProgress(R.string.applying_backup, event.max.toInt(), event.current.toInt())
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onApplyFailed(event: ErrorWrapper) {
        cancelTask()
        stopSelf()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onApplySuccessful(event: RestoreSuccessEvent) {
        // Cleared only here, so a failed or interrupted restore leaves the flag as it was.
        PreferenceManager.getDefaultSharedPreferences(SaltIMApplication.instance.applicationContext)
            .edit()
            .putBoolean("restore_todo", false)
            .apply()

        cancelTask()
        stopSelf()
    }

    /**
     * Kick off the restore on a background thread. The service stops
     * itself once the backup is applied or a step fails.
     */
    override fun doWork(intent: Intent) {
        // Without a "password" extra no thread starts, and this method does not stop the service.
        val password = intent.getStringExtra("password")
        password?.let {
            Thread { restoreTask.run(it) }.start()
        }
    }

    companion object {
        var running: Boolean = false
    }

    /**
     * Must be assigned before doWork starts the thread. Reading it unset throws
     * UninitializedPropertyAccessException there.
     */
    lateinit var restoreTask: RestoreTask

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        running = true
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onDestroy() {
        // Cleared before super.onDestroy, so the flag already reads false while the base class
        // tears down.
        running = false
        super.onDestroy()
    }

}
