package calls.events.actions

/**
 * Posted when a group update has completed. Carries no data.
 */
class GroupUpdateCompleteEvent
