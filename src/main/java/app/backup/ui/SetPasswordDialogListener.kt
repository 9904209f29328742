/*
 * Dialog button handler that, whichever button was pressed, opens the set-password screen from
 * BackupActivity and expects its result under request code 345.
 */
package app.backup.ui

import android.content.DialogInterface
import android.content.Intent
import com.fenvotor.saltim.ui.activities.backup.BackupActivity
import com.fenvotor.saltim.ui.activities.backup.SetBackupPasswordActivity

class SetPasswordDialogListener(
    private val activity: BackupActivity
) : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, which: Int) {
        activity.startActivityForResult(
            Intent(activity, SetBackupPasswordActivity::class.java),
            345
        )
    }
}
