/*
 * Value event reporting one attachment download's outcome and optional local path.
 */
package calls.events.actions

data class BroadcastDownloadComplete(
    val attachmentId: Long,
    val localPath: String?,
    val success: Boolean
)
