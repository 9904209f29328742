package calls.events.actions

/**
 * Posted when the attachment with [attachmentId] was burned.
 */
class MediaRemovedEvent(
    val attachmentId: Long
)
