package app.notification

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import app.attachments2.MessageRepository
import com.cascade.secure.R
import com.fenvotor.saltim.NotificationHelper
import com.fenvotor.saltim.api.service.NotificationRaisedNotifierService
import com.fenvotor.saltim.conversation.ui.activity.GroupConversationActivity
import com.fenvotor.saltim.conversation.ui.activity.SingleConversationActivity
import com.fenvotor.saltim.db.BroadcastMessage
import com.fenvotor.saltim.db.Message2
import com.fenvotor.saltim.ui.activities.BroadcastChannelActivity
import muting.MuteService
import preferences.PreferenceService
import repositories.ContactRepository
import timber.log.Timber

/**
 * Posts and removes the notifications of messages and broadcasts. A conversation's message
 * notification is posted under the conversation's jid hashCode (a contact's jid, or the group's),
 * so a newer message replaces it and cancelNotification(jid.hashCode()) removes it. Broadcasts use
 * id 10, alerts id 11.
 */
class NotificationService(
    private val context: Context,
    private val preferenceService: PreferenceService,
    private val messageRepository: MessageRepository,
    private val contactRepository: ContactRepository,
    private val notificationRaisedNotifierService: NotificationRaisedNotifierService,
    private val muteService: MuteService
) {

    companion object {
        const val BROADCAST_NOTIFICATION_ID = 10
        const val ALERT_NOTIFICATION_ID = 11
    }

    val notificationManager: NotificationManager =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /** Message notifications posted since the last foreground, by conversation jid. */
    private val postedMessageJids = HashSet<String>()

    /** Whether [channelId] exists and the user has not turned it off. */
    fun isChannelEnabled(channelId: String): Boolean {
        if (!notificationManager.areNotificationsEnabled()) return false
        val channel = notificationManager.getNotificationChannel(channelId) ?: return false
        return channel.importance != NotificationManager.IMPORTANCE_NONE
    }

    /** Posts (or replaces) the notification of [message]'s conversation. */
    fun createMessageNotification(message: Message2) {
        postMessageNotification(message, alert = true)
    }

    /** Updates the conversation's notification without sound or vibration. */
    fun updateMessageNotification(message: Message2) {
        postMessageNotification(message, alert = false)
    }

    private fun postMessageNotification(message: Message2, alert: Boolean) {
        val jid = conversationJid(message) ?: return
        val group = if (message.isGroupMessage()) messageRepository.getGroup(message.getGroup_jid()) else null
        if (group?.muted == true || muteService.isMuted(jid)) {
            Timber.d("[NOTIFICATIONS] Chat is muted, no notification")
            return
        }
        val title = group?.name ?: contactRepository.getContact(message.getRelated_jid())?.name ?: jid
        val text = if (preferenceService.getBoolean("show_notification_previews", true)) message.getBody()
        else context.getString(R.string.notification_new_message)
        val intent = if (group != null) GroupConversationActivity.newIntent(context, jid)
        else Intent(context, SingleConversationActivity::class.java).putExtra(SingleConversationActivity.Launcher.EXTRA_JID, jid)
        val builder = NotificationCompat.Builder(context, NotificationDeps.MESSAGES)
            .setContentTitle(title)
            .setContentText(text)
            .setSmallIcon(R.drawable.ic_notification_launcher)
            .setColor(ContextCompat.getColor(context, R.color.accent))
            .setContentIntent(PendingIntent.getActivity(context, jid.hashCode(), intent, NotificationHelper.PENDING_INTENT_FLAGS))
            .setAutoCancel(true)
            .setOnlyAlertOnce(!alert)
        if (alert) builder.setDefaults(Notification.DEFAULT_ALL)
        notificationManager.notify(jid.hashCode(), builder.build())
        postedMessageJids.add(jid)
        if (alert) message.getPacket_id()?.let { notificationRaisedNotifierService.notifyNotificationRaised(it) }
    }

    /** Posts the notification of a received broadcast; an alert goes under its own id. */
    fun createBroadcastNotification(broadcast: BroadcastMessage) {
        val intent = BroadcastChannelActivity.IntentFactory.createIntent(context, broadcast.groupJid)
        val id = if (broadcast.isAlert()) ALERT_NOTIFICATION_ID else BROADCAST_NOTIFICATION_ID
        val notification = NotificationCompat.Builder(context, NotificationDeps.MESSAGES)
            .setContentTitle(broadcast.sender_name ?: broadcast.sender)
            .setContentText(broadcast.getTitlesAsBody())
            .setSmallIcon(R.drawable.ic_notification_launcher)
            .setColor(ContextCompat.getColor(context, R.color.accent))
            .setContentIntent(PendingIntent.getActivity(context, id, intent, NotificationHelper.PENDING_INTENT_FLAGS))
            .setAutoCancel(true)
            .setDefaults(Notification.DEFAULT_ALL)
            .build()
        notificationManager.notify(id, notification)
    }

    fun cancelBroadcastNotification(isAlert: Boolean) {
        notificationManager.cancel(if (isAlert) ALERT_NOTIFICATION_ID else BROADCAST_NOTIFICATION_ID)
    }

    fun cancelNotification(id: Int) {
        notificationManager.cancel(id)
    }

    /** Removes every message notification posted since the last call. */
    fun removeAllMessageNotifications() {
        postedMessageJids.forEach { notificationManager.cancel(it.hashCode()) }
        postedMessageJids.clear()
    }

    /**
     * Brings the message notifications in line with the stored messages: a conversation with no
     * unread incoming message left loses its notification.
     */
    fun refresh() {
        val stale = postedMessageJids.filter { jid ->
            val messages = if (messageRepository.getGroup(jid) != null) messageRepository.getGroupMessages(jid)
            else messageRepository.messagesFor(jid)
            messages.none { it.isIncoming() && !it.isRead() }
        }
        stale.forEach {
            notificationManager.cancel(it.hashCode())
            postedMessageJids.remove(it)
        }
    }

    private fun conversationJid(message: Message2): String? =
        if (message.isGroupMessage()) message.getGroup_jid() else message.getRelated_jid()
}
