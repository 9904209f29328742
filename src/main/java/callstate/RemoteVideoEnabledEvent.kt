package callstate

/**
 * Posted when the other party switched its video on or off.
 */
class RemoteVideoEnabledEvent(
    val enabled: Boolean
) {
    /** Same value as [enabled]; CallActivity reads it under this name. */
    val remoteVideoEnabled: Boolean
        get() = enabled
}
