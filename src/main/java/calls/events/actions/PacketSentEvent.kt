package calls.events.actions

/**
 * Names the packet that was sent.
 */
class PacketSentEvent(
    val packetId: String
)
