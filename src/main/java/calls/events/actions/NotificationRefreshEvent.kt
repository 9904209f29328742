package calls.events.actions

/**
 * Asks the main screen to refresh its notifications. Carries no data.
 */
class NotificationRefreshEvent
