package events

/**
 * Posted after the one-time pre-keys were uploaded. Carries no data.
 */
class PreKeysUploaded
