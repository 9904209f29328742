package calls.events.actions

/**
 * Carries no data. BaseActivity handles it as the connection being established.
 */
class ConnectionStateEvent
