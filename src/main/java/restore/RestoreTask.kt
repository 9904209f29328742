package restore

import android.content.Intent
import android.os.AsyncTask
import android.preference.PreferenceManager
import backup.BackupDetailsLoader
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.ui.activities.backup.RestoreBackupActivity
import com.fenvotor.saltim.ui.main.MainActivity
import timber.log.Timber

/**
 * Run after the first PIN setup when backups are on: asks the portal whether the account has a
 * backup, then opens the restore screen when it has one, or else clears "restore_todo" and opens
 * the main screen.
 */
class RestoreTask : AsyncTask<Void, Void, Boolean>() {

    private var loadFailed = false

    override fun doInBackground(vararg params: Void?): Boolean {
        Thread.currentThread().name = "App-AT-CheckBackupToRestore"
        return try {
            BackupDetailsLoader().loadDetails(SaltIMApplication.instance).isNotEmpty()
        } catch (e: Exception) {
            Timber.e("Error getting backup details: ${e.message}")
            loadFailed = true
            false
        }
    }

    override fun onPostExecute(hasBackup: Boolean) {
        val context = SaltIMApplication.instance.applicationContext
        val target = if (hasBackup) {
            RestoreBackupActivity::class.java
        } else {
            if (!loadFailed) {
                PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("restore_todo", false).apply()
            }
            MainActivity::class.java
        }
        context.startActivity(Intent(context, target).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
    }
}
