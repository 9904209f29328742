/*
 * Sends a broadcast's JSON to the server for the message's group. On a successful response it
 * marks the message sent, removes its packet id from the "unsent_edited_bcs" preference set and
 * posts a ChatDeleteAction for it. A failed response is logged, passed to
 * SettingsStore.addUnsentEditedBc when deleteOnFailure is set, closed, and ends the task. The
 * flushPending step is reached only after a successful send whose body was read without an
 * IOException.
 */
package app.groupsync

import android.preference.PreferenceManager
import calls.events.actions.MessageRequests
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.SettingsStore
import com.fenvotor.saltim.api.ApiUtils
import com.fenvotor.saltim.db.BroadcastMessage
import java.io.IOException
import java.util.Date
import org.json.JSONObject
import broadcast.sendLatestUnsentBroadcastCoroutine
import org.greenrobot.eventbus.EventBus
import timber.log.Timber

class BroadcastSendTask(private val message: BroadcastMessage,
                        private val json: JSONObject,
                        private val flushPending: Boolean,
                        private val deleteOnFailure: Boolean) : Runnable {
    override fun run() {
        val response = ApiUtils.apiSendBroadcast(message.groupJid, json.toString())
        if (response.isSuccessful) {
            try {
                val reader = response.body!!
                // string() reads the whole body, so the body is consumed here and cannot be read
                // again.
                Timber.d("Sent broadcast: ".plus(reader.string()) +
                        " respCode:" +
                        response.code + "respMessage:" + response.message)
                message.sentAt = Date()
                    message.state = "sent"
                    message.update()

                val pref = PreferenceManager.getDefaultSharedPreferences(SaltIMApplication.instance.applicationContext)
                val unsentEditedBcs = pref.getStringSet("unsent_edited_bcs", null)
                // The set from getStringSet is copied into a new HashSet before the removal, since
                // Android's SharedPreferences rules forbid changing the instance it returns;
                // removing an id that is absent leaves the copy unchanged.
                val newUnsentEditedBcs = HashSet<String>()
                if (unsentEditedBcs != null && !unsentEditedBcs.isEmpty()) newUnsentEditedBcs.addAll(unsentEditedBcs)
                newUnsentEditedBcs.remove(message.packetId)

                val editor = PreferenceManager.getDefaultSharedPreferences(SaltIMApplication.instance.applicationContext).edit()
                // commit() writes synchronously on the thread running this task.
                editor.putStringSet("unsent_edited_bcs", newUnsentEditedBcs).commit()
                EventBus.getDefault().post(MessageRequests.ChatDeleteAction(message))
            } catch (ioe2: IOException) {
                Timber.e(ioe2)
                // Returning here also skips the flushPending step below.
                return
            }
        } else {
            Timber.d("Failed to send broadcast: ${response.message} code: ${response.code}")
            if (deleteOnFailure) SettingsStore.addUnsentEditedBc(message)
            response.close()
            return
        }
        if (flushPending) {
            try {
                SaltIMApplication.instance.channelRepository.sendLatestUnsentBroadcastCoroutine()
            } catch (ioException: IOException) {
                Timber.e(ioException)
            }
        }
    }
}
