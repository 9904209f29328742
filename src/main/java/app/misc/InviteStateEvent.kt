package app.misc

/**
 * Posted when the state of an invite changed. Carries no data.
 */
class InviteStateEvent
