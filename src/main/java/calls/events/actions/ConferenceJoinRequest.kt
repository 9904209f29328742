package calls.events.actions

/**
 * Asks the conference manager to join [room]; the handler requires it to be set.
 */
class ConferenceJoinRequest(
    val room: ContactInfo?
)
