package callstate

/**
 * Posted sticky when the call was put on hold or resumed.
 */
class HoldStateChangedEvent(
    val isOnHold: Boolean
)
