package calls.events.actions

/**
 * Posted when the network connection is lost. Carries no data.
 */
class ConnectionLostEvent
