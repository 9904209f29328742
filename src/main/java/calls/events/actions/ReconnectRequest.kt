package calls.events.actions

/**
 * Asks the connection manager to reconnect. Carries no data.
 */
class ReconnectRequest
