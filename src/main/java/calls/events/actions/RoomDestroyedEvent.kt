package calls.events.actions

/**
 * Posted sticky when the conference room was destroyed. Carries no data.
 */
class RoomDestroyedEvent
