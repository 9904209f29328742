package calls.events.actions

/**
 * Posted when the app goes to the background. Carries no data.
 */
class GoBackgroundEvent
