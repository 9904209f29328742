package calls.events.actions

/**
 * Posted after a group was created from a group event. Carries no data.
 */
class GroupCreatedEvent
