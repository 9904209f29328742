package messaging

import java.util.concurrent.ConcurrentHashMap

/**
 * The OLM sessions on which this device sent an error notice (a message it could not decrypt),
 * by session identifier, with the time it was sent.
 */
val sendErrors: MutableMap<String, Long> = ConcurrentHashMap()
