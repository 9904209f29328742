package calls.events.actions

/**
 * Posted while a conference call reconnects. Carries no data; BaseActivity re-applies the screen
 * security.
 */
class ReconnectingEvent
