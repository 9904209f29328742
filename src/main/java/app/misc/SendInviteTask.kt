package app.misc

import android.os.AsyncTask
import com.fenvotor.saltim.api.ApiUtils
import com.fenvotor.saltim.db.Invite
import org.greenrobot.eventbus.EventBus
import org.json.JSONObject
import timber.log.Timber

/**
 * Sends [invite] through the portal (by SMS when its invite_type is 1, a mobile number, else by e-mail), keeps it
 * among the pending sent invites when the portal took it, and reports the result as an InviteSuccessEvent.
 * [resend]: the invite is one of the pending list's, sent again; its local row stays as it is.
 */
class SendInviteTask(private val invite: Invite, private val resend: Boolean) : AsyncTask<Void, Void, InviteSuccessEvent>() {

    override fun doInBackground(vararg params: Void?): InviteSuccessEvent {
        Thread.currentThread().name = "Relay-AT-SendInvite"
        val recipient = invite.contact_point
        val body = JSONObject()
            .put("contact_point", recipient)
            .put("alias", invite.alias)
            .put("type", if (invite.invite_type == 1) "sms" else "email")
        return try {
            ApiUtils.apiInvite(body.toString()).use { response ->
                val json = if (response.isSuccessful) JSONObject(response.body!!.string()) else JSONObject()
                val success = json.optString("status") == "ok"
                if (success) {
                    if (!resend && Invite.getInvitesForJid(recipient) == null) Invite.save(invite)
                } else {
                    Timber.e("Invite refused: ${response.code} $json")
                }
                InviteSuccessEvent(success, json.optBoolean("delivered", true), recipient)
            }
        } catch (e: Exception) {
            Timber.e(e, "Failed to send invite")
            InviteSuccessEvent(false, false, recipient)
        }
    }

    override fun onPostExecute(result: InviteSuccessEvent) {
        EventBus.getDefault().post(result)
    }

    companion object {
        /** Whether [contactPoint] was invited already (an invite for it is kept). */
        @JvmStatic
        fun isAlreadyInvited(contactPoint: String): Boolean = Invite.getInvitesForJid(contactPoint) != null
    }
}
