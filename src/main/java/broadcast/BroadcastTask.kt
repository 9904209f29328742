/*
 * Runs one of two network jobs for a channel or group id. Kind 0 fetches channel info and hands
 * the response to the broadcast parser. Any other kind asks the server to disband the group, then
 * marks the local group row as disbanded and posts a ConversationEvent on EventBus. Failures in
 * either path are only logged.
 */
package broadcast

import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.api.ApiUtils
import com.fenvotor.saltim.broadcast.BroadcastNotifier
import com.fenvotor.saltim.db.DaoProvider
import org.greenrobot.eventbus.EventBus
import timber.log.Timber
import calls.events.actions.ConversationEvent
import java.io.IOException
import java.util.Date

internal class BroadcastTask(
    private val id: String,
    private val kind: Int
) : Runnable {

    override fun run() {

        // Only 0 is special; every other value, not just 1, takes the disband path.
        when(kind) {
            0 -> {
                val getBroadcastInfoResponse = ApiUtils.apiGetChannelInfoForJid(id)

                if (getBroadcastInfoResponse.isSuccessful) {
                    try {
                        BroadcastNotifier.parseBroadcastInfo(getBroadcastInfoResponse)
                    } catch (e: IOException) {
                        Timber.e(e)
                    }
                } else {

                    Timber.d("Failed to get channel info for jid: $id : ${getBroadcastInfoResponse.message}"
                            + " code: ${getBroadcastInfoResponse.code}")
                    // The response is closed here only on failure; on success it is passed to the
                    // parser instead.
                    getBroadcastInfoResponse.close()
                }
            }
            else -> {
                val disbandGroupResponse = ApiUtils.apiDisbandGroup("", id)

                if (disbandGroupResponse.isSuccessful) {
                    try {
                        // The body!! assumes a successful disband response always has a body.
                        // Calling string() reads that body fully and may throw IOException, which
                        // is caught below.
                        val message = disbandGroupResponse.body!!.string()
                        Timber.d("Successfully disbanded group with id: $id " + "Message: $message")

                        // If the group was disbanded successfully update the group in local db and update UI
                        val disbandedGroup = SaltIMApplication.AppHelper.getInstance().groupRepository.getGroup(id)

                        // If the group is not known locally, the server-side disband still stands,
                        // but nothing local changes and no event is posted.
                        if (disbandedGroup != null) {
                            disbandedGroup.disbanded = true
                            disbandedGroup.joined = false
                            // Both flags are set together so the group reads as disbanded and not
                            // joined. The updated_at field records the local change time.
                            disbandedGroup.updated_at = Date()

                            val groupDao = DaoProvider.getGroupDao()
                            groupDao.update(disbandedGroup)

                            // Notify the UI that the group has been disbanded
                            EventBus.getDefault().post(ConversationEvent(disbandedGroup))
                        }
                    } catch (e: IOException) {
                        Timber.e("Failed to handle disbandGroup response: $e")
                    }
                } else {

                    Timber.d("Failed to disband group: " + disbandGroupResponse.message + " code: " + disbandGroupResponse.code)
                    disbandGroupResponse.close()
                }
            }
        }
    }
}
