package callstate

/**
 * Posted when the local video was switched on or off.
 */
class VideoToggledEvent(
    val enabled: Boolean
)
