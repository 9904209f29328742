package calls.events.actions

/**
 * Chat state notice for the message processor. Carries no data.
 */
class ChatStateEvent
