package calls.events.actions

/**
 * Posted after the roster or a group changed. Carries no data.
 */
class GroupUpdatedEvent
