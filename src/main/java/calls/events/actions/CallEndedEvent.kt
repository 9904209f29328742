package calls.events.actions

/**
 * Posted by CallManager once a call's state has been cleaned up. Carries no data.
 */
class CallEndedEvent
