package app.calls.conference

import android.view.View
import com.fenvotor.saltim.calls.ui.activity.CallActivity
import com.fenvotor.saltim.ui.activities.ContactInfoActivity

/**
 * The call screen's info button: opens the contact's details (the contact of the screen's intent, else the
 * party of the current call).
 */
class OnInfoClickListener(private val activity: CallActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        val jid = activity.intent.getStringExtra("EXTRA_CONTACT_JID")
            ?: activity.peerConnectionHelper.callInfo?.jid
            ?: return
        ContactInfoActivity.start(activity, jid)
    }
}
