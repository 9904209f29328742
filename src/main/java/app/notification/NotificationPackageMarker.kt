package app.notification

/**
 * Asks the main screen to show the notification settings dialog. Carries no data.
 */
class NotificationPackageMarker
