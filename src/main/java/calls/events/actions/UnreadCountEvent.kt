package calls.events.actions

/**
 * Posted when the unread count changed. Carries no data.
 */
class UnreadCountEvent
