package calls.events.actions

/**
 * Posted after the app settings were saved. Carries no data.
 */
class AppSettingsUpdatedEvent
