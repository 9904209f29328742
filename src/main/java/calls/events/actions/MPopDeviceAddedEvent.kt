package calls.events.actions

/**
 * Posted after a device was added to the account. Carries no data.
 */
class MPopDeviceAddedEvent
