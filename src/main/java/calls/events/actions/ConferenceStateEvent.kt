package calls.events.actions

/**
 * Posted sticky by the conference manager whenever the conference is updated, with its mute state.
 */
class ConferenceStateEvent(
    val isOn: Boolean
)
