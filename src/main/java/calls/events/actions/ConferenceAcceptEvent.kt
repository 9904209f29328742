package calls.events.actions

/**
 * The user accepted the incoming conference call. Carries no data.
 */
class ConferenceAcceptEvent
