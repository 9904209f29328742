package app.common

/**
 * Posted when the backup was downloaded. Carries no data.
 */
class RestoreDownloadSuccessEvent
