/*
 * Confirm handler that starts an InviteStateUpdateTask for the contact's jid with the action
 * string "revoke".
 */
package app.ui.dialogs

import android.content.DialogInterface
import app.misc.InviteStateUpdateTask
import com.fenvotor.saltim.db.Contact

class ContactRevokeListener(private val owner: DialogFactory,
                            private val contact: Contact) : DialogInterface.OnClickListener {
    override fun onClick(dialogInterface: DialogInterface, i: Int) {
        owner.deviceService.getDeviceName()
        InviteStateUpdateTask(contact.jid, "revoke").execute()
    }
}
