package app.misc

/**
 * Result of sending an invite to [recipient]. delivered is false when the invite may take a few
 * minutes to arrive. The fields are read directly from Java.
 */
class InviteSuccessEvent(
    @JvmField val success: Boolean,
    @JvmField val delivered: Boolean,
    @JvmField val recipient: String
)
