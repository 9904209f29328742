package calls.events.actions

/**
 * Posted sticky after the contacts were synchronised. Carries no data.
 */
class ContactSyncEvent
