/*
 * Plain holder of a record's nullable id, name and tag, plus an active flag.
 */
package calls.events.actions

class ChatMessageInfo(
    val recordId: String?,
    val recordName: String?,
    val recordTag: String?,
    val isActive: Boolean
)
