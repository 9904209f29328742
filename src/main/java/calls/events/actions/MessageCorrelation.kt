package calls.events.actions

/**
 * Pairs a correlation id with a timestamp; neither may be null.
 */
class MessageCorrelation(
    val msgCorrID: String,
    val timestamp: Long
)
