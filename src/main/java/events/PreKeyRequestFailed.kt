package events

/**
 * Posted when the pre-key request for [jid] failed.
 */
class PreKeyRequestFailed(
    val jid: String
)
