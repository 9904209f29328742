/*
 * Runs the backup screen. It loads the latest backup's details off the main thread and wires the
 * password, change-password and restore buttons. It starts BackupService when request code 6783
 * returns RESULT_OK. Build and upload progress arrive as EventBus events, and their handlers post
 * the loading flag, a percentage and a message to the view model that the bound layout observes.
 * Build failure, upload failure and success all end in backupEnded, which clears the loading flag
 * and reloads the details so the screen shows the newest backup.
 */
package com.fenvotor.saltim.ui.activities.backup

import android.app.Activity
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.view.MenuItem
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProviders
import androidx.room.s_2
import backup.BackupDetailsLoader
import app.backup.ui.BackupPasswordClickListener
import app.backup.ui.SetPasswordDialogListener
import androidx.appcompat.app.AlertDialog
import clickactions.RestoreNowClickListener
import com.cascade.secure.R
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.services.backup.BackupService
import com.fenvotor.saltim.ui.activities.BaseActivity
import com.cascade.secure.databinding.ActivityBackupBinding
import app.common.BackupBuildFailedEvent
import app.common.BackupBuildProgressEvent
import app.common.BackupUploadFailedEvent
import app.common.BackupUploadProgressEvent
import app.common.StabilityMarker
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import timber.log.Timber
import viewmodels.EditAvatarDialog
import java.util.HashMap

class BackupActivity : BaseActivity() {

    /**
     * Assigned in onCreate and shared by the binding and every event handler. Because it is
     * lateinit, any handler that runs before onCreate assigns it throws
     * UninitializedPropertyAccessException.
     */
    lateinit var viewModel: EditAvatarDialog

    /**
     * Called from onCreate and from backupEnded. Each call starts a new task, so two calls close
     * together run two independent loads.
     */
    fun loadLatestBackupDetails()
    {
        LatestBackupDetailsTask().execute()
    }

    inner class LatestBackupDetailsTask : AsyncTask<Void, Void, Map<String, Any?>>()
    {
        override fun doInBackground(vararg params: Void?): Map<String, Any?>
        {
            Thread.currentThread().name = "App-AT-GetLatestBackupDetails"

            // Any exception during loading yields an empty map, so onPostExecute still runs and
            // always has a map to pass on.
            return try {
                BackupDetailsLoader().loadDetails(this@BackupActivity)
            } catch (e: Exception) {
                Timber.e("Error getting backup details: " + e.message)
                HashMap()
            }
        }

        override fun onPostExecute(caseDetails: Map<String, Any?>)
        {
            super.onPostExecute(caseDetails)
            // onPostExecute already runs on the main thread. The map is handed on here together
            // with this activity.
            runOnUiThread(s_2(1, caseDetails, this@BackupActivity))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?)
    {
        SaltIMApplication.instance
        setTheme(SaltIMApplication.getAppTheme())

        super.onCreate(savedInstanceState)

        // ViewModel
        viewModel = ViewModelProviders.of(this).get(EditAvatarDialog::class.java)

        // Set up the data binding
        val binding = ActivityBackupBinding.inflate(layoutInflater)
        binding.viewModel = viewModel
        binding.lifecycleOwner = this
        setContentView(binding.getRoot())

        // Toolbar
        val toolbar = findViewById<Toolbar>(R.id.toolbar_inner)
        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowHomeEnabled(true)
            title = getString(R.string.app_backup)
        }

        loadLatestBackupDetails()

        val passwordListener = BackupPasswordClickListener(this)
        binding.passwordButton.setOnClickListener(passwordListener)

        // This button only asks for confirmation. SetPasswordDialogListener runs only on OK, and
        // Cancel just dismisses the dialog.
        binding.firstButton.setOnClickListener {
            AlertDialog.Builder(this)
                .setTitle(R.string.change_backup_password)
                .setMessage(R.string.change_backup_password_message)
                .setPositiveButton(R.string.OK, SetPasswordDialogListener(this))
                .setNegativeButton(R.string.cancel, null)
                .show()
        }

        val secondListener = RestoreNowClickListener(this, 1)
        binding.secondButton.setOnClickListener(secondListener)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onBuildProgressUpdated(event: BackupBuildProgressEvent)
    {
        val stringPercentage = getString(R.string.backup_build_progress_format)
        // Posted on every progress event, so a screen opened after the backup began still switches
        // to its loading state at the first update.
        viewModel.loading.postValue(true)
        val done = event.done
        val total = event.total
        val percentage = ( done/total*100).toInt()
        viewModel.progress.postValue(percentage)
        // The build format receives done and total as whole numbers, not the percentage.
        val message = String.format(stringPercentage, done.toInt(), total.toInt())
        viewModel.message.postValue(message)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUploadProgressUpdated(event: BackupUploadProgressEvent)
    {
        val stringPercentage = getString(R.string.backup_upload_progress_format)
        viewModel.loading.postValue(true)
        val done = event.done
        val total = event.total
        val percentage = ( done/total*100).toInt()
        viewModel.progress.postValue(percentage)
        // Unlike the build message, done and total are divided by 1,000,000 here and the
        // percentage is passed as a third argument, so this format string takes three values.
        val message = String.format(stringPercentage, done/1000000, total/1000000, percentage)
        viewModel.message.postValue(message)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onBuildBackupFailed(event: BackupBuildFailedEvent)
    {
        Toast.makeText(this, R.string.backup_build_failed, Toast.LENGTH_SHORT).show()
        // backupEnded runs 100 ms later through a Handler on the main looper, not inline as it
        // does in onUploadSuccessful.
        Handler().postDelayed({ backupEnded() }, 100)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUploadFailed(event: BackupUploadFailedEvent)
    {
        Toast.makeText(this, R.string.back_upload_not_completed, Toast.LENGTH_SHORT).show()
        Handler().postDelayed({ backupEnded() }, 100)
    }

    /** A backup that ended (done or failed) leaves the screen as before it started, with the latest details. */
    private fun backupEnded() {
        viewModel.loading.postValue(false)
        loadLatestBackupDetails()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUploadSuccessful(event: StabilityMarker)
    {
        // A StabilityMarker event counts as a finished upload, and the screen resets immediately.
        Toast.makeText(this, R.string.backup_complete, Toast.LENGTH_SHORT).show()
        backupEnded()
    }

    override fun onConnectionEstablished() { }

    override fun onConnectionLost() { }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
    {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            // Any other request code, or any result other than RESULT_OK, is ignored.
            6783 -> if (resultCode == Activity.RESULT_OK)
            {
                // Start backup service
                val intent = Intent(this, BackupService::class.java)
                // Android requires a service started this way to call startForeground shortly
                // afterwards.
                startForegroundService(intent)
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean
    {
        // The toolbar's up arrow behaves like the back button.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
