package oc

import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import com.fenvotor.saltim.NotificationHelper
import org.greenrobot.eventbus.EventBus

/**
 * A foreground service that shows the progress of one long task in its notification and follows
 * the task's events on the event bus while it runs. Subclasses name the notification and start the
 * task in [doWork].
 */
abstract class ProgressNotificationService : Service() {

    abstract fun notificationId(): Int
    abstract fun iconRes(): Int
    abstract fun titleRes(): Int
    abstract fun messageRes(): Int

    /** Starts the task; called for each start command, once the service is in the foreground. */
    abstract fun doWork(intent: Intent)

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val notification = NotificationHelper.createBackupNotification(this, titleRes(), messageRes(), iconRes(), 0, 0)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(notificationId(), notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(notificationId(), notification)
        }
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this)
        intent?.let { doWork(it) }
        return START_NOT_STICKY
    }

    /** Shows [textRes] with [current] of [max] done in the notification. */
    fun updateProgress(textRes: Int, max: Int, current: Int) {
        val notification = NotificationHelper.createBackupNotification(this, titleRes(), textRes, iconRes(), current, max)
        (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(notificationId(), notification)
    }

    /** The task ended: stop following its events and take the notification down. */
    fun cancelTask() {
        if (EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this)
        stopForeground(STOP_FOREGROUND_REMOVE)
    }

    override fun onDestroy() {
        if (EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this)
        super.onDestroy()
    }
}
