/*
 * Lets the user choose a backup password with confirmation. It rejects a password that is empty,
 * only whitespace, or different from the confirmation. Otherwise it stores the password under
 * "backup_password" in the SecurePrefsHolder preferences and finishes with RESULT_OK and no data.
 */
package com.fenvotor.saltim.ui.activities.backup

import android.app.Activity
import android.os.Bundle
import android.widget.Toast
import app.backup.ui.BackupPasswordBaseActivity
import com.cascade.secure.R
import com.fenvotor.saltim.SaltIMApplication
import app.audio2.SecurePrefsHolder
import java.util.regex.Pattern

class SetBackupPasswordActivity : BackupPasswordBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        SaltIMApplication.instance
        setTheme(SaltIMApplication.getAppTheme())

        super.onCreate(savedInstanceState)
    }

    override val requiresConfirmation: Boolean = true

    override fun onPasswordSet() {
        val password = viewModel.password.value
        if (password == null || password.isEmpty()) {
            Toast.makeText(this, R.string.password_required, Toast.LENGTH_SHORT).show()
            return
        }

        // Validate password doesn't contain only whitespace.
        val pattern = Pattern.compile("\\s")
        var nonSpace = password
        nonSpace = pattern.matcher(nonSpace).replaceAll("")

        if (nonSpace.isEmpty()) {
            Toast.makeText(this, R.string.password_required, Toast.LENGTH_SHORT).show()
            return
        }
        // This runs after both emptiness checks, so an empty password reports password_required
        // rather than a mismatch.
        if (password != viewModel.confirmation.value) {
            Toast.makeText(this, R.string.password_and_confirmation_dont_match, Toast.LENGTH_SHORT).show()
            return
        }

        // apply writes asynchronously, so the value may not be on disk yet when finish runs.
        SecurePrefsHolder.getPreferences(preferences!!.context).edit().putString("backup_password", password).apply()
        setResult(Activity.RESULT_OK)
        finish()
    }
}
