package calls.events.actions

/**
 * Asks the conference manager to remove the room. Carries no data.
 */
class ConferenceLeaveRequest
