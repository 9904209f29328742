package app.ui.callbacks

import android.content.DialogInterface
import android.widget.CheckBox
import android.widget.Toast
import androidx.appcompat.widget.AppCompatEditText
import com.fenvotor.saltim.SettingsStore
import com.fenvotor.saltim.ui.activities.DeveloperSettingsActivity
import timber.log.Timber

/**
 * Saves the remote log settings from the dialog, then rebuilds the logging trees so they take
 * effect.
 */
class PinningDialogClickListener(val activity: DeveloperSettingsActivity, val hostEditText: AppCompatEditText, val portEditText: AppCompatEditText, val pinningCheck: CheckBox) : DialogInterface.OnClickListener {


    override fun onClick(dialogInterface: DialogInterface?, i: Int) {
        // toIntOrNull() gives null if the port field is empty or not a whole number,
        // and then nothing is saved.
        val port = portEditText.text.toString().toIntOrNull()
            ?: return Toast.makeText(activity, "Port must be a whole number", Toast.LENGTH_SHORT).show()
        SettingsStore.setString("remote_log_host", hostEditText.text.toString())
        SettingsStore.setInt(port, "remote_log_port")
        SettingsStore.setBoolean("remore_log_pinning_enabled", pinningCheck.isChecked)
        // Replant the logging trees so the new remote log settings take effect
        Timber.i("Clearing all logging trees")
        Timber.i("${activity.loggingService.tag} uprooting all logging trees")
        // Uprooting before planting keeps the old trees from staying alongside the new ones.
        Timber.uprootAll()
        activity.loggingService.plantTrees()
        Toast.makeText(activity, "Swipe away and restart recommended if pinning setting changed", Toast.LENGTH_SHORT).show()
    }
}
