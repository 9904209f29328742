package calls.events.actions

/**
 * Asks the main screen to update its tabs. Carries no data.
 */
class TabsUpdatedEvent
