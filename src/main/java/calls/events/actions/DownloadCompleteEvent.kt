package calls.events.actions

/**
 * Posted when a broadcast attachment download ends, whether or not it succeeded. attachmentId is
 * -1 when the attachment had no id.
 */
class DownloadCompleteEvent(
    val localPath: String?,
    val success: Boolean,
    val attachmentId: Long
)
