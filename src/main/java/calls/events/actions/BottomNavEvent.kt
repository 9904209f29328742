package calls.events.actions

/**
 * Asks the main screen to update its bottom navigation bar. Carries no data.
 */
class BottomNavEvent
