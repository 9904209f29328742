package calls.events.actions

/**
 * Posted after a broadcast channel changed. Carries no data.
 */
class ChannelUpdatedEvent
