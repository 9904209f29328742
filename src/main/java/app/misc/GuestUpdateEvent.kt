package app.misc

/**
 * Posted when a guest invite changed. Carries no data.
 */
class GuestUpdateEvent
