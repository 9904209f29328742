/*
 * Shows the backup introduction screen and tints its description text and icon according to the
 * configured portal profile. It reads an automatic-backup frequency from the default shared
 * preferences and uses it to tell the user whether backups are manual or automatic. The same
 * frequency is handed to the continue button's listener. The screen closes itself when request
 * code 1172 comes back with RESULT_OK.
 */
package com.fenvotor.saltim.ui.activities.backup

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.preference.PreferenceManager
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProviders
import app.backup.ui.BackupIntroBaseActivity
import app.backup.ui.BackupIntroClickListener
import com.cascade.secure.R
import com.fenvotor.saltim.SaltIMApplication
import config.PortalConfig
import com.cascade.secure.databinding.ActivityBackupIntroBinding
import preferences.PreferenceService
import viewmodels.BackupIntroViewModel

class BackupIntroActivity : BackupIntroBaseActivity() {

    lateinit var viewModel: BackupIntroViewModel
    lateinit var preferenceService: PreferenceService

    override fun onCreate(savedInstanceState: Bundle?) {
        SaltIMApplication.instance
        setTheme(SaltIMApplication.getAppTheme())

        super.onCreate(savedInstanceState)

        // ViewModel
        viewModel = ViewModelProviders.of(this).get(BackupIntroViewModel::class.java)

        // Set up the data binding
        val binding = ActivityBackupIntroBinding.inflate(layoutInflater)
        binding.viewModel = viewModel
        binding.lifecycleOwner = this

        // coloring the text of descriptionText
        val textColorId = if (SaltIMApplication.isWhiteLabelProfile()) {
            if (PortalConfig.getProfileName() == "ENVESTNET") {
                R.color.accent_envestnet
            } else if (PortalConfig.getProfileName() == "WABASH") {
                R.color.accent_wabash
            } else {
                R.color.accent
            }
        } else {
            R.color.accent
        }

        val textColor = getColor(textColorId)

        // The color can be set before setContentView because the binding already holds the
        // inflated views.
        binding.descriptionText.setTextColor(textColor)

        setContentView(binding.root)

        // Unlike the text color, the icon is chosen by profile name alone, with no white-label
        // check.
        val drawableId = if (PortalConfig.getProfileName() == "ENVESTNET") {
            R.drawable.ic_restore_backup_envestnet
        } else if (PortalConfig.getProfileName() == "WABASH") {
            R.drawable.ic_restore_backup_wabash
        } else {
            R.drawable.ic_restore_backup
        }

        val drawable = ContextCompat.getDrawable(this, drawableId)

        binding.iconImage.setImageDrawable(drawable)

        // A missing key yields 0.
        val frequency = PreferenceManager.getDefaultSharedPreferences(SaltIMApplication.instance.applicationContext)
            .getLong("automatic_backup_frequency_seconds", 0L)
        // Zero or less means manual. An unset value (0) shows the manual texts, while a value such
        // as 86400 shows the automatic ones.
        val manualEnabled = frequency <= 0
        if (manualEnabled) {
            // Manual backups
            val title = getString(R.string.manual_backups_enabled)
            val message = getString(R.string.manual_backups_enabled_text)
            viewModel.title.postValue(title)
            viewModel.summary.postValue(message)
        } else {
            // Automatic backups
            val title = getString(R.string.auto_backups_enabled)
            val message = getString(R.string.auto_backups_enabled_text)
            viewModel.title.postValue(title)
            viewModel.summary.postValue(message)
        }

        // The listener receives the raw frequency, so it works from the same value that chose the
        // texts above.
        val listener = BackupIntroClickListener(frequency, this)
        binding.continueButton.setOnClickListener(listener)
    }

    override fun onConnectionEstablished() { }

    override fun onConnectionLost() { }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            // Only RESULT_OK on this request code closes the screen. Any other result leaves it
            // open.
            1172 -> if (resultCode == Activity.RESULT_OK)
            {
                // we're done.
                finish()
            }
        }
    }
}
