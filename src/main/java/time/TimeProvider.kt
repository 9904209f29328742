package time

/** The real clock. */
class TimeProvider {
    /** Milliseconds since the epoch. */
    val currentTime: Long
        get() = System.currentTimeMillis()
}
