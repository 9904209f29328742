package calls.events.actions

/**
 * Carries no data. MessagesFragment reloads its list.
 */
class ThemeChangedEvent
