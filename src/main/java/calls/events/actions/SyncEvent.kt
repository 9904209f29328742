package calls.events.actions

/**
 * Carries no data. BaseActivity shows the connection-failed dialog.
 */
class SyncEvent
