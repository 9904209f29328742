package app.player

/**
 * A player of a message's audio attachment.
 */
interface MessagePlayer {
    /** The length of the prepared audio in milliseconds, 0 without one. */
    fun getDuration(): Int

    fun isPlaying(): Boolean
}
