/*
 * Holds a correlation id string paired with a Long timestamp.
 */
package calls.events.actions

class MessageCorrelation(
    val msgCorrId: String,
    val timestamp: Long
)
