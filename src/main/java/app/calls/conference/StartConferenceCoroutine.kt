package app.calls.conference

import android.content.Intent
import com.fenvotor.saltim.calls.ui.activity.CallDetailActivity
import com.fenvotor.saltim.ui.contactselector.ContactSelectorActivity
import app.xmpp.support.LocalUserIdentity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import snackbar.SnackbarFactory
import timber.log.Timber

/**
 * Coroutine for providing the user interface with contact selection
 * suitable to add a conference participant to the call.
 * The current participants, without the local user, are preselected.
 * Afterwards the call button is enabled again on the main thread.
 */
class StartConferenceCoroutine (val activity: CallDetailActivity) {

    /**
     * Runs on the calling dispatcher; only the button update below is moved to the main thread.
     */
    suspend operator fun invoke() {
        try {
            activity.callRecord?.let {
                // Copied into a new ArrayList because the intent extra needs one, and removing the
                // local user must not change the repository's list.
                val members = ArrayList(activity.conferenceParticipantRepository.getParticipants(it.id.toLong()))
                members.remove(LocalUserIdentity.jid)

                if(activity.rpm.state.ok) {
                    activity.startActivity(Intent(activity, ContactSelectorActivity::class.java)
                        .putStringArrayListExtra("SELECTED_MEMBERS", members)
                        .putExtra("COMMS_TYPE", 1)
                    )
                } else {
                    SnackbarFactory.create(activity.findViewById(android.R.id.content)).show()
                }
            }

            // Reached on both branches and when there is no call record, so the call button is
            // always re-enabled in those cases.
            withContext(Dispatchers.Main) { activity.callButton.isEnabled = true }
        } catch(ex: Exception) {
            Timber.e("Failed to start conference: $ex")
        }
    }
}
