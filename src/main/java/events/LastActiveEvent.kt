package events

/**
 * Answers a last-active request. lastActive is 0 when the contact is online, otherwise the time
 * in milliseconds.
 */
class LastActiveEvent(
    val lastActive: Long
) {
    /** Same value as [lastActive]; ContactInfoActivity reads it under this name. */
    val timestamp: Long
        get() = lastActive
}
