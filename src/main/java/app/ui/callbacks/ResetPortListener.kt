package app.ui.callbacks

import android.view.View
import androidx.appcompat.widget.AppCompatEditText
import com.fenvotor.saltim.SettingsStore
import com.fenvotor.saltim.ui.activities.DeveloperSettingsActivity

/**
 * Puts the remote logging host and port back to their defaults (the portal host, port 6514):
 * the stored ones are forgotten and the dialog's fields show the defaults.
 */
class ResetPortListener(
    private val activity: DeveloperSettingsActivity,
    private val hostInput: AppCompatEditText,
    private val portInput: AppCompatEditText,
) : View.OnClickListener {

    override fun onClick(v: View?) {
        SettingsStore.setString("remote_log_host", null)
        SettingsStore.setInt(-1, "remote_log_port")
        val tree = activity.loggingService.timberTreeProvider
        hostInput.setText(tree.getRemoteHost())
        portInput.setText(tree.defaultPort.toString())
    }
}
