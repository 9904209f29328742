package calls.events.actions

/**
 * Asks the conference manager to show the conference called [name].
 */
class ConferenceRoomEvent(
    val name: String
)
