package extensions

/** How a call ended for this user, as synced to the user's other devices. */
enum class CallOutcome {
    ANSWERED,
    MISSED,
    REJECTED,
    OTHER_DEVICE_ANSWERED
}
