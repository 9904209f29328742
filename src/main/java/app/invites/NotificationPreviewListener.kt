/*
 * Saves the state of the notification-preview switch in the parent's preferences, then logs the
 * value read back.
 */
package app.invites

import android.widget.CompoundButton
import timber.log.Timber

class NotificationPreviewListener(val parent: SettingsFragment) :
        CompoundButton.OnCheckedChangeListener {

    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        parent.preferenceService.setBoolean("show_notification_previews", isChecked)
        // The value is read back after the write, so the log shows what is stored, with false when
        // the key is absent.
        Timber.i(
            "Show notification previews enabled? : ${parent.preferenceService.getBoolean("show_notification_previews", false)}"
        )
    }
}
