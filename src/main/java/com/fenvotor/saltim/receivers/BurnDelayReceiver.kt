/*
 * Deletes messages whose burn time has passed and keeps an alarm pending for the next burn.
 * scheduleBurn sends each message to a group or P2P alarm, whose broadcast carries either a
 * correlation id or a packet id. onReceive deletes the matching rows, posts a LongHolder on the
 * event bus, then hands a DelayedRunnable to a new single-thread executor.
 * triggerBdAlarmFromReceiver picks the message with the earliest future burn time and passes it to
 * scheduleBurn.
 */
package com.fenvotor.saltim.receivers

import android.annotation.SuppressLint
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build

import runnables.DelayedRunnable

import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.db.AppDatabase
import com.fenvotor.saltim.db.Message2
import com.fenvotor.saltim.db.MessageDao

import calls.events.actions.LongHolder

import java.util.Date
import java.util.concurrent.Executors

import kotlin.jvm.JvmStatic

import org.greenrobot.eventbus.EventBus

import timber.log.Timber

@SuppressLint("BinaryOperationInTimber")
class BurnDelayReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {

        // The correlation id extra is checked first, so an intent carrying both extras takes the
        // group branch.
        if (intent.getStringExtra("correlation_id") != null) {
            Timber.i("[BURN-DELAY-RECEIVER]Deleting Group message")
            val correlationId = intent.getStringExtra("correlation_id")

            //Continue with the delete only if all the recipient messages with the given correlationId have been read and their burn time has passed.
            SaltIMApplication.instance.messageRepository.apply {
                val messages = getMessagesByCorrelationId(correlationId)
                val date = Date()
                // Deletes only when every message has a read time and a burn time earlier than
                // now. An empty result also passes, since 0 equals 0. Example: with three rows,
                // two read and past their burn time and one unread, the check is 2 != 3 and
                // nothing is deleted.
                if (messages.filter { it.read_time != null && it.burn_time.time < date.time }
                        .size == messages.size
                ) {
                    Timber.i("[BURN-DELAY-RECEIVER] Deleting group message with correlationId: $correlationId")
                    correlationId?.apply {
                        deleteByCorrelationId(correlationId)
                        EventBus.getDefault().post(LongHolder(correlationId))
                    }
                }
            }
        } else if (intent.getStringExtra("id") != null) {
            val packetId = intent.getStringExtra("id")
            val sqlQueryBuilder = AppDatabase.getMessageDao().queryBuilder()
            // Restrict the query to the message with this packet id
            sqlQueryBuilder.where(MessageDao.Properties.Packet_id.eq(packetId))
            // unique() returns the single matching row or null, so a packet id with no stored
            // message is skipped without deleting or posting.
            if (sqlQueryBuilder.unique() != null) {
                Timber.i("[BURN-DELAY-RECEIVER] Deleting P2P message with packetId: $packetId")
                packetId?.apply {
                    SaltIMApplication.instance.messageRepository.deleteByPacketId(packetId)
                    EventBus.getDefault().post(LongHolder(packetId))
                }
            }
        }

        // Runs after either branch, including when nothing was deleted or neither extra was
        // present.
        Executors.newSingleThreadExecutor().execute(DelayedRunnable(context, 2))
    }


    companion object {
        /**
         * Sets the burn alarm for the message whose burn time comes next; each alarm, once
         * handled, calls this again for the one after.
         */
        @JvmStatic
        fun triggerBdAlarmFromReceiver(context: Context) {
            // Only burn times strictly after now qualify, earliest first. Example: rows burning at
            // now minus 1 minute, now plus 3 and now plus 10 yield the plus-3 row.
            val next = AppDatabase.getMessageDao().queryBuilder()
                .where(MessageDao.Properties.Burn_time.gt(Date()))
                .orderAsc(MessageDao.Properties.Burn_time)
                .limit(1)
                .unique()
            if (next != null) {
                BurnScheduler.scheduleBurn(context, next)
            } else {
                Timber.i("[BURN-DELAY-RECEIVER] No pending burn to schedule")
            }
        }
    }

    object BurnScheduler {
        @JvmStatic
        fun scheduleBurn(context: Context, message: Message2) {
            // A message whose group_jid matches no stored group is treated as P2P, and its alarm
            // is keyed by packet_id instead of correlation_id.
            if (SaltIMApplication.instance.groupRepository.getGroup(message.group_jid) == null)
                scheduleP2PBurn(context, message)
            else
                scheduleGroupBurn(context, message)
        }

        fun setBurnAlarm(alarmManager: AlarmManager, message: Message2, sender: PendingIntent, logText: String) {
            // RTC_WAKEUP reads burn_time as wall-clock milliseconds and wakes the device when the
            // alarm fires.
            alarmManager.setExact(
                AlarmManager.RTC_WAKEUP,
                message.burn_time.time,
                sender
            )
            Timber.d(logText + message.burn_time)
        }

        /**
         * Sets a delayed-delete timer
         */
        fun scheduleGroupBurn(ctx: Context, message: Message2) {
            Timber.i("[BURN-DELAY-RECEIVER] ScheduleGroupBurn for message corr id:${message.correlation_id}")
            val intent = Intent(ctx, BurnDelayReceiver::class.java).putExtra("correlation_id", message.correlation_id)

            // Request code 2 keeps group alarms apart from P2P ones, which use code 1. Extras are
            // ignored when pending intents are matched, so FLAG_UPDATE_CURRENT reuses the same
            // intent with the new correlation id. Setting it then replaces any earlier pending
            // group alarm.
            val sender = PendingIntent.getBroadcast(ctx, 2, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            val alarmManager = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // On Android 12 and later, the alarm is inexact unless exact alarms are allowed.
                if (alarmManager.canScheduleExactAlarms())
                    setBurnAlarm(alarmManager, message, sender!!, "Finished scheduling a Group burn for: ")
                else alarmManager.set(AlarmManager.RTC_WAKEUP, message.burn_time.time, sender!!)
            } else setBurnAlarm(alarmManager, message, sender!!, "Finished scheduling a Group burn for: ")
        }

        /**
         * Sets a delayed-delete timer
         */
        fun scheduleP2PBurn(ctx: Context, message: Message2) {
            Timber.i("[BURN-DELAY-RECEIVER] ScheduleP2PBurn for message packetID:${message.packet_id}")
            val intent = Intent(ctx, BurnDelayReceiver::class.java).putExtra("id", message.packet_id)

            // Request code 1 with FLAG_UPDATE_CURRENT means a new P2P burn replaces the earlier
            // pending P2P alarm and its packet id.
            val sender = PendingIntent.getBroadcast(ctx, 1, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            val alarmManager = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (alarmManager.canScheduleExactAlarms())
                    setBurnAlarm(alarmManager, message, sender!!, "Finished scheduling a P2P burn for: ")
                else alarmManager.set(AlarmManager.RTC_WAKEUP, message.burn_time.time, sender!!)
            } else setBurnAlarm(alarmManager, message, sender!!, "Finished scheduling a P2P burn for: ")
        }
    }
}
