package app.common

/**
 * Posted when building the backup failed. Carries no data.
 */
class BackupBuildFailedEvent
