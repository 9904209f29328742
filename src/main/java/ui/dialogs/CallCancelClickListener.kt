/*
 * Handles the dialog button that cancels a call. The dialog and which-button arguments are
 * ignored, and records stored under the call id are removed only after every send call has
 * returned.
 */
package ui.dialogs

import android.content.DialogInterface
import app.burn.BurnManager
import calls.events.actions.ClearAction
import com.fenvotor.saltim.db.Contact
import extensions.BurnExtension
import org.greenrobot.eventbus.EventBus

// Sends a "call" burn stanza for the call to the contact's devices and to the listed own devices, then clears it
class CallCancelClickListener(private val sender: BurnManager, private val jid: String,
                              private val callId: String) : DialogInterface.OnClickListener {

    override fun onClick(p0: DialogInterface?, p1: Int) {
        val builder = BurnExtension.Builder()
        builder.burnType = "call"
        builder.id = callId
        // When no contact is found, the own-device sends, the deletion and the ClearAction still
        // run.
        val contact: Contact? = sender.contactService.getContact(jid)
        if (contact != null) {
            for (deviceJid in contact.jids) {
                // build() runs once per recipient, each time from the same type and id.
                sender.sendBurnStanza(builder.build(), deviceJid, null)
            }
        }
        for (ownJid in sender.getMpopContacts()) {
            sender.sendBurnStanza(builder.build(), ownJid, null)
        }
        sender.contactsRepository.deleteByMessageId(callId)
        EventBus.getDefault().post(ClearAction())
    }
}
