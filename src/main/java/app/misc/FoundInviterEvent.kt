package app.misc

/**
 * Posted when the user's inviter was found. Carries no data.
 */
class FoundInviterEvent
