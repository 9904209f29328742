package calls.events.actions

/**
 * Asks the main screen to show the timer error dialog. Carries no data.
 */
class TimerErrorEvent
