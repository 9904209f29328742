package conversation

/**
 * The kinds of message rows, and the markers that close a partial-update payload of an audio row
 * (its length, or how far it has played).
 */
enum class MessageType {
    TEXT,
    IMAGE,
    VIDEO,
    AUDIO,
    FILE,
    LOCATION,
    NOTICE,
    AUDIO_MAX,
    AUDIO_PROGRESS,
}
