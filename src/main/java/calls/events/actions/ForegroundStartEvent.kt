package calls.events.actions

import android.app.Notification

/**
 * Asks the call service to enter the foreground with [notification].
 */
class ForegroundStartEvent(
    val notification: Notification
)
