package app.common

/**
 * Posted when the backup was restored. Carries no data.
 */
class RestoreSuccessEvent
