package callstate

/**
 * Posted sticky when the call's mute state changed.
 */
class MuteStateChangedEvent(
    val isMuted: Boolean
)
