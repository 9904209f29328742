package calls.events.actions

/**
 * Posted when a conference call has started. Carries no data.
 */
class ConferenceStartedEvent
