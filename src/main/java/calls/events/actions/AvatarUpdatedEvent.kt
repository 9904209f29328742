package calls.events.actions

/**
 * Posted after the user's avatar or alias changed. Carries no data.
 */
class AvatarUpdatedEvent
