package com.fenvotor.saltim.broadcast

import androidx.core.app.NotificationManagerCompat
import calls.events.actions.ChannelUpdatedEvent
import calls.events.actions.GroupUpdatedEvent
import calls.events.actions.MessageRequests
import calls.events.actions.UnreadCountEvent
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.api.ApiUtils
import com.fenvotor.saltim.db.AppDatabase
import com.fenvotor.saltim.db.BroadcastMessage
import com.fenvotor.saltim.db.Group2
import com.fenvotor.saltim.db.GroupDao
import okhttp3.Response
import org.greenrobot.eventbus.EventBus
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import timber.log.Timber
import java.io.IOException
import java.util.Date

/**
 * Broadcast channels: stores the channels the portal lists (a broadcast channel is a group with its
 * broadcast flag set), reports reads to the portal and tells the screens what changed.
 */
object BroadcastNotifier {

    /** A broadcast's receipts across the channel's members, as the portal's stats count them. */
    data class BroadcastStats(val delivered: Int, val sent: Int, val read: Int)

    /**
     * Stores the channels of a channels or channel-info response: {"channels":[{"jid","name","image","admin","key"}]}
     * or one such channel object (key: the channel's symmetric key, Base64); throws IOException when the body is not that JSON.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun parseBroadcastInfo(response: Response) {
        val body = response.body?.string() ?: throw IOException("No channel info")
        val channels = try {
            val json = JSONObject(body)
            json.optJSONArray("channels") ?: JSONArray().put(json)
        } catch (e: JSONException) {
            throw IOException("Unreadable channel info: $e")
        }
        val dao = AppDatabase.getGroupDao()
        for (i in 0 until channels.length()) {
            val channel = channels.optJSONObject(i) ?: continue
            val jid = channel.optString("jid").ifEmpty { channel.optString("id") }
            if (jid.isEmpty()) continue
            val group = dao.queryBuilder().where(GroupDao.Properties.Jid.eq(jid)).limit(1).unique()
                ?: Group2().also { it.jid = jid; it.created_at = Date(); it.disbanded = false; it.removed = false }
            group.name = channel.optString("name", group.name)
            if (channel.has("image")) group.image = channel.optString("image")
            if (channel.has("key")) ChannelKeyManager.setKey(jid, channel.getString("key"))
            group.admin = channel.optBoolean("admin", group.admin ?: false)
            group.joined = true
            group.broadcast = true
            group.updated_at = Date()
            dao.insertOrReplace(group)
        }
        Timber.i("PARSE-BC -> stored %d channels", channels.length())
        EventBus.getDefault().post(ChannelUpdatedEvent())
        EventBus.getDefault().post(MessageRequests.NoOpAction()) // what the channel list reloads on
    }

    /** A group changed: the screens reload it. */
    @JvmStatic
    fun notifyGroupUpdated(jid: String?) {
        Timber.v("Group updated: %s", jid)
        EventBus.getDefault().post(GroupUpdatedEvent())
    }

    /** A broadcast was read here: the portal is told (off the main thread) and the screens update. */
    @JvmStatic
    fun notifyRead(message: BroadcastMessage) {
        Thread({
            val response = ApiUtils.apiMarkBroadcastAs(message.groupJid, message.correlationId, "read", "{}")
            if (!response.isSuccessful) Timber.w("Marking broadcast %s read failed: %d", message.correlationId, response.code)
            response.close()
        }, "broadcast-read").start()
        EventBus.getDefault().post(MessageRequests.ChatEditAction(message))
    }

    /** The broadcast's state changed: the unread counts are refreshed. */
    @JvmStatic
    fun onChatEdited(chat: BroadcastMessage) {
        Timber.v("Broadcast %s changed", chat.correlationId)
        EventBus.getDefault().post(UnreadCountEvent())
    }

    /** Removes the notification of the broadcast's channel. */
    @JvmStatic
    fun dismissBroadcast(chat: BroadcastMessage) {
        NotificationManagerCompat.from(SaltIMApplication.instance.applicationContext).cancel(chat.groupJid.hashCode())
    }
}
