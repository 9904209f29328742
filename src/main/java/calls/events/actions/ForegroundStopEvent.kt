package calls.events.actions

/**
 * Asks the call service to leave the foreground. Carries no data.
 */
class ForegroundStopEvent
