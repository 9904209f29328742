package calls.events.actions

/**
 * Names the packet that the server acknowledged.
 */
class ErrorEvent(
    val packetId: String
)
