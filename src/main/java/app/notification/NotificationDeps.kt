/*
 * Declares the ids of the app's six notification channels and creates all of them in one
 * createNotificationChannels call. Each channel's name is read from string resources through
 * channel(), so the names follow the device language. The importance is fixed per channel: high
 * for messages and both kinds of call, default for general, and low for ongoing calls and
 * backup/restore.
 */
package app.notification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import com.cascade.secure.R

/**
 * The app's notification channels. The channel ids are the ones the notifications are posted on
 * and the settings screen reports.
 */
class NotificationDeps(private val context: Context) {

    /**
     * These strings identify the channels to the system, so a changed id creates a new channel
     * instead of renaming an old one.
     */
    companion object {
        const val GENERAL = "general_notifications"
        const val MESSAGES = "msg_notifications"
        const val CALLS = "call_notifications"
        const val INCOMING_CALLS = "incoming_call_notifications"
        const val ONGOING_CALLS = "call_ongoing_notifications"
        const val BACKUP_RESTORE = "backup_restore_notifications"
    }

    /** Creating a channel that exists again only updates its name. */
    fun createNotificationChannels() {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannels(
            listOf(
                channel(GENERAL, R.string.channel_general, NotificationManager.IMPORTANCE_DEFAULT),
                channel(MESSAGES, R.string.channel_messages, NotificationManager.IMPORTANCE_HIGH),
                channel(CALLS, R.string.channel_calls, NotificationManager.IMPORTANCE_HIGH),
                channel(INCOMING_CALLS, R.string.channel_incoming_calls, NotificationManager.IMPORTANCE_HIGH),
                channel(ONGOING_CALLS, R.string.channel_ongoing_calls, NotificationManager.IMPORTANCE_LOW),
                channel(BACKUP_RESTORE, R.string.channel_backup_restore, NotificationManager.IMPORTANCE_LOW)
            )
        )
    }

    /**
     * name is a string resource id, and it is resolved against the context when the channel is
     * built.
     */
    private fun channel(id: String, name: Int, importance: Int) =
        NotificationChannel(id, context.getString(name), importance)
}
