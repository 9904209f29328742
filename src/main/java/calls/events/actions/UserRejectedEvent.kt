package calls.events.actions

/**
 * Posted when the conference invite was rejected. Carries no data.
 */
class UserRejectedEvent
