/*
 * Runs a BackupTask on its own thread and feeds its progress into the notification described by
 * the overridden id, icon and text resources. EventBus events delivered on the main thread drive
 * it. Build and upload progress update the notification with different messages, while a
 * StabilityMarker or either failure event cancels the task and stops the service. The companion
 * flag running is true from the first start command until onDestroy.
 */
package com.fenvotor.saltim.services.backup

import android.content.Intent
import com.cascade.secure.R
import h9.BackupTask
import oc.BaseBackupService
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import app.common.BackupBuildFailedEvent
import app.common.BackupBuildProgressEvent
import app.common.BackupUploadFailedEvent
import app.common.BackupUploadProgressEvent
import app.common.StabilityMarker

class BackupService: BaseBackupService() {
    /**
     * Differs from RestoreBackupService's id 9.
     */
    override fun notificationId(): Int = 8
    override fun iconRes(): Int = R.drawable.ic_cloud_upload
    override fun titleRes(): Int = R.string.backup
    override fun messageRes(): Int = R.string.backing_up_messages

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUploadSuccessful(event: StabilityMarker) {
        // Same shutdown sequence as both failure handlers: cancel the task first, then stop the
        // service.
        cancelTask()
        stopSelf()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onBuildProgressUpdated(event: BackupBuildProgressEvent) {
        updateProgress(R.string.backing_up_messages, event.max.toInt(), event.current.toInt())
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUploadProgressUpdated(event: BackupUploadProgressEvent) {
        updateProgress(R.string.uploading_backup, event.max.toInt(), event.current.toInt())
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUploadFailed(event: BackupUploadFailedEvent) {
        cancelTask()
        stopSelf()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onBuildFailed(event: BackupBuildFailedEvent) {
        cancelTask()
        stopSelf()
    }

    /**
     * Kick off the backup on a background thread. The service stops
     * itself once the upload succeeds or a step fails.
     */
    override fun doWork(intent: Intent) {
        Thread { backupTask.run() }.start()
    }

    companion object {
        /**
         * One static field shared by every instance, readable by other code without a reference to
         * the service.
         */
        var running: Boolean = false
    }

    /**
     * Must be assigned before doWork runs. Reading it unset throws
     * UninitializedPropertyAccessException on the new thread.
     */
    lateinit var backupTask: BackupTask

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Set before delegating, so the flag is already true while the base class handles the
        // start.
        running = true
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onDestroy() {
        super.onDestroy()
        running = false
    }
}
