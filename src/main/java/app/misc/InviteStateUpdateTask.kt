/*
 * Sends an invite state change, the action string such as accept, reject or revoke, to the server
 * in the background, then updates local data and shows a toast on the main thread. doInBackground
 * builds the JSON body, calls the API and returns true only for a successful response whose status
 * is "ok"; for reject and revoke it also deletes the local contact, refreshes the cached contacts
 * and roster circles and posts events. onPostExecute reads that boolean and, for a revoke made as
 * a resend, looks up the stored invite and sends it again, with the resend flag shared between
 * both steps.
 */
package app.misc

import android.os.AsyncTask
import android.widget.Toast
import com.fenvotor.saltim.CacheStore
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.api.ApiUtils
import com.fenvotor.saltim.db.DaoHelper
import com.fenvotor.saltim.db.Invite
import com.fenvotor.saltim.db.InvitesDao
import com.fenvotor.saltim.db.RosterCircleDao
import config.PortalConfig as ServerConfig
import calls.events.actions.GroupUpdatedEvent
import java.io.IOException
import org.greenrobot.eventbus.EventBus
import org.json.JSONException
import org.json.JSONObject
import timber.log.Timber
import util.ContactPointUtils

class InviteStateUpdateTask(val contactPoint: String, val action: String) : AsyncTask<Any, Any, Any>() {

    var resend = false

    /**
     * The resend form is always a revoke.
     */
    constructor(contactPoint: String, resend: Boolean): this(contactPoint, "revoke") {
        this.resend = resend
    }

    /**
     * Build request body for invite state change.
     */
    @Throws(JSONException::class)
    fun buildRequestBody(): String {
        // Request body
        val msg = JSONObject()
        var contactPointWorking = contactPoint
        if(contactPointWorking.contains("@")){
            // Contact points with "@" are passed through ContactPointUtils.encode, while the key
            // stays "email" for every kind of contact point.
            contactPointWorking = ContactPointUtils.encode(contactPoint)
        }
        msg.put("email", contactPointWorking)
        msg.put("state", action)
        Timber.v("Sending invite state request: $msg")
        return msg.toString()
    }

    override fun doInBackground(vararg params: Any): Any {
        Thread.currentThread().name = "Relay-AT-UpdateInviteState"
        // Synchronous call
        val res = try {
            ApiUtils.apiUpdateInvite(buildRequestBody())
        } catch (e: JSONException) {
            Timber.e(e)
            // A body that cannot be built ends the task with false, which onPostExecute shows as
            // the failure toast.
            return false
        }

        var result = false
        // Parse the response
        if (res.isSuccessful) {
            val resStr = try {
                res.body!!.string()
            } catch (e: IOException) {
                Timber.e(e)
                return false
            }

            var resJson: JSONObject
            try {
                resJson = JSONObject(resStr)
                // Only a "status" of exactly "ok" counts as success; a response without "status"
                // leaves result false and changes nothing locally.
                if (resJson.has("status") && resJson["status"] == "ok") {
                    // Succesfully updated invite state
                    Timber.d("State update accepted")
                    result = true
                    when(action){
                        "reject", "revoke" -> {
                            // Delete the contact
                            val contactModel = SaltIMApplication.AppHelper.getInstance()
                                .contactRepository.findByContactPoint(contactPoint)
                            if(contactModel != null) SaltIMApplication.AppHelper.getInstance()
                                .contactRepository.delete(contactModel)
                            // On a resend the local invite row stays, so onPostExecute can find it
                            // by contact point and send it again.
                            if (!resend) {
                                Invite.remove(contactPoint)
                            }
                            EventBus.getDefault().post(GuestRevokeEvent())
                            val contactInvitesData = CacheStore.cache
                            // The cache is rebuilt from the repository after the delete, so
                            // readers of CacheStore no longer get the removed contact.
                            contactInvitesData.setContacts(ArrayList(
                                SaltIMApplication.AppHelper.getInstance().contactRepository.getAll()
                            ))

                            val rosterCircles = SaltIMApplication.AppHelper.getInstance().rosterCircleRepository.dao.queryBuilder()
                            // Roster circles are reloaded ordered by name, then GroupUpdatedEvent
                            // tells listeners the cache changed.
                            rosterCircles.orderAsc(RosterCircleDao.Properties.Name)
                            contactInvitesData.setRosterCircles(ArrayList(rosterCircles.list()))
                            EventBus.getDefault().post(GroupUpdatedEvent())
                        }

                    }
                } else if (resJson.has("status") && resJson["status"] != "ok") {
                    when (action) {
                        "revoke" -> {
                            // A refused revoke still posts GuestRevokeEvent, but result stays
                            // false, so the failure toast is shown.
                            EventBus.getDefault().post(GuestRevokeEvent())
                        }
                    }
                }
            } catch (e: JSONException) {
                Timber.e(e)
                result = false
            }

        } else {
            // On an HTTP error only the body is closed; no local data changes and the result stays
            // false.
            res.body?.close()
        }
        return result
    }


    override fun onPostExecute(result: Any) {
        // The cast narrows result to Boolean for the checks below, and doInBackground returns a
        // Boolean on every path.
        result as Boolean
        if (result) {
            var str = ""
            when(action){
                "accept" -> {
                    str = "accepted"
                }
                "reject" -> {
                    str = "rejected"
                    // Posted sticky, so subscribers that register after this point still receive
                    // the marker.
                    EventBus.getDefault().postSticky( StabilityMarker())
                }
                "revoke" -> {
                    if (resend) {
                        str = "resent"

                        // Find the invite
                        val contactQuery = DaoHelper.getInvitesDao().queryBuilder()
                        contactQuery.where(InvitesDao.Properties.Contact_point.eq(contactPoint))
                        val invite = contactQuery.unique()
                        if (invite != null) {
                            invite.setContact_point(
                                invite.getContact_point().replace("@" + ServerConfig.getXmppHost(), "")
                                    .replace("_at_", "@")
                            )
                            invite.setAlias(if (invite.getAlias().isEmpty()) invite.getContact_point() else invite.getAlias())
                            invite.setVerified(false)
                            invite.setOriginal_contact_point(invite.getContact_point())
                            invite.setInvite_type(invite.getInvite_type())
                            // SendInviteTask takes the type (SMS for 1, a mobile number) from the invite; this
                            // flag (its resend) keeps a mobile number's local row as it is.
                            val sms = (invite.getInvite_type().toInt() == 1)
                            SaltIMApplication.AppHelper.getInstance().applicationContext
                            SendInviteTask(invite, sms).execute()
                            resend = false
                        } else {
                            resend = false
                            Toast.makeText(SaltIMApplication.AppHelper.getInstance().applicationContext, "Resend was unsuccessful", Toast.LENGTH_SHORT).show()
                        }
                    } else {
                        str = "revoked"
                    }
                }
                else -> {
                    // An unknown action leaves str empty, so the toast below reads just
                    // "Invitation ".
                    Timber.d("Invalid invite action state: $action")
                }
            }
            Toast.makeText(SaltIMApplication.AppHelper.getInstance().applicationContext, "Invitation $str", Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(SaltIMApplication.AppHelper.getInstance().applicationContext, "Failure: Response =null", Toast.LENGTH_LONG).show()
        }
    }
}
