package profile

/**
 * Posted after the user's profile changed. Carries no data.
 */
class ProfileUpdatedEvent
