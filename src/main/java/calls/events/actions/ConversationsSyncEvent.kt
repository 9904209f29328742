package calls.events.actions

/**
 * Carries no data. BaseActivity re-applies its status bar colour and MessagesFragment reloads
 * its list.
 */
class ConversationsSyncEvent
