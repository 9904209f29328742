package app.audio2

/**
 * Holders of a timestamp format that is rebuilt when the format changes.
 */
object TimestampFormats {

    /** Told to refresh its timestamps. */
    interface Callback {
        /** The format changed to format (null: the default one). */
        fun onFormatChanged(format: String?)
    }
}
