package ee

/**
 * Posted (sticky) when the call state changed. state holds one of the CALL_STATUS_* strings and may
 * be null.
 */
class CallStateChangedEvent(
    val state: String?
) {
    /** Same value as [state]; ConferenceCallActivity reads it under this name. */
    val status: String?
        get() = state
}
