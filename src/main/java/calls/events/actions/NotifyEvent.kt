package calls.events.actions

/**
 * Posted after a conversation was burned. Carries no data.
 */
class NotifyEvent
