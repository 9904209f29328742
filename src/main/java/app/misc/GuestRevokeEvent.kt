package app.misc

/**
 * Posted after a guest invite was revoked, even when the server refused. Carries no data.
 */
class GuestRevokeEvent
