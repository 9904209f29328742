package calls.events.actions

/**
 * Posted when the conference room is destroyed. Carries no data.
 */
class ConferenceDestroyedEvent
