package calls.events.actions

/**
 * Posted sticky when the auto-burn timer changed. Carries no data.
 */
class TimerChangedEvent
