package calls.events.actions

/**
 * Posted when a PIN is required and none is set yet. Carries no data.
 */
class PinSetupEvent
