package calls.events.actions

/**
 * Posted when the app comes to the foreground. Carries no data.
 */
class GoLiveEvent
