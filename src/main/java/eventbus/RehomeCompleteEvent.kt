package eventbus

/**
 * Posted when re-homing to a new domain has completed. Carries no data.
 */
class RehomeCompleteEvent
