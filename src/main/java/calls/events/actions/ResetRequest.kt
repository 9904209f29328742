package calls.events.actions

/**
 * Posted when the client has been suspended. Carries no data.
 */
class ResetRequest
