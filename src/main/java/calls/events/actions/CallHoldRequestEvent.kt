package calls.events.actions

/**
 * Accepts the incoming call of [name] from its notification; [isVideoCall] opens it as a video
 * call.
 */
class CallHoldRequestEvent(
    val name: String,
    val isVideoCall: Boolean
)
