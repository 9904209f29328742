package app.system

import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.Context

/** Access to the application context and the system services the app reads from it. */
class SystemService(val context: Context) {

    val notificationManager: NotificationManager
        get() = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    val clipboardManager: ClipboardManager
        get() = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
}
