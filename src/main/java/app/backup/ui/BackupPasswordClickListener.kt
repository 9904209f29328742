/*
 * Handles the backup button. When no backup password is stored, it opens the set-password screen
 * for a result under code 6783; otherwise it starts BackupService as a foreground service.
 */
package app.backup.ui

import android.content.Intent
import android.view.View
import com.fenvotor.saltim.services.backup.BackupService
import com.fenvotor.saltim.ui.activities.backup.BackupActivity
import com.fenvotor.saltim.ui.activities.backup.SetBackupPasswordActivity

class BackupPasswordClickListener(
    private val activity: BackupActivity
) : View.OnClickListener {
    override fun onClick(view: View) {
        // preferences is asserted non-null, so a null preferences object throws here.
        var pswd = activity.preferences!!.getPassword()
        // Without a stored backup password the user has to set one first
        if (pswd.isNullOrEmpty()) {
            activity.startActivityForResult(
                Intent(activity, SetBackupPasswordActivity::class.java),
                6783
            )
        } else {
            activity.startForegroundService(
                Intent(
                    activity,
                    BackupService::class.java
                )
            )
        }
    }
}
