/*
 * Holds the services the history burn confirmation depends on and shows that confirmation. show
 * builds a themed AlertDialog and hands this object to ConfirmDialogListener with code 1 on the
 * positive button. The negative button uses CancelClickListener, and ButtonColorListener recolors
 * both buttons once the dialog appears.
 */
package ui.dialogs

import android.app.Activity
import android.content.Context
import androidx.appcompat.app.AlertDialog
import app.backup.ui.ConfirmDialogListener
import com.cascade.secure.R
import com.fenvotor.saltim.SaltIMApplication
import app.burn.BurnManager
import com.fenvotor.saltim.SettingsStore
import com.fenvotor.saltim.roster.service.RosterService
import repositories.CallRecordRepository
import preferences.PreferenceService

class DialogServices(
    appContext: Activity,
    val rosterService: RosterService,
    val preferenceService: PreferenceService,
    val burnService: BurnManager,
    val chatService: CallRecordRepository?
) {
    val context: Context = appContext
    /**
     * Each DialogServices instance creates its own SettingsStore.
     */
    val settings = SettingsStore()

    /**
     * Asks whether to burn the whole history; confirming wipes what the delete preferences allow and
     * syncs again (ConfirmDialogListener).
     */
    fun show() {
        val dialog = AlertDialog.Builder(context, SaltIMApplication.getAlertDialogTheme())
            .setTitle(R.string.dialog_burn_message_history)
            .setMessage(R.string.clear_message_logs_confirm_message)
            .setPositiveButton(R.string.confirm, ConfirmDialogListener(this, 1))
            .setNegativeButton(R.string.cancel, CancelClickListener())
            .create()
        // The listener is attached before show so the colors already apply on the first display.
        dialog.setOnShowListener(ButtonColorListener(dialog, this))
        dialog.show()
    }
}
