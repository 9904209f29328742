/*
 * Asks for the backup password without a confirmation field. It returns the password to the caller
 * as the "password" extra with RESULT_OK, or stays open with a toast when the field is empty.
 */
package com.fenvotor.saltim.ui.activities.backup

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import app.backup.ui.BackupPasswordBaseActivity
import com.cascade.secure.R
import com.fenvotor.saltim.SaltIMApplication

class EnterBackupPasswordActivity : BackupPasswordBaseActivity() {

    /**
     * Set to false here, while SetBackupPasswordActivity sets the same base-class flag to true.
     */
    override val requiresConfirmation: Boolean
        get() = false

    override fun onPasswordSet() {
        val password = viewModel.password.value
        if (password == null || password.isEmpty()) {
            Toast.makeText(this, R.string.password_required, Toast.LENGTH_SHORT).show()
            return
        }

        val data = Intent()
        data.putExtra("password", password)
        setResult(Activity.RESULT_OK, data)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        SaltIMApplication.instance
        setTheme(SaltIMApplication.getAppTheme())

        super.onCreate(savedInstanceState)
    }
}
