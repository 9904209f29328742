package app.ui.callbacks

import android.content.DialogInterface
import android.widget.Toast
import androidx.appcompat.widget.AppCompatEditText
import com.fenvotor.saltim.SettingsStore
import com.fenvotor.saltim.ui.activities.DeveloperSettingsActivity
import config.PortalConfig

/**
 * Drops the developer's TURN server: calls go back to the profile's own (the XMPP host's, port
 * 3478).
 */
class TurnServerResetListener(private val turnEntry: AppCompatEditText, private val activity: DeveloperSettingsActivity) :
    DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        // Without the setting, one-to-one calls use the default when they connect.
        SettingsStore.setString("dev_turn_server", null)
        val default = "${PortalConfig.getXmppHost().orEmpty()}:3478"
        turnEntry.setText(default)
        Toast.makeText(activity, "TURN Server reset: $default", Toast.LENGTH_SHORT).show()
    }
}
