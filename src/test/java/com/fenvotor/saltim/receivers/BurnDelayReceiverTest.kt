/*
 * Robolectric tests of the alarm that deletes messages once their burn time is reached. Each test
 * stores messages with or without a burn_time and calls
 * BurnDelayReceiver.triggerBdAlarmFromReceiver. It then reads the alarm set on the shadow
 * AlarmManager and checks that it is due at the burn time. The first test also fires the alarm's
 * PendingIntent and checks that only the message without a burn time remains.
 */
package com.fenvotor.saltim.receivers

import android.app.AlarmManager
import android.content.Context
import android.os.Looper
import com.fenvotor.saltim.TestSaltIMApplication
import com.fenvotor.saltim.db.AppDatabase
import com.fenvotor.saltim.db.Message2
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlarmManager
import java.util.Date

/** A message with a burn time is deleted when its alarm fires; the alarm is set whether or not exact alarms are allowed. */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestSaltIMApplication::class)
class BurnDelayReceiverTest {

    @Test
    fun theBurnAlarmDeletesTheMessageAtItsBurnTime() {
        val app = RuntimeEnvironment.getApplication()
        ShadowAlarmManager.setCanScheduleExactAlarms(true) // the user allowed exact alarms
        // The burn time is 60 000 ms after now, so the alarm lies in the future.
        val burnTime = Date(System.currentTimeMillis() + 60_000)
        // Only burn me has a burn time; keep me has none and must survive.
        listOf("burn me" to burnTime, "keep me" to null).forEach { (text, burn) ->
            AppDatabase.getMessageDao().insert(Message2().apply {
                body = text; packet_id = "p-$text"; correlation_id = "c-$text"; related_jid = "bob@localhost"
                handle = "bob@localhost"; created_time = Date(); composed_time = Date(); sent_time = Date(); burn_time = burn
            })
        }

        BurnDelayReceiver.triggerBdAlarmFromReceiver(app) // as the application does on start
        // peekNextScheduledAlarm returns the alarm due first. The !! fails the test if none was
        // set.
        val alarm = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager).peekNextScheduledAlarm()!!
        assertEquals(burnTime.time, alarm.triggerAtMs)
        // Sending the PendingIntent delivers the broadcast the alarm would send. Idling the main
        // looper lets the receiver run.
        alarm.operation!!.send()
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(listOf("keep me"), AppDatabase.getMessageDao().loadAll().map { it.body })
    }

    @Test
    fun withoutExactAlarmsTheBurnAlarmIsStillSet() {
        val app = RuntimeEnvironment.getApplication()
        ShadowAlarmManager.setCanScheduleExactAlarms(false) // Android 12+, exact alarms not allowed
        val burnTime = Date(System.currentTimeMillis() + 60_000)
        AppDatabase.getMessageDao().insert(Message2().apply {
            body = "burn me"; packet_id = "p-burn"; correlation_id = "c-burn"; related_jid = "bob@localhost"
            handle = "bob@localhost"; created_time = Date(); composed_time = Date(); sent_time = Date(); burn_time = burnTime
        })

        BurnDelayReceiver.triggerBdAlarmFromReceiver(app)

        // The safe call turns a missing alarm into a null-versus-time mismatch instead of an
        // exception.
        assertEquals(burnTime.time, shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager).peekNextScheduledAlarm()?.triggerAtMs)
    }
}
