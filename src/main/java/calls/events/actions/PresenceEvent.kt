package calls.events.actions

/**
 * Presence notice for the connection manager. Carries no data.
 */
class PresenceEvent
