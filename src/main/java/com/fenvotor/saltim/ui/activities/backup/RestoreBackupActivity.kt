/*
 * Runs the restore screen. It tints its status text and icon by portal profile and marks a restore
 * as pending in preferences. Once request code 758 returns a password, it drops the current
 * connection and starts RestoreBackupService with that password. The service reports back through
 * EventBus events for download progress, download success, restore progress, and finally success
 * or failure. Success clears the pending flag, restarts the connection service and replaces this
 * screen with MainActivity; either failure turns off the active state and shows the error.
 */
package com.fenvotor.saltim.ui.activities.backup

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProviders
import backup.BackupHelper
import app.backup.ui.RestoreBackupBaseActivity
import com.cascade.secure.R
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.services.backup.RestoreBackupService
import com.fenvotor.saltim.ui.main.MainActivity
import config.PortalConfig
import com.cascade.secure.databinding.ActivityRestoreBackupBinding
import app.common.ErrorWrapper
import app.common.RestoreDownloadFailedEvent
import app.common.RestoreDownloadProgressEvent
import app.common.RestoreDownloadSuccessEvent
import app.common.RestoreProgressEvent
import app.common.RestoreSuccessEvent
import app.conversation.listeners.ActionClickListener2
import app.conversation.listeners.MultiActionClickListener
import app.xmpp.support.ConnectionManager
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import timber.log.Timber
import viewmodels.RestoreBackupViewModel

class RestoreBackupActivity : RestoreBackupBaseActivity() {

    lateinit var viewModel: RestoreBackupViewModel
    lateinit var helper: BackupHelper

    override fun onCreate(savedInstanceState: Bundle?) {
        SaltIMApplication.instance
        setTheme(SaltIMApplication.getAppTheme())

        super.onCreate(savedInstanceState)

        // ViewModel
        viewModel = ViewModelProviders.of(this).get(RestoreBackupViewModel::class.java)

        // Set up the data binding
        val binding = ActivityRestoreBackupBinding.inflate(layoutInflater)
        binding.viewModel = viewModel
        binding.lifecycleOwner = this
        setContentView(binding.root)

        // Unlike BackupIntroActivity, the profile name alone picks the color here, with no
        // white-label check.
        val textColorId = if (PortalConfig.getProfileName() == "ENVESTNET") {
            R.color.accent_envestnet
        } else if (PortalConfig.getProfileName() == "WABASH") {
            R.color.accent_wabash
        } else {
            R.color.accent
        }

        val textColor = getColor(textColorId)

        binding.statusText.setTextColor(textColor)

        val drawableId = if (PortalConfig.getProfileName() == "ENVESTNET") {
            R.drawable.ic_restore_backup_envestnet
        } else if (PortalConfig.getProfileName() == "WABASH") {
            R.drawable.ic_restore_backup_wabash
        } else {
            R.drawable.ic_restore_backup
        }

        val drawable = ContextCompat.getDrawable(this, drawableId)

        binding.iconImage.setImageDrawable(drawable)

        // Set on every open and cleared only in onRestoreSuccessful, so a restore that fails or is
        // left unfinished keeps it true.
        preferences!!.setBoolean("restore_todo", true)

        // If the restore service is already running, show the download message.
        if (RestoreBackupService.running) {
            val statusText = getString(R.string.downloading_backup)
            viewModel.setProgress(0, statusText)
        }

        val restoreListener = MultiActionClickListener(this, 2)
        binding.restoreButton.setOnClickListener(restoreListener)

        val secondaryListener = ActionClickListener2(this, 1)
        binding.secondaryButton.setOnClickListener(secondaryListener)
    }

    /**
     * This is the only handler here delivered on a background thread, so setProgress is called off
     * the main thread.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onDownloadSuccessful(event: RestoreDownloadSuccessEvent) {
        // move to next state.
        val statusText = getString(R.string.applying_backup)
        viewModel.setProgress(0, statusText)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDownloadFailed(event: RestoreDownloadFailedEvent) {
        // Both failure handlers post the same two values, so a download failure and a restore
        // failure look the same on screen.
        viewModel.active.postValue(false)
        viewModel.showError.postValue(true)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDownloadProgressUpdated(event: RestoreDownloadProgressEvent) {
        // The ratio is scaled by 100 and truncated by toInt when it is passed to setProgress.
        val percent = event.done / event.total * 100
        val statusText = getString(R.string.downloading_backup)
        viewModel.setProgress(percent.toInt(), statusText)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onRestoreProgressUpdated(event: RestoreProgressEvent) {
        val percent = event.done / event.total * 100
        val statusText = getString(R.string.applying_backup)
        viewModel.setProgress(percent.toInt(), statusText)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onRestoreSuccessful(event: RestoreSuccessEvent) {
        // Cleared before leaving, so the flag no longer marks a restore as pending after success.
        preferences!!.setBoolean("restore_todo", false)
        // The connection torn down in onActivityResult is started again before MainActivity opens.
        ConnectionManager.tryServiceStart()
        val mainIntent = Intent(this, MainActivity::class.java)
        startActivity(mainIntent)
        finish()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onRestoreFailed(event: ErrorWrapper) {
        viewModel.active.postValue(false)
        viewModel.showError.postValue(true)
    }

    override fun onConnectionEstablished() { }

    override fun onConnectionLost() { }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            758 -> if (resultCode == Activity.RESULT_OK) {
                // Kill the connection before restoring.
                val password = data!!.getStringExtra("password")
                // The connection is disconnected and released before the service starts. This
                // happens even when the password extra is null, in which case no restore service
                // is started.
                val connectionManager = SaltIMApplication.instance.stanzaSender
                connectionManager?.apply {
                    Timber.i("[RESTORE] Killing connection for restore")
                    disconnect(false, false)
                    release()
                }
                password?.let {
                    // Start restore service
                    val intent = Intent(this, RestoreBackupService::class.java)
                    intent.putExtra("password", password)
                    startForegroundService(intent)

                    val statusText = getString(R.string.downloading_backup)
                    // The screen switches to the download state at 0% at once, before the first
                    // progress event arrives.
                    viewModel.setProgress(0, statusText)
                }
            }
        }
    }


}
