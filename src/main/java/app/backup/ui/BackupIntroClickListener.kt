/*
 * Handles a tap on the backup intro screen. When a last backup time above zero is known, it opens
 * the password screen for a result under code 1172; otherwise it closes the intro.
 */
package app.backup.ui

import android.content.Intent
import android.view.View
import com.fenvotor.saltim.ui.activities.backup.BackupIntroActivity
import com.fenvotor.saltim.ui.activities.backup.SetBackupPasswordActivity

class BackupIntroClickListener(
    private val lastBackupTime: Long,
    private val activity: BackupIntroActivity
) : View.OnClickListener {
    override fun onClick(view: View) {
        if (lastBackupTime > 0)
            activity.startActivityForResult(
                Intent(
                    activity,
                    SetBackupPasswordActivity::class.java
                ), 1172
            )
        else
            activity.finish()
    }
}
