package calls.events.actions

/**
 * Posted when the other party answered the call. Carries no data.
 */
class UserAnsweredCallEvent
