package calls.events.actions

/**
 * Posted after a group changed; every subscriber reloads. Carries no data.
 */
class GroupEvent
