/*
 * Base for the backup password screens: binds an activity-scoped BackupViewModel to the inflated
 * layout, shows artwork chosen by the portal profile name and seeds hasPassword from the
 * subclass's requiresConfirmation. Connection callbacks are final no-ops.
 */
package app.backup.ui

import android.os.Bundle
import androidx.compose.runtime.internal.StabilityInferred
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProviders
import com.cascade.secure.R
import com.cascade.secure.databinding.ActivityBackupPasswordBinding
import com.fenvotor.saltim.ui.activities.BaseActivity
import config.PortalConfig
import viewmodels.BackupViewModel
import app.calls.conference.FabClickListener

@StabilityInferred(parameters = 0)
abstract class BackupPasswordBaseActivity : BaseActivity() {

    lateinit var viewModel: BackupViewModel

    abstract fun onPasswordSet()
    abstract val requiresConfirmation: Boolean

    final override fun onConnectionEstablished() = Unit
    final override fun onConnectionLost() = Unit

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This must run before the binding reads viewModel, and lateinit access before this line
        // throws.
        viewModel = ViewModelProviders.of(this).get(BackupViewModel::class.java)
        val binding: ActivityBackupPasswordBinding = ActivityBackupPasswordBinding.inflate(layoutInflater)
        binding.binding = viewModel
        // This is needed so the layout observes the view model's LiveData.
        binding.setLifecycleOwner(this)
        setContentView(binding.root)
        // Profile specific artwork
        binding.backupImage.setImageDrawable(
            when (PortalConfig.getProfileName()) {
                "ENVESTNET" -> ContextCompat.getDrawable(this, R.drawable.ic_restore_backup_envestnet)
                "WABASH" -> ContextCompat.getDrawable(this, R.drawable.ic_restore_backup_wabash)
                else -> ContextCompat.getDrawable(this, R.drawable.ic_restore_backup)
            }
        )
        binding.actionButton.setOnClickListener(FabClickListener(this, 2))
        // postValue sets the value asynchronously on the main thread, so observers receive it
        // after onCreate returns.
        viewModel.hasPassword.postValue(requiresConfirmation)
    }
}
