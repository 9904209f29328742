/*
 * Applies the TURN server entered in a developer dialog when it is confirmed. Empty input shows a
 * toast and changes nothing. Any other input is applied and stored, then echoed back in a toast.
 */
package app.ui.callbacks

import android.content.DialogInterface
import android.widget.Toast
import androidx.appcompat.widget.AppCompatEditText
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.SettingsStore
import com.fenvotor.saltim.ui.activities.DeveloperSettingsActivity

class TurnServerConfirmListener(private val turnEntry: AppCompatEditText, private val activity: DeveloperSettingsActivity) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        // Only zero-length text is rejected, so input made only of spaces passes and is applied.
        if (turnEntry.text!!.toString().isEmpty()) {
            Toast.makeText(activity, "No value entered!", Toast.LENGTH_SHORT).show()
        } else {
            // The same entered text reaches the conference manager and the "dev_turn_server"
            // setting, which one-to-one calls read when they connect.
            SaltIMApplication.instance.getConferenceManager()!!.updateTurnServer(turnEntry.text!!.toString())
            val text = turnEntry.text
            text?.let {
                SettingsStore.setString("dev_turn_server", it.toString())
            }
            Toast.makeText(activity, "TURN Server updated: ${turnEntry.text!!}", Toast.LENGTH_SHORT).show()
        }
    }
}
