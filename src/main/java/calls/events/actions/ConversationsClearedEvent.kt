package calls.events.actions

/**
 * Posted after the call records or conversations were cleared. Carries no data.
 */
class ConversationsClearedEvent
