/*
 * Shows an option sheet for burning data tied to one contact. Its view is inflated from a layout
 * whose five text rows all get the same 40-pixel padding on every side. The messages row acts on
 * selectedContact, so callers must set that before the row is tapped. The all, calls and cancel
 * rows each pass the dialog and an integer code to separate listener classes.
 */
package ui.dialogs

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.widget.TextView
import app.burn.BurnManager
import app.conversation.listeners.ActionClickListener3
import app.conversation.listeners.SecondaryClickListener
import app.misc.MultiClickListener
import calls.events.actions.EventBusPoster
import com.cascade.secure.R
import com.fenvotor.saltim.db.Contact

class BurnOptionsDialog(
    activityContext: Activity,
    eventBusService: EventBusPoster,
    val burnService: BurnManager
) : AlertDialog(activityContext) {
    /**
     * Stays null until a caller sets it; while null, tapping the messages row only dismisses
     * without burning anything.
     */
    var selectedContact: Contact? = null
    private val context: Context = activityContext

    init {
        val inflater = this.layoutInflater
        val dialogView = inflater.inflate(R.layout.dialog_contact_burn_options, null)
        this.setView(dialogView)

        val burnTitle = dialogView.findViewById<TextView>(R.id.burntitle)
        val burnAll = dialogView.findViewById<TextView>(R.id.burnAll)
        val burnCalls = dialogView.findViewById<TextView>(R.id.burnCalls)
        val burnMessages = dialogView.findViewById<TextView>(R.id.burnMessages)
        val cancelTextView = dialogView.findViewById<TextView>(R.id.cancel)

        burnTitle.setPadding(40, 40, 40, 40)
        burnAll.setPadding(40, 40, 40, 40)
        burnCalls.setPadding(40, 40, 40, 40)
        burnMessages.setPadding(40, 40, 40, 40)
        cancelTextView.setPadding(40, 40, 40, 40)

        burnAll.setOnClickListener(ActionClickListener3(this, 4))
        burnCalls.setOnClickListener(SecondaryClickListener(this, 2))
        burnMessages.setOnClickListener {
            selectedContact?.let { burnService.burnContact(it) }
            dismiss()
        }
        cancelTextView.setOnClickListener(MultiClickListener(this, 2))

        // Back presses and outside taps cannot close it, so closing depends on the row listeners.
        this.setCancelable(false)
    }
}
