/*
 * Handles the confirm button of a rename dialog. It stores the typed text as the alias on the
 * contact's invite, creating a verified invite when none exists for the jid. It then renames the
 * contact, reorders the cached contact list and persists the contact before calling the completion
 * callback.
 */
package app.ui.dialogs

import android.content.Context
import android.content.DialogInterface
import android.widget.Toast
import androidx.appcompat.widget.AppCompatEditText
import com.cascade.secure.R
import com.fenvotor.saltim.CacheStore
import com.fenvotor.saltim.db.Contact
import com.fenvotor.saltim.db.Invite

class AliasSaveListener(private val aliasNameEntry: AppCompatEditText,
                        private val activityContext: Context,
                        private val owner: DialogFactory,
                        private val contact: Contact,
                        private val onCompleteListener: () -> Unit) : DialogInterface.OnClickListener {
    override fun onClick(dialogInterface: DialogInterface, i: Int) {
        // A null or empty entry only shows a toast: nothing is saved and the callback is not
        // called.
        if (aliasNameEntry.text.isNullOrEmpty()) {
            Toast.makeText(activityContext, owner.resourceService.getString(R.string.havent_entered_name), Toast.LENGTH_SHORT).show()
            return
        }
        var invite = Invite.getInvitesForJid(contact.jid)
        if (invite == null) {
            invite = Invite()
            invite.alias = aliasNameEntry.text.toString()
            invite.contact_point = contact.jid
            invite.verified = true
            Invite.save(invite)
        } else {
            invite.alias = aliasNameEntry.text.toString()
            Invite.update(invite)
        }
        contact.name = aliasNameEntry.text.toString()
        // The cache is copied, and the renamed contact is removed and re-added so it lands in name
        // order. compareBy places null names first.
        val contactList = ArrayList(CacheStore.cache.getContacts())
        contactList.remove(contact)
        contactList.sortWith(compareBy<Contact> { it.name })
        contactList.add(contact)
        contactList.sortWith(compareBy<Contact> { it.name })
        CacheStore.cache.setContacts(contactList)
        owner.messageService.dao.insertOrReplace(contact)
        onCompleteListener.invoke()
    }
}
