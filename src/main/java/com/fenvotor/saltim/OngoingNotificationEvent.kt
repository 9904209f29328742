package com.fenvotor.saltim

/**
 * Posted about the ongoing call notification; NotificationHelper posts it with state 0 after
 * cancelling that notification.
 */
class OngoingNotificationEvent(
    val state: Int
)
