package calls.events.actions

/**
 * Posted when background data is restricted (Data Saver). Carries no data.
 */
class ConnectionRestrictedEvent
