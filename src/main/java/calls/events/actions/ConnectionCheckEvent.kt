package calls.events.actions

/**
 * Asks the connection manager to check the connection. Carries no data.
 */
class ConnectionCheckEvent
