package com.fenvotor.saltim.ui.activities

import android.content.Intent
import android.os.Bundle
import account.SaltAccountService
import app.ui.callbacks.LauncherActivityBase
import com.fenvotor.saltim.auth.SaltAuthenticatorActivity
import com.fenvotor.saltim.ui.activities.backup.RestoreBackupActivity
import com.fenvotor.saltim.ui.main.MainActivity
import javax.inject.Inject
import la.DeviceInfoProvider
import timber.log.Timber

/**
 * The launcher icon's activity (and its profile aliases). It has no screen of its own: it opens
 * the screen the app starts on, from the settings the app keeps, and closes.
 */
class LauncherActivity : LauncherActivityBase() {

    @Inject
    lateinit var saltAccountService: SaltAccountService

    @Inject
    lateinit var deviceInfoProvider: DeviceInfoProvider

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val next = nextScreen()
        Timber.i("[LAUNCHER] Opening ${next.component?.shortClassName}")
        startActivity(next)
        finish()
    }

    /**
     * In order: no signed-in account (or an unfinished setup) gives the sign-in screen; a PIN the
     * portal forces but none set gives the initial PIN setup; a backup to restore on this device
     * gives the restore screen; a PIN gives the lock screen; otherwise the main screen.
     */
    fun nextScreen(): Intent {
        val preferences = preferences!!
        return when {
            !saltAccountService.hasAccount() ->
                Intent(this, SaltAuthenticatorActivity::class.java)
            preferences.getBoolean("force_pin_enabled", false) && preferences.pin == null ->
                PassCodeSetupActivity.IntentBuilder.createIntent(this, PassCodeSetupActivity.Mode.SETUP, true)
            preferences.getBoolean("backup_enabled", false) && !deviceInfoProvider.isEmulator()
                    && preferences.getBoolean("restore_todo", true) ->
                Intent(this, RestoreBackupActivity::class.java)
            preferences.getBoolean("pin_enabled", false) ->
                Intent(this, LockScreenActivity::class.java)
            else ->
                Intent(this, MainActivity::class.java)
        }
    }
}
