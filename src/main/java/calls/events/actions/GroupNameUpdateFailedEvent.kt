package calls.events.actions

/**
 * Posted when renaming a group failed. Carries no data.
 */
class GroupNameUpdateFailedEvent
