package calls.events.actions

/**
 * Posted sticky once a sync has completed. Carries no data.
 */
class SyncCompleteEvent
