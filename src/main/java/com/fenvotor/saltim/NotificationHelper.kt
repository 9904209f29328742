/*
 * Builds, posts and cancels the app's notifications: joined-group alerts, ongoing one-to-one and
 * conference call notifications, incoming call notifications, and backup/restore progress. The
 * incoming-call path starts vibration and a looping ringtone on the shared vibrator and
 * ringtonePlayer, and the cancel paths stop them before removing the notification. Call action
 * buttons are broadcast PendingIntents built from EventBus events through
 * EventBusReceiver.createIntent. Cancel methods use fixed ids (1, 5, 6, 7), so a notification is
 * only cleared if it was posted under the matching id. Most methods log the current interruption
 * filter for diagnosis.
 */
package com.fenvotor.saltim

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Vibrator
import android.provider.Settings
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.cascade.secure.R
import com.fenvotor.saltim.calls.ui.activity.CallActivity
import com.fenvotor.saltim.conversation.ui.activity.GroupConversationActivity
import com.fenvotor.saltim.db.Group2
import com.fenvotor.saltim.receivers.EventBusReceiver
import com.fenvotor.saltim.ui.activities.BroadcastChannelActivity
import com.fenvotor.saltim.ui.activities.ConferenceCallActivity
import com.fenvotor.saltim.ui.activities.backup.BackupActivity
import com.fenvotor.saltim.voip.ConferenceCallInfo
import calls.events.actions.ConferenceMuteRequest as ConferenceMuteEvent
import calls.events.actions.HangupEvent
import calls.events.actions.MuteRequestEvent
import calls.events.actions.TerminateEvent
import java.io.IOException
import je.PeerConnectionHelper
import org.joda.time.DateTime
import timber.log.Timber

/**
 * Constructs, shows and cancels the app's notifications.
 */
object NotificationHelper {

    /**
     * FLAG_UPDATE_CURRENT makes a later PendingIntent with the same request code and matching
     * intent replace the stored extras instead of keeping the old ones. The value is computed
     * once, when the object is first used.
     */
    val PENDING_INTENT_FLAGS: Int =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // When targeting S+ (version 31 and above) we need to specify whether the PendingIntent
            // is mutable or immutable.
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        } else {
            PendingIntent.FLAG_UPDATE_CURRENT
        }

    /**
     * Track the ringtone player so that it may be stopped on cancel.
     */
    var ringtonePlayer: MediaPlayer? = null

    /**
     * Acquire the vibrator service for vibrating.
     */
    val vibrator = SaltIMApplication
        .instance.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator?

    /**
     * Cancel the notification [notificationId] using the specified [context].
     */
    fun cancelNotification(notificationId: Int, context: Context) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.cancel(notificationId)
    }

    /**
     * Cancel the incoming conference call notification if it exists.
     */
    fun cancelIncomingConferenceCall(context: Context) {
        Timber.i("[NOTIFICATIONS] Cancelling incoming conference call notification. Filter level: ${getInterruptionFilterDescription(context)}")
        Timber.i("[NOT-MGR] cancelIncomingConferenceCallNotification")
        // Id 7 is the id this path clears for an incoming conference call.
        cancelIncomingCallNotification(context, 7)
    }

    /**
     * Cancel the incoming p2p call notification if it exists.
     */
    fun cancelIncomingP2PCall(context: Context) {
        Timber.i("[NOTIFICATIONS] Cancelling incoming p2p notification. Filter level: ${getInterruptionFilterDescription(context)}")
        Timber.i("[NOT-MGR] cancelIncomingP2PCallNotification")
        // Id 6 is the id this path clears for an incoming one-to-one call.
        cancelIncomingCallNotification(context, 6)
    }

    /**
     * Vibration and ringing are stopped first so they do not outlast the notification. The player
     * is stopped but not released; notifyIncomingCall2 releases it before creating the next one.
     */
    private fun cancelIncomingCallNotification(context: Context, notificationId: Int) {
        Timber.i("[NOT-MGR] cancelIncomingCallNotification")
        // First stop any audible/haptic indicators.
        vibrator?.cancel()
        // stop is called only while playing, so a player left unprepared after a failed setup is
        // not touched here.
        if (ringtonePlayer?.isPlaying == true) {
            ringtonePlayer?.stop()
        }

        // Then cancel notification.
        cancelNotification(notificationId, context)
    }

    /**
     * Cancel the ongoing call notification if it exists.
     */
    fun cancelOngoingNotification() {
        Timber.i("[NOTIFICATIONS] Cancelling ongoing call notification")
        Timber.i("[NOT-MGR] cancelOngoingNotification")
        val context = SaltIMApplication.instance.applicationContext
        // Id 1 is cleared for the ongoing call; listeners on the default EventBus learn of it
        // through the event posted next.
        cancelNotification(1, context)
        // After id 1 is cancelled, an OngoingNotificationEvent(0) is posted to the default EventBus.
        org.greenrobot.eventbus.EventBus.getDefault().post(OngoingNotificationEvent(0))
    }

    /**
     * Cancel the outgoing call notification if it exists.
     */
    fun cancelOutgoingNotification() {
        Timber.i("[NOTIFICATIONS] Cancelling outgoing call notification.")
        Timber.i("[NOT-MGR] cancelOutgoingNotification")
        val context = SaltIMApplication.instance.applicationContext
        // Id 5 is cleared for the outgoing call.
        cancelNotification(5, context)
    }

    /**
     * Notify that we have joined a group with [group] using the specified [context].
     */
    fun notifyJoinedGroup(context: Context, group: Group2) {
        Timber.w("MSG-NOTIF -> creating joined group notification for group id: ${group.id} ${getInterruptionFilterDescription(context)}")

        Timber.i("[NOTIFICATIONS] Creating joined group notification. Filter level: ${getInterruptionFilterDescription(context)}")

        // Muted groups return before any intent or notification is created.
        if (group.muted) {
            Timber.d("Ignore notification, group is muted")
            return
        }

        // Broadcast groups open the channel screen; other groups open the group conversation.
        val notifyIntent = if (group.broadcast) {
            BroadcastChannelActivity.IntentFactory.createIntent(context, group.jid)
        } else {
            GroupConversationActivity.newIntent(context, group.jid)
        }

        // Request code 0 plus FLAG_UPDATE_CURRENT means intents that differ only in extras share
        // one PendingIntent, and the latest extras win.
        val pendingIntent = PendingIntent.getActivity(context, 0,
            notifyIntent, PENDING_INTENT_FLAGS)
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // This removes any alarm registered with a matching PendingIntent; the PendingIntent
        // itself stays valid for the notification.
        alarmManager.cancel(pendingIntent)

        val builder = NotificationCompat.Builder(context, "msg_notifications")
            .setContentTitle(context.getString(R.string.notification_joined_new_group_title))
            .setContentText(context.getString(R.string.notification_joined_new_group_body))
            .setContentIntent(pendingIntent)
            .setSmallIcon(R.drawable.ic_notification_launcher)
            .setColor(ContextCompat.getColor(context, R.color.accent))
            .setAutoCancel(true)
            .setDefaults(Notification.DEFAULT_ALL)

        val jid = group.jid
        val notification = builder.build()

        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Posting with the group jid as tag and id 3 gives each group its own notification, while
        // a second join of the same group replaces the first.
        manager.notify(jid, 3, notification)
    }

    /**
     * Create a notification for the ongoing call using the specified [context].
     */
    fun createOngoingCallNotification(
        context: Context,
        contentText: String?,
        startTime: Long,
        isMuted: Boolean,
        contentIntent: Intent?,
        endCallIntent: Intent,
        muteIntent: Intent
    ): Notification {
        Timber.i("[NOT-MGR] createOngoingCallNotification")
        Timber.i("[NOTIFICATIONS] Creating ongoing call notification. Filter level: ${getInterruptionFilterDescription(context)}")

        // Request codes taken from each intent's hashCode keep the end and mute actions from
        // normally resolving to the same PendingIntent.
        val endIntent = PendingIntent.getBroadcast(context,
            endCallIntent.hashCode(), endCallIntent, PENDING_INTENT_FLAGS)

        // Only one of these will be true
        val muteButtonName: Int
        val muteButtonIcon: Int

        // The button offers the opposite of the current state: when muted it shows the mute_off
        // label and icon, otherwise mute_on.
        if (isMuted) {
            muteButtonName = R.string.mute_off
            muteButtonIcon = R.drawable.ic_mute_off_notification
        } else {
            muteButtonName = R.string.mute_on
            muteButtonIcon = R.drawable.ic_mute_on_notification
        }

        val muteIntent1 =
            PendingIntent.getBroadcast(context, muteIntent.hashCode(), muteIntent, PENDING_INTENT_FLAGS)
        // setWhen shows the call's start time, and setOngoing keeps the user from swiping the
        // notification away.
        val builder = NotificationCompat.Builder(context, "call_ongoing_notifications")
            .setContentTitle(context.getString(R.string.call_status_ongoing))
            .setContentText(contentText)
            .setSmallIcon(R.drawable.ic_call_ongoing)
            .setColor(ContextCompat.getColor(context, R.color.positive))
            .setWhen(startTime)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .addAction(R.drawable.ic_call_end, context.getString(R.string.call_end), endIntent)
            .addAction(muteButtonIcon, context.getString(muteButtonName), muteIntent1)

        // Without a content intent, tapping the notification body opens nothing.
        if (contentIntent != null) {
            val pendingIntent =
                PendingIntent.getActivity(context, 0, contentIntent, PENDING_INTENT_FLAGS)
            builder.setContentIntent(pendingIntent)
        }
        return builder.build()
    }

    /**
     * Create a notification for the ongoing call [callInfo] using the specified [context].
     */
    fun createCallNotification(
        context: Context,
        callInfo: PeerConnectionHelper.CallInfo?
    ): Notification {
        Timber.i("[NOT-MGR] createOngoingCallNotification")
        Timber.i("[NOTIFICATIONS] Creating ongoing call notification. Filter level: ${getInterruptionFilterDescription(context)}")

        val helper = SaltIMApplication.instance
        // A null callInfo throws NullPointerException here despite the nullable parameter.
        val contactName = helper.contactRepository.displayNameFor(callInfo!!.jid)
        val isMuted = callInfo.muted

        // The call screen is started with the display name, or with the jid when the repository
        // has no name.
        val contentIntent =
            CallActivity.createStartIntent(context, contactName ?: callInfo.jid)

        val endCallIntent = HangupEvent()
        val endCallIntent2 = EventBusReceiver.createIntent(context, endCallIntent)
        // The mute event carries the current muted state so the receiver sees what it is toggling
        // from.
        val endCallIntent3 = EventBusReceiver.createIntent(context, MuteRequestEvent(isMuted))

        val endIntent = PendingIntent.getBroadcast(context,
            endCallIntent2.hashCode(), endCallIntent2, PENDING_INTENT_FLAGS)

        // Only one of these will be true
        val muteButtonName: Int
        val muteButtonIcon: Int

        if (isMuted) {
            muteButtonName = R.string.mute_off
            muteButtonIcon = R.drawable.ic_mute_off_notification
        } else {
            muteButtonName = R.string.mute_on
            muteButtonIcon = R.drawable.ic_mute_on_notification
        }

        val muteIntent1 =
            PendingIntent.getBroadcast(context, endCallIntent3.hashCode(), endCallIntent3, PENDING_INTENT_FLAGS)

        // Unlike createOngoingCallNotification, this sets no start time and no icon for an ongoing
        // call, and it places the mute action before the end action.
        val builder = NotificationCompat.Builder(context, "call_ongoing_notifications")
            .setContentTitle(context.getString(R.string.call_status_ongoing))
            .setContentText(contactName)
            .setSmallIcon(R.drawable.ic_call_outgoing)
            .setColor(ContextCompat.getColor(context, R.color.positive))
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .addAction(muteButtonIcon, context.getString(muteButtonName), muteIntent1)
            .addAction(R.drawable.ic_call_end, context.getString(R.string.call_end), endIntent)

        // The content intent always uses request code 0, so it shares a PendingIntent with other
        // code-0 activity intents that match it.
        val pendingIntent =
            PendingIntent.getActivity(context, 0, contentIntent, PENDING_INTENT_FLAGS)
        builder.setContentIntent(pendingIntent)

        return builder.build()
    }

    /**
     * Create a notification for the ongoing conference call [info] using the specified [context].
     */
    fun createConferenceNotification(
        context: Context,
        info: ConferenceCallInfo
    ): Notification {
        Timber.i("[NOTIFICATIONS] Creating ongoing conference notification. Filter level: ${getInterruptionFilterDescription(context)}")
        val contentText = info.name
        val startTime = info.startTime
        val isMuted = info.isMuted()
        // A joined conference reopens the call screen with its name, start time, participants and
        // host flag; info.name must be non-null here. Otherwise the screen opens in outgoing mode.
        val intent = if (info.joined) {
            ConferenceCallActivity.IntentLauncher
                .createReopenIntent(
                    context,
                    info.name!!,
                    info.startTime,
                    info.participants,
                    info.isHost
                )
        } else {
            val it = Intent(context, ConferenceCallActivity::class.java)
            it.putExtra("EXTRA_OUTGOING_MODE", true)
            it
        }
        // End and mute go out as TerminateEvent and ConferenceMuteEvent broadcasts; building the
        // notification is delegated to createOngoingCallNotification.
        val endCallIntent = EventBusReceiver.createIntent(context, TerminateEvent())
        val muteIntent = EventBusReceiver.createIntent(context, ConferenceMuteEvent(isMuted))
        return createOngoingCallNotification(context, contentText, startTime, isMuted,
            intent, endCallIntent, muteIntent)
    }

    /**
     * Create a notification for the on-going backup/restore operations using the specified [context].
     */
    fun createBackupNotification(context : Context, title : Int, contentText : Int, icon : Int ,progress: Int, max: Int) : Notification{
        Timber.i("[NOTIFICATIONS] Creating backup/restore notification. Filter level: ${getInterruptionFilterDescription(context)}")
        // This uses FLAG_IMMUTABLE alone, not PENDING_INTENT_FLAGS, so an existing matching
        // PendingIntent is reused without updating its extras.
        val backupActivity = PendingIntent.getActivity(context, 0,
            Intent(context, BackupActivity::class.java), PendingIntent.FLAG_IMMUTABLE)

        val builder = NotificationCompat.Builder(context, "backup_restore_notifications")
            .setContentTitle(context.getString(title))
            .setContentText(context.getString(contentText))
            .setSmallIcon(icon)
            .setColor(ContextCompat.getColor(context, R.color.positive))
            .setContentIntent(backupActivity)
            .setTicker(context.getString(contentText))// For lower APIs.

        builder.setContentText(context.getString(contentText))
        // The bar is determinate: max 100 and progress 40 shows 40 percent; a max of 0 with
        // indeterminate false shows no bar.
        builder.setProgress(max, progress, false)

        return builder.build()
    }

    /**
     * Maps NotificationManager.currentInterruptionFilter to a label used only in log lines; the
     * else branch covers any value outside the five listed constants.
     */
    fun getInterruptionFilterDescription(context : Context) : String{
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val filter = notificationManager.currentInterruptionFilter
        when (filter) {
            NotificationManager.INTERRUPTION_FILTER_UNKNOWN -> {
                return "NotificationFilter => InterruptionFilter.UNKNOWN"
            }
            NotificationManager.INTERRUPTION_FILTER_ALL -> {
                return "NotificationFilter => InterruptionFilter.INTERRUPTION_FILTER_ALL"
            }
            NotificationManager.INTERRUPTION_FILTER_PRIORITY -> {
                return "NotificationFilter => InterruptionFilter.INTERRUPTION_FILTER_PRIORITY"
            }
            NotificationManager.INTERRUPTION_FILTER_NONE -> {
                return "NotificationFilter => InterruptionFilter.INTERRUPTION_FILTER_NONE"
            }
            NotificationManager.INTERRUPTION_FILTER_ALARMS -> {
                return "NotificationFilter => InterruptionFilter.INTERRUPTION_FILTER_ALARMS"
            }
            else -> {
                return "NotificationFilter => Unknown filter value"
            }
        }
    }

    /**
     * Posts [notification] under the notification [id].
     */
    fun notifyNotification(context: Context, id: Int, notification: Notification) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Posts without a tag, so only the id identifies the notification for later cancel calls.
        manager.notify(id, notification)
    }

    /**
     * Shows the incoming call notification [dialNotificationId], vibrating and ringing
     * as the device settings allow.
     */
    fun notifyIncomingCall2(
        context: Context,
        dialNotificationId: Int,
        contentIntent: Intent,
        answerIntent: Intent,
        callBackIntent: Intent,
        callerId: String,
        connectedText: String,
        icon: Int
    ) {
        Timber.i("[NOT-MGR] notifyIncomingCall")
        Timber.i("[NOTIFICATIONS] notifyIncomingCall()")

        // Inject shared attributes such as flags and request code.
        val answerPendingIntent =
            PendingIntent.getActivity(context, 0, contentIntent, PENDING_INTENT_FLAGS)
        val answerPendingIntent2 =
            PendingIntent.getActivity(context, 1, answerIntent, PENDING_INTENT_FLAGS)
        val callBackPendingIntent = PendingIntent.getBroadcast(context,
            callBackIntent.hashCode(), callBackIntent, PENDING_INTENT_FLAGS)

        // Based on (default) user settings, check vibration.
        if (CallActivity.shouldVibrateOnIncoming(context, vibrator!!)) {
            val audioAttributes =
                AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_ALARM).build()
            // Pattern {0, 500, 500} with repeat index 1 starts at once, vibrates 500 ms, pauses
            // 500 ms, then repeats from index 1 until vibrator.cancel() in
            // cancelIncomingCallNotification.
            vibrator!!.vibrate(
                longArrayOf(0, 500, 500),
                1, // Repeat forever.
                audioAttributes
            )
        }

        // Based on (default) user settings, check ringing.
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Only the normal ringer mode rings; silent and vibrate modes skip the ringtone, while
        // vibration was decided separately above.
        if (audioManager.ringerMode == AudioManager.RINGER_MODE_NORMAL) {
            // Leave a ringtone that is already playing alone.
            if (ringtonePlayer?.isPlaying != true) {
                ringtonePlayer?.release()
                var ringtoneUri: Uri? = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE)
                ringtonePlayer =
                    MediaPlayer().apply {
                        isLooping = true
                        setAudioAttributes(
                            AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build()
                        )
                        try {
                            // Fall back to the system default ringtone.
                            if (ringtoneUri == null) {
                                ringtoneUri = Settings.System.DEFAULT_RINGTONE_URI
                            }

                            if (ringtoneUri != null) {
                                setDataSource(context, ringtoneUri!!)
                            } else {
                                context.resources.openRawResourceFd(R.raw.incoming_ringtone_long)
                                    ?.use {
                                        // use closes the AssetFileDescriptor once setDataSource
                                        // has returned.
                                        setDataSource(it.fileDescriptor, it.startOffset, it.length)
                                    }
                            }
                            // prepare runs synchronously. On IOException the error is logged and
                            // the unstarted player stays in ringtonePlayer, where the next
                            // incoming call releases it.
                            prepare()
                            start()
                        } catch (e: IOException) {
                            Timber.e(e)
                        }
                    }
            }
        }

        // Actually build and present the notification.
        val notification =
            NotificationCompat.Builder(context, "incoming_call_notifications")
                .setContentTitle(callerId)
                .setContentText(connectedText)
                .setSmallIcon(icon)
                .setOngoing(true)
                .setColor(ContextCompat.getColor(context, R.color.positive))
                .setCategory(NotificationCompat.CATEGORY_CALL)

                // Present to user.
                .setFullScreenIntent(answerPendingIntent, true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)

                .addAction(
                    R.drawable.ic_call_end,
                    context.getString(R.string.reject),
                    callBackPendingIntent
                )
                .addAction(R.drawable.ic_call, context.getString(R.string.call_answer_label), answerPendingIntent2)
                .build()
        // The cancel helpers clear ids 6 and 7, so dialNotificationId must be one of them for
        // cancelIncomingP2PCall or cancelIncomingConferenceCall to remove this notification.
        notifyNotification(context, dialNotificationId, notification)
    }}
