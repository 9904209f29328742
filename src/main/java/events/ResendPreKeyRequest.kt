package events

/**
 * Asks for the pre-key request for [jid] to be sent again.
 */
class ResendPreKeyRequest(
    val jid: String
)
