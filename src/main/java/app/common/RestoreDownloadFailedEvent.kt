package app.common

/**
 * Posted when downloading the backup failed. Carries no data.
 */
class RestoreDownloadFailedEvent
