/*
 * The e-mail invite form: onCreateView finds the views and wires the Send button to sendInvite.
 * sendInvite checks the address, disables Send and starts a SendInviteTask. The task posts an
 * InviteSuccessEvent when it finishes, and onEventMainThread handles it, but only while the
 * fragment is registered on the EventBus between onStart and onStop. A picked contact comes back
 * through onActivityResult under request code 10009 and fills both fields.
 */
package app.misc

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.provider.ContactsContract
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.cascade.secure.R
import com.fenvotor.saltim.db.Invite
import keyboard.KeyboardUtils
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * The e-mail invite form: a name and an e-mail address, or a contact picked from the address book.
 * Send checks the address and sends the invite.
 */
class EmailInviteFragment : Fragment() {

    lateinit var contactName: EditText
    lateinit var emailInput: EditText
    lateinit var send: Button
    lateinit var permissionHelper: ContactsPermissionHelper

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_email_invite, container, false)
        permissionHelper = ContactsPermissionHelper(requireContext())
        contactName = view.findViewById(R.id.invite_name)
        emailInput = view.findViewById(R.id.invite_email)
        send = view.findViewById(R.id.invite_send)
        send.setOnClickListener { sendInvite(it) }
        view.findViewById<View>(R.id.invite_pick_contact).setOnClickListener(MultiClickListener(this, 0))
        return view
    }

    /** Sends the invite when the address is valid and not invited already; else says why. */
    private fun sendInvite(view: View) {
        // Spaces around the address are trimmed, so the check, the duplicate lookup and the stored
        // invite all use the same string.
        val email = emailInput.text.toString().trim()
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            Toast.makeText(context, R.string.valid_email, Toast.LENGTH_SHORT).show()
            return
        }
        // The check is against invites already stored locally, so an address that was sent before
        // is refused without contacting the portal.
        if (SendInviteTask.isAlreadyInvited(email)) {
            Toast.makeText(context, R.string.already_invited, Toast.LENGTH_SHORT).show()
            return
        }
        KeyboardUtils.hide(view.context, view)
        // Send stays disabled until onEventMainThread receives the task's InviteSuccessEvent,
        // which blocks a second tap while a send is under way.
        send.isEnabled = false
        val name = contactName.text.toString().trim()
        val invite = Invite()
        invite.contact_point = email
        invite.original_contact_point = email
        // A blank name (for example "  ", which trims to "") falls back to the address as the
        // alias.
        invite.alias = name.ifEmpty { email }
        invite.verified = false
        // SendInviteTask sends by SMS only when invite_type is 1, so 0 sends this invite by
        // e-mail.
        invite.invite_type = 0
        invite.incoming = false
        // With resend false, the task stores the invite when the portal answers "ok" and no invite
        // for the address is kept yet.
        SendInviteTask(invite, false).execute()
    }

    override fun onStart() {
        super.onStart()
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    /** The contact picked (request 10009): its address and name fill the form. */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        // Any other request code, a cancelled pick or a result without a URI leaves the form
        // unchanged.
        if (requestCode != 10009 || resultCode != Activity.RESULT_OK || uri == null) return
        val columns = arrayOf(ContactsContract.CommonDataKinds.Email.ADDRESS, ContactsContract.CommonDataKinds.Email.DISPLAY_NAME_PRIMARY)
        requireContext().contentResolver.query(uri, columns, null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) {
                // The cursor indexes follow the columns array: 0 is the address and 1 is the
                // display name.
                emailInput.setText(cursor.getString(0))
                contactName.setText(cursor.getString(1))
            }
        }
    }

    /** The invite was sent (or refused): the form can send again; a sent one is cleared. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: InviteSuccessEvent) {
        send.isEnabled = true
        if (event.success) {
            contactName.text.clear()
            emailInput.text.clear()
        }
    }
}
