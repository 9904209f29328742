/*
 * Marks the do-not-disturb override as asked, under the same key MultiActionClickListener sets. It
 * then opens the system screen for notification policy access so the user can grant it.
 */
package app.ui.dialogs

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.provider.Settings
import androidx.core.content.ContextCompat

class NotDisturbAccessListener(private val owner: DialogFactory,
                               private val activityContext: Context) : DialogInterface.OnClickListener {
    override fun onClick(dialogInterface: DialogInterface, i: Int) {
        owner.preferenceService.setBoolean("override_no_not_disturb_asked", true)
        ContextCompat.startActivity(activityContext, Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS), null)
    }
}
