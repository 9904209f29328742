package app.common

/**
 * Posted when uploading the backup failed. Carries no data.
 */
class BackupUploadFailedEvent
