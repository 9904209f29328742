package clickactions

import android.content.Intent
import android.view.View
import com.fenvotor.saltim.ui.activities.backup.BackupActivity
import com.fenvotor.saltim.ui.activities.backup.RestoreBackupActivity

/**
 * kind 1 (the only one): the backup screen's restore button, which opens the restore screen for
 * the latest backup.
 */
class RestoreNowClickListener(private val activity: BackupActivity, private val kind: Int) : View.OnClickListener {
    override fun onClick(v: View) {
        activity.startActivity(Intent(activity, RestoreBackupActivity::class.java))
    }
}
