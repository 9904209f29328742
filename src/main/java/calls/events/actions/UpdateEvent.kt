package calls.events.actions

/**
 * Posted sticky when an update is available; handed to MainActivity.handleUpdateEvent.
 */
class UpdateEvent
