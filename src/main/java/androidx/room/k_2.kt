/*
 * Runs one of two server calls, chosen by kind, and checks each response in place; the
 * constructor's three untyped slots are cast differently in each branch. Kind 2 reads them as a
 * broadcast message, a status type string and a JSON body, and on success stores the new state and
 * announces it. Every other kind above 1 reads them as a JSON array of members, a group id and a
 * member list, and only logs the outcome.
 */
package androidx.room

import calls.events.actions.BroadcastEvents
import com.fenvotor.saltim.api.ApiUtils
import com.fenvotor.saltim.db.BroadcastMessage
import org.greenrobot.eventbus.EventBus
import org.json.JSONArray
import org.json.JSONObject
import timber.log.Timber

class k_2(val target: Any, val value: Any, val kind: Int, val extra: Any) : Runnable {
    override fun run() {
        when (kind) {
            // Kinds 0 and 1 were lambdas of Room (QueryInterceptorDatabase) and Firebase Performance (its metric
            // transport), whose internals no served version exposes; the libraries run their own, the app never
            // builds these.
            0, 1 -> throw UnsupportedOperationException("Library lambda $kind is not part of the app")
            2 -> {
                val broadcastMessage = target as BroadcastMessage
                val type = value as String
                val jsonBody = extra as JSONObject
                // The local state changes only after the server accepts the call; a failed call
                // leaves the message untouched and is only logged.
                if (ApiUtils.apiMarkBroadcastAs(
                        broadcastMessage.groupJid,
                        broadcastMessage.correlationId,
                        type,
                        jsonBody.toString()
                    ).isSuccessful
                ) {
                    Timber.v("Update status success. Type: $type id: ${broadcastMessage.correlationId}")
                    broadcastMessage.setState(type)
                    broadcastMessage.update()
                    EventBus.getDefault().post(BroadcastEvents.StateChanged(broadcastMessage))
                } else {
                    Timber.d("Failed to update $type status of broadcast id: ${broadcastMessage.correlationId}")
                }
            }
            else -> {
                // Any kind other than 0, 1 and 2, including negative ones, reaches this branch;
                // the member list is used only for the count in the log.
                val membersJson = target as JSONArray
                val groupJid = value as String
                val memberJids = extra as List<*>
                val response = ApiUtils.apiRemoveFromGroup(membersJson.toString(), groupJid)
                when {
                    response.isSuccessful -> {
                        Timber.v("Successfully removed ${memberJids.size} user(s) from group")
                    }
                    else -> Timber.d("Failed to remove members from group: ${response.message} code: ${response.code}")
                }
            }
        }
    }
}
