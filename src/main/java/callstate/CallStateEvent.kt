package callstate

/**
 * Posted when the call state changed. Carries no data.
 */
class CallStateEvent
