package calls.events.actions

/**
 * Posted when a call is cancelled because of an error. Carries no data.
 */
class CallCancelledOnErrorEvent
