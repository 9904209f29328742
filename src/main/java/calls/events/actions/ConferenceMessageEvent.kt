package calls.events.actions

/**
 * Conference message notice for the message processor. Carries no data.
 */
class ConferenceMessageEvent
