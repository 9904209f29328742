package app.misc

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.provider.ContactsContract
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.cascade.secure.R
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import picker.ListDialog

/**
 * The SMS invite form: a name, a country (picked from libphonenumber's regions, the user's own
 * first) and a mobile number, or a contact picked from the address book. Send validates the number
 * and sends the invite (InviteClickListener).
 */
class SmsInviteFragment : Fragment() {

    lateinit var contactName: EditText
    lateinit var phoneInput: EditText
    lateinit var countryCodeHolder: TextView
    lateinit var send: Button
    lateinit var picker: ListDialog
    lateinit var permissionHelper: ContactsPermissionHelper

    /** Country name to region code (e.g. "United Kingdom" to "GB"), filled by the country loader. */
    val countryToRegion = HashMap<String, String>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_sms_invite, container, false)
        permissionHelper = ContactsPermissionHelper(requireContext())
        contactName = view.findViewById(R.id.invite_name)
        phoneInput = view.findViewById(R.id.invite_phone)
        countryCodeHolder = view.findViewById(R.id.invite_country_code)
        send = view.findViewById(R.id.invite_send)
        send.setOnClickListener(InviteClickListener(this, 0))
        view.findViewById<View>(R.id.invite_pick_contact).setOnClickListener(AttachmentClickListener(this, 0))
        countryCodeHolder.setOnClickListener { if (::picker.isInitialized) picker.show() }
        // The region list is long; it is built off the main thread.
        val thread = HandlerThread("country-loader").apply { start() }
        Handler(thread.looper).post {
            CountryLoaderRunnable(this, 0).run()
            thread.quitSafely()
        }
        return view
    }

    override fun onStart() {
        super.onStart()
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    /** The contact picked (request 10010): its number and name fill the form. */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        if (requestCode != 10010 || resultCode != Activity.RESULT_OK || uri == null) return
        val columns = arrayOf(ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)
        requireContext().contentResolver.query(uri, columns, null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) {
                phoneInput.setText(cursor.getString(0))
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
            phoneInput.text.clear()
        }
    }
}
