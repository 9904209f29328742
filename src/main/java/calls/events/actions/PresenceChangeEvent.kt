package calls.events.actions

/**
 * Presence change notice for the connection manager. Carries no data.
 */
class PresenceChangeEvent
